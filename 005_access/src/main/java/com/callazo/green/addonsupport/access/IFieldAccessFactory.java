/*
 * Declares a factory that produces non-null FieldAccess objects, either normal or disabled.
 */
package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

interface IFieldAccessFactory {
	@NotNull
	FieldAccess newFieldAccess();

	@NotNull
	FieldAccess newDisabledFieldAccess();
}
