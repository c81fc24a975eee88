package com.callazo.green.addonsupport.access;

/**
 * The pair of names given to the two states of a digital value.
 */
public interface BinaryNameSet {
}
