/*
 * Contract for the method half of an access specifier: its address parts (site, gcm, cm, fb,
 * device, object, offset) and cache device. fromString consumes the comma tokens that follow the
 * method keyword.
 */
package com.callazo.green.core.access;

import com.callazo.green.core.data.CoreHWDevice;

import java.util.StringTokenizer;

public interface AccessMethodSpecifier
{
	public AccessMethod getMethodAsEnum();
	
	public String getMethod();
		
	public int getSite();
	
	public int getGcm();
	
	public int getCm();
	
	public int getFb();
	
	public boolean isExec3();
	
	public String getDevice();
	
	public String getObject();
	
	public int getOffset();
	
	public int getDeviceAsInt();
	
	public int getObjectAsInt();

	public void fromString(StringTokenizer methodTokens) throws InvalidAccessSpecifierException;
	
	public boolean isCached();
	
	public CoreHWDevice getMyCacheDevice();
}
