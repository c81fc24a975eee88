/*
 * Declares a factory for three non-null LocationSorter variants: presentation, display-name and
 * natural sorters.
 */
package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.LocationSorter;

import org.jetbrains.annotations.NotNull;

interface ILocationSorterFactory {
	@NotNull
	LocationSorter createPresentationSorter();
	@NotNull
	LocationSorter createDisplayNameSorter();
	@NotNull
	LocationSorter createNaturalSorter();
}
