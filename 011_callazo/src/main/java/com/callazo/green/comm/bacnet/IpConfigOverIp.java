package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.Service;

import java.net.UnknownHostException;

/**
 * IpConfigOverIp
 *
 * This class is a singleton.
 */
public class IpConfigOverIp implements IpConfig {

    private final static CJTrace trace = new CJTrace(IpConfigOverIp.class);
    private IpConfigOverIpComm comm;
    /**
     * Shared by every caller; only the first getIpConfig call's arguments are used until
     * cleanUpAndShutdown clears it.
     */
    private static IpConfig instance;

    /**
     * getIpConfig
     *
     * Creates or gets the singleton instance of this class, without server-side IPConnectionParameters
     * @param targetDeviceIpAddr the target device's IP address
     * @param targetDeviceIpPort the target device's IP port
     * @return the singleton instance
     */
    public static IpConfig getIpConfig(String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException {

        // A null serverIpPars is passed through to the connection-parameters constructor.
        return getIpConfig(null, targetDeviceIpAddr, targetDeviceIpPort);
    }

    public static IpConfig getIpConfig(IPConnection.IPConnectionParameters serverIpPars, String targetDeviceIpAddr, int targetDeviceIpPort)
            throws CJException {
        try {
            // There is no synchronization, so concurrent first calls can each construct an
            // instance, and the last write wins.
            if (instance == null)
                instance = new IpConfigOverIp(serverIpPars, targetDeviceIpAddr, targetDeviceIpPort);

            return instance;
        } catch (CJException e) {
            String msg = "Failed to create IpConfigOverIp with target IP: " + targetDeviceIpAddr + " target IP port: " + targetDeviceIpPort;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * getIpConfig
     *
     * Creates or gets the singleton instance of this class, using the specified service
     *
     * @param service the service to communicate through
     * @param targetDeviceIpAddr the target device's IP address
     * @param targetDeviceIpPort the target device's IP port
     * @param targetDeviceId the target device's id
     * @return the singleton instance
     */
    public static IpConfig getIpConfig(Service service, String targetDeviceIpAddr, int targetDeviceIpPort, String targetDeviceId)
        throws CJException {
        try {
            // Once any overload has created the instance, this service-based overload returns it
            // unchanged.
            if (instance == null)
                instance = new IpConfigOverIp(service, targetDeviceIpAddr, targetDeviceIpPort, targetDeviceId);

            return instance;
        } catch (CJException e) {
            String msg = "Failed to create IpConfigOverIp with target IP: " + targetDeviceIpAddr + " target IP port: " + targetDeviceIpPort;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * May return null before the first getIpConfig call or after cleanUpAndShutdown.
     */
    public static IpConfig getCurrentInstance() {
        return instance;
    }

    private IpConfigOverIp(IPConnection.IPConnectionParameters ipPars, String targetDeviceIpAddr, int targetDeviceIpPort) throws CJException {
        comm = new IpConfigOverIpComm(ipPars, targetDeviceIpAddr, targetDeviceIpPort);
    }

    private IpConfigOverIp(Service service, String targetDeviceIpAddr, int targetDeviceIpPort, String targetDeviceId)
            throws CJException {
        comm = new IpConfigOverIpComm(service, targetDeviceIpAddr, targetDeviceIpPort, targetDeviceId);
    }

    /**
     * isConnectionGood
     *
     * @return whether the connection is good
     */
    @Override
    public boolean isConnectionGood() throws CJException {
        // Uses a successful read of the device IP as the connectivity test.
        try {
            String ip = comm.getIp();
            if ((ip != null) && (ip.length() > 6))
                return true;
            else
                return false;
        } catch (CJException e) {
            String msg = "Failed to determine if connection is good.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * setIpConfiguration
     *
     * Set the IP Configuration for the device.
     * @param newIpAddr the new IP address to set
     * @param newGatewayIpAddr the new gateway IP address to set
     * @param newSubnetMask the new subnet mask to set
     * @param newBacnetPortNumber the new BACnet port number to set
     */
     @Override
     public void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask, int newBacnetPortNumber)
         throws CJException {
         try {
             comm.setIpConfiguration(newIpAddr, newGatewayIpAddr, newSubnetMask, newBacnetPortNumber);
         } catch (CJException e) {
             String msg = "Failed to set IP configuration with new IP address: " + newIpAddr +
                          " new gateway IP address: " + newGatewayIpAddr +
                          " new subnet mask: " + newSubnetMask +
                          " new BACnet port number: " + newBacnetPortNumber;
             if (trace.general) trace.error(msg, e);
             CJProduct.logFault(msg, e);
             throw e;
         }
     }

    /**
    * getIpConfiguration
    *
    * @return an array containing the values of several IP-related configuration parameters.
    */
    @Override
    public String[] getIpConfiguration() throws CJException {
        try {
            return comm.getIpConfiguration();
        } catch (CJException e) {
            String msg = "Failed to get IP configuration.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * setDeviceIpAddress
     * @param newIpAddr the new IP address to set
     */
    @Override
    public void setDeviceIpAddress(String newIpAddr) throws CJException {
        try {
            comm.setIp(newIpAddr);
        } catch (CJException e) {
            String msg = "Failed to set IP address to: " + newIpAddr;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

   /**
    * getDeviceIpAddress
    * @return the String representation of the device's IP address
    */
    @Override
    public String getDeviceIpAddress() throws CJException, UnknownHostException {
        try {
            String ip = comm.getIp();
            return ip;

        } catch (CJException e) {
            String msg = "Failed to get device IP addresss.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * setGatewayIpAddress
     * @param newGatewayIpAddr the new Gateway IP address to set
     */
    @Override
    public void setGatewayIpAddress(String newGatewayIpAddr) throws CJException, UnknownHostException {
        try {
            comm.setGatewayIp(newGatewayIpAddr);
        } catch (CJException e) {
            String msg = "Failed to set gateway IP address to: " + newGatewayIpAddr;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * getGatewayIpAddress
     * @return the String representation of the gateway IP address on the device
     */
    @Override
    public String getGatewayIpAddress() throws CJException, UnknownHostException {
        try {
            String gatewayIp = comm.getGatewayIp();
            return gatewayIp;
        } catch (CJException e) {
            String msg = "Failed to get gateway IP address.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * setIpSubnetMask
     * @param newSubnetMask the new IP subnet mask to set
     */
    @Override
    public void setIpSubnetMask(String newSubnetMask) throws CJException, UnknownHostException {
        try {
            comm.setIpSubnetMask(newSubnetMask);
        } catch (CJException e) {
            String msg = "Failed to set IP subnet mask to: " + newSubnetMask;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * getIpSubnetMask
     * @return the String representation of the IP subnet mask value on the device.
     */
    @Override
    public String getIpSubnetMask() throws CJException, UnknownHostException {
        try {
            String subnetMask = comm.getIpSubnetMask();
            return subnetMask;
        } catch (CJException e) {
            String msg = "Failed to get IP subnet mask.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * setBacnetPortNumber
     * @param newPortNumber the new BACnet port number to set
     */
    @Override
    public void setBacnetPortNumber(int newPortNumber) throws CJException, UnknownHostException {
        try {
            comm.setBacnetPortNumber(newPortNumber);
        } catch (CJException e) {
            String msg = "Failed to set BACnet port number to: " + newPortNumber;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * getBacnetPortNumber
     * @return the BACnet port number on the device
     */
    @Override
    public int getBacnetPortNumber() throws CJException, UnknownHostException {
        try {
            int portNumber = comm.getBacnetPortNumber();
            return portNumber;
        } catch (CJException e) {
            String msg = "Failed to get BACnet port number.";
              if (trace.general) trace.error(msg, e);
              CJProduct.logFault(msg, e);
              throw e;
        }
    }

    /**
     * resetDevice
     *
     * Reset the device
     */
    @Override
    public void resetDevice() throws CJException, UnknownHostException {
        try {
            comm.resetDevice();
        } catch (CJException e) {
            String msg = "Failed to reset device.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * cleanUpAndShutdown
     *
     * shuts down the communication and clears the singleton instance - should be called when finished using
     */
    @Override
    public void cleanUpAndShutdown() {

        // If shutdown throws, comm and instance are not cleared and the same instance stays
        // cached.
        comm.shutdown();
        // instance is cleared even when it refers to another object, so call this only on the
        // current instance.
        comm = null;
        instance = null;
    }
}
