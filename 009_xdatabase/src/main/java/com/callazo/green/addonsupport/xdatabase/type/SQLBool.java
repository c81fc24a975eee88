/*
 * Boolean condition in the query DSL; every operation returns another SQLBool, so conditions
 * chain, for example a.eq(true).and(b).not().
 */
package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;

import org.jetbrains.annotations.NotNull;

public interface SQLBool extends SQLType<Boolean>{

	@NotNull SQLBool eq(@NotNull Boolean value);
	@NotNull SQLBool eq(@NotNull SQLBool value);
	/**
	 * Overloads taking a SubQuery accept any subquery whose result type extends SQLBool.
	 */
	@NotNull SQLBool eq(@NotNull SubQuery<? extends SQLBool> subQuery);

	@NotNull SQLBool and(@NotNull SQLBool second);
	@NotNull SQLBool and(@NotNull SubQuery<? extends SQLBool> subQuery);

	@NotNull SQLBool not();

	@NotNull SQLBool or(@NotNull SQLBool second);
	@NotNull SQLBool or(@NotNull SubQuery<? extends SQLBool> subQuery);

}
