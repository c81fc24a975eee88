package com.callazo.green.addonsupport.xdatabase;

/**
 * A foreign key from local columns to the columns of another table, built with
 * {@link com.callazo.green.addonsupport.xdatabase.dsl.ForeignKeyLocal#references}.
 */
public interface ForeignKey {
}
