package com.callazo.green.addonsupport.bacnet;

/**
 * Which properties of which objects to read in one request.
 */
public interface PropertiesSpec {
}
