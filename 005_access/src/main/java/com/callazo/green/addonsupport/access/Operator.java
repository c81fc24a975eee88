package com.callazo.green.addonsupport.access;

/**
 * An operator of the system, as add-on code sees it.
 */
public interface Operator {
}
