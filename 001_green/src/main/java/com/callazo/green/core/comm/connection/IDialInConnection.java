package com.callazo.green.core.comm.connection;

/**
 * Connections that can accept incoming dial-in calls.
 */
public interface IDialInConnection
{

    // This method is used to steal the port

    public void stealPort();
    public void listenForDialIn();
}
