package com.quaredex.igate.repository.mnt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A notice an instance sends to iMonitor, shown on the dashboards in date-time order. status holds
 * the name of a Status.
 */
public class NoticeMessage implements Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Levels of a notice.
	 */
	public static enum Status {

		Normal,

		Warn,

		Fail
	}

	/**
	 * No constructor is declared, so the implicit public no-argument one exists; Externalizable
	 * needs it to rebuild an instance when reading.
	 */
	private String noticeDateTime;
	private String instanceId;
	private String status;
	private String message;

	public String getNoticeDateTime() { return noticeDateTime; }

	public void setNoticeDateTime(String noticeDateTime) { this.noticeDateTime = noticeDateTime; }

	public String getInstanceId() { return instanceId; }

	public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

	public String getStatus() { return status; }

	public void setStatus(String status) { this.status = status; }

	public String getMessage() { return message; }

	public void setMessage(String message) { this.message = message; }

	/**
	 * Stream layout: three UTF strings, then the message as an object, so it may be null or longer
	 * than writeUTF allows.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF throws NullPointerException on null, so these three fields must be set before
		// writing.
		out.writeUTF(noticeDateTime);
		out.writeUTF(instanceId);
		out.writeUTF(status);
		out.writeObject(message);
	}

	/**
	 * Reads back in the writeExternal order.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.noticeDateTime = in.readUTF();
		this.instanceId = in.readUTF();
		this.status = in.readUTF();
		// A message written as null reads back as null.
		this.message = (String) in.readObject();
	}
}
