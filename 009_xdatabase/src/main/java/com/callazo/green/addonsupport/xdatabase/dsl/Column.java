/*
 * Base contract for a named DSL column; set builds an assignment whose value may be null.
 */
package com.callazo.green.addonsupport.xdatabase.dsl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Column<T> {
	@NotNull String getName();
	@NotNull SetExpression set(@Nullable T value);
}
