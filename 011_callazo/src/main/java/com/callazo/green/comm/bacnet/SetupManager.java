package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetPacket;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Configures the IP settings of the target hardware over a serial port, using brace-framed
 * commands with a checksum. initializeSerialPort must run before any send method, because every
 * send reads and writes serialPort.
 */
public class SetupManager {
    private static final CJTrace trace = new CJTrace (SetupManager.class);
    private SerialPort serialPort;
    private int timeout = 5; // in seconds
    private static final int IP_ADDRESS = 1;
    private static final int UDP_PORT = 2;
    private IpConfigHelper commHelper;
    private NetworkEapiProtocol neProtocol = new NetworkEapiProtocol();

    
    /**
     * Constructor
     */
    public SetupManager() {     	
    	commHelper = new IpConfigHelper();
    }
    
    
    /**
     * Read the response data from the serial port and convert to string.
     * @param None
     * @return String        
     **/    
    private String readResponse() {        		
        // Each call reads at most 64 bytes. A longer reply arrives over several calls, and
        // sendMessage joins the pieces.
        byte[] responseBytes = new byte[64];    
        String response = "";
        int numBytes = 0;
        
        try {        	
        	// Get InputStream from serial port
            InputStream is = serialPort.getInputStream(); 
       
            // This check never blocks. When nothing is buffered the method returns "" and the
            // caller polls again.
            if(is.available() > 0) {                	                
                try {                	
                	numBytes = is.read(responseBytes);
                	String msg = "numbytes read=" + numBytes;
        			if (trace.general) {trace.info(msg);}
                } catch (IOException e) {
                	String msg = "Error reading from serial port (" + serialPort.getName() + ") :" + e;
        			if (trace.general) {trace.error(msg);}
                }    
                
                // read returns -1 at end of stream. In that case no text is built and the response
                // stays "".
                if (numBytes > -1){
                	response = new String(responseBytes, 0, numBytes);
                }
            
                // Replies are always returned in lower case.
                return response.toLowerCase();              

            } else {
            	return response.toLowerCase();
            }      
      
        } catch (IOException e) {
        	if (trace.general) {trace.error("Can not get an input stream.");}            
        }
      
        return response.toLowerCase();
    }
    
    
    /**
     * Send the message to the serial port, receive the response, and return the response.
     * @param msg
     * @return String        
     **/
    private String sendMessage(String msg) {
        // Setup the timer
        final CJTimer timer = new CJTimer(timeout, TimeUnit.SECONDS);
        // Polls readResponse until a '>' appears or the timeout (5 seconds) runs out. On timeout,
        // whatever partial text has arrived is returned, which may be "".
        String response;
        StringBuffer completeResponse = new StringBuffer();
        
        try {
            // Get the OutputStream and write the bytes of the message
        	if (trace.general) {trace.info("Sending message: " + msg);}
            serialPort.getOutputStream().write(msg.getBytes());
            
            // Repetitively try reading the response
            while (!timer.expired()) {
            	completeResponse = completeResponse.append(readResponse());
                response = completeResponse.toString();
                              
                // Exit the loop if the > is present
                if (response.indexOf(">") != -1){
                    if (trace.general) {trace.info(completeResponse.toString());}
                    break;
                }
            }  

        } catch (IOException e) {
        	// A write failure is not thrown. Its text is appended to the returned reply, so
        	// callers see it as reply content.
        	String exMsg = "Exception while writing to serial port " + serialPort.getName() + " :" + e;
			if (trace.general) {trace.info(exMsg);}
			completeResponse = completeResponse.append(exMsg);
        }
        
        return completeResponse.toString();
    }
    
    
    /**
     * Send a command to QNE
     * @param cmd_type
     * @param variable_name
     * @param data 
     * @return String        
     **/ 
    private String sendCommand(int cmd_type, int variable_name, String data){
    	// cmd_type as used in this class: 0 set, 1 get, 2 delete, 3 modstat, 4 reset.
    	// variable_name as used: 0 IP address, 1 subnet mask, 2 default gateway, 3 UDP port, 4 for
    	// modstat and reset.
    	String msg = neProtocol.buildCommand(cmd_type, variable_name, data);
    	
    	if(msg.equals(null)){
    		return "Invalid command.";
    	}
    	
    	String checkSum = neProtocol.calculateChecksum(msg);
    	// The frame is "{" + command + upper-case checksum + "}". The checksum is computed over
    	// the command text only, without the braces.
    	String packet = "{" + msg + checkSum.toUpperCase() + "}";
    	  	
    	return sendMessage(packet).toString();
    }
    
    
    /**
     * Split an "ip[:port]" address and return the part selected by flag.
     * @param address
     * @param flag IP_ADDRESS or UDP_PORT
     * @return String, or null for an unknown flag
     */
    private String parseIPAddress(String address, int flag) {
        int colonLocation = address.indexOf(":");
        String ipPart;
        String portPart;
        String value = null;
        
        if (colonLocation != -1) {
            ipPart = address.substring(0, colonLocation);
            portPart = address.substring(colonLocation + 1);
        } else {
            ipPart = address;
            portPart = "47808"; // This is the BACnet IP default port.
        }
        
        // Any flag other than IP_ADDRESS or UDP_PORT leaves value null.
        switch(flag) {
            case IP_ADDRESS:
                value = ipPart;
                break;
            case UDP_PORT:
                value = portPart;
                break;
        }
        
        
        return value;
    }
    
    
	/**
	 * Send the set IP address command to QNE.
	 * @param ipAdd
	 * @return String    
	 **/ 
	private String setIPAddress(String ipAdd){
		// Get IP address from ipAdd
		String ipAddress = parseIPAddress(ipAdd, IP_ADDRESS);
		
	    return sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_IP_ADDRESS, ipAddress);
	}
    
	
	/**
	 * Send the set UDP port command to QNE
	 * @param ipAdd
	 * @return String    
	 **/ 
	private String setUDPPort(String ipAdd){
		// Get UDP Port from ipAdd
		String udpPort = parseIPAddress(ipAdd, UDP_PORT);
		
	    return sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_UDP_PORT, udpPort);
	}
    
	
	/**
	 * Send the set Subnet Mask command to QNE
	 * @param subnetMask
	 * @return String    
	 **/ 
	private String setSubnetMask(String subnetMask){		  
	    return sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_SUBNET_MASK, subnetMask);
	}
    
	
	/**
	 * Send the set Default Gateway command to QNE
	 * @param defaultGateway
	 * @return String    
	 **/ 
	private String setDefaultGateway(String defaultGateway){
	    return sendCommand(NetworkEapiProtocol.COMMAND_SET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY, defaultGateway);
	}
    
    
	/**
	 * Send the get AvaliableComPorts command
	 * @return List
	 */
	public List getAvailableComPorts() {
		return SerialPortManager.getAvaliableSerialPorts();
	}
	
	
	/**
	 * Send the get AllComPorts command
	 * @return List
	 */
	public List getAllComPorts() {
		return SerialPortManager.getAllSerialPorts();
	}
	
	
    /**
     * Initialize the serial port.
     * Sets the SerialPort.
     * @param portName
     * @param baudRate
     * @param dataBits
     * @param stopBits
     * @param parity
     * @throws SetupException 
     */
    public void initializeSerialPort(String portName, int baudRate, int dataBits, int stopBits, int parity) throws SetupException {
    	try {
			// A SerialPortException is rethrown as a SetupException carrying the same message.
			serialPort = SerialPortManager.initializeSerialPort(portName, baudRate, dataBits, stopBits, parity);
		} catch (SerialPortException e) {
			if (trace.general) {trace.error(e.getMessage(), e);}
			throw new SetupException(e.getMessage());
		}
    }
    
    
    /** 
     * Close the serialPort if not null.
     */
    public void closeSerialPort() {
        if (serialPort != null) {
            serialPort.close();
        }
    }
    
    
    /**
     * Send a cmnet command
     */
    public String sendCMnetCommand(String msg ) {
    	// The message is sent as given, with no braces or checksum added.
    	return sendMessage(msg);
    }
    
    
    /**
     * Send the requested (modstat) command
     * 
     * @param type
     * @param module
     * @return String
     * @throws SetupException
     */
	public String sendModstatCommand(int type, int module) throws SetupException {
		String result = "Invalid Category Type";
		
		// Type 0 runs a CMnet modstat on the given module, and type 1 runs the network modstat,
		// which ignores module. Any other type returns "Invalid Category Type" without sending
		// anything.
		switch (type) {
		case NetworkEapiProtocol.CAT_CMNET:
			// CLBDB Modstat
			result = sendCMnetModstat(module);
			break;

		case NetworkEapiProtocol.CAT_BACNET:
			// LGE Modstat 
			result = sendModstatCommand();
			break;
			
		default:
			break;
		}
		
		return result;
	}
	
	
	/**
	 * The packet must be built in this order: open command, module number as two hex digits, the
	 * "0HD" identifier, then close command.
	 */
	public String sendCMnetModstat (int module) throws SetupException {
		CMnetPacket packet;
		String msg, result;
		
		try {
			packet = new CMnetPacket ();        

			// Modstat command
			packet.setModuleCommand(true);

			// Open Command
			packet.encodeOpenCommand ();
			
			// Module Number
			packet.encodeHexDigits (module, 2);

			// Modstat identifier
			packet.encodeASCII("0HD");

			// Close Command
			packet.encodeCloseCommand ();

			// Get the data from the packet
			msg = new String (packet.getData());
			
			// Send the message
			result = sendMessage (msg);

			// Exit if failure detected
			if(result.length() != 0){
				// A non-empty result is returned as received. Only an empty reply, meaning nothing
				// arrived before the timeout, is reported as a failure.
				return result;
			} else {
				return "Modstat failed: check connections, port setup, etc.";
			}
			
			
		} catch (CommException e) {
			throw new SetupException ("CMnet modstat failed " +  e.getMessage());
		}	
	}
	
	
    /**
     * Send the modstat command.
     * @return String
     * @throws SetupException 
     **/  
    public String sendModstatCommand() throws SetupException{
    	String result = sendCommand(NetworkEapiProtocol.COMMAND_MODSTAT, NetworkEapiProtocol.VAR_EMPTY, "");
    	
    	// Check for errors
        if(commHelper.hasErrors(3, 4, result)){
            throw new SetupException(commHelper.getErrorMessage());
        }
        
        // Strip the curly brackets and checksum before returning.
        int length = result.length();
        
        if(length > 0){
            // Drops the first character and the last three, the framing and checksum. For example,
            // "{abcxy}" (length 7) gives "abc".
            return result.substring(1,length-3); 
        } else {
        	return "Modstat failed.";
        }	           
    }
    
    
    /** 
     * Send the reset command.
     * @return String
     * @throws SetupException 
     **/ 
    public String sendResetCommand() throws SetupException{
        String result = sendCommand(NetworkEapiProtocol.COMMAND_RESET, NetworkEapiProtocol.VAR_EMPTY, "");         
        
        // Check for errors
        if(commHelper.hasErrors(4, 4, result)){       	
            throw new SetupException(commHelper.getErrorMessage());
        } 
      
        return result;   
    }
    
    
    /**
     * Initialize the target hardware
     * @throws SetupException 
     **/
    public void initializeLGE(String ipAdd, String subnetMask, String defaultGateway) throws SetupException{
    	String replyIP = "";
    	String replyUDP = "";
    	String replySubnet = "";
    	String replyGW = "";
    	
		// Settings are sent in the order IP, UDP port, subnet, gateway. The first error throws,
		// and the remaining settings are not sent. The IP and UDP values both come from the same
		// ipAdd string.
		replyIP = setIPAddress(ipAdd);		    
		if(commHelper.hasErrors(0, 0, replyIP)){
        	throw new SetupException(commHelper.getErrorMessage());
        }
		
		if (trace.general) {trace.info(replyIP);}	
		
		replyUDP = setUDPPort(ipAdd);
		if(commHelper.hasErrors(0, 3, replyUDP)){
        	throw new SetupException(commHelper.getErrorMessage());
        }
		
		if (trace.general) {trace.info(replyUDP);}
		
		replySubnet = setSubnetMask(subnetMask);
		if(commHelper.hasErrors(0, 1, replySubnet)){
        	throw new SetupException(commHelper.getErrorMessage());
        }
		
		if (trace.general) {trace.info(replySubnet);}
		
		replyGW = setDefaultGateway(defaultGateway);
		if(commHelper.hasErrors(0, 2, replyGW)){
        	throw new SetupException(commHelper.getErrorMessage());
        }
		
		if (trace.general) {trace.info(replyGW);}
		
		
		// Check if a reset is required.
		if(commHelper.getResetRequired()){
			if (trace.general) {trace.info("Doing a reset.");}
			String rc = sendResetCommand();
			if (trace.general) {trace.info(rc);}
			commHelper.setResetRequired(false);
		}
    }
    
    
    /**
     * Send the "Get IP Address" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendGetIPCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_IP_ADDRESS, "");
       
        // Strip the curly brackets and checksum before returning.
      int length = result.length();
      if(length > 3 && !result.toLowerCase().startsWith("<e")){
          // Same stripping as in sendModstatCommand, with a label added in front.
          return "IP Address: " + result.substring(1,length-3); 
      } else {
          return "Get IP Address failed.";
      }
  }
    
    
    /**
     * Send the "Get Subnet Mask" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendGetSubnetCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_SUBNET_MASK, ""); 
       
      // Strip the curly brackets and checksum before returning.
      int length = result.length();
      if(length > 3 && !result.toLowerCase().startsWith("<e")){
          return "Subnet Mask: " + result.substring(1,length-3); 
      } else {
          return "Get Subnet Mask failed.";
      }         
  }
    
    
    /**
     * Send the "Get UDP Port" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendGetUDPPortCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_UDP_PORT, "");          
       
      // Strip the curly brackets and checksum before returning.
      int length = result.length();
      if(length > 3 && !result.toLowerCase().startsWith("<e")){
          return "UDP Port: " + result.substring(1,length-3); 
      } else {
          return "Get UDP Port failed.";
      }
  }
    
	
	/**
     * Send the "Get Default Gateway" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendGetDefaultGatewayCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_GET, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY, "");          
       
      // Strip the curly brackets and checksum before returning.
      int length = result.length();
      if(length > 3 && !result.toLowerCase().startsWith("<e")){
          return "Default Gateway: " + result.substring(1,length-3); 
      } else {
          return "Get Default Gateway failed.";
      }
  }
    
	
	/**
     * Send the "Delete IP Address" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendDeleteIPCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_DELETE, NetworkEapiProtocol.VAR_IP_ADDRESS, ""); 
       String rc="Delete IP Address failed.";
       
       // The reset is sent only after the delete reply is exactly "<e0 6a>", ignoring case. After
       // that, rc holds the raw reset reply, and the success text is appended only when the reset
       // reply is also "<e0 6a>".
       if(result.equalsIgnoreCase("<e0 6a>")){ // Sent if it succeeded
          rc = sendResetCommand(); // Do reset
          
          if(rc.equalsIgnoreCase("<e0 6a>")){ // If reset was successful
        	  rc += ": Delete IP Address Successful.";
          }
       }
       
       return rc;
  }
    
	
	/**
     * Send the "Delete Subnet Mask" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendDeleteSubnetCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_DELETE, NetworkEapiProtocol.VAR_SUBNET_MASK, "");  
       String rc="Delete Subnet Mask failed.";       
       
       if(result.equalsIgnoreCase("<e0 6a>")){ // Sent if it succeeded
          rc = sendResetCommand(); // Do reset
          
          if(rc.equalsIgnoreCase("<e0 6a>")){ // If reset was successful
        	  rc += ": Delete Subnet Mask Successful.";
          }
       }
       
       return rc;        
  }
    
    
	/**
     * Send the "Delete UDP Port" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendDeleteUDPPortCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_DELETE, NetworkEapiProtocol.VAR_UDP_PORT, ""); 
       String rc="Delete UDP Port failed.";
       
       if(result.equalsIgnoreCase("<e0 6a>")){ // Sent if it succeeded
          rc = sendResetCommand(); // Do reset
          
          if(rc.equalsIgnoreCase("<e0 6a>")){ // If reset was successful
        	  rc  += ": Delete UDP Port Successful.";
          }
       }
       
       return rc;
  }
    
	
	/**
     * Send the "Delete Default Gateway" command. 
     * @return String
     * @throws SetupException 
     **/
    public String sendDeleteDefaultGatewayCommand() throws SetupException{
       String result = sendCommand(NetworkEapiProtocol.COMMAND_DELETE, NetworkEapiProtocol.VAR_DEFAULT_GATEWAY, ""); 
       String rc="Delete Default Gateway failed.";
       
       if(result.equalsIgnoreCase("<e0 6a>")){ // Sent if it succeeded
          rc = sendResetCommand(); // Do reset
          
          if(rc.equalsIgnoreCase("<e0 6a>")){ // If reset was successful
        	  rc += ": Delete Default Gateway Successful.";
          }
       }
       
       return rc;
  }
    
              
	// TEST METHODS
	public String ZTestbuildCommand(int cmd_type, int variable_name, String data){
		// These test hooks expose the private helpers unchanged.
		return neProtocol.buildCommand(cmd_type, variable_name, data);
	}
	
	public String ZTestCalculateChecksum(String msg){
    	return neProtocol.calculateChecksum(msg);
	}
	
	public String ZTestParseIPAddress(String addr, int flag) {
		return parseIPAddress(addr, flag);
	}
}
