/*
 * Boolean column: SQLBool conditions plus StandardColumn assignment from values or expressions and
 * ordering.
 */
package com.callazo.green.addonsupport.xdatabase.column;

import com.callazo.green.addonsupport.xdatabase.dsl.StandardColumn;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;

public interface BoolColumn extends SQLBool, StandardColumn<Boolean> {}
