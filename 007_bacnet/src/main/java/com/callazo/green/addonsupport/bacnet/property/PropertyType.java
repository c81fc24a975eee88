/*
 * Ties a value class to its decode and encode logic, run through a caller-supplied Decoder or
 * Encoder.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

public interface PropertyType<P extends BACnetAny>
{
	@NotNull P decode(@NotNull Decoder decoder) throws EncodeDecodeException;
	void encode(@NotNull Encoder encoder, @NotNull P value) throws EncodeDecodeException;
}
