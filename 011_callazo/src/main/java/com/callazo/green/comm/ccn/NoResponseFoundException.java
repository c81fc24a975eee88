/*
 * Carries just a message, passing zero as CommException's second argument.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;

public class NoResponseFoundException extends CommException
{
	public NoResponseFoundException(String msg){
		super(msg, 0);
	}
}
