/*
 * Column that can also be assigned from a typed SQL expression and sorted ascending or descending.
 */
package com.callazo.green.addonsupport.xdatabase.dsl;

import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import org.jetbrains.annotations.NotNull;

public interface StandardColumn<T> extends Column<T> {
	@NotNull SetExpression set(@NotNull SQLType<T> type);

	@NotNull OrderByExpression asc();
	@NotNull OrderByExpression desc();

}
