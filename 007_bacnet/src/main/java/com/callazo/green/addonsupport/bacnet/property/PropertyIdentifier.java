/*
 * Numeric id and name of a property; PropertyDefinition sorts by getId.
 */
package com.callazo.green.addonsupport.bacnet.property;

import org.jetbrains.annotations.NotNull;

public interface PropertyIdentifier
{
	int getId();

	@NotNull
	String getName();
}
