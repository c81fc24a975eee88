package com.callazo.green.addonsupport.access.node;

/**
 * Checked, so every caller must handle a node that cannot be found.
 */
public class NodeNotFoundException extends Exception {
    public NodeNotFoundException(String message) {
        super(message);
    }
}
