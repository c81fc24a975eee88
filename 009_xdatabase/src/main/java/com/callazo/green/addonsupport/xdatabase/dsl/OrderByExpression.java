package com.callazo.green.addonsupport.xdatabase.dsl;

/** Designated expression types when building a sql query */
public interface OrderByExpression {
}
