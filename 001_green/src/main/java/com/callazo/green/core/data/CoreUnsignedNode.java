/*
 * Stores an unsigned 32-bit number as decimal text and hands it to callers as a Java int that
 * carries the same bits. The setters mask the int before writing text, and the getters parse the
 * text as a long and narrow it back to int. validate checks VALUE text against the MINIMUM,
 * MAXIMUM and RESOLUTION attributes, which the protected setters store in the same unsigned text
 * form.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

public class CoreUnsignedNode extends WeakNode 
	implements UnsignedData
{
    @Override
    protected boolean hasDisplayValuePotential() { return true; }
    
    @Override
    public void validate(NodeAttribute attr, String testStr) throws CJDataValueException {
        super.validate(attr, testStr);
        // Only VALUE text is checked past this point; other attributes and null text return once
        // the superclass check has passed.
        if ((attr != VALUE) || (testStr == null)) return;
        long val = 0;
        try {
            val = Long.parseLong(testStr);
        } catch (NumberFormatException ex) {
            throw new CJDataValueFormatException("value \"" + testStr + "\" is not a valid numeric format: " + ex);
        }
        if (val < getLongMinimum()) 
            throw new CJDataValueRangeException("value \"" + val + " cannot be < " + getMinimum()); 
        if (val > getLongMaximum()) 
            throw new CJDataValueRangeException("value \"" + val + " cannot be > " + getMaximum()); 
        // The step is counted from the minimum, or from 0 when no minimum attribute exists: with
        // minimum 10 and resolution 5, 25 passes (15 % 5 == 0) and 27 fails (17 % 5 == 2).
        if (hasResolution()) {
            long min = hasMinimum() ? getLongMinimum() : 0;
            long testVal = val - min;
            if (getResolution() == 0 || (testVal % getResolution()) != 0) 
                throw new CJDataValueRangeException("value \"" + val + "\" has an invalid resolution (" + getResolution() + ")"); 
        }
    }

    /**
     * Masking with 0xFFFFFFFF widens the int without sign extension, so -1 becomes "4294967295"
     * rather than "-1".
     */
    private String toUnsignedString(int val) {
    	long newval = 0x0FFFFFFFFl & val; 
    	return Long.toString(newval);
    }
    

    public final void setValue(int val) {
        super.setValueString(toUnsignedString(val));
    }

    public final void setTransientValue(int val) {
        super.setTransientValueString(toUnsignedString(val));
    }

    /**
     * The text is parsed as a long and narrowed to int, so stored "4294967295" comes back as -1;
     * callers that need the unsigned number must mask it again.
     */
    public final int getValue()  throws CJDataValueException {
        checkValueNotNull();
        return parseValue(getValueString());
    }

    /**
     * Returns defaultVal only when no value string is set; an empty string yields 0, and a
     * CJDataValueException is rethrown as an unchecked CJRuntimeException.
     */
    public int getValue(int defaultVal) {
        try {
            String s = getValueString();
            return (s == null) ? defaultVal : parseValue(s);
        } catch (CJDataValueException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    final int getDbValue()  throws CJDataValueException {
        checkDbValueNotNull();
        return parseValue(getDbValueString());
    }

    /**
     * Normalizes the stored text by parsing it and rendering it again, so "0042" becomes "42".
     */
    @Override
    public final String getCanonicalValueString()  throws CJDataValueException {
        return toUnsignedString(getValue());
    }

    @Override
    public final String getDbCanonicalValueString()  throws CJDataValueException {
        return toUnsignedString(getDbValue());
    }

    /**
     * Null or empty text counts as 0.
     */
    private int parseValue(String s) throws CJDataValueException {
        if ((s == null) || (s.length() == 0)) return 0;
        try {
			return (int) Long.parseLong(s);
        } catch (CJRuntimeException ex) {
            throw new CJDataValueFormatException(ex.toString());
        }
    }

    public CoreUnsignedNode(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

  //  Maximum ******************************************************************************

  protected long getLongMaximum() {
      // The attribute is parsed before the node type is checked, so for types 313 and 314 it must
      // still be numeric even though 65535 or 255 is returned instead.
      String maxstr = getMaximum();
      long max = Long.parseLong(maxstr);
      switch (getNodeType()) {
          case 313:  return 65535;
          case 314:  return 255;
          default:   return max;
      }
  }

  public String getMaximum() {
	  // getLongMaximum() will use a different value if the node type matches one of the hardcoded nodes
      return getAttribute(MAXIMUM, Long.toString(0x0FFFFFFFFl));
  }

  public boolean hasMaximum() {
    // getLongMaximum() will use a different value if the node type matches one of the hardcoded nodes
    if (hasAttribute(MAXIMUM)) { return true; }
    switch (getNodeType()) {
        case 313:  return true;
        case 314:  return true;
        default:   return false;
    }
  }

  /**
   * Negative values are refused; the long is narrowed to int and rendered unsigned, so values up
   * to 4294967295 keep their digits while larger ones keep only their low 32 bits.
   */
  protected void setMaximum(long maximum) throws CJDataValueException {
      if (maximum < 0) { throw new CJDataValueException("Maximum " + maximum + " must be >= 0"); }
      setAttribute(MAXIMUM, toUnsignedString((int) maximum));
  }


//  Minimum ******************************************************************************

  protected long getLongMinimum() {
      return Long.parseLong(getMinimum());
  }

  public String getMinimum() {
      return getAttribute(MINIMUM, "0");
  }

  public boolean hasMinimum() {
      return hasAttribute(MINIMUM);
  }

  protected void setMinimum(long minimum) throws CJDataValueException {
      if (minimum < 0) { throw new CJDataValueException("Minimum " + minimum + " must be >= 0"); }
      setAttribute(MINIMUM, toUnsignedString((int) minimum));
  }


  /**
   * Defaults to 1 when unset, though validate applies the resolution only when the attribute
   * exists.
   */
  public int getResolution() {
      return getIntAttribute(RESOLUTION, 1);
  }

  public boolean hasResolution() {
      return hasAttribute(RESOLUTION);
  }

  /**
   * Zero is accepted; validate then refuses every value as an invalid resolution.
   */
  public void setResolution(int resolution) throws CJDataValueException {
      if (resolution < 0) { throw new CJDataValueException("Resolution " + resolution + " must be >= 0"); }
      setAttribute(RESOLUTION, Integer.toString(resolution));
  }
	/**
	 * Prints sample conversions of one int constant: plain widening to long keeps the sign, while
	 * masking with 0xFFFFFFFF, or shifting left and then unsigned-right by 32, gives the unsigned
	 * value.
	 */
	public static void main( String args[] )
	{
		 int val = 0xAC100B6D;
		 long lval = val;
		 System.out.println("Value=" + lval );
		 System.out.println("Value=" + (val & 0x0FFFFFFFFl) );
		 long tmp = (lval << 32);
		 long nval = (tmp >>> 32);
		 System.out.println("Value=" + nval );

		 String str = String.valueOf( nval );
		 System.out.println("String version=" + str);
		 
		int result = 0;
		 try {
			 // The unsigned text can exceed Integer.MAX_VALUE, so Integer.parseInt may throw;
			 // parsing it as a long and casting restores the original int bits.
			 result = Integer.parseInt(str);
		 } catch( NumberFormatException e )
		 {
			 long lresult = Long.parseLong( str );
			 result = (int) lresult;
		 }
		 System.out.println("Result as int again=" + result );
	}
}
