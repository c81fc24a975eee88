/*
 * An Error subclass, built with or without a message string.
 */
package com.callazo.green.core.process;

public class CoreProcessDataSessionError extends Error {

    public CoreProcessDataSessionError () {
        super();
    }
    public CoreProcessDataSessionError (String s) {
        super(s);
    }
}
