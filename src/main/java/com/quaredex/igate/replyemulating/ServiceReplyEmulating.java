/*
 * Contract for an emulator chosen by service id before adapter-level ones.
 */
package com.quaredex.igate.replyemulating;

public interface ServiceReplyEmulating extends ReplyEmulating {

    public String getServiceId();
}
