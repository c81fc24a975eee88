package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encodes property values into an ASN.1 buffer of the BACnet stack; the context is the tag the
 * next value gets (-1 for its application tag).
 */
class ASNEncoder implements Encoder
{
	@NotNull
	final ASNBuffer buffer;
	final int context;

	ASNEncoder(@NotNull ASNBuffer buffer, int context) {
		this.buffer = buffer;
		this.context = context;
	}

	@NotNull
	@Override
	public Encoder forContext(int context) {
		// The new encoder writes into the same buffer; only the context differs.
		return new ASNEncoder(buffer, context);
	}

	@Override
	public <P extends BACnetAny> void encode(@NotNull PropertyType<P> type, @Nullable P value) throws EncodeDecodeException {
		// A null value writes a BACnet Null at the context without consulting the type.
		if (value == null) {
			try {
				buffer.encodeNull(context);
			} catch (CommException e) {
				throw new EncodeDecodeException("Cannot encode null", e);
			}
		} else {
			type.encode(this, value);
		}
	}
}
