/*
 * An Error subclass, built with or without a message string.
 */
package com.callazo.green.core.process;

public class CoreProcessQuitError extends Error {

    public CoreProcessQuitError () {
        super();
    }
    public CoreProcessQuitError (String s) {
        super(s);
    }
}
