/*
 * A trend sample that carries a numeric reading, readable as a double or a float.
 */
package com.callazo.green.addonsupport.access.trend;

public interface TrendAnalogSample extends TrendSample {
    double doubleValue();
    float floatValue();
}
