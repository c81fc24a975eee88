/*
 * A trend sample whose reading is an equipment color value.
 */
package com.callazo.green.addonsupport.access.trend;

import com.callazo.green.addonsupport.access.EquipmentColor;

public interface TrendEquipmentColorSample extends TrendSample {
    EquipmentColor value();
}
