package com.callazo.green.addonsupport.xdatabase.dsl;

import com.callazo.green.addonsupport.xdatabase.ForeignKey;

import org.jetbrains.annotations.NotNull;

/**
 * Part of the builder chain
 * Use with database dsl for creating a foreign key on columns
 */
public interface ForeignKeyLocal {
	/**
	 * The columns given here are matched with the local columns of the builder chain, so give them
	 * in the same order.
	 */
	@NotNull ForeignKey references(@NotNull Column<?>... otherColumns);
}
