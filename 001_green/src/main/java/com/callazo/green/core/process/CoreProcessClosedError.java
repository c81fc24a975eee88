/*
 * An Error subclass, built with or without a message string.
 */
package com.callazo.green.core.process;

public class CoreProcessClosedError extends Error {

    public CoreProcessClosedError () {
        super();
    }
    public CoreProcessClosedError (String s) {
        super(s);
    }
}
