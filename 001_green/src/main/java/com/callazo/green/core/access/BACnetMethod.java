/*
 * Holds BACnet addressing for an access specifier: site, device and object come from the access
 * string. Any left as -1 or '?' are derived on demand from the owner node's tree and kept. Derived
 * values live apart from the parsed ones, so toString writes back exactly what was parsed.
 */
package com.callazo.green.core.access;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;

import java.util.StringTokenizer;

public class BACnetMethod extends NullAccessMethodImpl
{
	private static final CJTrace trace = new CJTrace(BACnetMethod.class);
	
	protected CoreNode owner = null;
	private AccessType type = null;
	private int site = -1;
	private String device = "?";
	private String object = "?";
	
	/**
	 * Derived device and object. Null means not yet derived or the last attempt failed, so the
	 * next call tries again.
	 */
	private String cachedDevice = null;
	private String cachedObject = null;
	
	public BACnetMethod(CoreNode node, AccessMethod method, AccessType type)
	{
		super(method);
		owner = node;
		this.type = type;
	}

	/**
	 * Reads SITE_NUMBER from the owner's site node, with -1 as the default. While the result is
	 * -1, each call repeats the lookup.
	 */
	public int getSite() {
		if (site==-1) {
			try {
				site = owner.findMySite().getIntAttribute(CoreNodeConstants.SITE_NUMBER, -1);
			} catch (CoreNotFoundException ex) {
				if (trace.general) trace.error("Site not found for owner: "+owner+". Setting site to -1.");
			}
		}
		return site;
	}

	public String getDevice() {
		// device id is non-question mark value
		if (!device.equals("?"))
		{
			if (trace.verbose)
				trace.info("device id for " + owner.getFullPath() + " is not \"?\"");
			return device;
		}

		// already cached an answer
		if (cachedDevice != null) return cachedDevice;

		// try to determine device id
		try {
			cachedDevice = ((CoreHWDevice) owner.findMyDevice()).getDeviceId(false);
			if (trace.verbose)
				trace.info("found device id " + cachedDevice + " for " + owner.getFullPath());
		} catch (Exception ex) {
			if (trace.general)
				trace.error("can't evaluate device id for " + owner.getFullPath() + ": " + ex);
		}
		return cachedDevice != null ? cachedDevice : "?";
	}

	public String getObject() {
		// object id is non-question mark value
		if (!object.equals("?"))
		{
			if (trace.verbose)
				trace.info("object id for " + owner.getFullPath() + " is not \"?\"");
			return object;
		}

		// already cached an answer
		if (cachedObject != null) return cachedObject;

		// try to determine object id
		try {
			// Base and core map to fixed file objects. Every other type first looks up the program
			// number, so all of them need a program/Object_Identifier child. Example: program
			// instance 3 gives FILE:301 for par, FILE:302 for stat and FILE:304 for ospc or ispc.
			if (type == AccessType.ACCESS_TYPE_BASE)
				cachedObject = "FILE:97";
			else if (type == AccessType.ACCESS_TYPE_CORE)
				cachedObject = "FILE:96";
			else {
				int programNumber = ((CoreObjIdNode) owner.findMyEquipment().getChild("program").getChild("Object_Identifier")).getInstance();
				if (type == AccessType.ACCESS_TYPE_PAR)
					cachedObject = "FILE:" + (programNumber * 100 + 1);
				else if (type == AccessType.ACCESS_TYPE_STAT)
					cachedObject = "FILE:" + (programNumber * 100 + 2);
				else if (type == AccessType.ACCESS_TYPE_OSPC || type == AccessType.ACCESS_TYPE_ISPC)
					cachedObject = "FILE:" + (programNumber * 100 + 4);
				else if (type == AccessType.ACCESS_TYPE_PROP || type == AccessType.ACCESS_TYPE_OBJ)
				{
					// use the Object_Identifier of the enclosing object
					cachedObject = owner.findMyObject().getChild("Object_Identifier").getValueString();
				}
			}

			// Types with no branch above, such as bit, leave cachedObject null, so '?' is returned
			// and the lookup repeats on the next call.
			if (trace.verbose)
				trace.info("found object id " + cachedObject + " for " + owner.getFullPath());
		} catch (Exception ex) {
			if (trace.general)
				trace.error("can't evaluate object id for " + owner.getFullPath() + ": " + ex);
		}
		return cachedObject != null ? cachedObject : "?";
	}

	public int getDeviceAsInt() {
		return BACnet.stringToInt(getDevice());
	}
	
	public int getObjectAsInt() {
		return BACnet.stringToInt(getObject());
	}
	
	/**
	 * Writes the parsed fields, not the derived ones, so an unresolved '?' survives a round trip.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(this.method.toString());
		result.append(",");
		result.append(site);
		result.append(",");
		result.append(device);
		result.append(",");
		result.append(object);
		return result.toString();
	}

	public void fromString(StringTokenizer accessTokens) throws InvalidAccessSpecifierException {
		try {
			// The site is narrowed to short, so values outside its range wrap; for example, 70000
			// becomes 4464.
			site = (short) Integer.parseInt(accessTokens.nextToken());
			device = accessTokens.nextToken();
			object = accessTokens.nextToken();
		} catch (Throwable t) {
			reset();
			throw new InvalidAccessSpecifierException("Access method is in invalid format. Format should be '<bobj|bprop>,<site>,<device>,<object>' " + accessTokens.toString());
		}
	}

	/**
	 * After a failed parse, device and object hold '-1:-1' rather than '?', so the getters return
	 * them as given instead of deriving them.
	 */
	private void reset() {
		site = -1;
		device = "-1:-1";
		object = "-1:-1";
	}
}
