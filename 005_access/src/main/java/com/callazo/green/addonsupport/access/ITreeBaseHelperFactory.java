/*
 * Declares a factory that builds non-null ITreeBaseHelper objects from either a Location or a
 * SystemAccess.
 */
package com.callazo.green.addonsupport.access;

import org.jetbrains.annotations.NotNull;

interface ITreeBaseHelperFactory {

	@NotNull
	ITreeBaseHelper create(@NotNull Location location);

	@NotNull
	ITreeBaseHelper create(@NotNull SystemAccess tree);
}
