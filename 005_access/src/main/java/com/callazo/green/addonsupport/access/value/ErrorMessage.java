package com.callazo.green.addonsupport.access.value;

/**
 * The message text comes from toString, already translated.
 */
public interface ErrorMessage {
    /** Get a translated message describing the error. */
    String toString();
}
