/*
 * A RuntimeException whose message is always the fixed text "interrupt!".
 */
package com.callazo.green.core.process;

public class CoreProcessInterruptException extends RuntimeException {

    public CoreProcessInterruptException () {
        super("interrupt!");
    }
}
