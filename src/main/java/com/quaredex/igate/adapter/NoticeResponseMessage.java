/*
 * Carries a notice response between gate instances. The constructor copies ids, timestamps and
 * reply data out of an AdapterParameter, writeExternal and readExternal stream them in one fixed
 * order, and setResponse writes them back into an AdapterParameter on the receiving side.
 */
package com.quaredex.igate.adapter;

import com.quaredex.igate.connector.testing.TestingConnector;
import com.quaredex.igate.context.IGateInstance;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * Notice 응답을 전달하기 위한 메시지이다.
 */
public class NoticeResponseMessage implements Externalizable {

	protected static final long serialVersionUID = 7972136417128589315L;

	public String sessionId;
	public String instanceId;
	public String adapterId;
	public String connectorId;
	public String remoteAddress;
	public long responseStartTimestamp;
	public long responseEndTimestamp;
	public Object replyData;
	protected int version;
	
	public NoticeResponseMessage() {
	}
	
	public NoticeResponseMessage(AdapterParameter param) {
		this.instanceId = IGateInstance.getInstance().getInstanceId();
		this.adapterId = param.getAdapterId();
		this.connectorId = param.getConnector().getId();
		this.sessionId = param.getSessionId();
		this.remoteAddress = param.getRemoteAddr();
		// Both timestamps are kept as epoch milliseconds, so the parameter's start and end dates
		// must be non-null when this constructor runs.
		this.responseStartTimestamp = param.getResponseStartTimestamp().getTime();
		this.responseEndTimestamp = param.getResponseEndTimestamp().getTime();
		this.replyData = param.getResponseData();
	}

    public void setResponse(AdapterParameter param) {
    	param.setAdapterId(this.adapterId);
		// The connector object itself is not streamed, so a TestingConnector is rebuilt from the
		// carried connector id, remote address and instance id.
		param.setConnector(new TestingConnector(this.connectorId, this.remoteAddress, -1, this.instanceId));
		param.setSessionId(this.sessionId);
		param.setRemoteAddr(this.remoteAddress);
    	param.setResponseStartTimestamp(new Date(this.responseStartTimestamp));
    	param.setResponseEndTimestamp(new Date(this.responseEndTimestamp));
    	param.setResponseData(this.replyData);
    	
    	// 응답 데이터 초기화!!
    	param.setConverted(null);
    	// Resetting the converted form and service ack keeps earlier processing state on the
    	// target parameter from mixing with the received reply.
    	param.setServiceAck(false);
    }

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Fields go out in a fixed order that readExternal must mirror exactly. writeUTF throws on
		// a null string, so each id and the address must be set before writing.
		out.writeUTF(this.instanceId);
		out.writeUTF(this.adapterId);
		out.writeUTF(this.connectorId);
		out.writeUTF(this.sessionId);
		out.writeUTF(this.remoteAddress);
		out.writeLong(this.responseStartTimestamp);
		out.writeLong(this.responseEndTimestamp);
		out.writeObject(this.replyData);
		out.writeInt(this.version);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads back in the same order writeExternal wrote, with version last.
		this.instanceId = in.readUTF();
		this.adapterId = in.readUTF();
		this.connectorId = in.readUTF();
		this.sessionId = in.readUTF();
		this.remoteAddress = in.readUTF();
		this.responseStartTimestamp = in.readLong();
		this.responseEndTimestamp = in.readLong();
		this.replyData = in.readObject();
		this.version = in.readInt();
	}

}
