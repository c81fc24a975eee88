/*
 * Holds what is known about one router: its home address, device instance, IP settings, identity
 * values and a list of per-port records. The static datalinkMap translates numeric datalink codes
 * to MediaType in both directions, through PortInfo.getMediaType and getDatalinkTypeFromMediaType.
 * Package-private setters fill the descriptive fields after construction, and addPortInfo appends
 * ports one at a time.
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
     * Codes 1, 2, 3 and 7 name a media type; 0, 4, 5, 6, 8 and 9 all map to UNKNOWN, and codes
     * outside 0 to 9 have no entry.
     */
    private static final Map<Integer, MediaType> datalinkMap = new HashMap<Integer, MediaType>();

    static
    {
        datalinkMap.put(0, MediaType.UNKNOWN);
        datalinkMap.put(1, MediaType.ETHERNET);
        datalinkMap.put(2, MediaType.ARCNET);
        datalinkMap.put(3, MediaType.MS_TP);
        datalinkMap.put(4, MediaType.UNKNOWN);
        datalinkMap.put(5, MediaType.UNKNOWN);
        datalinkMap.put(6, MediaType.UNKNOWN);
        datalinkMap.put(7, MediaType.BACNET_IP);
        datalinkMap.put(8, MediaType.UNKNOWN);
        datalinkMap.put(9, MediaType.UNKNOWN);
    }

    private List<PortInfo> portInfoList;
    private int numberOfPorts;
    private BACnetAddress homeAddr;
    private int deviceId;
    private String subnetMask;
    private String defaultGatewayIP;
    private String serialNumber;
    private String modelName;
    private int rotaryAddress;
    /**
     * Stays true until setIsAutoIdentity changes it; the other identity fields start at zero or
     * null.
     */
    private boolean isAutoIdentity = true;
    private int deviceVendorId;


    public ALCRouterInfo(int numberOfPorts, BACnetAddress addr, int deviceId)
    {
        this.numberOfPorts = numberOfPorts;
        this.deviceId = deviceId;
        homeAddr = addr;
        // numberOfPorts sets only the initial capacity; addPortInfo does not check the count
        // against it.
        portInfoList = new ArrayList<PortInfo>(numberOfPorts);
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
        isAutoIdentity = value;
    }

    void setRotaryAddress(int rotaryAddress)
    {
        this.rotaryAddress = rotaryAddress;
    }

    void setDeviceVendorId(int deviceVendorId)
    {
        this.deviceVendorId = deviceVendorId;
    }


    public void addPortInfo(PortInfo info)
    {
        portInfoList.add(info);
    }

    /**
     * Returns the internal list itself, so changes the caller makes show up in this object.
     */
    public List<PortInfo> getPortInfoList()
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
        return isAutoIdentity;
    }

    public int getRotaryAddress()
    {
        return rotaryAddress;
    }

    public int getDeviceVendorId()
    {
        return deviceVendorId;
    }


    /**
     * Reverse lookup by scanning the map: ETHERNET gives 1, a type not in the table gives 0, and
     * UNKNOWN gives whichever of its six codes the HashMap iteration reaches first.
     */
    public static int getDatalinkTypeFromMediaType(MediaType mt)
    {
        for (Integer dltype : datalinkMap.keySet())
            if (datalinkMap.get(dltype).equals(mt))
                return dltype;
        return 0; // unknown
    }

    public static class PortInfo
    {

        int datalinkType;
        BACnetAddress address;
        boolean isPortRouting;
        int maxAPDU;
        boolean otherRoutersOnThisNet = false;
        BACnetAddress conflictSource;
        long secondsSinceConflict;
        int portIdentifier = 1;

        public PortInfo()
        {
        }

        public PortInfo(int type, BACnetAddress address, int maxAPDU, int portId)
        {
            this.datalinkType = type;
            this.address = address;
            this.maxAPDU = maxAPDU;
            this.portIdentifier = portId;
        }

        public MediaType getMediaType()
        {
            // Yields null for a datalinkType with no map entry, such as 10.
            return datalinkMap.get(new Integer(datalinkType));
        }

        public int getDatalinkType()
        {
            return datalinkType;
        }

        public int getPortIdentifier()
        {
            return portIdentifier;
        }

        /**
         * Derived from the address rather than the isPortRouting field: a non-zero network number,
         * such as 5, counts as routing, and network 0 does not.
         */
        public boolean isPortRouting()
        {
            return address.getNetwork() != 0;
        }

        public BACnetAddress getBACnetAddress()
        {
            return address;
        }

        public int getRoutingNet()
        {
            return address.getNetwork();
        }

        /**
         * Requires conflictSource to be set; a zero-length source address means no conflict was
         * reported.
         */
        public boolean hasConflict()
        {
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

}
