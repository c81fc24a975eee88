package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.StandardColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;

/**
 * Maps to a SQL Float column
 */
public interface FloatColumn extends SQLNumber, StandardColumn<Number> {
}
