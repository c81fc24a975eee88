/*
 * Contract for the data half of an access specifier. fromString reads the comma tokens after the
 * type keyword, and setIndex changes the index afterwards.
 */
package com.callazo.green.core.access;

import java.util.StringTokenizer;

public interface AccessTypeSpecifier
{
	AccessType getTypeAsEnum();
	String getType();
	int getSize();
	String getEncoding();
	Encoding getEncodingAsEnum();
	int getPad();
	int getSkip();
	int getContext();
	int getOptional();
	int getPosition();
	int getProperty();
	int getIndex();
	public int getPriority();

	void fromString(StringTokenizer toks) throws InvalidAccessSpecifierException;

	boolean isType(AccessType type);
	
	void setIndex(int index);

}
