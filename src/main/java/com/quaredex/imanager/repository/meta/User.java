package com.quaredex.imanager.repository.meta;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

/**
 * A console user, with the dashboard's select flag.
 */
@Entity
@Table(name = "IGT_USER")
@NamedQuery(name = User.UPDATE_SELECT_YN, query = "UPDATE User SET selectYn = :selectYn WHERE userId = :userId")
@Proxy(lazy = false)
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Sets selectYn (param selectYn) of the user (param userId). */
	public static final String UPDATE_SELECT_YN = "User.Select.Yn";

	@Id
	@Column(name = "USER_ID")
	private String userId;

	/**
	 * Defaults to 'N', so a newly built user is not selected. UPDATE_SELECT_YN is a bulk update,
	 * so a User already loaded keeps its old selectYn.
	 */
	@Column(name = "SELECT_YN")
	private char selectYn = 'N';

	/** @return the user id */
	public String getUserId() {
		return userId;
	}

	/** @param userId the user id */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** @return the select flag */
	public char getSelectYn() {
		return selectYn;
	}

	/** @param selectYn the select flag */
	public void setSelectYn(char selectYn) {
		this.selectYn = selectYn;
	}
}
