/*
 * Builds client-side BACnet exceptions from a fixed ClientReason enum whose values each carry a
 * numeric code, a description and an ErrorNumber. The constructor passes the error number to the
 * superclass with a message made of the description plus an optional "; msg" detail, and keeps the
 * code for getReason.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.ErrorNumber;

public class BACnetClientException extends BACnetException
{
	public static enum ClientReason
	{
		/**
		 * Codes are sparse (0, 2, 4, 5, 11), so a value's ordinal differs from its code.
		 */
		CLIENT_OTHER((short) 0, "Client, Other", ErrorNumber.CLIENT_OTHER),
		CLIENT_BAD_RESPONSE((short) 2, "Client, Bad Response", ErrorNumber.CLIENT_OTHER),
		CLIENT_WRONG_DATA_TYPE((short) 4, "Client, Wrong Data Type", ErrorNumber.CLIENT_OTHER),
		CLIENT_DATA_TOO_LARGE((short) 5, "Client, Data Too Large", ErrorNumber.CLIENT_OTHER),
		CLIENT_ADDRESS_INVALID((short) 11, "Client, Address Invalid", ErrorNumber.UNKNOWN_FIELD_ERROR),

		;
		private short value;
		private String desc;
		private int errorNumber;

		@Override
		public String toString()
		{
			return desc;
		}

		public int getErrorNumber()
		{
			return errorNumber;
		}

		public short getValue()
		{
			return value;
		}


		private ClientReason(short value, String msg, int errorNumber)
		{
			this.value = value;
			this.desc = msg;
			this.errorNumber = errorNumber;
		}
	}

	private short reason;


	public BACnetClientException(ClientReason error, String msg)
	{
		super(error.getErrorNumber(), getDetailText(error.getValue(), msg));
		reason = error.getValue(); //one of the constants defining reason
	}

	@Override
	public int getReason()
	{
		// The short is widened with its sign, whereas the abort exception masks its code to 16
		// bits.
		return reason;
	}

	private static String getDetailText(short reason, String msg)
	{

		String result = "Unknown CLIENT Error (" + reason + ")";
		String mymsg = "";
		if (msg != null)
			mymsg = "; " + msg;

		// reason values are not contiguous, so match on value rather than ordinal
		for (ClientReason clientReason : ClientReason.values())
		{
			if (clientReason.getValue() == reason)
				return clientReason.toString() + mymsg;
		}
		// Example: code 3 with msg "x" gives "Unknown CLIENT Error (3); x".
		return result + mymsg;
	}
}
