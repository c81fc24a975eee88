/*
 * Holds a device id, a name and an object id, and prints both ids through BACnetDebug.tsObjid.
 */
package com.callazo.green.comm.bacnet.protocol;

public class BACnetObjectBinding {
	int devid;
	String name;
	int objid;
	
	public BACnetObjectBinding (int devid, String name, int objid) {
		this.devid = devid;
		this.name = name;
		this.objid = objid;
	}
	
	/**
	 * Leaves devid at 0 and name null, but sets objid to -1 instead of 0.
	 */
	public BACnetObjectBinding () {
		objid = -1;
	}
	
	public String toString()
	{
		return "In " + BACnetDebug.tsObjid(devid) + ", " + name + " = " + BACnetDebug.tsObjid(objid);
	}	
}
