/*
 * Text column with SQLString equality, case-insensitive equality and in tests, plus assignment and
 * ordering.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.StandardColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLString;

public interface StringColumn extends SQLString, StandardColumn<String> {
}
