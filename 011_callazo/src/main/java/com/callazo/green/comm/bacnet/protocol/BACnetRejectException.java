/*
 * Carries a BACnet reject reason as an exception, with a message built from the reason text plus
 * an optional object, property and array index. The nested RejectReason keeps a static registry
 * keyed by reason value. Each reason constant below registers itself during class initialization.
 * Looking up an unregistered value creates and registers a placeholder, so later lookups of that
 * value return the same instance. The exception keeps the reason's value and passes its error
 * number and detail text to BACnetException.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.ErrorNumber;
import java.util.HashMap;
import java.util.Map;

//BACnet Rejection Exception.

public class BACnetRejectException extends BACnetException {
    /**
     * A class to contain the reject reason values and text strings.
     */
    public static class RejectReason {
        /**
         * Keys are autoboxed Short values, so lookups must pass a short, as getRejectReason does.
         * Registering the same value again replaces the earlier entry.
         */
        private static Map valuesList = new HashMap();
        private short value;
        private String desc;
        private int errorNumber;

        private RejectReason(short value, String desc, int errorNumber) {
            this.value = value;
            this.desc = desc;
            this.errorNumber = errorNumber;
        }

        /**
         * Every reason passes through here, which keeps the registry in step with the constants
         * and with placeholders created on lookup.
         */
        public static RejectReason createRejectReason(short value, String desc, int errorNumber) {
            RejectReason reason = new RejectReason(value, desc, errorNumber);
            valuesList.put(value, reason);
            return reason;
        }

        public String toString() {
            return this.desc;
        }

        public int getErrorNumber() {
            return this.errorNumber;
        }

        public short getValue() {
            return this.value;
        }

        /**
         * On a miss, e.g. value 12, the text becomes "Reject, Unknown reason (12)" with
         * UNKNOWN_FIELD_ERROR, and the new entry is kept for later lookups.
         */
        public static RejectReason getRejectReason(short reason) {
            RejectReason rejectReason = (RejectReason)valuesList.get(reason);

            if (rejectReason == null) {
                String msg = "Reject, Unknown reason (" + reason + ')';
                rejectReason = createRejectReason(reason, msg, ErrorNumber.UNKNOWN_FIELD_ERROR);
            }

            return rejectReason;
        }
    }

    public static final RejectReason REJECT_OTHER = RejectReason.createRejectReason((short) 0,
            "Reject, Other", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_BUFFER_OVERFLOW = RejectReason.createRejectReason((short) 1,
            "Reject, buffer overflow", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_INCONSISTENT_PARAMETERS = RejectReason.createRejectReason((short) 2,
            "Reject, inconsistent parameters", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_INVALID_PARAMETER_DATA_TYPE = RejectReason.createRejectReason((short) 3,
            "Reject, invalid parameter data type", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_INVALID_TAG = RejectReason.createRejectReason((short) 4,
            "Reject, invalid tag", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_MISSING_REQUIRED_PARAMETER = RejectReason.createRejectReason((short) 5,
            "Reject, missing required parameter", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_PARAMETER_OUT_OF_RANGE = RejectReason.createRejectReason((short) 6,
            "Reject, parameter out of range", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_TOO_MANY_ARGUMENTS = RejectReason.createRejectReason((short) 7,
            "Reject, too many arguments", ErrorNumber.UNKNOWN_FIELD_ERROR);

    public static final RejectReason REJECT_UNDEFINED_ENUMERATION = RejectReason.createRejectReason((short) 8,
            "Reject, undefined enumeration", ErrorNumber.UNKNOWN_FIELD_ERROR);

    /**
     * The only reason declared here whose error number differs from UNKNOWN_FIELD_ERROR.
     */
    public static final RejectReason REJECT_UNRECOGNIZED_SERVICE = RejectReason.createRejectReason((short) 9,
            "Reject, unrecognized service", ErrorNumber.UNRECOGNIZED_SERVICE_REQUEST);

    /**
     * Both constructors overwrite this with the reason's value.
     */
    private short reason = -1;

    public BACnetRejectException(RejectReason error, String msg) {
        // Passing -1 for objid, propid and index leaves all three out of the text.
        super(error.getErrorNumber(), getDetailText(error, msg, -1, -1, -1));
        this.reason = error.getValue();
    }

    public BACnetRejectException(RejectReason error, int objid, int propid, int index) {
        // A null msg omits the "; msg" part. Any of the three numbers equal to -1 is also omitted,
        // so -1 cannot appear as a real id.
        super(error.getErrorNumber(), getDetailText(error, null, objid, propid, index));
        this.reason = error.getValue();
    }

    /**
     * Widens the short to an int and masks it to 16 bits, so negative shorts read as unsigned:
     * (short)-1 becomes 65535 and (short)0x8000 becomes 32768. Reasons 0 to 9 come back unchanged.
     */
    public int getReason() {
        int protocolRet = this.reason;
        return protocolRet & 0xFFFF;
    }

    public static RejectReason getRejectReason(short reason) {
        return RejectReason.getRejectReason(reason);
    }

    /**
     * Example: REJECT_INVALID_TAG with a null msg, objid -1, propid -1 and index 3 gives "Reject,
     * invalid tag index=3".
     */
    private static String getDetailText(RejectReason reason, String msg, int objid, int propid, int index) {
        String mymsg = "";
        if (msg != null) {
            mymsg = "; " + msg;
        }
        String result = reason.toString() + mymsg;
        if (objid != -1) {
            result = result + " objid=" + BACnetDebug.tsObjid(objid);
        }
        if (propid != -1) {
            result = result + " propid=" + BACnetDebug.tsPropid(propid);
        }
        if (index != -1) {
            result = result + " index=" + index;
        }

        return result;
    }
}
