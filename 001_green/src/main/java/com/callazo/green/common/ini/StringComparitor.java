package com.callazo.green.common.ini;

import java.util.Comparator;

/**
 * Filename : StringComparitor.java
 * <P>
 * Implements the Comparator to create a StringComparitor class for the purpose of ordering treemap objects. This class contains all logic for ascending alpha order.
 * <P>
 */
 class StringComparitor implements Comparator {

	/**
	 * Compares Objects Ob1 and Ob2, by casting them to String type then using the .compareTo method to determine which is first or second in an ascending alpha order list.<br>
	 * @param Ob1 Object containing the String that need compare for order placement.
	 * @param Ob2 Object containing the String that need compare for order placement.
	 * @return int value indicating the order placement of Ob1 and Ob2
	 */
	public int compare( Object Ob1, Object Ob2 ) {
		return ( (String)Ob1 ).compareTo( (String)Ob2 );
	}	//end of compare

	/**
	 * Determines if an object is equal to another object.
	 * @param object Object
	 * @return boolean
	 */
	@Override
	public boolean equals( Object object ) {
		// Identity comparison only: two separate instances are never equal even though they order
		// keys the same way.
		if( super.equals( object ) )
			return true;
		else
			return false;
	}	//end of equals
}  // end of StringComparitor
