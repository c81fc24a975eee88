package com.callazo.green.addonsupport.access;

/**
 * Access to live values in the field (the controllers).
 */
public abstract class FieldAccess {
}
