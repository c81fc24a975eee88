/*
 * Parses an access string of the form type-part;method-part into a type specifier and a method
 * specifier, then answers access queries by delegating to one of the two. The type keyword picks
 * the type class; the method keyword, plus the owner's CACHE_ACCESS attribute, picks the method
 * class. Each part reads its own remaining comma tokens. Parse failures never escape the
 * constructor: they only set invalid, which callers read through isInvalid.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

public class AccessSpecifierImpl implements AccessSpecifier
{
	private static final CJTrace trace = new CJTrace(AccessSpecifierImpl.class);
	
	/**
	 * Node the specifier belongs to. It is null when built with the needsPreFresh constructor or
	 * passed as null; then the cached method variants are never chosen, and updateMethod cannot be
	 * used.
	 */
	private CoreNode owner;
	private boolean needsPreFresh=false;
	/**
	 * Set by any parse failure and cleared only by updateMethod.
	 */
	private boolean invalid = false;
	
	private AccessMethodSpecifier myMethod;
	private AccessTypeSpecifier myType;
	
	public CoreNode getOwner() {
		return owner;
	}

	public AccessTypeSpecifier getAccessTypeSpec() {
		return myType;
	}
	
	public AccessMethodSpecifier getAccessMethodSpec() {
		return myMethod;
	}
	
	/**
	 * Returns an empty string rather than failing when no type was created, for example after an
	 * unknown type keyword.
	 */
	public String getType() {
		if (myType==null)
			return "";
		else
			return myType.getType();
	}
	
	/**
	 * These getters delegate straight to myType or myMethod, which stay null when parsing stopped
	 * early, so they need a specifier that was parsed at least that far.
	 */
	public AccessType getTypeAsEnum() {
		return myType.getTypeAsEnum();
	}

	public int getSize() {
		return myType.getSize();
	}
	
	public String getEncoding() {
		return myType.getEncoding();
	}
	
	public Encoding getEncodingAsEnum() {
		return myType.getEncodingAsEnum();
	}
	
	public int getPad() {
		return myType.getPad();
	}
	
	public int getSkip() {
		return myType.getSkip();
	}
	
	public  int getPosition() {
		return myType.getPosition();
	}

	public int getProperty() {
		return myType.getProperty();
	}
	
	public int getIndex() {
		return myType.getIndex();
	}
	
	public int getContext() {
		return myType.getContext();
	}
	
	public int getOptional() {
		return myType.getOptional();
	}
	
	public int getPriority() {
		return myType.getPriority();
	}
	
	public String getMethod() {
		if (myMethod==null)
			return "";
		else
			return myMethod.getMethod();
	}
	
	public AccessMethod getMethodAsEnum() {
		return myMethod.getMethodAsEnum();
	}
	
	public int getOffset() {
		return myMethod.getOffset();
	}
		
	public String getObject() {
		return myMethod.getObject();
	}
	
	public String getDevice() {
		return myMethod.getDevice();
	}
	
	public int getDeviceAsInt() {
		return myMethod.getDeviceAsInt();
	}
	
	public int getObjectAsInt() {
		return myMethod.getObjectAsInt();
	}
	
	public int getSite() {
		return myMethod.getSite();
	}
	
	public int getGcm() {
		return myMethod.getGcm();
	}
	
	public int getCm() {
		return myMethod.getCm();
	}
	
	public int getFb() {
		return myMethod.getFb();
	}
	
	public boolean isExec3() {
		return myMethod.isExec3();
	}
	
	public boolean getNeedsPreFresh() {
		return needsPreFresh;
	}
	
	public void setIndex(int index) {
		myType.setIndex(index);
	}
	
	public AccessSpecifierImpl(boolean needsPreFresh, String accessString) {
		this.needsPreFresh = needsPreFresh;
		fromString(accessString);
	}
	
	public AccessSpecifierImpl(CoreNode owner, String accessString) {
		this.owner = owner;
		if (owner!=null)
			this.needsPreFresh = owner.getNeedsPreFresh();
		fromString(accessString);
	}
	
	/**
	 * Replaces the method part, marks the specifier valid again and re-registers it with the
	 * owner, so owner must be non-null here.
	 */
	public void updateMethod(AccessMethodSpecifier method) {
		invalid = false;
		this.myMethod = method;
		owner.setAccess(this);
	}
	
	private void fromString(String accessString) {
		try {
			// Only the first two ';' parts are read. A missing second part makes nextToken throw,
			// and the Throwable handler turns that into invalid.
			StringTokenizer tokens = new StringTokenizer(accessString, ";");
			String dataInfo = tokens.nextToken();
			String accessInfo = tokens.nextToken();
			StringTokenizer dataTokens = new StringTokenizer(dataInfo, ",");
			StringTokenizer accessTokens = new StringTokenizer(accessInfo, ",");
			String type = dataTokens.nextToken();
			// All six file-style keywords share FileAccessType and differ only in the AccessType
			// constant looked up from the keyword.
			if (type.equals("par") || type.equals("stat") || type.equals("ospc") || type.equals("ispc") || type.equals("core") || type.equals("base")) {
				myType = new FileAccessType(AccessType.fromString(type));
			}
			else if (type.equals("prop")) {
				myType = new PropAccessType(owner);
			}
			else if (type.equals("bit")) {
				myType = new BitAccessType();
			}
			else if (type.equals("field")) {
				myType = new FieldAccessType();
			}
			else if (type.equals("obj")) {
				myType = new ObjAccessType();
			}
			else if (type.equals("special")) {
				myType = new SpecialAccessType();
			}
			else {
				String msg = "Invalid type: " + type + " on node: " + owner + " Access String=" + accessString;
				if (trace.on) trace.error(msg);
				throw new InvalidAccessSpecifierException(msg);
			}		
			// The type consumes its data tokens before the method is built, because several method
			// classes take the parsed type enum. Example: "bit,3;bobj,2,?,?" gives a BitAccessType
			// at position 3 and a BACnetMethod with site 2, whose device and object are still to
			// be derived.
			myType.fromString(dataTokens);
			
			String method = accessTokens.nextToken();
			// A bfile or cmnet node with the CACHE_ACCESS attribute gets the cached variant, built
			// from that attribute's value.
			if (method.equals("bfile")) {
				if (owner!=null && owner.hasAttribute(CoreNode.CACHE_ACCESS))
					myMethod = new CachedBACnetAccessMethod(owner, owner.getAttribute(CoreNode.CACHE_ACCESS, ""), myType.getTypeAsEnum());
				else
					myMethod = new BACnetFileMethod(owner, myType.getTypeAsEnum());
			}
			else if (method.equals("bobj") || method.equals("bprop")) {
				myMethod = new BACnetMethod(owner, AccessMethod.fromString(method), myType.getTypeAsEnum());
			}
			else if (method.equals("sub")) {
				myMethod = new SubMethod();
			}
			else if (method.equals("cmnet")) {
				if (owner!=null && owner.hasAttribute(CoreNode.CACHE_ACCESS))
					myMethod = new CachedCmnetAccessMethod(owner, owner.getAttribute(CoreNode.CACHE_ACCESS, ""));
				else
					myMethod = new CMnetFileAccessMethod(owner);
			}
			else if (method.equals("cmem")) {
				myMethod = new CMnetMemAccessMethod(owner);
			}
			else {
				// Any other keyword, including lnv and lcfg, leaves myMethod null and marks the
				// specifier invalid; the keyword is logged only under verbose tracing.
				if (trace.verbose) trace.error("Invalid method: " + method + " on node: " + owner + " Access String=" + accessString);
				invalid = true;
			}
			if (!invalid)
				myMethod.fromString(accessTokens);
		} catch (InvalidAccessSpecifierException ex) {
			if (trace.detail) trace.error("Invalid access specifier: "+accessString+" node: "+owner+" Exception: ", ex);
			invalid = true;
			return;
		} catch (Throwable t) {
			// Runtime failures such as a missing token or a bad number are absorbed the same way
			// as format errors.
			if (trace.detail) trace.error("Parsing of AccessSpecifier failed for: "+accessString+" node: "+owner+" Exception: ", t);
			invalid = true;
			return;
		}
	}
	
	/**
	 * Rebuilds the text as type;method and writes '?' for a part that was never created.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		if (myType==null)
			result.append("?");
		else
			result.append(myType.toString());
		result.append(";");
		if (myMethod==null)
			result.append("?");
		else
			result.append(myMethod.toString());
		return result.toString();
	}
	
	public boolean isInvalid() {
		return invalid; 
	}

}
