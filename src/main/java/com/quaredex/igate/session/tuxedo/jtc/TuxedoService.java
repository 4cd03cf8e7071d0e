/*
 * Remote EJB interface whose one method turns a TuxBuffer request into a TuxBuffer reply.
 */
package com.quaredex.igate.session.tuxedo.jtc;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

import tmax.jtc.io.TuxBuffer;

public interface TuxedoService extends EJBObject
{
    TuxBuffer service(TuxBuffer buffer) throws RemoteException;
}
