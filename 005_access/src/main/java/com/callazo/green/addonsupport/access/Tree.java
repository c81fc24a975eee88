package com.callazo.green.addonsupport.access;

/**
 * A tree (namespace) of the system, such as the geographic or the network tree.
 */
public interface Tree {
}
