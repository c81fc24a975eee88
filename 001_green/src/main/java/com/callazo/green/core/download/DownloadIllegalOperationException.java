/*
 * Download exception whose message always starts with its own class name.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;

public class DownloadIllegalOperationException extends CJException
{

	public DownloadIllegalOperationException(String s)
	{
		super("DownloadIllegalOperationException: " + s);
	}	
}
