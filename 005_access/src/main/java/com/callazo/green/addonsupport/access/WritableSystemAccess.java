package com.callazo.green.addonsupport.access;

/**
 * Access to the system that may also change it; handed to a WriteAction.
 */
public interface WritableSystemAccess extends SystemAccess {
}
