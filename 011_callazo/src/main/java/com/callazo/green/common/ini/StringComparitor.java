package com.callazo.green.common.ini;

import java.util.Comparator;

//**********************************************************************
//
//	Class StringComparitor.
//
//	Description:
//		Comparator that orders strings by their natural ordering.
//
//**********************************************************************
class StringComparitor implements Comparator
{
	/**
	 * Plain String.compareTo is case-sensitive and compares UTF-16 code units, so "B" sorts before
	 * "a" and sections "Main" and "main" are distinct. A non-String key throws ClassCastException.
	 */
	public int compare(Object Ob1, Object Ob2) 
	{
		return ( ((String) Ob1).compareTo((String) Ob2) );		 
	}

	//**********************************************************************
	//
	//	Public boolean equals()
	//
	//	Description:
	//		This method is used to return true if the object passed in is
	// equal to this comparator.
	//
	//**********************************************************************

	public boolean equals( Object iObject )
	{
		// Object.equals is true only for the same instance, so two separate comparators never
		// compare equal.
		if (super.equals( iObject ))
			return true;
		else
			return false;
	}	

}
