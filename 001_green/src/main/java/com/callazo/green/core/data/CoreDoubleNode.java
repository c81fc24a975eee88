/*
 * Double-valued node that stores its value as a string and checks writes against optional minimum,
 * maximum, resolution and precision attributes. validate parses the candidate and compares it with
 * getMinimum and getMaximum, which default to negative and positive infinity when unset or
 * unparseable. It applies the resolution grid and the decimal-place limit only when those
 * attributes exist. Reads go through parseValue, and the canonical string forms come from
 * Double.toString of the parsed value.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJDataValueRangeException;
import com.callazo.green.common.CJRuntimeException;

public class CoreDoubleNode extends WeakNode
{
    /**
     * Override the basic validate(String) method to add the double
     * specific syntax checking.
     *
     * The format of the value string is a valid double value.
     * Conforms semantics with Double.parseDouble(String)
     */
    public void validate( NodeAttribute attr, String testStr ) throws CJDataValueException {
        double val;
        super.validate( attr, testStr );
        // Only a non-null VALUE string gets the numeric checks; other attributes and null values
        // are left to the WeakNode check above.
        if( attr == VALUE && testStr != null )
        {
            try
            {
                val = Double.parseDouble( testStr );
            }
            catch(java.lang.NumberFormatException ex )
            {
                throw new CJDataValueFormatException("value \"" + testStr + "\" is not a valid numeric format: " + ex);
            }
            // Comparisons with NaN are always false, so a "NaN" string passes both range checks;
            // with no MAXIMUM set, Infinity also passes because it is not greater than positive
            // infinity.
            if( val < getMinimum() )
                throw new CJDataValueRangeException( "value \"" + val + " cannot be < " + getMinimum() );
            if( val > getMaximum() )
                throw new CJDataValueRangeException( "value \"" + val + " cannot be > " + getMaximum() );
            // Both RES_NUMERATOR and RES_DENOMINATOR must be set; the value must then lie within
            // RES_TOLERANCE of min plus a whole multiple of the step num/den.
            if( hasResNumerator() && hasResDenominator() )
            {
                // The grid starts at the minimum only when MINIMUM is set, since the getMinimum
                // default of negative infinity cannot anchor it.
                double min = hasMinimum()? getMinimum() : 0;
                double num = getResNumerator();
                double den = getResDenominator();
                double testVal = val - min;
                testVal *= den;
                testVal /= num;
                // Snaps to the nearest grid point: with no minimum, num 1 and den 4, a value of
                // 0.3 gives 1.2 steps, rounds to 1 and snaps to 0.25, so a tolerance of 0 rejects
                // it, while 0.5 gives exactly 2 steps and passes.
                testVal = min + Math.round(testVal) * num/den;
                if(Math.abs(testVal - val) > getResTolerance() )
                    throw new CJDataValueRangeException("value \"" + val + "\" has an invalid resolution (" +
                         num + "/" + den + "+-" + getResTolerance() + ")");
            }
            if( hasPrecision() )
            {
                // The scale after stripping trailing zeros counts digits after the decimal point,
                // so 1.250 becomes 1.25 with scale 2 and fails a precision of 1; NaN and
                // infinities are tested first because BigDecimal.valueOf cannot represent them.
                if( Double.isNaN(val) || Double.isInfinite(val) ||
                    java.math.BigDecimal.valueOf(val).stripTrailingZeros().scale() > getPrecision() )
                    throw new CJDataValueRangeException("value \"" + val + "\" may only have " +
                            getPrecision() + " significant digits");
            }
        }
    }

    public void setValue(double val) {
        setValueString(Double.toString(val));
    }

	public void setTransientValue(double val) {
        super.setTransientValueString(Double.toString(val));
	}

    /**
     * Get the current double value for the Node.
     */
    public final double getValue() throws CJDataValueException {
        checkValueNotNull();
        return parseValue(getValueString());
    }

    final double getDbValue() throws CJDataValueException {
        checkDbValueNotNull();
        return parseValue( getDbValueString() );
    }

    /**
     * get the canonically formatted value as a string.
     * @return the canonically formatted value string of the Node
     * @throws com.callazo.green.common.CJDataValueException if the value is not a valid double string
     */
    public final String getCanonicalValueString() throws CJDataValueException {
        // Normalizes the stored text through a parse, so a stored "1" comes back as "1.0".
        return Double.toString(getValue());
    }

    public final String getDbCanonicalValueString() throws CJDataValueException {
        return Double.toString(getDbValue());
    }

    private double parseValue( String s ) throws CJDataValueException {
        double val;
        // An empty string reads as 0.0 and "NaN" in any letter case as NaN; other text goes
        // through the inherited parseDouble, whose CJRuntimeException is rethrown as a checked
        // format exception.
        if( s == null || s.length() == 0 )
            val = 0.0;
        else if( s.equalsIgnoreCase("NaN"))
            val = Double.NaN;
        else 
        {
            try
            {
                val = parseDouble( s );
            } catch( CJRuntimeException ex )
            {
                throw new CJDataValueFormatException(ex.toString());
            }
        }
        return val;
    }

    public CoreDoubleNode( CoreDataSession session, DbNodeData data )
    {
        super (session, data );
    }

    /*
     * Accessors to read the object-model attributes associated
     * with this class of object.
     */

    public double getMaximum()
    {
        try {
            // No MAXIMUM, or one that fails to parse, means no upper bound, so validate never
            // rejects a value on this side.
            if(!hasAttribute(MAXIMUM))
                return Double.POSITIVE_INFINITY;
            else
                return parseDouble( getAttribute(MAXIMUM) );
        }
        catch(com.callazo.green.common.CJRuntimeException ex)
        {
            return Double.POSITIVE_INFINITY;
        }
    }

    public boolean hasMaximum()
    {
        return hasAttribute(MAXIMUM);
    }

    /**
     * Set the MAXIMUM attribute for the node.
     */
    public void setMaximum(double maximum) throws CJDataValueException
    {
        setAttribute(MAXIMUM, Double.toString(maximum));
    }


    public double getMinimum()
    {
        try {
            // Mirrors getMaximum: unset or unparseable gives negative infinity, an open lower
            // bound.
            if(!hasAttribute(MINIMUM))
                return Double.NEGATIVE_INFINITY;
            else
                return parseDouble(getAttribute(MINIMUM));
        }
        catch(com.callazo.green.common.CJRuntimeException ex)
        {
            return Double.NEGATIVE_INFINITY;
        }
    }

    public boolean hasMinimum()
    {
        return hasAttribute(MINIMUM);
    }

    /**
     * Set the MINIMUM attribute for the node.
     */
    public void setMinimum(double minimum) throws CJDataValueException
    {
        setAttribute(MINIMUM, Double.toString(minimum));
    }


    public double getResNumerator()
    {
        try {
            // Defaults to 1.0 when unset or unparseable; validate only uses it when both
            // resolution attributes exist.
            if(!hasAttribute(RES_NUMERATOR))
                return 1.0;
            else
                return parseDouble(getAttribute(RES_NUMERATOR));
        }
        catch(com.callazo.green.common.CJRuntimeException ex)
        {
            return 1.0;
        }
    }

    public boolean hasResNumerator()
    {
        return hasAttribute(RES_NUMERATOR);
    }

    /**
     * Set the RES_NUMERATOR attribute for the node.
     */
    public void setResNumerator(double resnumerator) throws CJDataValueException
    {
        if( resnumerator < 0 )
            throw new CJDataValueException( "ResNumerator " + resnumerator + " must be >= 0" );
        setAttribute(RES_NUMERATOR, Double.toString(resnumerator));
    }


    public double getResDenominator()
    {
    	// Unlike the other getters, this does not catch CJRuntimeException, so an unparseable
    	// stored denominator is not replaced by the 1.0 default.
    	return hasResDenominator()  ? parseDouble( getAttribute(RES_DENOMINATOR) ) :1.0;
    }

    public boolean hasResDenominator()
    {
        return hasAttribute(RES_DENOMINATOR);
    }

    /**
     * Set the RES_DENOMINATOR attribute for the node.
     */
    public void setResDenominator(double resdenominator) throws CJDataValueException
    {
        if( resdenominator < 0 )
            throw new CJDataValueException( "ResDenominator " + resdenominator + " must be >= 0" );
        setAttribute(RES_DENOMINATOR, Double.toString(resdenominator));
    }


    public double getResTolerance()
    {
        try {
            // An unset or unparseable tolerance is 0.0, which in validate demands an exact hit on
            // a resolution grid point.
            if(!hasAttribute(RES_TOLERANCE))
                return 0.0;
            else
                return parseDouble(getAttribute(RES_TOLERANCE));
        }
        catch(com.callazo.green.common.CJRuntimeException ex)
        {
            return 0.0;
        }
    }

    public boolean hasResTolerance()
    {
        return hasAttribute(RES_TOLERANCE);
    }

    /**
     * Set the RES_TOLERANCE attribute for the node.
     */
    public void setResTolerance(double tolerance) throws CJDataValueException
    {
        if( tolerance < 0 )
            throw new CJDataValueException( "Tolerance " + tolerance + " must be >= 0" );
        setAttribute(RES_TOLERANCE, Double.toString(tolerance));
    }

    public int getPrecision() {
        // The Integer.MAX_VALUE default means no limit; validate checks hasPrecision before
        // reading it.
        return getIntAttribute( PRECISION, Integer.MAX_VALUE );
    }

    public boolean hasPrecision()
    {
        return hasAttribute(PRECISION);
    }

    /**
     * Set the PRECISION attribute for the node.
     */
    public void setPrecision(int precision) throws CJDataValueException
    {
        if( precision < 0 )
            throw new CJDataValueException( "Precision " + precision + " must be >= 0" );
        setAttribute(PRECISION, Integer.toString(precision));
    }
}
