/*
 * Exception carrying only a message, raised when a serial port cannot be found or opened.
 */
package com.callazo.green.common.comm;

import com.callazo.green.common.CJException;

public class SerialPortException extends CJException
{
	public SerialPortException(String msg)
	{
		super(msg);
	}
}
