/*
 * Same supertypes as DateColumn: date comparisons plus StandardColumn assignment and ordering,
 * with java.util.Date values.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.StandardColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLDate;

import java.util.Date;

public interface DateOnlyColumn extends SQLDate, StandardColumn<Date> {
}
