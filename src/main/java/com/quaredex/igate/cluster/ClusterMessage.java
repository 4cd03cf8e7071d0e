package com.quaredex.igate.cluster;

import java.io.Serializable;

/**
 * Command carried between cluster members: type 1 map, 2 notice, 3 broadcast, 4 queue, 5
 * response, 6 cloud licence; command 1 keys, 2 get, 3 put, 4 remove.
 */
public class ClusterMessage implements Serializable {

	/**
	 * Members must agree on this value, or one member cannot deserialize another's messages.
	 */
	private static final long serialVersionUID = -4512270932176381052L;

	public byte type;
	public byte command;
	public String name;
	/**
	 * Set only when answers are expected; the response carries the same id back to the waiting
	 * collector.
	 */
	public String request;
	public Object key;
	public Object value;

	/**
	 * Creates a command for the named map, connector or queue; request pairs the responses.
	 */
	public ClusterMessage(byte type, byte command, String name, String request) {
		this.type = type;
		this.command = command;
		this.name = name;
		this.request = request;
	}
}
