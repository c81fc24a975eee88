package com.callazo.green.core.comm.setup;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetPacket;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import gnu.io.SerialPort;

/**
 * The functions of this class allow clients to communicate
 * with an LGE.  The settings, for example, the IP address that
 * resides on the LGE, can be changed via this class.
 *
 * Communication with the LGE is via RS-232 on a serial port.
 *
 */
public class SetupManager
{
    /**
     * Send and receive state such as errorMessage and doReset lives on the instance, so one
     * SetupManager should drive one port at a time.
     */
    private final static CJTrace trace = new CJTrace( SetupManager.class );

    public static final int CAT_CMNET = 0;
    public static final int CAT_BACNET = 1;

    public static final int COMMAND_SET = 0;
    public static final int COMMAND_GET = 1;
    public static final int COMMAND_DELETE = 2;
    public static final int COMMAND_MODSTAT = 3;
    public static final int COMMAND_RESET = 4;

    public static final int VAR_IP_ADDRESS = 0;
    public static final int VAR_SUBNET_MASK = 1;
    public static final int VAR_DEFAULT_GATEWAY = 2;
    public static final int VAR_UDP_PORT = 3;
    /**
     * Used for Modstat and Reset, which carry no variable; its entry in variableName is empty.
     */
    public static final int VAR_EMPTY = 4;

    public static final int BAUD_115200 = 115200;
    public static final int BAUD_38400 = 38400;
    public static final int BAUD_19200 = 19200;
    public static final int BAUD_9600 = 9600;
    public static final int BAUD_4800 = 4800;
    public static final int BAUD_2400 = 2400;

    /**
     * These mirror the javax.comm constants so they can be handed straight to
     * initializeSerialPort.
     */
    public static final int DATABITS_5 = SerialPort.DATABITS_5;
    public static final int DATABITS_6 = SerialPort.DATABITS_6;
    public static final int DATABITS_7 = SerialPort.DATABITS_7;
    public static final int DATABITS_8 = SerialPort.DATABITS_8;

    public static final NumericConstant STOPBITS_1 = new NumericConstant("SetupManager_STOPBITS_1", SerialPort.STOPBITS_1);
    public static final NumericConstant STOPBITS_2 = new NumericConstant("SetupManager_STOPBITS_2", SerialPort.STOPBITS_2);
    public static final NumericConstant STOPBITS_1_5 = new NumericConstant("SetupManager_STOPBITS_1_5", SerialPort.STOPBITS_1_5);

    public static final NumericConstant PARITY_NONE = new NumericConstant("SetupManager_PARITY_NONE", SerialPort.PARITY_NONE);
    public static final NumericConstant PARITY_ODD = new NumericConstant("SetupManager_PARITY_ODD", SerialPort.PARITY_ODD);
    public static final NumericConstant PARITY_EVEN = new NumericConstant("SetupManager_PARITY_EVEN", SerialPort.PARITY_EVEN);


    /**
     * serialPort is the physical port we are using for configuration.
     */
    private SerialPort serialPort;

    /**
     * errorMessage is set to tell the client what
     * error of SetupException occurred.
     */
    private String errorMessage = null;

    /**
     * timeout is the number of seconds that we wait
     * when sending a message to/from the LGE.
     */
    private int timeout = 5;  // - seconds

    /**
     * doReset is a boolean flag that is set when doing an
     * LGE setup.  The flag determines whether the LGE should
     * automatically be reset after settings are changed.
     */
    private boolean doReset = false;

    /**
     * An array to hold the various command names that
     * can be sent to the LGE.
     *
     *   0 = LGE Set command type
     *   1 = LGE Get command type
     *   2 = LGE Delete command type
     *   3 = LGE Modstat command type
     *   4 = LGE Reset command type
     */
    private String[] cmdName = {"Set", "Get", "Delete", "Modstat", "Reset"};

    /**
     * An array to hold various variable names that
     * can be sent to the LGE.
     *
     *  0 = IPAD : IP Address
     *  1 = IPSM : Subnet Mask
     *  2 = IPGW : Default Gateway
     *  3 = UDPP : UDP Port
     *  4 = (empty) for commands like Reset that have no variable name.
     */
    private String[] variableName = { " IP Address: ", " Subnet Mask: ", " Default Gateway: ", " UDP Port: ", "" };

    /**
     * Flag values for parseIPAddress, picking which half of an "ip:port" string is returned.
     */
    private static final int IP_ADDRESS = 1;
    private static final int UDP_PORT   = 2;

    /**
     * The getVariableName method looks at the val
     * paramater and returns the appropriate variable
     * shortname.
     *
     * @param val  val can be a predefined variable
     *     name value.  The value tells the method what
     *     should be returned.
     * @return A String that contains the shortname equivalent
     *     of the val passed in.
     */
    private String getVariableName( int val )
    {
        String variableName;

        switch( val )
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

        case VAR_EMPTY:
            variableName = "";
            break;

        default:
            variableName = "";
            break;
        }

        return variableName;

    } /* getVariableName() */

    /**
     * readResponse reads a response string from
     * the serial port.  This method reads the command
     * response only.  It should not be used to read
     * normal LGE traffic.
     *
     * @return the response (if any) from the serial port
     * as a String.
     */
    private String readResponse()
    {
        // At most 64 bytes come back per call; longer replies are gathered across calls by
        // sendMessage.
        byte[] responseBytes = new byte[64];
        String response = "";
        int numBytes = 0;

        try
        {
            InputStream is = serialPort.getInputStream();
            // Returns at once with an empty string when no bytes are waiting, so callers must
            // poll.
            if (is.available() > 0)
            {
                try
                {
                    numBytes = is.read(responseBytes);
                    String msg = "numbytes read=" + numBytes;

                    if (trace.general)
                    {
                        trace.info(msg);
                    }

                }
                catch (IOException e)
                {
                    String msg = "Error reading from serial port (" + serialPort.getName() + ") :" + e;

                    if (trace.general)
                    {
                        trace.error(msg);
                    }
                }

                // read returns -1 at end of stream, which is skipped here so the String
                // constructor does not get a negative length.
                if (numBytes > -1)
                {
                    response = new String(responseBytes, 0, numBytes);
                }

                // The reply is lower-cased, so callers compare codes such as "e0" without regard
                // to case.
                return response.toLowerCase();
            }
        }
        catch (IOException e)
        {
            if (trace.general)
            {
                trace.error("Can not get an input stream.");
            }
        }

        return response.toLowerCase();
    } /* readResponse() */

    /**
     * sendMessage sends a message to the LGE via
     * the serial port.  The method blocks (waits)
     * for up to 5 seconds to allow the LGE time necessary
     * to respond to the message.
     *
     * @param msg  msg contains the String (message) to
     *    send via the serial port.
     * @return Returns a String that contains whatever
     *    response was received via the serial port, which
     *    may be empty if nothing was received.
     */
    private String sendMessage( String msg )
    {
        // The timer is started before the write, so the write time counts against the same timeout
        // seconds.
        CJSecondsTimer timer = new CJSecondsTimer(timeout);
        String response;
        StringBuffer completeResponse = new StringBuffer();

        try
        {
            if (trace.general)
            {
                trace.info("Sending message: " + msg );
            }
            serialPort.getOutputStream().write(msg.getBytes());

            // Add the data to a complete response string.
            //  Stop if the timeout occurs, or return as soon
            //  as we get the > character which indicates the
            //  end of the response.
            while( !timer.expired() )
            {
                completeResponse = completeResponse.append( readResponse() );
                response = completeResponse.toString();
                // Any '>' anywhere in the text gathered so far ends the reply, and whatever came
                // before it is returned with it.
                if( response.indexOf(">") != -1 )
                {
                    if( trace.general )
                    {
                        trace.info( completeResponse.toString() );
                    }

                    return completeResponse.toString();
                }
            }
        }
        catch (IOException e)
        {
            String exMsg = "Exception while writing to serial port " + serialPort.getName() + " :" + e;
            if (trace.general)
            {
                trace.info(exMsg);
            }

            completeResponse = completeResponse.append( exMsg );
        }

       // On timeout this holds the partial reply, possibly empty; on a write failure it holds the
       // exception text.
       return completeResponse.toString();
    } /* sendMessage() */

    /**
     * buildCommand build the command string that will
     * actually be sent to the the via the serial port.  The command
     * string is built from a command type, a variable
     * name within the LGE, and and data that will be
     * used to set the LGE variable.
     *
     * @param cmd_type      cmd_type specifies what type of
     *      command will be sent as follows:
     *
     *      0 = Set command
     *      1 = Get command
     *      2 = Delete command
     *      3 = Modstat command
     *      4 = Reset command
     * @param variable_name variable_name specifies a variable
     *      name within the LGE as follows:
     *
     *      0 = Set IP Address
     *      1 = Set Subnet Mask
     *      2 = Set Default Gateway
     *      3 = Set UDP Port
     *      any other value = empty
     * @param data data is the data that will be used to set
     *     the LGE variable.
     *
     * @return the built command as a String
     */
    private String buildCommand(int cmd_type, int variable_name, String data)
    {
        // The command to return.
        String msg = null;

        // The variable name of the command
        //  i.e., IPAD, IPGW.
        String cmd_name;

        // Retrieve the appropriate variable name
        //  that is used in the Get command.

        cmd_name = getVariableName( variable_name );

        // Format the message according to command type.

        switch (cmd_type)
        {
        // Each command is "0W" plus a one-letter code and a space, followed by the variable short
        // name if there is one.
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
            // Modstat and Reset ignore the variable name.
            msg = "0WM ";
            break;

        case COMMAND_RESET:
            msg = "0WR ";
            break;

        default:
            msg = null;
            break;
        }

        // Append the data onto the command (msg) if
        // there is data.

        if (!data.equals(""))
        {
            msg += data + " ";
        }

        return msg;
    } /* buildCommand() */

    /**
     * sendCommand allows the caller to send
     * a command to the LGE.  Examples of
     * commands are Set IP address, Get IP address,
     * Modstat, Reset, etc.
     *
     * @param cmd_type      cmd_type specifies what type of
     *      command will be sent as follows:
     *
     *      0 = Set command
     *      1 = Get command
     *      2 = Delete command
     *      3 = Modstat command
     *      4 = Reset command
     *
     * @param variable_name variable_name specifies a variable
     *      name within the LGE as follows:
     *
     *      0 = Set IP Address
     *      1 = Set Subnet Mask
     *      2 = Set Default Gateway
     *      3 = Set UDP Port
     *      4 = empty(ie. not used when doing Modstat or Reset)
     *      any other value = empty
     *
     * @param data data for the command(if any).
     *
     * @return Returns a String that contains the stuff that
     * the LGE has sent back in response to our command.
     */
    private String sendCommand( int cmd_type,
                                int variable_name,
                                String data )
    {
        String msg = buildCommand( cmd_type, variable_name, data );

        // If the msg is null here it means the caller
        // passed in an invalid cmd_type value, so return.
        if( msg.equals(null) )
        {
            return "Invalid command.";
        }

        // Calculate the checksum for the command string built in the buildCommand
        // method and then add the checksum and the curly braces to the command.
        String checkSum = calculateChecksum(msg);

        // Wrap the checksum (in hex) and the command in curly braces for sending to the LGE.
        String packet = "{" + msg + checkSum.toUpperCase() + "}";

        // Send the command and return any response back to the caller.
        return sendMessage(packet).toString();

    } /* sendCommand() */

    /**
     * calculateChecksum calculates the checksum that
     * is needed to send to the LGE as part of the message.
     *
     * A valid checksum is necessary for the LGE to accept
     * messages.
     *
     * @param msg  msg contains the message(ie. command) for
     *    which the checksum will be calculated
     *
     * @return The checksum as a String.
     */
    private String calculateChecksum(String msg)
    {
        int length = msg.length();

        //  Get a char[] that contains the characters of
        //  the message.
        char[] chars = new char[length];

        msg.getChars(0, length, chars, 0);

        int checkSum = 0;

        // Sum the characters to create the checksum.
        for (int i = 0; i < length; i++)
        {
            // Adding chars to an int cannot overflow for any realistic command length.
            checkSum += chars[i];
        }

        // Subtract the sum modulo 256 from 255.
        checkSum = 255 - checkSum % 256;

        // take only the lowest order byte
        checkSum = checkSum & 0xFF;


        // If the checksum is <= 15, that means it is a
        // one hex digit checksum so put 0 in front of it.
        //  Otherwise the LGE will not know what to do
        //  with the checksum.
        if (checkSum <= 0x0F)
        {
            return "0" + Integer.toHexString(checkSum).toUpperCase();
        }

        return Integer.toHexString(checkSum).toUpperCase();
    } /* calculateChecksum() */


    /**
     * The parseIPAddress method parses entire IP Address string to get
     * separate IP address info.
     *
     * @param address  Contains IP Address, UDP port info.
     *
     * @param flag tells us which type of info contained in the ipadd.
     *      1 = IP Address
     *      2 = UDP Port
     * @return The requested IP Address info (as a String).
     */
    private String parseIPAddress( String address, int flag )
    {
        // Only the first colon splits the string; everything after it becomes the port text.
        int colonLocation = address.indexOf(":");
        String ipPart = null;
        String portPart = null;
        String value = null;

        // If there is a colon in the address, then
        // there is both an IP address and a tcp/udp port
        // number.  If there is no colon, then just assume
        // that there is no port number, and use the default
        // udp port number. (47808).
        if( colonLocation != -1 )
        {
            ipPart = address.substring( 0, colonLocation );
            portPart = address.substring( colonLocation + 1 );
        }
        else
        {  // assume default udp port
            ipPart = address;
            // 47808 (0xBAC0) is the standard BACnet/IP UDP port.
            portPart = "47808";
        }

        // Any flag other than IP_ADDRESS or UDP_PORT gives null.
        switch( flag )
        {
        case IP_ADDRESS:
            value = ipPart;
            break;

        case UDP_PORT:
            value = portPart;
            break;
        }

        return value;
    } /* parseIPAddress() */

    /**
     * The checkForErrors method compares the resultCode against
     * known LGE error codes to see if any errors occurred
     * during a command.
     *
     * @param cmd       The cmd is the command that was run.
     * @param variable  The variable that the command is targeting.
     *
     * @param responseText  The responseText parameter contains
     *        the reply that was received from the LGE via the
     *        serial port.
     *
     * @return true if there was an error, false otherwise.
     */
    private boolean checkForErrors( int cmd,
                                    int variable,
                                    String responseText )
    {
        String[] resultMessage =
        {
            "Command was successful.",
            "Error: Module firmware does not support this operation.",
            "Error: Module firmware does not support this operation variable.",
            "Error: Invalid number format or value out of range.",
            "Command successful but requires a module reset.",
            "Error: Set value request failed."
        };

        String returnCode = "";

        // Here we figure out what the return code is..  It is always the second
        // and third characters of the responseText String returned by
        // the LGE.
        //
        // If there was no response from the LGE,
        //  we skip this and just return true.
        if ((responseText.length() > 3) &&
            (responseText.startsWith("<")) &&
            (responseText.endsWith(">")))
        {
            returnCode = responseText.substring(1, 3); // Get the returncode.

            // This is a "no error" condition.
            if (returnCode.equalsIgnoreCase("e0"))
            {
                return false;
            }

            // This is also not an error condition  (ie. reset required).
            if (returnCode.equalsIgnoreCase("e4"))
            {
                // doReset stays set on the instance until initializeLGE performs the reset and
                // clears it.
                doReset = true;  // Set the reset flag true.
                return false;
            }

            // If the command was modstat, then
            // we know this was successful because
            // we have a response from the LGE.

            if (cmd == COMMAND_MODSTAT)
            {
                return false;
            }

            // If we are here, that means the return code
            //  indicates an error.
            String rc = returnCode.substring(1, 2); // Strip out the e of the return code.
            int i = Integer.parseInt(rc);
            // cmd and variable index cmdName and variableName directly, so they must be valid
            // COMMAND_ and VAR_ values.
            setErrorMessage(cmdName[cmd] + variableName[variable] + resultMessage[i]);

            return true;
        }
        else
        {
            // This only occurs when the LGE is not responding,
            //  probably because a port setup, cable, etc.
            //  needs to be addressed.
            setErrorMessage("No response from Module: check connections, port setup, etc.");
            return true;
        }
    } /* checkForErrors() */

    /**
     * The setErrorMessage simply takes a message and sets the
     * errorMessage class variable to that message so it can
     * be displayed to the user.
     *
     * @param msg The error message that will be displayed.
     */
    private void setErrorMessage(String msg)
    {
        errorMessage = msg;
    } /* setErrorMessage() */

    /**
     * setIPAddress takes the ipAddress argument
     * and builds and sends the appropriate command to set this
     * IPAddress in LGE.
     *
     * @param ipAdd Contains the IP Address that will be used to
     *     set the LGE IP Address.  Note that the UDP
     *     port can be appended onto the IP Address
     *     in the form:  xxx.yyy.zzz.xxx:UDPP
     *
     * @return The return data from the command.
     */
    private String setIPAddress(String ipAdd)
    {
        // Only the part before the colon is sent; the port is sent separately by setUDPPort.
        String ipAddress = parseIPAddress( ipAdd, IP_ADDRESS );

        // build and send the command
        return sendCommand(COMMAND_SET, VAR_IP_ADDRESS, ipAddress);
    } /* setIPAddress() */

    /**
     * setUDPPort sets the port number part
     * of the passed in IP address.
     *
     * The default UDP port 47808 is used if
     * the passed in ipAddress does not contain
     * a colon (:).
     *
     * @param ipAdd IP Address with the UDP Port appended in the
     *     form:   xxx.yyy.zzz.kkk:UDPP
     *
     * @return The return data from the command.
     */
    private String setUDPPort( String ipAdd )
    {
        String udpPort = parseIPAddress( ipAdd, UDP_PORT );

        // build and send the command
        return sendCommand(COMMAND_SET, VAR_UDP_PORT, udpPort );

    } /* setUDPPort() */

    /**
     * setSubnetMask takes the subnetMask argument
     * and builds the appropriate command to set this
     * subnet mask in the LGE.
     *
     * @param subnetMask Contains the subnet mask that will be used
     *
     * @return The return data from the command.
     */
    private String setSubnetMask( String subnetMask )
    {
        // build and send the command
        return sendCommand(COMMAND_SET, VAR_SUBNET_MASK, subnetMask);

    } /* setSubnetMask() */

    /**
     * setDefaultGateway takes the defaultGateway argument
     * and builds the appropriate command to set this
     * default gateway in the LGE.
     *
     * @param defaultGateway  The default gateway to be set.
     *
     * @return The return data from the command.
     */
    private String setDefaultGateway(String defaultGateway)
    {
        return sendCommand(COMMAND_SET, VAR_DEFAULT_GATEWAY, defaultGateway);

    } /* setDefaultGateway() */


    //-----------------------------------------------
    //  Public methods are below.
    //-----------------------------------------------

    public List getAvailableComPorts()
    {
        return SerialPortManager.getAvaliableSerialPorts();
    } /* getAvailableComPorts() */

    public List getAllComPorts()
    {
        return SerialPortManager.getAllSerialPorts();
    } /* getAllComPorts() */


    /**
     * initializeSerialPort creates a SerialPort according
     * to the parameters passed in.  For many of the other
     * public methods, this method must be called in order
     * to know which serial port you will be communicating
     * over.
     *
     * @param portName The port name
     * @param baudRate The baud rate
     * @param dataBits Data bit settings
     * @param stopBits Stop bits
     * @param parity Parity settings
     */
    public void initializeSerialPort( String portName,
                                      int baudRate,
                                      int dataBits,
                                      int stopBits,
                                      int parity )
        throws SetupException
    {
        try
        {
            // Must succeed before any send method is called, because serialPort stays null until
            // then.
            serialPort = SerialPortManager.initializeSerialPort( portName, baudRate, dataBits, stopBits, parity );
        }
        catch( SerialPortException e )
        {
            if (trace.general)
            {
                trace.error(e.getMessage(), e );
            }
            throw new SetupException( e.getMessage() );
        }
    } /* initializeSerialPort() */

    /**
     * closeSerialPort closes the serialport.  Should
     * be called when done configuring the Module.
     */
    public void closeSerialPort()
    {
        if (null != serialPort)
        {
            // The field still holds the closed port afterwards, so a later send without
            // re-initializing uses a closed port.
            serialPort.close();
        }
    } /* closeSerialPort() */

    /**
     * Sends msg exactly as given, with no framing or checksum added.
     */
    public String sendCMnetCommand(String msg)
    {
        return sendMessage(msg);
    } /* sendCMnetCommand() */

    /**
     * Send a Modstat command to a module over ethernet or
     * RS485 link
     * @param type  0 Modstat cmnet command over RS485
     *              1 Modstat command over ethernet
     * @param module LGE module number
     * @return  ModStat response message
     */
    public String sendModstatCommand( int type, int module )
        throws SetupException
    {
        String result = "Invalid Category Type";

        // Any type other than CAT_BACNET or CAT_CMNET returns "Invalid Category Type" without
        // sending anything.
        switch ( type ) {

            case CAT_BACNET:
                result = sendModstatCommand();
                break;

            case CAT_CMNET:
                result = sendCMnetModstat( module );
               break;

        }
        return( result);
    } /* sendModstatCommand() */
       
    /**
     * Send a Modstat command to a module over RS485 link
     * @param module LGE module number
     * @return  ModStat response message
     */
     public String sendCMnetModstat( int module )
        throws SetupException
    {
        try
        {
            CMnetPacket packet = new CMnetPacket();
            packet.setModuleCommand(true);
            packet.encodeOpenCommand();
            // The module number goes into the packet as two hex digits, for example module 10
            // becomes "0A".
            packet.encodeHexDigits(module, 2);
            packet.encodeASCII("0HD");   // Data = cmnetModstat
            packet.encodeCloseCommand();
            String msg = new String(packet.getData());
            String  result = sendMessage(msg);
            // Any non-empty reply, including one cut short by the timeout, is returned as is.
            if(result.length() != 0)
            {
                return result;
            }
            else
            {
                return    "Modstat failed: check connections, port setup, etc.";
            }
        }
        catch(CommException e)
        {
            throw new SetupException("CMnet modstat failed " + e.getMessage());
        }
    }  /* sendCMnetModstat() */

    /**
     * Send a Modstat command to a module over ethernet link
     * @return  ModStat response message
     */
    public String sendModstatCommand()
        throws SetupException
    {

        // build and send the command
        String result = sendCommand(COMMAND_MODSTAT, VAR_EMPTY, "" );

        if( checkForErrors(COMMAND_MODSTAT, VAR_EMPTY, result) )
        {
            throw new SetupException( errorMessage );
        }
        // Otherwise return the result after chopping off the leading character
        //  and the last three characters to make it more readable.
        //  This can be done because we know that there are no errors at this point.
        int length = result.length();
        // A reply here always has at least four characters, since checkForErrors passed, so
        // substring(1, length - 3) removes '<' and the last three characters.
        if( length > 0 )
        {
            return result.substring( 1, length - 3 );
        }
        else
        {
            return "Modstat failed.";
        }
    } /* sendModstatCommand() */

    /**
     * sendResetCommand resets the module.
     *
     * @return The return data from the command.
     */
    public String sendResetCommand()
        throws SetupException
    {
        // build and send the command
        String result = sendCommand(COMMAND_RESET, VAR_EMPTY, "");

        if( checkForErrors(COMMAND_RESET, VAR_EMPTY, result) )
        {
            throw new SetupException( errorMessage );
        }
        return result;
    } /* sendResetCommand() */

    /**
     * This initializeLGE method sets the LGE(Module) setting for IP Address, UDP Port,
     * Subnet Mask, and Default Gateway.  If the module asked for a reset, it then
     * resets the module using sendResetCommand.
     *
     *
     * @param ipAdd The ipAdd contains the IP Address and the UDP Port in the form
     *     xxx.yyy.zzz.xxx:UDPP.
     *
     * @param subnetMask  The subnet mask in a String form.
     * @param defaultGateway  The default gateway to be set in form xxx.yyy.zzz.xxx.
     *
     * @throws com.callazo.green.core.comm.setup.SetupException  Thrown if something
     * goes wrong with setting anything in the LGE.
     */
    public void initializeLGE( String ipAdd, String subnetMask, String defaultGateway )
        throws SetupException
    {
        // The IP Address and the UDP port are both taken from ipAdd.
        String replyIP = setIPAddress( ipAdd );
        if( checkForErrors(COMMAND_SET,VAR_IP_ADDRESS,replyIP) )
        {
            throw new SetupException( errorMessage );
        }
        if(trace.general)
        {
            trace.info(replyIP);
        }

        String replyUDP = setUDPPort(ipAdd);
        if( checkForErrors(COMMAND_SET,VAR_UDP_PORT,replyUDP) )
        {
            throw new SetupException( errorMessage );
        }
        if(trace.general)
        {
            trace.info(replyUDP);
        }

        String replySubnet = setSubnetMask( subnetMask );
        if( checkForErrors(COMMAND_SET,VAR_SUBNET_MASK,replySubnet) )
        {
            throw new SetupException( errorMessage );
        }
        if(trace.general)
        {
            trace.info(replySubnet);
        }

        String replyGW = setDefaultGateway( defaultGateway );
        if( checkForErrors(COMMAND_SET,VAR_DEFAULT_GATEWAY,replyGW) )
        {
            throw new SetupException( errorMessage );
        }
        if(trace.general)
        {
            trace.info(replyGW);
        }

        // If the doReset flag is true,
        //  then execute a reset command.
        if (doReset == true)
        {
            if(trace.general)
            {
                trace.info("Doing a reset.");
            }

            String rc = sendResetCommand();

            if(trace.general)
            {
                trace.info(rc);
            }

            doReset = false;  // Go back to false state.
        }
    } /* initializeLGE() */

    /**
     *  getBaudRateChoices is a convenience utility
     *  to the client, providing them with a list
     *  of valid baud rate choices that can be used
     *  when instantiating the SerialPort.
     * @return An int array of valid baudRates.
     */
    public static int[] getBaudRateChoices()
    {
        // These are int values of current baudRates available.
        return new int[]{BAUD_115200, BAUD_38400 , BAUD_19200, BAUD_9600, BAUD_4800, BAUD_2400};

    } /* getBaudRateChoices() */

    /**
     *  getDataBitChoices is a convenience utility
     *  to the client, providing them with a list
     *  of valid data bit choices that can be used
     *  when instantiating the SerialPort.
     * @return An int array of valid dataBits.
     */
    public static int[] getDataBitChoices()
    {
        // These are int values of the SerialPort data bit constants.
        //   5,6,7,8, data bit values.
        return new int[]{DATABITS_5, DATABITS_6, DATABITS_7, DATABITS_8};

    } /* getDataBitChoices() */

    /**
     *  getStopBitChoices is a convenience utility
     *  to the client, providing them with a list
     *  of valid stop bit choices that can be used
     *  when instantiating the SerialPort.
     * @return An NumericConstant array of stop bit values.
     */
    public static NumericConstant[] getStopBitChoices()
    {
        return new NumericConstant[]{STOPBITS_1, STOPBITS_2, STOPBITS_1_5};

    } /* getStopBitChoices() */

    /**
     *  getParityChoices is a convenience utility
     *  to the client, providing them with a list
     *  of valid parity choices that can be used
     *  when instantiating the SerialPort.
     * @return An NumericConstant array of parity values.
     */
    public static NumericConstant[] getParityChoices()
    {
        return new NumericConstant[]{PARITY_NONE, PARITY_ODD, PARITY_EVEN};

    } /* getParityChoices() */

    /**
     * getErrorMessage gets the errorMessage for which
     * a SetupException was thrown.
     * @return The error message for the last error.
     */
    public String getErrorMessage()
    {
        return errorMessage;

    } /* getErrorMessage() */

    /**
     * sendGetIPCommand method returns the IP address in the LGE.
     * @return IP Address
     */
    public String sendGetIPCommand()
        throws SetupException
    {
        String result = sendCommand( COMMAND_GET, VAR_IP_ADDRESS, "" );
        // Strip the leading character and the last three characters.
        int length = result.length();
        // A reply shorter than four characters, or one carrying an error code, is reported as a
        // failure.
        if( length > 3 && !result.toLowerCase().startsWith("<e") )
        {
            return "IP Address: " + result.substring(1, length - 3);
        }
        else
        {
            return "Get IP Address failed.";
        }
    } /* sendGetIPCommand() */

    /**
     * sendGetSubnetCommand method returns the subnet mask set in the LGE.
     * @return IP Subnet Mask
     */
    public String sendGetSubnetCommand()
        throws SetupException
    {
        String result = sendCommand( COMMAND_GET, VAR_SUBNET_MASK, "" );

        int length = result.length();
        if( length > 3 && !result.toLowerCase().startsWith("<e") )
        {
            return "Subnet Mask: " + result.substring(1, length - 3);
        }
        else
        {
            return "Get Subnet Mask failed.";
        }

    } /* sendGetSubnetCommand() */

    /**
     * sendGetUDPPortCommand method returns a String containing
     * the UDP port for the LGE.
     * @return UDP Port
     */
    public String sendGetUDPPortCommand()
        throws SetupException
    {
        String result = sendCommand( COMMAND_GET, VAR_UDP_PORT, "" );
        int length = result.length();
        if( length > 3 && !result.toLowerCase().startsWith("<e") )
        {
            return "UDP Port: " + result.substring(1, length - 3);
        }
        else
        {
            return "Get UDP Port failed.";
        }

    } /* sendGetUDPPortCommand() */

    /**
     * sendGetDefaultGatewayCommand returns the defaultGateway
     * for the LGE in String form.
     *
     * @return Default Gateway
     */
    public String sendGetDefaultGatewayCommand()
        throws SetupException
    {
        String result = sendCommand(COMMAND_GET, VAR_DEFAULT_GATEWAY, "" );

        int length = result.length();
        if( length > 3 && !result.toLowerCase().startsWith("<e") )
        {
            return "Default Gateway: " + result.substring(1, length - 3);
        }
        else
        {
            return "Get Default Gateway failed.";
        }
    } /* sendGetDefaultGatewayCommand() */

    /**
     * sendDeleteIPCommand deletes(clears the
     * value of) the IP Address variable in
     * the LGE.
     *
     * @return String result of the IP Address delete
     */
    public String sendDeleteIPCommand()
        throws SetupException
    {
        String result = sendCommand(  COMMAND_DELETE, VAR_IP_ADDRESS, "" );

        String rc = "Delete IP Address failed.";

        // If the delete operation was successful, do a reset.
        if( result.equalsIgnoreCase("<e0 6a>") )
        {
            // If the reset reply carries an error code, sendResetCommand throws SetupException and
            // the delete reports no result.
            rc = sendResetCommand();

            // The delete is only successful if the reset is also successful.
            if( rc.equalsIgnoreCase("<e0 6a>") )
            {
                rc += ": Delete IP Address Successful.";
            }
        }

        return rc;
    } /* sendDeleteIPCommand() */

    /**
     * sendDeleteSubnetCommand deletes(clears the
     * value of) the Subnet Mask variable in
     * the LGE.
     *
     * @return String result of the Subnet Mask delete
     */
    public String sendDeleteSubnetCommand()
        throws SetupException
    {
        String result = sendCommand(  COMMAND_DELETE, VAR_SUBNET_MASK, "" );

        String rc = "Delete Subnet Mask failed.";

        // If the delete operation was successful, do a reset.
        if( result.equalsIgnoreCase("<e0 6a>") )
        {
            rc = sendResetCommand();

            // The delete is only successful if the reset is also successful.
            if( rc.equalsIgnoreCase("<e0 6a>") )
            {
                rc += ": Delete Subnet Mask Successful.";
            }
        }

        return rc;
    } /* sendDeleteSubnetCommand() */

    /**
     * sendDeleteUDPPortCommand deletes(clears the
     * value of) the UDP port variable in
     * the LGE.
     *
     * @return String result from the delete and the reset
     */
    public String sendDeleteUDPPortCommand()
        throws SetupException
    {
        String result = sendCommand(  COMMAND_DELETE, VAR_UDP_PORT, "" );

        String rc = "Delete UDP Port failed.";

        // If the delete operation was successful, do a reset.
        if( result.equalsIgnoreCase("<e0 6a>") )
        {
            rc = sendResetCommand();

            // The delete is only successful if the reset is also successful.
            if( rc.equalsIgnoreCase("<e0 6a>") )
            {
                rc += ": Delete UDP Port Successful.";
            }
        }

        return rc;
    } /* sendDeleteUDPPortCommand() */

    /**
     * sendDeleteDefaultGatewayCommand deletes(clears the
     * value of) the Default Gateway variable in
     * the LGE.
     *
     * @return String result of the Default Gateway delete
     */
    public String sendDeleteDefaultGatewayCommand()
        throws SetupException
    {
        String result = sendCommand(  COMMAND_DELETE, VAR_DEFAULT_GATEWAY, "" );

        String rc = "Delete Default Gateway failed.";

        // If the delete operation was successful, do a reset.
        if( result.equalsIgnoreCase("<e0 6a>") )
        {
            rc = sendResetCommand();

            // The delete is only successful if the reset is also successful.
            if( rc.equalsIgnoreCase("<e0 6a>") )
            {
                rc += ": Delete Default Gateway Successful.";
            }
        }

        return rc;
    } /* sendDeleteDefaultGatewayCommand() */


    //----------------------------------------------------------------
    // These are just testing methods to be sure the private methods
    //  are running properly.
    //----------------------------------------------------------------

    public String ZTestbuildCommand(int cmd_type, int variable_name, String data)
    {
        // These ZTest methods expose private helpers without sending anything over the port.
        return buildCommand( cmd_type, variable_name, data );
    } /* ZTestbuildCommand() */

    public String ZTestCalculateChecksum(String msg)
    {
        return calculateChecksum(msg);
    } /* ZTestCalculateChecksum() */

    public String ZTestParseIPAddress( String addr, int flag )
    {
        return parseIPAddress( addr, flag );
    } /* ZTestParseIPAddress() */

} /* class SetupManager */
