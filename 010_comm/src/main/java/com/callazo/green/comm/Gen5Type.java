package com.callazo.green.comm;

/**
 * The types that have been defined for encoding property group and property ids.
 */
public enum Gen5Type {
    /**
     * Undefined marks an id or path that has not been set or decoded, and it cannot be encoded.
     */
    Undefined, String, Binary;
}
