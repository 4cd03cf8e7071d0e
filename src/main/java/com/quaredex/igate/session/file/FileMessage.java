/*
 * Codes and message templates for the file connector: progress messages for receiving a directory
 * or file and sending a file, and errors for an already-activated file, login, directory change
 * and directory creation. {0} takes the connector and {1} the file or directory.
 */
package com.quaredex.igate.session.file;

public interface FileMessage {
	public final String RECEIVE_DIR = "DGFL0010";
	public final String RECEIVE_DIR_MESSAGE = "[" + RECEIVE_DIR
			   + "] receiving directory [{1}] on the connector {0}";

	public final String RECEIVE_FILE = "DGFL0011";
	public final String RECEIVE_FILE_MESSAGE = "[" + RECEIVE_FILE
			   + "] receiving the file {1} on the connector {0}";

	public final String SEND_FILE = "DGFL0012";
	public final String SEND_FILE_MESSAGE = "[" + SEND_FILE
			   + "] sending the file {1} on the connector {0}";

	public final String ACTIVATED_RECEIVE_FILE = "EGFL0013";
	public final String ACTIVATED_RECEIVE_FILE_MESSAGE = "[" + ACTIVATED_RECEIVE_FILE
			   + "] The file {1} was already activated on the connector {0}";

	/**
	 * The only template here with no {1} argument; it names just the connector.
	 */
	public final String FAIL_LOGIN = "EGFL0020";
	public final String FAIL_LOGIN_MESSAGE = "[" + FAIL_LOGIN
			   + "] Fail to login on the connector {0}";

	public final String FAIL_CD = "EGFL0021";
	public final String FAIL_CD_MESSAGE = "[" + FAIL_CD
			   + "] Fail to change directory {1} on the connector {0}";

	public final String FAIL_MKDIR = "EGFL0022";
	public final String FAIL_MKDIR_MESSAGE = "[" + FAIL_MKDIR
			   + "] Fail to create directory {1} on the connector {0}";
}
