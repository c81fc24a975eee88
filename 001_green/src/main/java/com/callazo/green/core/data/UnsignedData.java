package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

/**
 * The UnsignedData interface gives access to an unsigned integer data value.
 *
 */
public interface UnsignedData
{
    /**
     * Sets the integer value.
     *
     * @param i a signed int to assign.
     */
    public void setValue(int i);
   
    /**
     * Sets the integer value as a transient value.
     *
     * @param i a signed int to assign.
     */
    public void setTransientValue(int i);

    /**
     * Throws CJDataValueException where no value can be read.
     */
    public int getValue()
        throws CJDataValueException;
    /**
     * Returns undefinedValue instead of throwing when there is no value.
     */
    public int getValue(int undefinedValue);

   /**
    * Determines whether the value has a maximum.
    * @return <code>true</code> if the value has a maximum; <code>false</code> otherwise.
    */
    public boolean hasMaximum();
    /**
     * Limits are returned as strings and should only be read when hasMaximum is true.
     */
    public java.lang.String getMaximum();

    /**
     * Determines whether the value has a minimum.
     * @return <code>true</code> if the value has a minimum; <code>false</code> otherwise.
     */
    public boolean hasMinimum();
    /**
     * Limits are returned as strings and should only be read when hasMinimum is true.
     */
    public java.lang.String getMinimum();
}
