package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;

public class BACnetCcnHandshakeContainer extends BACnetPTContainer
{
    private Buffer original;
    private int numberOfRetriesAttempted = 0;

	public BACnetCcnHandshakeContainer(String sdevid, int serviceNumber, Buffer buffer, boolean confirmed)
	{
		super(sdevid, serviceNumber, buffer, confirmed);
        // save prop for later use, will need to be reset & copied over in the
        // event of a retry.
        super.setBuffer(buffer);
        // A separate copy is kept because the live buffer may be consumed while sending, and a
        // retry must resend from the start.
        original = new Buffer(buffer.getData());
	}

    /**
     * Puts the saved copy back as the live buffer and counts one retry, then makes a fresh copy so
     * the next retry again starts from the unconsumed original data.
     */
    public void resetToOriginal()
    {
        super.setBuffer(original);
        numberOfRetriesAttempted++;
        original = new Buffer(original.getData());
    }

    public int getRetryNumber()
    {
        return numberOfRetriesAttempted;
    }
}
