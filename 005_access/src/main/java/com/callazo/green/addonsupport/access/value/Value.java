/*
 * Common contract that BoolValue, IntValue and FloatValue extend: string read, validator and
 * writability.
 */
package com.callazo.green.addonsupport.access.value;

public interface Value {

    String getValueAsString() throws InvalidValueException;

    Validator getValidator();

    boolean isWritable();
}
