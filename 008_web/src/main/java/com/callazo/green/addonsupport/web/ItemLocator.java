/*
 * Fluent position selector whose methods each return a non-null ItemLocator: first, last, or
 * before or after an item id.
 */
package com.callazo.green.addonsupport.web;

import org.jetbrains.annotations.NotNull;

public interface ItemLocator {
	@NotNull
	ItemLocator first();
	@NotNull
	ItemLocator last();
	@NotNull
	ItemLocator before(@NotNull String id);
	@NotNull
	ItemLocator after(@NotNull String id);
}
