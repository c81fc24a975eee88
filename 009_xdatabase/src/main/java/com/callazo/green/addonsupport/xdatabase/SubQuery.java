package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.type.SQLType;

/**
 * A select that yields one column of type T, used inside a condition or an expression of another
 * statement (in an eq, in, and/or, arithmetic).
 */
public interface SubQuery<T extends SQLType<?>> {
}
