/*
 * Read side of serialization that PropertyType.decode pulls values from; forContext returns a
 * Decoder for a given context number.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

import org.jetbrains.annotations.NotNull;

public interface Decoder
{
	@NotNull Decoder forContext(int context);
	@NotNull <P extends BACnetAny> P decode(@NotNull PropertyType<P> type) throws EncodeDecodeException;
	int getChoiceContext() throws EncodeDecodeException;
}
