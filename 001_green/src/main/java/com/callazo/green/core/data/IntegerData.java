package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

/**
 * <p> Interface for getting integer data out of the Block.java object. This class
 *     should allow retrieval of all the types of data that are supported by an integer (Byte, Short,
 *     Int)</p>
 *
 */
public interface IntegerData
{
    /**
     * <p> Sets the persistent value of the integer</p>
     * @param value The value to set to
     */
    public void setValue(int value);

    /**
     * Sets the transient value of the integer.
     * @param value The value to set to
     */
    public void setTransientValue(int value);

    /**
     * Gets the value or throws an exception if there is no value
     * @return the value of the integer
     * @throws CJDataValueException if there is no value.
     */
    public int getValue() throws CJDataValueException;

    /**
     * Gets the value or default value if not set
     * @param dflt the value returned if not set
     * @return the value of the integer
     */
    public int getValue(int dflt);

    /**
     * @return true if the value has a max value.
     */
    public boolean hasMaximum();

    /**
     * Gets the maximum value this integer attribute can have. This will throw an exception if the
     * value doesn't have a max. To see if it has a max use hasMaximum()
     * @return the maximum value as int and exception if the value doesn't have a max.
     */
    public int getMaximum();

    /**
     * @return true if the value has a min value.
     */
    public boolean hasMinimum();

    /**
     * Gets the minimum value this integer attribute can have. This will throw an exception if the
     * value doesn't have a min. To see if it has a min use hasMinimum()
     * @return the minimum value as int and exception if the value doesn't have a min.
     */
    public int getMinimum();




}
