/*
 * Pairs a PropertyType with a PropertyIdentifier in an immutable value: equality and hashing use
 * both fields, while ordering uses only the numeric id.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

public final class PropertyDefinition<P extends BACnetAny> implements Comparable<PropertyDefinition> 
{
	@NotNull
	private final PropertyIdentifier propId;
	@NotNull
	private final PropertyType<P> type;

	PropertyDefinition(@NotNull PropertyType<P> type, @NotNull PropertyIdentifier propId) {
		this.propId = propId;
		this.type = type;
	}

	@NotNull
	public PropertyIdentifier getIdentifier() {
		return propId;
	}

	@NotNull
	public PropertyType<P> getType() {
		return type;
	}

	/**
	 * Returns the difference of the two ids, so ids 85 and 77 give 8 and this definition sorts
	 * after the other. Two definitions with the same id but different types compare as 0, while
	 * equals reports false.
	 */
	@Override
	public int compareTo(PropertyDefinition o) {
		return propId.getId() - o.propId.getId();
	}

	@Override
	public String toString() {
		return "PropertyDefinition{" +
				"propId=" + propId +
				", type=" + type +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		PropertyDefinition that = (PropertyDefinition) o;

		return propId.equals(that.propId) && type.equals(that.type);
	}

	@Override
	public int hashCode() {
		int result = propId.hashCode();
		result = 31 * result + type.hashCode();
		return result;
	}
}
