/*
 * A trend sample whose reading is a single boolean state.
 */
package com.callazo.green.addonsupport.access.trend;

public interface TrendDigitalSample extends TrendSample {
    boolean getState();
}
