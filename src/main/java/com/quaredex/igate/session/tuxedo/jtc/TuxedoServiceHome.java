/*
 * Remote EJB home whose create call yields a TuxedoService, or throws CreateException or
 * RemoteException.
 */
package com.quaredex.igate.session.tuxedo.jtc;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TuxedoServiceHome extends EJBHome
{
    TuxedoService create() throws CreateException, RemoteException;
}
