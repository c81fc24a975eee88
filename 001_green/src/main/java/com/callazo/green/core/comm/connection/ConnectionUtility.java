package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that read connection settings from the configuration database. Most getters
 * return the caller's default when a child node is missing or its value is invalid, so a bad entry
 * on the Connections page never stops the connection from being built.
 */
public class ConnectionUtility
{
    private final static CJTrace trace = new CJTrace(ConnectionUtility.class);

    /**
     * Get the disable field events flag
     * @param node The connection database node under which the disable_field_events node is found
     * @param def The default value if no value is found
     * @return The disable field events flag found or def parameter
     */

    public static boolean getDisableFieldEvents(CoreNode node, boolean def)
    {
        // A missing child or a value that is not a boolean both surface as CJException, and both
        // fall back to def.
        try
        {
            boolean disable = node.getChild("disable_field_events").asBoolean().getValue();
            if (trace.detail) trace.info("disable_field_events from database is "+disable);
            return disable;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid Disable Field Events entered on Connections page.  Using default " + def);
            return def;
        }
    }

    /**
     * Get the monitored flag
     * @param node The connection database node under which the monitor   is found
     * @param def The default value if no value is found
     * @return The monitored flag found or def parameter
     */

    public static boolean getMonitored(CoreNode node, boolean def)
    {
        try
        {
            boolean monitored = node.getChild("monitored").asBoolean().getValue();
            if (trace.detail) trace.info("monitored from database is "+monitored);
            return monitored;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid Monitor Connection entered on Connections page.  Using default " + def);
            return def;
        }
    }

    /**
     * Get the append site flag
     * @param node The connection database node under which the appendsite   is found
     * @param def The default value if no value is found
     * @return The appendsite flag found or def parameter
     */

    public static boolean getAppendSite(CoreNode node, boolean def)
    {
        try
        {
            boolean appendsite = node.getChild("appendsite").asBoolean().getValue();
            if (trace.detail) trace.info("Append site from database is "+appendsite);
            return appendsite;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid append site entered on Connections page.  Using default " + def);
            return def;
        }
    }

    /**
     * Get the port number for a ip-based connection.
     * @param node The connection node under which the port is found
     * @param def The default value if no value is found or an error occurs
     * @return The port number found or def parameter
     */

    public static int getPort(CoreNode node, int def)
    {
        try
        {
            CoreNode portNode = node.getChild("port");
            // A blank port returns def without logging. The null check must come first because
            // length() would throw on null.
            if (portNode.getValueString() == null || portNode.getValueString().length() == 0) return def;
            // A non-numeric port throws NumberFormatException, which is caught below and also
            // returns def.
            int port = Integer.parseInt(portNode.getValueString());
            // The port is traced in hex, so port 80 is logged as "50".
            if (trace.detail) trace.info("port from database is " + Integer.toHexString(port));
            return port;
        }
        catch (CJException ce)
        {
            if (trace.general) trace.info("Invalid Port entered on Connections page.  Using default " + Integer.toHexString(def));
            return def;
        }
        catch (NumberFormatException nfe)
        {
            if (trace.general) trace.info("Invalid Port entered on Connections page.  Using default " + Integer.toHexString(def));
            return def;
        }
    }

    /**
     * Get via Connection.
     * The string referenced in the via_connection element is a connection name.
     * @param node The connection database node under which the via_connection parameter is found
     * @return The Connection or null if not found
     */

    public static Connection getViaConnection(CoreNode node)
    {
        // If via_connection is missing, connString stays null and is still passed to the lookup.
        // What the manager returns for null decides the result.
        String connString = null;
        try
        {
            connString = node.getChild("via_connection").getValueString();
        }
        catch(CJException e1)
        {
        }
        Connection conn = ConnectionManager.getConnection(connString);
        // A failed lookup is only traced. The caller receives null and must handle it.
        if (conn == null)
        {
            if (trace.general)
            {
                trace.info("Invalid Via Connnection entered on Connections page.");
            }
        }
        return conn;
    }

    /**
     * Get the establishment timeout value
     * @param node The connection node under which the establishment timeout value is found
     * @param def The default value if no value is found or an error occurs
     * @return The value found or def parameter
     */

    public static int getEstablishmentTimeout(CoreNode node, int def)
    {
        try
        {
            CoreNode estNode =  node.getChild("establishment_timeout");
            // An empty or non-numeric value throws NumberFormatException, which is caught below
            // and falls back to def.
            return Integer.parseInt(estNode.getValueString());
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid Establishment Timeout entered on Connections page.  Using default " + def);
            return def;
        }
        catch(NumberFormatException nfe)
        {
            if (trace.general) trace.info("Invalid Establishment Timeout entered on Connections page.  Using default " + def);
            return def;
        }
    }

    /**
     * Get the phone number to dial
     * @param node The connection database node under which the phone_number is found
     * @param def The default value if no phone number is found or an error occurs
     * @return The phone number found or def parameter
     */

    public static String getDialNumber(CoreNode node, String def)
    {
        try
        {
            // A present but empty phone_number node is returned as it is, not replaced by def.
            return  node.getChild("phone_number").getValueString();
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid Dial Number entered on Connections page.  Using default " + def);
            return def;
        }
    }

    /**
     * Gets the password.
     * @param node The CoreNode under which the password is found
     * @param def  The default value if no password is found or an error occurrs.
     * @return The password found or def parameter.
     */

    public static String getPassword(CoreNode node, String def)
    {
        try
        {
            return node.getChild("password").getValueString();
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid password entered on Connections page.  Using default " + def);
            return def;
        }
    }

    /**
     * Get the device instance for the product.
     * @param node Any node in the tree containing the /trees/config/system/device_instance node.
     * @param def The default value if no value is found or an error occurs
     * @return The device instance found or def parameter.
     */

    public static int getDeviceInstance(CoreNode node, int def)
    {
        try
        {
            // The path is absolute, so any node in the same tree finds the same system-wide value.
            int deviceInstance = Integer.parseInt(node.evalToNode("/trees/config/system/device_instance").getValueString());
            if (trace.detail) trace.info("device instance from database is " + deviceInstance);
            return deviceInstance;
        }
        catch(CJException ce)
        {
           if (trace.general) trace.info("Invalid Device Instance entered on Connections page.  Using default " + def);
           return def;
        }
        catch(NumberFormatException nfe)
        {
           if (trace.general) trace.info("Invalid Device Instance entered on Connections page.  Using default " + def);
           return def;
        }

    }

    /**
     * Gets  the system name.
     * @param node Any node in the tree containing the /trees/config/system/system_id node.
     * @param def The default value if no value is found or an error occurs.
     * @return  The system name found or def parameter.
     */

    public static String getSystemName(CoreNode node, String def)
    {
        try
        {
            String systemName = node.evalToNode("/trees/config/system/system_id").getValueString();
            if (trace.detail) trace.info("system name from database is "+systemName);
            return systemName;
        }
        catch(CJException ce)
        {
          if (trace.general) trace.info("Invalid System Name entered on Connections page.  Using default " + def);
          return def;
        }

    }

    /**
     * Gets  the station for a connection.
     * @param node Connection node under which the station entry is found.
     * @param def Default value if no value is found.
     * @return The station found or def parameter.
     */

    public static int getStation(CoreNode node, int def)
    {
        try
        {
            int station = Integer.parseInt(node.getChild("station").getValueString());
            if (trace.detail) trace.info("station from database is " + station);
            return station;
        }
        catch(CJException ce)
        {
          if (trace.general) trace.info("Invalid Station entered on Connections page.  Using default " + def);
          return def;
        }
        catch(NumberFormatException nfe)
        {
          if (trace.general) trace.info("Invalid Station entered on Connections page.  Using default " + def);
          return def;
        }

    }

    /**
     * Gets  the element for a connection.
     * @param node Connection node under which the element entry is found.
     * @param def Default value if no value is found.
     * @return The element found or def parameter.
     */

    public static int getElement(CoreNode node, int def)
    {
        try
        {
            // The local is named station but holds the element value.
            int station = Integer.parseInt(node.getChild("element").getValueString());
            if (trace.detail) trace.info("element from database is " + station);
            return station;
        }
        catch(CJException ce)
        {
          if (trace.general) trace.info("Invalid Element entered on Connections page.  Using default " + def);
          return def;
        }
        catch(NumberFormatException nfe)
        {
          if (trace.general) trace.info("Invalid Element entered on Connections page.  Using default " + def);
          return def;
        }

    }

    /**
     * Validates the IPaddress.
     * @param address The ip address;
     */

    public static void validateIPAddress(byte[] address) throws ConnectionInitializationException
    {
        InetAddress ia = null;
        try
        {
            // getByAddress accepts only 4- or 16-byte arrays and throws UnknownHostException for
            // any other length.
            ia = InetAddress.getByAddress(address);
            // A null interface means no local interface owns this address, so binding to it would
            // fail.
            NetworkInterface ni = NetworkInterface.getByInetAddress(ia);
            if (ni == null) throw new ConnectionInitializationException("Address ("+ia+") is not available on this computer.  Modify the connection settings to correct this problem");
        }
        catch (UnknownHostException uhe)
        {
            // The message indexes four bytes. It assumes an IPv4-length array, and a shorter array
            // would throw ArrayIndexOutOfBoundsException here.
            throw new ConnectionInitializationException("Address ("+address[0]+"."+address[1]+"."+address[2]+"."+address[3]+") is invalid.  Modify the connection settings to correct this problem");
        }
        catch (SocketException se)
        {
            throw new ConnectionInitializationException("Could not validate address ("+ia+").  Check computer network configuration. "+se.getMessage());
        }
    }
    /**
     * Gets the ip address for an IP-based connection
     * @param node The connection node under which the ip address is found
     * @return The ip address found, the local host address if none is set, or null.
     */
    
    public static byte[] getIpAddress(CoreNode node)
    {
        try
        {
            CoreNode ipAddressNode = node.getChild("ip_address");
            String valueString = ipAddressNode.getValueString();
            // A blank ip_address means the local host address is used. A missing node instead
            // returns null through the catch below.
            if (valueString == null || valueString.length() == 0)
            {
                try
                {
                    InetAddress iaddr = InetAddress.getLocalHost();
                    return iaddr.getAddress();
                }
                catch (UnknownHostException e)
                {
                    if (trace.general) trace.error("Can not get host address.", e);
                    return null;
                }
            }
            if (trace.detail) trace.info("ip address from database is "+valueString);
            return CommUtility.convertIpAddress(valueString);
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid IP Address entered on Connections page.  Will be determined by finding localHost address.");
            return null;
        }
    }
    /**
     * Gets the subnet mask for an IP address, if applicable
     * @param node The connection node under which the subnet mask  is found
     * @return The subnet mask found or null.
     */
    
    public static byte[] getSubnetMask(CoreNode node)
    {
        try
        {
            CoreNode subnetMaskNode = node.getChild("subnetmask");
            String valueString = subnetMaskNode.getValueString();
            // A blank mask returns null so the caller can derive a mask itself.
            if (valueString == null || valueString.length() == 0) return null;
            if (trace.detail) trace.info("subnet mask from database is "+valueString);
            return CommUtility.convertIpAddress(valueString);
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid Subnet Mask entered on Connections page.  Using default based on IP classification.");
            return null;
        }
    }

    /**
     * Resolves the network for a connection. An explicit network_node reference wins; otherwise
     * the first network bound to this connection with the given media type is used, and a null
     * media type accepts any network.
     */
    private static CoreNetwork getNetworkNodeHelper(CoreNode node, MediaType mt)
            throws ConnectionException
    {
        CoreNode connNetNode;
        try
        {
            connNetNode = node.getChild("network_node");
        }
        catch(CoreNotFoundException ce)
        {
            throw new ConnectionException("Connection invalid.  Reason: "+ce.getMessage());
        }
        String vString = connNetNode.getValueString();
        if (vString != null && vString.length() != 0)
        {
        
            try
            {
                // The node's value is a reference, and this resolves it to the node it points at.
                CoreNode cn = connNetNode.getCoreNodeAttribute(CoreNode.VALUE);
                // 32768 is the network node category
                if (!cn.isInCategory(32768))
                    throw new ConnectionException("System network invalid.  Not a network node.");
                // The category check above is what guards this cast.
                return (CoreNetwork) cn;
            }
            catch(CoreNotFoundException ce)
            {
                throw new ConnectionException("System network invalid.  Reason: "+ce.getMessage());
            }
        
        }
        else
        {
        	try
    		{
    		    return (CoreNetwork) ConnectionUtility.getNetworkNodeForConnection(node, mt);
    		}
    		catch (CoreNotFoundException e)
    		{
    			throw new ConnectionException("Default system network not found.  Reason: "+e.getMessage());
    		}
        }

    }
    /**
     * Looks up the network and, when mediaType is given, requires the network's media type to
     * match it.
     */
    public static CoreNetwork getNetworkNode(CoreNode node, String mediaType)
            throws ConnectionException
    {
        MediaType testMediaType = MediaType.fromString(mediaType);
        // An unknown media type becomes null so the lookup accepts any network type.
        if (testMediaType == MediaType.UNKNOWN)
            testMediaType = null;
        CoreNetwork networkNode = getNetworkNodeHelper(node, testMediaType);

        // When the string was unknown, testMediaType is null and this comparison always fails
        // unless the network type also parses to null.
        if (mediaType != null)
        {
            MediaType nt = MediaType.fromString(networkNode.getAttribute(CoreNode.MEDIA_TYPE));
            if (nt != testMediaType)
                throw new ConnectionException("Network media type " + nt +" is not allowed.");
        }
        return networkNode;
    }
    /**
     * Gets the Serial portname from the node
     * @param node The node under which the portname is found
     * @param def The default value if no value is found or an error occurs
     * @return The portname found or def parameter
     */
    
    public static String getPortName(CoreNode node, String def)
    {
        try
        {
            CoreNode portNameNode = node.getChild("portName");
            String valueString = portNameNode.getValueString();
            if (valueString == null || valueString.length() == 0) 
            {
                if (trace.general) trace.info("No port name entered on Connections page. Default being used: " + def);
                return def;
            }

            if (trace.detail) trace.info("Port name from database is "+valueString);
            return valueString;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid port name entered on Connections page. Default being used: " + def);
            return def;
        }
    }
    
    
    /**
     * Gets whether the modem is dial in only
     * @param connNode The connection node under which the value is found
     * @param def The default value if no value is found or an error occurs
     * @return The dialInOnly value
     */
    
    static boolean getDialInOnly(CoreNode connNode, boolean def)
    {
        try
        {
            CoreNode dialInOnlyNode = connNode.getChild("dialInOnly");
            boolean dialInOnly = dialInOnlyNode.getBooleanAttribute(CoreNode.VALUE);
            if (trace.detail) trace.info("DialInOnly property of connection :" + connNode + " is :" + dialInOnly);
            return dialInOnly;
        }
        catch(CoreNotFoundException ce)
        {
            if (trace.general) trace.info("Error getting dialInOnly child of :" + connNode + ". Using dialInOnly = " + def);
            return def;
        }
    }

    /**
     * Gets the baudrate from the node
     * @param node The node under which the baudrate is found
     * @param def The default value if no value is found or an error occurs
     * @return The baudrate found or def parameter
     */
    
    public static int getBaudRate(CoreNode node, int def)
    {
        try
        {
            CoreNode baudRateNode = node.getChild("baudRate");
            int baudRate = Integer.parseInt(baudRateNode.getValueString());
            if (trace.detail) trace.info("Baud rate from database is "+baudRate);
            return baudRate;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid baud rate entered on Connections page. Default being used: " + def);
            return def;
        }
        catch(NumberFormatException nfe)
        {
            if (trace.general) trace.info("Invalid baud rate entered on Connections page. Default being used: " + def);
            return def;
        }
    }


    /**
     * Gets the RNet baud rate from the node.
     * A value of AUTO gives -1.
     * @param node The node under which the baudrate is found
     * @param def  The default value if no value is found or an error occurs
     * @return The baudrate found or def parameter
     */


    public static int getRnetBaudRate(CoreNode node, int def)
    {
        try
        {
            CoreNode baudRateNode = node.getChild("rnetBaudRate");
            int baudRate;
            String tmpBaud = baudRateNode.getValueString();

            // A missing value gives a null tmpBaud here, which fails to parse below and falls back
            // to def.
            if ("AUTO".equalsIgnoreCase(tmpBaud))
            {
                baudRate = -1;
            }
            else
            {
                baudRate = Integer.parseInt(baudRateNode.getValueString());
            }

            if (trace.detail) trace.info("Baud rate from database is "+baudRate);
            return baudRate;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid baud rate entered on Connections page. Default being used: " + def);
            return def;
        }
        catch(NumberFormatException nfe)
        {
            if (trace.general) trace.info("Invalid baud rate entered on Connections page. Default being used: " + def);
            return def;
        }
    }

    /**
     * Gets no. of data bits from node
     * @param node The node under which the data bits setting is found
     * @param def The default value if no value is found or an error occurs
     * @return The no. of data bits found or def parameter
     */

    public static int getDataBits(CoreNode node, int def)
    {
        try
        {
            CoreNode dataBitsNode = node.getChild("dataBits");
            int dataBits = Integer.parseInt(dataBitsNode.getValueString());
            if (trace.detail) trace.info("Data bits from database is "+dataBits);
            return dataBits;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid data bits value entered on Connections page. Default being used: " + def);
            return def;
        }
        catch(NumberFormatException nfe)
        {
            if (trace.general) trace.info("Invalid data bits value entered on Connections page. Default being used: " + def);
            return def;
        }
    }
    
    /**
     * Gets no. of stop bits from node
     * @param node The node under which the stop bits setting is found
     * @param def The default value if no value is found or an error occurs
     * @return The no. of stop bits found or def parameter, with 3 standing for 1.5 stop bits
     */
    
    public static int getStopBits(CoreNode node, int def)
    {
        try
        {
            CoreNode stopBitsNode = node.getChild("stopBits");
            String stopBitsString = stopBitsNode.getValueString();
            int stopBits;

            // "1.5" is encoded as 3 because it cannot be parsed as an int, so callers must map 3
            // back to 1.5 stop bits.
            if ("1.5".equals(stopBitsString))
                stopBits = 3;
            else
                stopBits = Integer.parseInt(stopBitsString);

            if (trace.detail) trace.info("Stop bits from database is "+stopBits);
            return stopBits;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid stop bits value entered on Connections page. Default being used: " + def);
            return def;
        }
        catch(NumberFormatException nfe)
        {
            if (trace.general) trace.info("Invalid stop bits value entered on Connections page. Default being used: " + def);
            return def;
        }
    }

    /**
     * Gets parity from node
     * @param node The node under which the parity setting is found
     * @param def The default value if no value is found or an error occurs
     * @return The parity found or def parameter: 0 for none, 1 for odd, 2 for even
     */
    
    public static int getParity(CoreNode node, int def)
    {
        try
        {
            // Any text other than none, odd or even (case-insensitive) leaves parity at def.
            CoreNode parityNode = node.getChild("parity");
            String parityString = parityNode.getValueString();
            if (parityString == null) return def;
            int parity = def;
            if (parityString.equalsIgnoreCase("none"))
            {
                parity = 0;
            }
            else if (parityString.equalsIgnoreCase("odd"))
            {
                parity = 1;
            }
            else if (parityString.equalsIgnoreCase("even"))
            {
                parity = 2;
            }

            if (trace.detail) trace.info("Parity from database is "+parity);
            return parity;
        }
        catch(CJException ce)
        {
            if (trace.general) trace.info("Invalid parity value entered on Connections page. Default being used: " + def);
            return def;
        }
    }

    /**
     * Gets the poll interval from the node
     * @param node     The node under which the poll_interval is found
     * @param def      The default value if no value is found or an error occurrs
     * @return The polling interval found
     */

    public static int getPollInterval(CoreNode node, int def)
    {
        try
        {
            CoreNode pollNode = node.getChild("poll_interval");
            // Here def also covers a node that exists but holds no usable integer.
            return pollNode.getIntAttribute(CoreNodeConstants.VALUE, def);
        }
        catch(CoreNotFoundException e)
        {
            if (trace.general) trace.error("Invalid poll interval setting on the connections page.  Could be you have an old database that is missing this node (poll_interval).  Using default " + def);
            return def;
        }
    }

    /**
     * Gets the override connect setting from the node
     * @param node     The node under which the override_connect is found
     * @param def      The default value if no value is found or an error occurrs
     * @return The override connect setting
     */

    public static boolean getOverrideConnect(CoreNode node, boolean def)
    {
        try
        {
            CoreNode overrideNode = node.getChild("override_connect");
            return overrideNode.getBooleanAttribute(CoreNodeConstants.VALUE, def);
        }
        catch(CoreNotFoundException e)
        {
            if (trace.general) trace.error("Invalid override connect setting on the connections page.  Could be you have an old database that is missing this node (override_connect).  Using default " + def);
            return def;
        }
    }

    /**
     * Returns the networknumber setting, using def when the node is missing or has no usable
     * value.
     */
    public static int getNetworkNumber(CoreNode node, int def)
    {
        try
        {
            CoreNode netNumberNode = node.getChild("networknumber");
            return netNumberNode.getIntAttribute(CoreNodeConstants.VALUE, def);
        }
        catch(CoreNotFoundException e)
        {
            if (trace.general) trace.error("Invalid network number setting on the connections page.  Could be you have an old database that is missing this node (networknumber).  Using default " + def);
            return def;
        }
    }
 

    /**
     * Gets the Network node using this connection
     * @param connNode 	 the connection which is used by the network to be found
     * @param mt the media type of the network to be found null will find the first available
     * @return the network for the given connection of the given type
     * @throws CoreNotFoundException if the network could not be found
     */

    public static CoreNode getNetworkNodeForConnection(CoreNode connNode,MediaType mt) throws CoreNotFoundException
    {
        // The list order decides which network wins when several match, because the first match is
        // returned.
        List networkList = StaticBindingUtility.findNetworksWithConnection(connNode.getSession(), connNode.getPath());
		Iterator iter = networkList.iterator();
		while(iter.hasNext())
	    {
			CoreNetwork net = (CoreNetwork)iter.next();
			if(mt==null)
			{
			    return net;
			}
			else 
			{
			    MediaType networkType = MediaType.fromString(net.getAttribute(CoreNode.MEDIA_TYPE));
			    if(networkType==mt)
			    	return net;
			}
	    }
		// An empty list, or no network of the requested type, ends up here.
		throw new CoreNotFoundException("Could not find a network using this connection "+ connNode);
    }
    
    
    
    private ConnectionUtility()
    {
    }
}
