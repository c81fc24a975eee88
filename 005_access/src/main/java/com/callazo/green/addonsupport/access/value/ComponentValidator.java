/*
 * Declares a check that throws InvalidValueException when a component's state is invalid.
 */
package com.callazo.green.addonsupport.access.value;

public interface ComponentValidator {
    void validate() throws InvalidValueException;
}
