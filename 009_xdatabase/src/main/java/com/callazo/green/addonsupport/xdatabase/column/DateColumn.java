/*
 * Date column usable in date comparisons and, as a StandardColumn, in assignment and ordering.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.StandardColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLDate;

import java.util.Date;

public interface DateColumn extends SQLDate, StandardColumn<Date> {
}
