/*
 * Describes a router device: its home address, device instance, identity strings, IP settings and
 * one PortInfo per port. The constructor and setters are package-private, so only code in this
 * package builds and fills an instance, and callers elsewhere use the public getters. Each
 * PortInfo gets its media type by looking up its datalink code in the shared static map.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.comm.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ALCRouterInfo
{
    /**
     * Codes 1, 2, 3 and 7 map to specific media and codes 0 and 4 to 9 map to UNKNOWN. Any code
     * outside 0 to 9 has no entry.
     */
    private static final Map<Integer, MediaType> datalinkMap;

    // Maps the datalink type reported for a port to its media type
    static
    {
        datalinkMap = new HashMap<Integer, MediaType>();

        datalinkMap.put(new Integer(0), MediaType.UNKNOWN);
        datalinkMap.put(new Integer(1), MediaType.ETHERNET);
        datalinkMap.put(new Integer(2), MediaType.ARCNET);
        datalinkMap.put(new Integer(3), MediaType.MS_TP);
        datalinkMap.put(new Integer(4), MediaType.UNKNOWN);
        datalinkMap.put(new Integer(5), MediaType.UNKNOWN);
        datalinkMap.put(new Integer(6), MediaType.UNKNOWN);
        datalinkMap.put(new Integer(7), MediaType.BACNET_IP);
        datalinkMap.put(new Integer(8), MediaType.UNKNOWN);
        datalinkMap.put(new Integer(9), MediaType.UNKNOWN);
    }

    private int numberOfPorts;
    private BACnetAddress homeAddr;
    private List portInfoList;
    private String subnetMask;
    private String defaultGatewayIP;

    private int deviceId;

    private String serialNumber;

    private String modelName;

    private int rotaryAddress;

    /**
     * Stays true unless setIsAutoIdentity changes it.
     */
    private boolean isAutoIdentity = true;

    private int deviceVendorId;

    /**
     * Its fields are package-private, so code in this package sets them directly.
     */
    public static class PortInfo
    {
        int datalinkType;
        BACnetAddress address;
        boolean isPortRouting;
        int maxAPDU;
        boolean otherRoutersOnThisNet = false;
        BACnetAddress conflictSource;
        long secondsSinceConflict;

        public MediaType getMediaType()
        {
            // For example, datalinkType 3 gives MS_TP and 12 gives null, since the map has no key
            // 12.
            return datalinkMap.get(new Integer(datalinkType));
        }

        /**
         * A Port is considered to be routing if it has a network number other than 0
         * @return True if the port is a routing port
         */
        public boolean isPortRouting()
        {
            // Worked out from address on each call; the isPortRouting field is not read. Network 0
            // gives false, and any other network gives true.
            return (address.getNetwork() != 0);
        }

        public BACnetAddress getBACnetAddress()
        {
            return address;
        }

        public int getRoutingNet()
        {
            return address.getNetwork();
        }

        public boolean hasConflict()
        {
            // Needs conflictSource to be set. A zero-length source address means there is no
            // conflict.
            return conflictSource.getLen() != 0;
        }

        public BACnetAddress getConflictSource()
        {
            return conflictSource;
        }

        public long getSecondsSinceConflict()
        {
            return secondsSinceConflict;
        }
    }

    /**
     * numberOfPorts only sets the list's starting capacity. addPortInfo can append any number of
     * entries.
     */
    ALCRouterInfo(int numberOfPorts, BACnetAddress addr, int deviceId)
    {
        this.numberOfPorts = numberOfPorts;
        this.deviceId = deviceId;
        this.homeAddr = addr;
        portInfoList = new ArrayList(numberOfPorts);
    }

    void setSubnetMask(String subnetMask)
    {
        this.subnetMask = subnetMask;
    }

    void setDefaultGatewayIP(String defaultGatewayIP)
    {
        this.defaultGatewayIP = defaultGatewayIP;
    }

    void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;                
    }

    void setModelName(String modelName)
    {
        this.modelName = modelName;
    }

    void setIsAutoIdentity(boolean value)
    {
        this.isAutoIdentity = value;
    }

    void setRotaryAddress(int rotaryAddress)
    {
        this.rotaryAddress = rotaryAddress;
    }

    void setDeviceVendorId(int deviceVendorId)
    {
        this.deviceVendorId = deviceVendorId;
    }


    void addPortInfo(PortInfo info)
    {
        portInfoList.add(info);
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List getPortInfoList()
    {
        return portInfoList;
    }

    public BACnetAddress getHomeAddress()
    {
        return homeAddr;
    }

    public String getSubnetMask()
    {
        return subnetMask;
    }

    public String getDefaultGatewayAddress()
    {
        return defaultGatewayIP;
    }

    public String getModelName()
    {
        return modelName;

    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public int getDeviceInstance()
    {
        return deviceId;
    }

    public boolean getIsAutoIdentity()
    {
        return this.isAutoIdentity;
    }

    public int getRotaryAddress()
    {
        return this.rotaryAddress;
    }

    public int getDeviceVendorId()
    {
        return this.deviceVendorId;
    }
}
