/*
 * Exposes the port number of a connection that uses IP sockets.
 */
package com.callazo.green.core.comm.connection;

public interface IPSocketConnection
{
    public int getPort();
}
