/*
 * CMnet addressing in four parts, site, gcm, cm and fb. Each is either given in the access string
 * or left as '?' and filled on first use from the owner's SGMP lookup. One lookup fills all four
 * cached parts together with the exec3 flag, taken from the device's ACCESS_TYPE attribute, and
 * later getters reuse the result.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.StringTokenizer;

public class CMnetAccessMethod extends NullAccessMethodImpl
{
	private static final CJTrace trace = new CJTrace(CMnetAccessMethod.class);
	
	/**
	 * Parsed parts; -1 stands for '?' and means the cached value is used instead.
	 */
	private short site = -1;
	private short gcm = -1;
	private short cm = -1;
	private short fb = -1;
	
	protected CoreNode owner;
	
	/**
	 * Values from getCachedValues. They stay -1 until a lookup succeeds, so a failed lookup is
	 * retried on the next getter call.
	 */
	private short cachedSite = -1;
	private short cachedGcm = -1;
	private short cachedCm = -1;
	private short cachedFb = -1;
	private boolean invalid = false;
	
	// exec3 flag stored as a short: 1 = true, 0 = false, -1 = not yet known
	private short isExec3 = -1;
	
	public CMnetAccessMethod(CoreNode node, AccessMethod method) {
		super(method);
		owner = node;
	}
		
	private void getCachedValues() {
		CmnetAddressInfo info = new CmnetAddressInfo();
		try {
			owner.getSGMP(info);
			cachedSite = info.site;
			cachedGcm = info.gateway;
			cachedCm = info.module;
			cachedFb = info.program;
			
			// Any ACCESS_TYPE other than exec3 sets the flag to 0, including a missing attribute,
			// which is read as an empty string.
			String accessType = owner.findMyDevice().getAttribute(CoreNode.ACCESS_TYPE,"");
			if (accessType.equals("exec3")) isExec3 = 1; else isExec3 = 0;
			
		} catch (CoreNotFoundException ex) {
			if (trace.general) trace.error("Cannot resolve SGMP for "+owner+": "+ex);
		}
	}
	
	public int getSite() {
		if (site!=-1) {
			if (trace.verbose) trace.info("site for "+owner+" is "+site);
			return site; 
		}
		else {
			if (cachedSite==-1)
				getCachedValues();
			return cachedSite;
		}
	}
	
	public int getGcm() {
		if (gcm!=-1) {
			if (trace.verbose) trace.info("gateway for "+owner+" is "+gcm);
			return gcm; 
		}
		else {
			if (cachedGcm==-1)
				getCachedValues();
			return cachedGcm;
		}
	}
	
	public int getCm() {
		if (cm!=-1) {
			if (trace.verbose) trace.info("module for "+owner+" is "+cm);
			return cm; 
		}
		else {
			if (cachedCm==-1)
				getCachedValues();
			return cachedCm;
		}
	}
	
	public int getFb() {
		if (fb!=-1) {
			if (trace.verbose) trace.info("fb for "+owner+" is "+fb);
			return (fb); 
		}
		else {
			if (cachedFb==-1)
				getCachedValues();
			return (cachedFb);
		}
	}
	
	public boolean isExec3() {
		if (isExec3!=-1) {
			if (trace.verbose) trace.info("isExec3 for "+owner+" is "+isExec3);
			return (isExec3==1);
		}
		else {
			// Uses cachedFb as the sign that no lookup has run yet, because the flag is set by the
			// same lookup.
			if (cachedFb==-1)
				getCachedValues();
			return (isExec3==1);
		}
	}
	
	public void fromString(StringTokenizer methodTokens) throws InvalidAccessSpecifierException {
		try {
			String tmp = methodTokens.nextToken();
			// Each of the four tokens may be '?', which is stored as -1, and numbers are narrowed
			// to short. Example: 1,?,3,? gives site 1 and cm 3, while gcm and fb come from the
			// lookup.
			site = (short) (tmp.equals("?") ? -1 : Integer.parseInt(tmp));
			tmp = methodTokens.nextToken();
			gcm = (short) (tmp.equals("?") ? -1 : Integer.parseInt(tmp));
			tmp = methodTokens.nextToken();			
			cm = (short) (tmp.equals("?") ? -1 : Integer.parseInt(tmp));
			tmp = methodTokens.nextToken();
			fb = (short) (tmp.equals("?") ? -1 : Integer.parseInt(tmp));
		}
		catch (Throwable t) {
			invalid = true;
			throw new InvalidAccessSpecifierException("Access Specifier for cmnet method has invalid format. "+methodTokens.toString());
		}
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(method.toString());
		result.append(",");
		result.append(site==-1 ? "?":(""+site));
		result.append(",");
		result.append(gcm==-1 ? "?":(""+gcm));
		result.append(",");
		result.append(cm==-1 ? "?":(""+cm));
		result.append(",");
		result.append(fb==-1 ? "?":(""+fb));
		return result.toString();
	}

	/**
	 * Clears only the parsed parts and the invalid flag; cached values from an earlier lookup
	 * remain.
	 */
	public void reset() {
		site = -1;
		gcm = -1;
		cm = -1;
		fb = -1;
		invalid = false;
	}
	
	public boolean isInvalid() {
		return invalid;
	}

	
}
