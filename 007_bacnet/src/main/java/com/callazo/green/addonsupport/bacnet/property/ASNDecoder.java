package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Decodes property values from an ASN.1 buffer of the BACnet stack; the context is the tag the
 * next value is expected under (-1 for its application tag).
 */
class ASNDecoder implements Decoder
{
	@NotNull
	final ASNBuffer buffer;
	final int context;

	ASNDecoder(@NotNull ASNBuffer buffer, int context) {
		this.buffer = buffer;
		this.context = context;
	}

	@NotNull
	@Override
	public Decoder forContext(int context) {
		// The new decoder shares the buffer and its read position; only the context differs.
		return new ASNDecoder(buffer, context);
	}

	@NotNull
	@Override
	public <P extends BACnetAny> P decode(@NotNull PropertyType<P> type) throws EncodeDecodeException {
		return type.decode(this);
	}

	@Override
	public int getChoiceContext() throws EncodeDecodeException {
		try {
			// Gives the context number of the next tag, which callers use to pick a CHOICE branch.
			return buffer.getContext();
		} catch (CommException e) {
			throw new EncodeDecodeException("Cannot read the next tag", e);
		}
	}
}
