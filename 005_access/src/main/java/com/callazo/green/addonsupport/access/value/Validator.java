package com.callazo.green.addonsupport.access.value;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A validator can be used to determine if a given value would be acceptable in a set operation.
 * <p/>
 * E.g.<pre>
 * if (!v.getValidator().isValid("hi there")) {
 *    // write code for better feedback here to indicate that this is not allowed
 *    // end.
 * } else {
 *    v.set("hi there");
 * }</pre>
 */
public interface Validator {
    /** true of the proposed value should be acceptable; false if it definitely will not work */
    boolean isValid(@Nullable String value);

    /**
     * Lists why the last rejected value failed.
     */
    @NotNull
    List<ErrorMessage> getErrors();
}
