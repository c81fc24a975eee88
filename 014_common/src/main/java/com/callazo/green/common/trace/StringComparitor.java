/*
 * Compares two objects as Strings in natural order, failing with ClassCastException otherwise;
 * equals holds only for the same instance.
 */
package com.callazo.green.common.trace;

import java.util.Comparator;

class StringComparitor implements Comparator
{
 
	 public int compare(Object Ob1, Object Ob2)
	 {
		  return ((String)Ob1).compareTo((String)Ob2);
	 }

	 public boolean equals(Object object)
	 {
		  if (super.equals(object))
		  {
				return true;
		  }
		  return false;
	 }

}
