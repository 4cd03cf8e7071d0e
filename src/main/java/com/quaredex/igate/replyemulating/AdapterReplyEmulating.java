/*
 * Contract for an emulator chosen by adapter id rather than service id.
 */
package com.quaredex.igate.replyemulating;

public interface AdapterReplyEmulating extends ReplyEmulating {

    public String getAdapterId();
}
