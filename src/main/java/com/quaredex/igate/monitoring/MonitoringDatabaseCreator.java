package com.quaredex.igate.monitoring;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Opens the monitoring database at startup and releases it at shutdown, either by holding one
 * connection or by connecting to a separate drop URL.
 */
public class MonitoringDatabaseCreator {

	/**
	 * Database 드라이버 클래스명
	 */
	protected String driverClassName;

	/**
	 * Database 접속 URL
	 */
	protected String urlCreate;

	/**
	 * Database 접속 URL
	 */
	protected String urlDrop;

	/**
	 * Database 컨넥션
	 */
	private Connection connection;

	/**
	 * Database 드라이버 클래스명 반환.
	 * 
	 * @return Database 드라이버 클래스명
	 */
	public String getDriverClassName() {
		return driverClassName;
	}

	/**
	 * Database 드라이버 클래스명 변경.
	 * 
	 * @param driverClassName
	 *            Database 드라이버 클래스명
	 */
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	/**
	 * Database 접속 URL(생성시) 반환.
	 * 
	 * @return Database 접속 URL(생성시)
	 */
	public String getUrlCreate() {
		return urlCreate;
	}

	/**
	 * Database 접속 URL(생성시) 변경.
	 * 
	 * @param urlCreate
	 *            Database 접속 URL
	 */
	public void setUrlCreate(String urlCreate) {
		this.urlCreate = urlCreate;
	}

	/**
	 * Database 접속 URL(삭제시) 반환.
	 * 
	 * @return Database 접속 URL(삭제시)
	 */
	public String getUrlDrop() {
		return urlDrop;
	}

	/**
	 * Database 접속 URL(삭제시) 변경.
	 * 
	 * @param urlDrop
	 *            Database 접속 URL
	 */
	public void setUrlDrop(String urlDrop) {
		this.urlDrop = urlDrop;
	}

	/**
	 * 초기화.
	 * 
	 * @throws Exception
	 */
	@PostConstruct
	public void initialize() throws Exception {
		// Loads the driver class so DriverManager can resolve the URLs; a null name throws before
		// any connection is attempted.
		Class.forName(driverClassName);
		// With a drop URL, the create URL is only opened and closed here, and shutdown connects to
		// the drop URL instead. Without one, the connection stays open for the bean's lifetime.
		if (null != urlDrop) {
			try (Connection con = DriverManager.getConnection(urlCreate)) {
			}
		} else {
			connection = DriverManager.getConnection(urlCreate);
		}
	}

	/**
	 * 종료.
	 * 
	 * @throws Exception
	 */
	@PreDestroy
	public void shutdown() throws Exception {
		// Mirrors initialize: the same urlDrop check decides whether to connect to the drop URL or
		// close the held connection.
		if (null != urlDrop) {
			try (Connection con = DriverManager.getConnection(urlDrop)) {
			}
		} else if (null != connection) {
			connection.close();
		}
	}

}
