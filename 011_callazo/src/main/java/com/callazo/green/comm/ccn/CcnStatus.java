/*
 * Reads per-point status bytes from a status block. getStatus moves the block's read cursor and
 * decodes one byte into a Status, which splits it into a status code and a force level.
 * getStatusText turns a code into display text.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;

public class CcnStatus extends CcnBlock
{
    public static class Status
    {
        int status;
        int forceLevel;
        int forceDescription;

        public Status()
        {

        }

        // low nibble holds the status, high nibble the force level
        public void decodeStatus(CcnBuffer buffer) throws CommException
        {
            // Example: byte 0x23 gives status 3 and force level 2. Masking before the shift keeps
            // the force level within 0 to 15 even when the byte is negative.
            byte nextByte = buffer.decodeByte();
            status = nextByte & 0x0F;
            forceLevel = (nextByte & 0xF0) >> 4;
        }

        public void decodeDescription(CcnBuffer buffer) throws CommException
        {
            forceDescription = buffer.decodeInteger(1);
        }

        public String toString()
        {
            return "" + status + " Force=" + forceLevel + ": " + forceDescription;
        }

        /**
         * Codes 3 and 4 both read as Alarm, 0 gives an empty string, and unlisted codes come back
         * as their number, so 5 gives "5".
         */
        public static String getStatusText(int status)
        {
            switch (status)
            {
                case 0:
                    return "";

                case 1:
                    return "Sensor Failure";

                case 2:
                    return "Software error";

                case 3:
                    return "Alarm";

                case 4:
                    return "Alarm";

                case 7:
                    return "Alert";

                default:
                    return "" + status;

            }
        }
    }

    public Status getStatus(int position) throws CommException
    {
        // Status bytes start at offset 12, one per position, so position 3 is read from offset 15;
        // the shared read cursor is moved as a side effect.
        int offset = 12 + position * 1;
        buffer.setReadCursor(offset);
        Status status = new Status();
        status.decodeStatus(buffer);
        return status;
    }

    public String showBlockDetail() throws CommException
    {
        return super.showBlockDetail();
    }
}
