/*
 * Declares a boolean value holder with plain and transient setters, and a getter that either
 * throws or returns a default.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

public interface BooleanData
{
    public void setValue(boolean value);
                  
    public void setTransientValue(boolean value);

    public boolean getValue() throws CJDataValueException;

    public boolean getValue(boolean defaultValue);
}
