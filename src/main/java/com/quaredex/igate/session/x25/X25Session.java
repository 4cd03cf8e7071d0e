/*
 * Empty marker interface implemented by the sessions gated by the X25 connector flag.
 */
package com.quaredex.igate.session.x25;

public interface X25Session {}
