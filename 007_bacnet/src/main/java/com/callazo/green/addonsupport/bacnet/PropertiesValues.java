package com.callazo.green.addonsupport.bacnet;

/**
 * The values read or to write, by object and property.
 */
public interface PropertiesValues {
}
