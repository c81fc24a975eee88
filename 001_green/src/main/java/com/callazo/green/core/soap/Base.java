/*
 * Reads the SOAP caller's username and password from the Axis current MessageContext, throwing
 * RemoteException when either is absent.
 */
package com.callazo.green.core.soap;

import java.rmi.RemoteException;

import org.apache.axis.MessageContext;

public class Base {

    protected String getUsername()
            throws RemoteException {
        String userName = MessageContext.getCurrentContext().getUsername();
        // Both getters use the same message, so a client cannot tell which credential was missing.
        if (userName == null) {
            throw new RemoteException("Invalid authentication credentials");
        }
        return userName;
    }

    protected String getPassword()
            throws RemoteException {
        String passwd = MessageContext.getCurrentContext().getPassword();
        if (passwd == null) {
            throw new RemoteException("Invalid authentication credentials");
        }
        return passwd;
    }
}
