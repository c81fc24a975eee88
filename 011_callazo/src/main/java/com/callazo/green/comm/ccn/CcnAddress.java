/*
 * An immutable CCN address made of a bus number and an element number. It has value equality, a
 * hash built from both numbers, and a range check that rejects unusable addresses.
 */
package com.callazo.green.comm.ccn;

public class CcnAddress
{
	private int bus = -1;
	private int elem = -1;
  
	public CcnAddress(int bus, int elem)
	{
		this.bus = bus;
		this.elem = elem;
	}

	private CcnAddress(){}
  
	public final String toString()
	{
	    StringBuilder sb = new StringBuilder(10);
	    sb.append("(");
        sb.append(bus);
        sb.append(",");
        sb.append(elem);
        sb.append(")");
	    return sb.toString();
	}
  
	public boolean equals(Object other)
	{
		if ((other instanceof CcnAddress))
		{
		    CcnAddress otherAddress = (CcnAddress)other;
		    if (otherAddress.bus == bus)
		    {
		        if (otherAddress.elem == elem) return true;
		    }
		}
		return false;
	}
  
	/**
	 * Example: bus 2 with element 15 gives 2015; equal addresses always hash alike.
	 */
	public int hashCode()
	{
		return bus * 1000 + elem;
	}

	public final int getBus()
	{
		return this.bus;
	}
  
	public final int getElement()
	{
		return this.elem;
	}
	

	/**
	 * True when either number is outside 0 to 239, when the bus equals the given gateway element
	 * number, or when the address is (0,0).
	 */
	public boolean isInvalidCcnAddress(final int gatewayElementNumber) {
		if ( this.bus < 0 || this.bus > 239
				|| this.bus == gatewayElementNumber
				|| this.elem < 0 || this.elem > 239
				|| (this.bus == 0 && this.elem == 0 ) ) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Same text as toString without the parentheses: (2,15) shows as 2,15.
	 */
	public String getUIString(){
	    StringBuilder sb = new StringBuilder(10);
	    sb.append(bus);
	    sb.append(",");
	    sb.append(elem);
	    return sb.toString();
	}
  
}
