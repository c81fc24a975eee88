package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.cmnet.protocol.CMnet;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.Constant;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class CommUtility {

    public static final short PROTOCOL_UNKNOWN = -1;
    public static final short PROTOCOL_BACNET = 0;
    public static final short PROTOCOL_CMNET = 1;
    public static final short PROTOCOL_LON = 2;

    public static final Constant ACCESS_TYPE_EXEC_3 = new Constant("exec3");
    public static final Constant ACCESS_TYPE_EXEC_4 = new Constant("exec4");
    public static final Constant ACCESS_TYPE_EXEC_5 = new Constant("exec5");
    public static final Constant ACCESS_TYPE_EXEC_6 = new Constant("exec6");
    public static final Constant ACCESS_TYPE_BACNET = new Constant("bacnet");
    public static final Constant ACCESS_TYPE_MPX_1 = new Constant("mpx1");
    public static final Constant ACCESS_TYPE_CCN = new Constant("ccn");

    /**
     * An object id packs the type into bits 22 and up and the instance into the low 22 bits; for
     * example type 2 and instance 5 give 0x00800005. The instance is not masked, so a value over
     * 22 bits runs into the type bits.
     */
    public static int makeObjid(int type, int inst) {
        return (type << 22) | inst;
    }

    public static int getObjidType(int objid) {
        // Masks to 10 bits so the sign bit from the arithmetic shift is dropped.
        return (objid >> 22) & 0x03ff;
    }

    public static int getObjidInstance(int objid) {
        int rval = objid & 0x003fffff;

        // The all-ones instance 0x3fffff is the marker for an instance of -1.
        return rval == 0x003fffff ? -1 : rval;
    }

    /**
     * Returns everything after the first colon, or the whole string if there is none, because
     * indexOf gives -1.
     */
    public static String getObjectIdInstanceToString(String objId) {
        int pos = objId.indexOf(":");
        return objId.substring(pos + 1);
    }

    /**
     * Convert an array of bytes to a human readable mac address
     *
     * @param mac byte array of the mac address
     * @return the string representation of the mac address, or an error text if it is bad
     */
    public static String createMacAddressString(byte[] mac) {
        try {
            return CJCommUtility.createMacAddressString(mac, MediaType.UNKNOWN, 0);
        } catch (CJException e) {
            return "internal error!";
        }
    }

    /**
     * Convert a string version of the object ID into the int version.
     * The string should be in the XXX:Inst format where XXX is either a decimal
     * number or a symbolic string for BACnet objects.
     *
     * @param str the string version
     * @return the int version, or -1 if the string is incorrectly formed
     */
    public static int stringToInt(String str) {
        return stringToInt(str, -1);
    }

    /**
     * Convert a string version of the object ID into the int version.
     * The string should be in the XXX:Inst format where XXX is either a decimal
     * number or a symbolic string for BACnet objects.
     *
     * @param str the string version
     * @return the int version, or -1 if the string is incorrectly formed
     */
    public static int stringToInt(String str, int protocol) {
        // A null string, a missing token or a bad instance number all land in the catch and give
        // -1.
        try {
            StringTokenizer tokens = new StringTokenizer(str, ":");

            int type;
            switch (protocol) {
                case (PROTOCOL_BACNET):
                    type = BACnet.objectTypeStringToInt(tokens.nextToken());
                    break;
                case (PROTOCOL_CMNET):
                    type = CMnet.objectTypeStringToInt(tokens.nextToken());
                    break;
                default:
                    // With no protocol given, a numeric type is tried first, then a BACnet name,
                    // then a CMnet name.
                    String myType = tokens.nextToken();
                    try {
                        type = Integer.parseInt(myType);
                    } catch (NumberFormatException exc) {
                        type = BACnet.objectTypeStringToInt(myType);
                        if (type == -1) {  // check the CMnet classes
                            type = CMnet.objectTypeStringToInt(myType);
                        }
                        if (type == -1) {
                            return -1;
                        }
                    }

            }
            int instance = Integer.parseInt(tokens.nextToken());
            // An instance of -1 is stored as the all-ones 22-bit marker that getObjidInstance
            // turns back into -1.
            return makeObjid(type, instance == -1 ? 0x003fffff : instance);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Convert an OBJID int to a string of the form XXX:Instance,
     * where XXX is the numeric object type.  This is used
     * for passing object info around.
     *
     * @param objid the OBJID int
     * @return the string version
     */
    public static String intToString(int objid) {
        int type = getObjidType(objid);
        int instance = getObjidInstance(objid);

        // getObjidInstance has already turned 0x3fffff into -1 and never returns 0x03ffffff, so
        // this test does not change the result.
        if (instance == 0x03ffffff) {
            // an all-ones instance is reported as -1
            instance = -1;
        }
        return type + ":" + instance;
    }

    /**
     * Convert an OBJID int to a string of the form XXX:Instance.
     * This does have to looked into the protocol to get the
     * symbolic string for the object type.  This is used
     * to display the object ID to the user where the symbolic
     * name is used.
     *
     * @param objid the OBJID int
     * @return the string version
     */
    public static String intToDisplayString(int objid, int protocol) {
        int type = getObjidType(objid);
        int instance = getObjidInstance(objid);

        if (instance == 0x03ffffff)
            instance = -1;  // see comment in intToString

        String strType;
        switch (protocol) {
            case (PROTOCOL_BACNET):
                strType = BACnet.objectTypeIntToString(type);
                break;
            case (PROTOCOL_CMNET):
                strType = CMnet.objectTypeIntToString(type);
                break;
            default:
                // An unknown protocol shows the type as "-1".
                strType = "-1";
        }

        return strType + ":" + instance;
    }

    /**
     * Parse a text address into the bytes of its ip address.  Any data
     * which comes after the first four address bytes is removed.
     *
     * @param ipAddress text which contains the ip address and possibly network info
     * @return the ip address portion
     * @throws CJException if a bad mac address
     */
    public static byte[] convertIpAddress(String ipAddress)
            throws CJException {
        // The parsed address may carry a port after the four address bytes; only up to four bytes
        // are kept.
        byte[] addressPort = CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, 0);
        // the IP address is only the first four bytes of the mac address
        int length = addressPort.length > 4 ? 4 : addressPort.length;
        byte[] result = new byte[length];
        System.arraycopy(addressPort, 0, result, 0, length);

        return result;
    }

    public static boolean isExecAccess(String accessType) {
        // Throws NullPointerException for a null access type.
        return accessType.equals(ACCESS_TYPE_EXEC_3.toString()) ||
                accessType.equals(ACCESS_TYPE_EXEC_4.toString()) ||
                accessType.equals(ACCESS_TYPE_EXEC_5.toString()) ||
                accessType.equals(ACCESS_TYPE_EXEC_6.toString());
    }

    /**
     * Clear the dead list in the service
     *
     * @param service the service to clear
     */
    public static void clearDeadList(CJService service) {
        // A null or unsupported service is ignored.
        if (service == null)
            return;

        if (service instanceof BACnetClientService)
            ((BACnetClientService) service).clearAllDead();
        else if (service instanceof CMnetClientService)
            ((CMnetClientService) service).clearDeadList();
    }

    /**
     * Each row shows a 4-digit hex offset, 16 hex bytes padded with blanks on the last row, then
     * the printable ASCII characters, with '.' for the rest; offset only shifts the printed
     * addresses. Empty data gives an empty string.
     */
    public static String hexDump(byte[] data, int offset) {
        int numberOfRows = 16;
        StringBuffer paragraph = new StringBuffer(5 * numberOfRows);
        StringBuffer line = new StringBuffer(5 * numberOfRows);
        for (int row = 0; (row * numberOfRows) < data.length; row++) {
            line.setLength(0); // clear it
            line.append(CJIO.toHex(offset + (row * numberOfRows), 4)).append(": ");
            for (int i = 0; i < numberOfRows; i++) {
                if ((row * numberOfRows) + i < data.length)
                    line.append(CJIO.toHex(data[(row * numberOfRows) + i], 2)).append(" ");
                else
                    line.append("   ");
            }
            for (int i = 0; i < numberOfRows; i++) {
                if ((row * numberOfRows) + i < data.length) {
                    byte b = data[(row * numberOfRows) + i];
                    if (b >= 0x20 && b <= 0x7E)
                        line.append((char) b);
                    else
                        line.append('.');
                }
            }
            paragraph.append(line);
            paragraph.append("\r\n");
        }
        return paragraph.toString();
    }

    /**
     * Returns null when the interface has no non-loopback IPv4 address.
     */
    public static InetAddress findFirstNonLoopbackIPv4Address(NetworkInterface networkInterface) {
        Enumeration<InetAddress> e = networkInterface.getInetAddresses();
        while (e.hasMoreElements()) {
            InetAddress addr = e.nextElement();
            if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                return addr;
            }
        }

        return null;
    }

    private CommUtility() {
    }
}
