/*
 * Numeric column typed Number, giving SQLNumber comparisons and arithmetic plus StandardColumn
 * assignment and ordering.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.StandardColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;

public interface ShortColumn extends SQLNumber, StandardColumn<Number> {
}
