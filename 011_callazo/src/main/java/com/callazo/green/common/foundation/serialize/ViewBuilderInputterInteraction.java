/*
 * Signature callback that accepts unsigned input and counts input as valid only when no signature
 * check failed.
 */
package com.callazo.green.common.foundation.serialize;

public class ViewBuilderInputterInteraction extends BasicSignedZipStreamInputterInteraction
{
	@Override
	public void noSignaturesFound() {
		// unsigned input is not rejected
	}

	@Override
	public boolean isValid()
	{
		return this.failedSignatures.isEmpty();
	}
}
