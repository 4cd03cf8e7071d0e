/*
 * JPA entity for IGT_JAVA_PROJECT describing a project by id, name, type code, artifact, class
 * path, repository and description. The TYPE_ char constants are one-character codes, and
 * TYPE_NONE equals the blank that projectType holds by default, so a new project reads as
 * TYPE_NONE until a type is set. projectName is the only field carrying the @Name marker.
 */
package com.quaredex.igate.repository.meta;

import com.quaredex.imanager.repository.FieldRestriction;
import com.quaredex.imanager.repository.Name;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IGT_JAVA_PROJECT")
@Proxy(lazy = false)
public class JavaProject implements Serializable {
	
	private static final long serialVersionUID = -4302731995220303625L;

	/**
	 * The constants are chars, so compare them with == against getProjectType().
	 */
	public static final char TYPE_IGATE = 'G';

	public static final char TYPE_IMANAGER = 'M';

	public static final char TYPE_IGATE_ENGINE = 'E';

	public static final char TYPE_ACTIVITY = 'A';

	public static final char TYPE_NONE = ' ';

	/**
	 * Assigned String primary key with no generator, so the caller must set projectId before
	 * persisting.
	 */
	@Id
	@Column(name = "PROJECT_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String projectId;
	
	/**
	 * FieldRestriction leaves this field nullable, unlike projectId, projectType and
	 * projectArtifact.
	 */
	@Column(name = "PROJECT_NAME")
	@FieldRestriction(unformalize = 'B', where = 'I')
	@Name
	private String projectName;
	
	/**
	 * Starts as a blank, so an unset type is stored as ' ', the value of TYPE_NONE, rather than
	 * the null character.
	 */
	@Column(name = "PROJECT_TYPE")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private char projectType = ' ';
	
	@Column(name = "PROJECT_ARTIFACT")
	@FieldRestriction(unformalize = 'B', nullable = false)
	private String projectArtifact;
	
	@Column(name = "PROJECT_CLASS_PATH")
	@FieldRestriction(unformalize = 'B')
	private String projectClassPath;
	
	@Column(name = "PROJECT_REPOSITORY")
	@FieldRestriction(unformalize = 'B')
	private String projectRepository;
	
	@Column(name = "PROJECT_DESC")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String projectDesc;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public char getProjectType() {
		return projectType;
	}

	public void setProjectType(char projectType) {
		this.projectType = projectType;
	}

	public String getProjectArtifact() {
		return projectArtifact;
	}

	public void setProjectArtifact(String projectArtifact) {
		this.projectArtifact = projectArtifact;
	}

	public String getProjectClassPath() {
		return projectClassPath;
	}

	public void setProjectClassPath(String projectClassPath) {
		this.projectClassPath = projectClassPath;
	}

	public String getProjectRepository() {
		return projectRepository;
	}

	public void setProjectRepository(String projectRepository) {
		this.projectRepository = projectRepository;
	}

	public String getProjectDesc() {
		return projectDesc;
	}

	public void setProjectDesc(String projectDesc) {
		this.projectDesc = projectDesc;
	}
}
