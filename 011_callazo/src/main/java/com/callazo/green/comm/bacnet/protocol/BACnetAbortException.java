/*
 * Builds BACnet abort exceptions from a registry of abort reasons keyed by their numeric code.
 * Each reason carries a description and an ErrorNumber code. The constants below register codes 0
 * to 4 and 7 to 11 when the class loads, and a lookup of any other code creates and registers a
 * new reason on the fly. The constructor passes the reason's error number and a message of the
 * form description plus optional detail to the superclass, and keeps the raw code for getReason
 * and the isXxx tests.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.ErrorNumber;
import java.util.HashMap;
import java.util.Map;

public class BACnetAbortException extends BACnetException
{
	public static class AbortReason
	{
		/**
		 * Raw static map from the boxed short code to its AbortReason, so every lookup in the JVM
		 * sees the same entries.
		 */
		private static Map valuesList = new HashMap();
		private short value;
		private String desc;
		private int errorNumber;

		private AbortReason(short value, String desc, int errorNumber)
		{
			this.value = value;
			this.desc = desc;
			this.errorNumber = errorNumber;
		}

		/**
		 * Stores the new reason under its code, so getAbortReason returns this instance
		 * afterwards; registering a code that is already present overwrites the map entry.
		 */
		public static AbortReason createAbortReason(short value, String desc, int errorNumber)
		{
			AbortReason reason = new AbortReason(value, desc, errorNumber);
			valuesList.put(value, reason);
			return reason;
		}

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

		// unknown reasons are registered on first use
		public static AbortReason getAbortReason(short reason)
		{
			AbortReason abortReason = (AbortReason) valuesList.get(reason);
			if (abortReason == null)
			{
				String msg = "Abort, Unknown reason (" + reason + ")";
				// Example: code 33 yields the description "Abort, Unknown reason (33)" with
				// UNKNOWN_FIELD_ERROR, and a second lookup of 33 then finds that same instance in
				// the map.
				abortReason = createAbortReason(reason, msg, ErrorNumber.UNKNOWN_FIELD_ERROR);
			}
			return abortReason;
		}

	}

	/* Abort reason Strings */
	public static final AbortReason ABORT_OTHER = AbortReason.createAbortReason((short) 0, "Abort, Other", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_BUFFER_OVERFLOW = AbortReason.createAbortReason((short) 1, "Abort, buffer overflow", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_INVALID_APDU_IN_THIS_STATE = AbortReason.createAbortReason((short) 2, "Abort, invalid apdu in this state", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK = AbortReason.createAbortReason((short) 3, "Abort, preempted by higher priority task", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_SEGMENTATION_NOT_SUPPORTED = AbortReason.createAbortReason((short) 4, "Abort, segmentation not supported", ErrorNumber.SEGMENTATION_NOT_SUPPORTED);

	// reasons 5 and 6 are not defined here
	public static final AbortReason ABORT_WINDOW_SIZE_OUT_OF_RANGE = AbortReason.createAbortReason((short) 7, "Abort, Window size out of range", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_APPLICATION_EXCEEDED_REPLY_TIME = AbortReason.createAbortReason((short) 8, "Abort, Application exceeded reply time", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_OUT_OF_RESOURCES = AbortReason.createAbortReason((short) 9, "Abort, Out of resources", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_TSM_TIMEOUT = AbortReason.createAbortReason((short) 10, "Abort, TSM Timeout", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public static final AbortReason ABORT_APDU_TOO_LONG = AbortReason.createAbortReason((short) 11, "Abort, APDU too long", ErrorNumber.UNKNOWN_FIELD_ERROR);

	private short reason;

	public BACnetAbortException(AbortReason error, String msg)
	{
		// The message is built from the reason's code rather than the object passed in:
		// getDetailText looks the code up again and appends "; msg" only when msg is non-null.
		super(error.getErrorNumber(), getDetailText(error.getValue(), msg));
		reason = error.getValue();
	}

	@Override
	public int getReason()
	{
		// Masks to 16 bits so a negative short reads as unsigned, e.g. a stored code of (short) -1
		// returns 65535.
		return reason & 0xffff;
	}

	public static AbortReason getAbortReason(short reason)
	{
		return AbortReason.getAbortReason(reason);
	}

	public boolean isBufferOverflow()
	{
		// Compares codes, not instances, so any reason object with code 1 matches, including one
		// built through createAbortReason.
		return (reason == ABORT_BUFFER_OVERFLOW.getValue());
	}

	public boolean isSegmentationNotSupported()
	{
		return (reason == ABORT_SEGMENTATION_NOT_SUPPORTED.getValue());
	}

    public boolean isTSMTimeout()
    {
        return (reason == ABORT_TSM_TIMEOUT.getValue());
    }

	private static String getDetailText(short reason, String msg)
	{

		String result = "Unknown Abort (" + reason + ")";
		String mymsg = "";
		if (msg != null)
			mymsg = "; " + msg;

		// The lookup registers the code if it is new, as a side effect of building the message.
		return getAbortReason(reason).toString() + mymsg;
	}

	public static void main(String[] args)
	{
		// Codes 33 and 36 are not predefined, so each call registers a new unknown reason; the
		// first exception's message reads "Abort, Unknown reason (33); test message".
		AbortReason test = getAbortReason((short) 33);
		System.out.println(test);
		BACnetAbortException e3 = new BACnetAbortException(test, "test message");
		System.out.println(e3);

		AbortReason test2 = getAbortReason((short) 36);
		BACnetAbortException e4 = new BACnetAbortException(test2, "test2 message");
		System.out.println(e4);

		System.out.println(e3);
		System.out.println(test);
		System.out.println(test2);
	}

}
