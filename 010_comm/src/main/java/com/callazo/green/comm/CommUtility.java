package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.cmnet.protocol.CMnet;
import com.callazo.green.comm.cmnet.service.CMnetClientRequestProcessor;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.Constant;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * This class contains Utility methods
 */
public class CommUtility {
  public static final short PROTOCOL_UNKNOWN = -1;
  public static final short PROTOCOL_BACNET = 0;
  public static final short PROTOCOL_CMNET  = 1;
  public static final short PROTOCOL_LON    = 2;

  // ACCESS_TYPES
  public static final Constant ACCESS_TYPE_EXEC_3 = new Constant("exec3");
  public static final Constant ACCESS_TYPE_EXEC_4 = new Constant("exec4");
  public static final Constant ACCESS_TYPE_EXEC_5 = new Constant("exec5");
  public static final Constant ACCESS_TYPE_EXEC_6 = new Constant("exec6");
  public static final Constant ACCESS_TYPE_BACNET = new Constant("bacnet");
  public static final Constant ACCESS_TYPE_BACNET_EX = new Constant("bacnet_ex");
  public static final Constant ACCESS_TYPE_MPX_1  = new Constant("mpx1");
  public static final Constant ACCESS_TYPE_CCN    = new Constant("ccn");
  public static final Constant ACCESS_TYPE_GEN5   = new Constant("gen5");

  /**
   * This is a 22-bit all-ones instance. -1 is also accepted as the wildcard by the check below.
   */
  public static final int WILDCARD_INSTANCE = 0x3FFFFF;  // wildcard instance value
  public static boolean isWildCardInstance(int value) {
    return (value == WILDCARD_INSTANCE || value == -1);
  }

  public static int makeObjid(int type, int inst) {
    // The type takes the bits from 22 upward and the instance the low 22 bits. For example, type 8
    // with instance 5 gives 0x02000005. The instance is not masked, so a negative instance would
    // overwrite the type bits.
    return type << 22 | inst;
  }
  public static String intRawToString(int type, int rawId) {
    return intToString(makeObjid(type,rawId));
  }

  /**
   * Method to get an objid type from an objid.
   */
  public static int getObjidType(int objid) {
    // The type is masked to 10 bits after the shift, so the sign bit cannot appear in the result.
    return (objid >> 22) & 0x03ff;
  }

  /**
   * Method to return an objid instance for the evaluator.
   * Note:  this does not return WILDCARD_INSTANCE;
   */
  public static int getObjidInstance(int objid) {
    int rval = (objid & 0x03fffff);
    // The wildcard comes back as -1, so callers never see 0x3FFFFF from this method.
    return ((rval==WILDCARD_INSTANCE) ? -1 : rval);
  }

  public static String getObjectIdInstanceToString(String objId) {
    int pos = objId.indexOf(":");
    // When there is no colon, indexOf returns -1 and the whole string is returned.
    return objId.substring(pos + 1);
  }

  //-------------- start MAC address methods --------------

  /**
   * Creates the string MAC address of a device from its byte[]
   * representation.
   */
  public static String createMacAddressString(byte mac[]) {
    try {
      return CJCommUtility.createMacAddressString(mac, MediaType.UNKNOWN, 0);
    } catch (CJException e) {
      return "internal error!";
    }
  }

  //-------------- object id number/string conversion

  /**
   * Converts a String object to int. 
   * @param str the string object.
   * @return int value
   */
  public static int stringToInt(String str) {
    return stringToInt(str, PROTOCOL_UNKNOWN); //Object id supported for unknown media also
  }

  public static int stringToInt(String str, int protocol) {
    try {
      StringTokenizer tokens = new StringTokenizer(str, ":");
      int type, instance;
      switch (protocol) {
        case PROTOCOL_BACNET:
          type = BACnet.objectTypeStringToInt(tokens.nextToken());
        break;
        case PROTOCOL_CMNET:
          type = CMnet.objectTypeStringToInt( tokens.nextToken() );
        break;
        case PROTOCOL_LON:
        // LON and unknown protocols accept either a number or a type name. A BACnet name is tried
        // first, then a CMnet name.
        default : {
          String myType = tokens.nextToken();
          try {
            type = Integer.parseInt(myType); 
          } catch (NumberFormatException ex) {
            // not a number; assume a type name
            type = BACnet.objectTypeStringToInt(myType);
            if (type == -1) {
              type = CMnet.objectTypeStringToInt(myType);
            }
            if (type == -1) {
              return -1;
            }
          }
          break;
        }
      }

      instance = Integer.parseInt(tokens.nextToken());
      // An instance of -1 in the text is stored as the wildcard. Any parse failure or missing
      // token makes the method return -1.
      return makeObjid(type, (instance == -1) ? WILDCARD_INSTANCE : instance);

    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * method to convert an objid to string
   */
  public static String intToString(int objid) {
    int type = getObjidType(objid);
    int instance = getObjidInstance(objid);
    // This check never matches, because getObjidInstance has already turned the wildcard into -1.
    if (instance == WILDCARD_INSTANCE) instance = -1;
    return type + ":" + instance;
  }

  /**
   * method to convert an int raw to string with the media type
   */
  public static String intRawToDisplayString(int rawId, int type, int protocol) {
    return intToDisplayString(makeObjid(type,rawId), protocol);
  }
  /**
   * method to convert an objid to a string.  the string that is produced
   * will be consistent with the defined object type of that protocol
   */
  public static String intToDisplayString(int objid, int protocol) {
    int type = getObjidType(objid);
    int instance = getObjidInstance(objid);
    if (instance == WILDCARD_INSTANCE) instance = -1;
    String strType;
    switch (protocol) {
      case PROTOCOL_BACNET: {
        strType = BACnet.objectTypeIntToString(type);
        break;
      }
      case PROTOCOL_CMNET: {
        strType = CMnet.objectTypeIntToString(type);
        break;
      }
      default :
        strType =  "-1";
    }
    return strType + ":" + instance;
  }



  /**
   * Convert the string ip address to byte[]
   *
   * @param ipAddress String IP address
   * @return byte[] ip address
   * @throws CJException root exception
   */
  public static byte[] convertIpAddress(String ipAddress)
    throws CJException
  {
    byte[] addressPort = CJCommUtility.parseMacAddressString(ipAddress, MediaType.BACNET_IP, 0);

    // The result is cut to at most 4 bytes, which drops any port bytes that were parsed.
    int length = (addressPort.length > 4 ) ? 4 : addressPort.length;
    byte[] result = new byte[length];
    System.arraycopy(addressPort, 0, result, 0, length);

    return result;
  }

  /**
   * determines if this is an exec access
   */
  public static boolean isExecAccess(String accessType) {
    return (accessType.equals(ACCESS_TYPE_EXEC_3.toString()) ||
            accessType.equals(ACCESS_TYPE_EXEC_4.toString()) ||
            accessType.equals(ACCESS_TYPE_EXEC_5.toString()) ||
            accessType.equals(ACCESS_TYPE_EXEC_6.toString()));
  }

  /**
   * Clear the dead list in the service (a connection's client service)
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

  public static void clearDeadList(Object service) {
    if(service == null) {
      return;
    }
    
    RequestProcessor rp = ((Service)service).getRequestProcessor();
    if(rp instanceof BACnetClientRequestProcessor) {
      BACnetClientRequestProcessor processor = (BACnetClientRequestProcessor) ((Service) service).getRequestProcessor();
      processor.clearAllDead();
    } else if (rp instanceof CMnetClientRequestProcessor) {
      ((CMnetClientRequestProcessor) rp).clearDeadList();
    }
  }



  /**
   * <p>
   * A helper method for hex dumping packet data.
   * </p>
   */
  public static String hexDump(byte[] data, int offset)
  {
    StringBuffer paragraph = new StringBuffer(80);
    StringBuffer line = new StringBuffer(80);
    // Each row covers 16 bytes. The offset labels only the addresses and does not move the start
    // point in data. An empty array gives an empty string.
    for (int row = 0; (row * 16) < data.length; row++) //row 
    {
      // by default we assume the line is blank
      line.setLength(0);
      // start the line with xxxx: 
      line.append(CJIO.toHex(offset + row * 16, 4)).append(": ");
      for (int i = 0; i < 16; i++) //col 
      {
        // note, if the array isn't modulo 16 we must pad it
        if ((row * 16 + i) < data.length)
          line.append(CJIO.toHex(data[row * 16 + i], 2)).append(" ");
        else
          line.append("   ");
      }
      for (int i = 0; i < 16; i++) //col
      {
        if ((row * 16 + i) < data.length) {
          byte b = data[row * 16 + i];
          // only printable ASCII is shown; everything else becomes '.'
          if (b >= 32 && b <= 126)
            line.append((char) b);
          else
            line.append('.');
        }
      }
      paragraph.append(line);
      // end each line with \r\n
      paragraph.append("\r\n");
    }
    return paragraph.toString();
  }

  /**
   * Examines a network interface for an IPv4 address that is not the
   * loopback address.
   *
   * @param networkInterface the network interface to examine
   * @return a non-loopback IPv4 address or null if not found for this
   * network interface.
   */
  public static InetAddress findFirstNonLoopbackIPv4Address(final NetworkInterface networkInterface)
  {
    final Enumeration<InetAddress> e = networkInterface.getInetAddresses();
    while (e.hasMoreElements())
    {
      final InetAddress addr = e.nextElement();

      // Only the first IPv4 address that is not loopback is returned, in the order the interface
      // lists them.
      if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
        return addr;
    }
    return null;
  }

  // static methods and mains only, no instances
  private CommUtility() {
  }

  /**
   * test method for makeObjid.
   * @param args the arguments.
   */
  public static void main(String args[]) {
    int test = makeObjid(BACnet.OBJTYPE_DEVICE, WILDCARD_INSTANCE);
    System.out.println("Result: " + test + " " + CommUtility.intToString(test));
  }
}
