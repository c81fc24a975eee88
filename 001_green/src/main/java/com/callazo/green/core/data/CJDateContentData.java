package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;

/**
 * Each operation comes in two forms. setTransientValue is the transient counterpart of setValue.
 * The one-argument getValue returns the supplied default when no value is found, instead of
 * throwing CJDataValueException.
 */
public interface CJDateContentData
{
    /**
     * Sets this data's value to the given value.
     *
     * @param dc the new value
     */
    void setValue(CJDateContent dc);

    /**
     * Like setValue() but sets a transient value.
     *
     * @param dc the new value
     */
    void setTransientValue(CJDateContent dc);

    /**
     * Gets this data's current value. Throws an exception if no data value was found.
     *
     * @return this data's current value
     * @throws CJDataValueException if this data's value was not found
     */
    CJDateContent getValue() throws CJDataValueException;

    /**
     * Gets this data's current value. If no data value is found, it returns the default value.
     *
     * @param def the default value to be returned if a valid value is not available
     * @return this data's current value or the given default if the value is not available
     */
    CJDateContent getValue(CJDateContent def);
}
