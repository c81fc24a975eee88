/*
 * Checked exception with a message, declared by the UIPrompter questions.
 */
package com.callazo.green.core.integritycheck;

public class OperationCanceledException extends Exception {
    public OperationCanceledException(String msg) {
        super(msg);
    }
}
