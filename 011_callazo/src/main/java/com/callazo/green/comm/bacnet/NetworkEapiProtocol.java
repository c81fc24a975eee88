package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.NumericConstant;

/**
 * This is a class of constants and methods for the Network EAPI protocol.
 */
public class NetworkEapiProtocol
{
  public static int[] getBaudRateChoices()
  {
    return new int [] {BAUD_115200, BAUD_38400, BAUD_19200, BAUD_9600, BAUD_4800, BAUD_2400};
  }
  public static int[] getDataBitChoices()
  {
    return new int [] {DATABITS_5, DATABITS_6, DATABITS_7, DATABITS_8};
  }
  public static NumericConstant[] getStopBitChoices()
  {
    return new NumericConstant[] {STOPBITS_1, STOPBITS_2, STOPBITS_1_5};
  }
  public static NumericConstant[] getParityChoices()
  {
    return new NumericConstant[] {PARITY_NONE, PARITY_ODD, PARITY_EVEN};
  }

  private static final CJTrace trace = new CJTrace(NetworkEapiProtocol.class);

  // command categories
  public static final int CAT_CMNET = 0; 
  public static final int CAT_BACNET = 1;

  // command types
  public static final int COMMAND_SET = 0; 
  public static final int COMMAND_GET = 1;
  public static final int COMMAND_DELETE = 2;
  public static final int COMMAND_MODSTAT = 3;
  public static final int COMMAND_RESET = 4;

  //types of instances
  public static final int VAR_IP_ADDRESS = 0; 
  public static final int VAR_SUBNET_MASK = 1;
  public static final int VAR_DEFAULT_GATEWAY = 2;
  public static final int VAR_UDP_PORT = 3;
  public static final int VAR_EMPTY = 4;

  //the baud rates that can be used to set up the serial port
  public static final int BAUD_115200 = 115200;
  public static final int BAUD_38400 = 38400;
  public static final int BAUD_19200 = 19200;
  public static final int BAUD_9600 = 9600;
  public static final int BAUD_4800 = 4800;
  public static final int BAUD_2400 = 2400;

  //the data bits that can be used to set up the serial port
  public static final int DATABITS_5 = 5;
  public static final int DATABITS_6 = 6;
  public static final int DATABITS_7 = 7;
  public static final int DATABITS_8 = 8;

  //the stop bits that can be used to set up the serial port
  public static final NumericConstant STOPBITS_1 = new NumericConstant("SetupManager_STOPBITS_1", 1);
  public static final NumericConstant STOPBITS_2 = new NumericConstant("SetupManager_STOPBITS_2", 2);
  public static final NumericConstant STOPBITS_1_5 = new NumericConstant("SetupManager_STOPBITS_1_5", 3);

  //the parity bits that can be used to set up the serial port
  public static final NumericConstant PARITY_NONE = new NumericConstant("SetupManager_PARITY_NONE", 0);
  public static final NumericConstant PARITY_ODD = new NumericConstant("SetupManager_PARITY_ODD", 1);
  public static final NumericConstant PARITY_EVEN = new NumericConstant("SetupManager_PARITY_EVEN", 2);

  private String targetDeviceAddr; // the name of device to send message to
  private static byte currentInvokeId = 0;
  
  /**
   * Targets the message to a specific device. 
   */
   protected NetworkEapiProtocol(String targetDeviceAddr)
  {
    this.targetDeviceAddr = targetDeviceAddr;
  }
   
   /**
    * Constructor.
    */
   protected NetworkEapiProtocol()
   {
   }

   protected void setTargetDeviceIpAddress(String ip)
   {
     targetDeviceAddr = ip;
   }

  /**
   * @param val identifies which variable the response will pertain to
   * @return the name of the variable based on the NEAPI protocol
   */  
  private String getVariableName(int val)
  {
    String variableName;
    switch(val)
    {
      case VAR_IP_ADDRESS:
        variableName = "IPAD ";
        break;
        
      case VAR_SUBNET_MASK:
        variableName = "IPSM ";
        break;
        
      case VAR_DEFAULT_GATEWAY:
        variableName = "IPGW ";
        break;
        
      case VAR_UDP_PORT:
        variableName = "UDPP ";
        break;
        
      // Reset and modstat commands carry no variable name. Unknown codes also map to an empty name
      // rather than failing.
      case VAR_EMPTY:
        variableName = "";
        break;   
        
      default:
        variableName = "";
     
    }
    return variableName;
  }
  
  /**
   * Calculates the checksum of a message: 255 minus the character sum modulo 256, as two upper case hex digits.
   */
  protected String calculateChecksum(String msg)
  {
    String result = "";
    
    int length = msg.length();
    char [] chars = new char[length];
    msg.getChars(0, length, chars, 0);

    int checkSum = 0;

    for (int i = 0; i < length; i++)
      checkSum += chars[i];

    checkSum = 255 - (checkSum % 256);
    // The subtraction already yields a value from 0 to 255, so this mask only guarantees that
    // range.
    checkSum = checkSum & 0x00FF;
    
    if(checkSum <=15)
      result = "0" + Integer.toHexString(checkSum).toUpperCase();
    else
      result = Integer.toHexString(checkSum).toUpperCase();
    
    return result;
  }
  
  /**
   * Placeholder form of the command builder.
   * 
   * @return always null.
   */
  protected String buildCommand()
  {
    return null;
  }
  
  /**
   * Builds the body of a network EAPI command, which consists of the command category, command type,
   * variable name, and argument.  The checksum and framing are not included.
   * 
   * @return the command body, or null followed by the argument if the command type is unknown.
   */
  protected String buildCommand(int cmd_type, int variable_name, String data)
  {
    String msg;
    
    String cmd_name = getVariableName(variable_name);
    
    switch(cmd_type)
    {
      case COMMAND_SET:
        msg = "0WS " + cmd_name;
        break;
        
      case COMMAND_GET:
        msg = "0WG " + cmd_name;
        break;
        
      case COMMAND_DELETE:
        msg = "0WD " + cmd_name;
        break;
      
      case COMMAND_MODSTAT:
        msg = "0WM ";
        break;
        
      case COMMAND_RESET:
        msg = "0WR ";
        break;
        
      default:
        // An unknown type leaves msg null. Appending data then produces the text "null" followed
        // by the argument.
        msg = null;
    }
    if(data != null && !data.equals(""))
    {
      msg += data + " ";
    }
    
    return msg;
  }   
  
  protected byte getCurrentInvokeId()
  {
    return currentInvokeId;
  }
  
  private byte getNextInvokeId()
  {
    // The id cycles through 1 to 127 and never wraps to 0 or goes negative. The counter is static
    // and not synchronized, so all instances share one sequence.
    if(currentInvokeId == 127)
    {
      currentInvokeId = 0;
    }
    currentInvokeId++; 
    return currentInvokeId;
  }
  
  /**
   * @return the hex character codes of the decimal digits of the invoke id, each followed by a space
   */
  protected String invokeIdToOctet(byte invokeId)
  {
    String invokeIdStr = Integer.toString(invokeId);
    
    StringBuilder sb = new StringBuilder(8);
    
    for(int i = 0 ; i < invokeIdStr.length() ; i++)
    {
      sb.append(Integer.toHexString(invokeIdStr.charAt(i)));    
      sb.append(' ');
    }
    return sb.toString().toUpperCase();
  }
   
  
  private String getInvokeIdOctet()
  {
    byte idByte = getNextInvokeId();
    String idOctet = invokeIdToOctet(idByte);
    String idPadded = padNull(true, 16, idOctet);
    return idPadded;
  }
  
  /**
   * Pads an octet string with "00 " entries up to the given octet count.
   * @param prefixNulls true will put the padding before the octet, false after it
   */
  protected String padNull(boolean prefixNulls, int finalOctetCount, String octet)
  {
    StringBuilder sb = new StringBuilder(finalOctetCount);
    
    if(!prefixNulls)
      sb.append(octet);
      
    // Each octet takes three characters ("xx "), so the current count is the length divided by 3.
    // The padding brings the total to finalOctetCount octets; an octet already at or over that
    // length gets no padding.
    int currentOctetCount = octet.length()/3;
    
    for(int nullPadIndex = 0 ; nullPadIndex < finalOctetCount-currentOctetCount ; nullPadIndex++)
    {
      sb.append("00 ");
    }
    
    if(prefixNulls)
      sb.append(octet);
    
    return sb.toString();
  }
  
  protected String buildPacket(String command)
  {
    String invokeId = getInvokeIdOctet();
    String destinationAddr = getDestinationAddrOctet();
    String cmd = getCmdOctet('{' + command + calculateChecksum(command) + '}');
    
    return invokeId + destinationAddr + cmd;
  }
  
  private String getDestinationAddrOctet()
  {
    String addrOctet = addrToOctet(targetDeviceAddr);
    String addrPadded = padNull(false, 16, addrOctet);
    return addrPadded;
  }
  
  private String getCmdOctet(String cmd)
  {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < cmd.length(); i++)
    {
      // toHexString does not zero-pad, so characters below 0x10 would produce a single digit and
      // break the three-character octet width.
      sb.append(Integer.toHexString(cmd.charAt(i)));
      sb.append(' ');
    }

    return sb.toString();
  }
  
  private String addrToOctet(String addr)
  {
    StringBuilder sb = new StringBuilder(16);

    for (int i = 0; i < addr.length(); i++)
    {
      sb.append(Integer.toHexString(addr.charAt(i)));
      sb.append(' ');
    }

    return sb.toString();
  }
  
  protected void setActiveRequestInvokeId(byte id)
  {
    currentInvokeId = id;
  }
  
}
