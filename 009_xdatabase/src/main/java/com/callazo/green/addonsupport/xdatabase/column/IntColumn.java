package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.StandardColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;

/**
 * Maps to a SQL Integer column
 */
public interface IntColumn extends SQLNumber, StandardColumn<Number> {
}
