package com.quaredex.igate.replyemulating;

import com.quaredex.igate.adapter.AdapterParameter;
import com.quaredex.igate.exception.IGateException;
import com.quaredex.igate.message.Record;
import com.quaredex.igate.repository.meta.Service;

/**
 * Custom reply source; receives the emulater so it can reuse its stored-reply lookup.
 */
public interface ReplyEmulating {

    /**
     * Make a reply needed to process by emulating.
     *
     * @param replyEmulater
     *            reply emulator bean.
     * @param adapterParameter
     *            adapter parameter.
     * @param service
     *            service metadata.
     * @param request
     *            service's request message.
     * @return true if make a reply, false otherwise.
     * @throws IGateException
     */
    public boolean makeReply(ReplyEmulater replyEmulater, AdapterParameter adapterParameter, Service service, Record request) throws IGateException;
}
