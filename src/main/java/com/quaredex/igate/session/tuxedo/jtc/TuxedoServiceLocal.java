/*
 * Local EJB view of the TuxBuffer request-reply call, declaring no RemoteException.
 */
package com.quaredex.igate.session.tuxedo.jtc;

import javax.ejb.EJBLocalObject;

import tmax.jtc.io.TuxBuffer;

public interface TuxedoServiceLocal extends EJBLocalObject
{
    TuxBuffer service(TuxBuffer buffer);
}
