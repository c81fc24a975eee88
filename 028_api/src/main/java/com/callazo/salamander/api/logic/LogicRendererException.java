/*
 * A checked exception, thrown by the MicroblockDescriptor setters, that carries a message and,
 * optionally, the underlying cause.
 */
package com.callazo.salamander.api.logic;

public class LogicRendererException extends Exception {

    public LogicRendererException(final String message) {
        super(message);
    } // LogicRendererException() //

    public LogicRendererException(final String message, final Throwable throwable) {
        super(message, throwable);
    } // LogicRendererException() //

} // LogicRendererException //
