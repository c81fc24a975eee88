/*
 * Connection exception for a connection that has not been set up; the no-argument form supplies a
 * default message.
 */
package com.callazo.green.core.comm.connection;

public class ConnectionNotEstablishedException extends ConnectionException
{
	public ConnectionNotEstablishedException()
	{
		super("Connection not established");
	}
	public ConnectionNotEstablishedException(String msg)
	{
		super(msg);
	}
	public ConnectionNotEstablishedException(int no, String msg)
	{
		super(no, msg);
	}
}
