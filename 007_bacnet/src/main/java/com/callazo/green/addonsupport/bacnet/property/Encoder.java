/*
 * Write side of serialization that PropertyType.encode pushes values into; unlike
 * PropertyType.encode, encode here accepts a null value.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Encoder
{
	@NotNull Encoder forContext(int context);
	<P extends BACnetAny> void encode(@NotNull PropertyType<P> type, @Nullable P value) throws EncodeDecodeException;
}
