/*
 * Local EJB home whose create call returns a TuxedoServiceLocal or throws CreateException.
 */
package com.quaredex.igate.session.tuxedo.jtc;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface TuxedoServiceLocalHome extends EJBLocalHome
{
    TuxedoServiceLocal create() throws CreateException;
}
