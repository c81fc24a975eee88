package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;

import java.net.UnknownHostException;

 /**
  * IpConfig.java
  * 
  * This is an interface that must be implemented to configure this particular device for IP. 
  * 
  * setIpConfiguration() is how the interface gets information such as bacnet port number, type of IP address, 
  * IP address, etc.
  */
 
public interface IpConfig
{
    /**
     * A ping call meant to determine if the specified IP address (set via setIpConfiguration()) is contactable. 
     *
     * @return True or false depending on if a ping was successful.
     * @throws com.callazo.green.common.CJException
     *          Any errors that occur.
     */
        public boolean isConnectionGood() throws CJException;

    /**
     * This sets the IP configuration for this particular device. 
     * 
     * @param ipAddress
     *              The IP address. Should be dotted quads ("192.168.0.1"). 
     * @param subnetMask
     *              The subnet mask. Should be dotted quads ("255.255.255.0"). 
     * @param gatewayAddress
     *              The gateway mask. Should be dotted quads ("192.168.0.1"). 
     * @param portNumber
     *              The bacnet port number for bacnet. Should be set to 47808 if no other port is used. 
     * @throws com.callazo.green.common.CJException
     *              Any errors that occur. 
     */
    public void setIpConfiguration(String ipAddress, String subnetMask, String gatewayAddress,
                                   int portNumber) throws CJException;
    
    /**
     * Since BACnet devices should already have a current IP configuration, this should get that. 
     * 
     * @return String array of
     *              [0] the IP address 
     *              [1] the IP subnet mask
     *              [2] the IP gateway address
     *              [3] the bacnet port number for bacnet. 
     * @throws com.callazo.green.common.CJException
     *              Any errors that occur. 
     */
    public String[] getIpConfiguration() throws CJException;

    /** 
     * Set the IP address of the BACnet device. 
     * 
     * @param address
     *              The IP address. Should be dotted quads ("192.168.0.1"). 
     * @throws com.callazo.green.common.CJException
     *              Any errors that occur. 
     * @throws java.net.UnknownHostException
     *              
     */
    public void setDeviceIpAddress(String address) throws CJException, UnknownHostException;

    /**
     * This gets the IP address.  
     * 
     * @return The IP address. Should be dotted quads ("192.168.0.1"). 
     * @throws com.callazo.green.common.CJException
     *              Any errors that occur. 
     * @throws java.net.UnknownHostException
     */
    public String getDeviceIpAddress() throws CJException, UnknownHostException;

    /**
     * Set the IP address of the router or switch on the BACnet network. 
     * 
     * @param address
     *              The IP address of the router. Should be dotted quads ("192.168.0.1"). 
     * @throws com.callazo.green.common.CJException
     * @throws java.net.UnknownHostException
     */
    public void setGatewayIpAddress(String address) throws CJException, UnknownHostException;

    /**
     * This gets the IP address of the router or switch on the BACnet network. 
     * 
     * @return The IP address of the router. Should be dotted quads ("192.168.0.1"). 
     * @throws com.callazo.green.common.CJException
     * @throws java.net.UnknownHostException
     */
    public String getGatewayIpAddress() throws CJException, UnknownHostException;

    /**
     * Set the IP subnet mask. (The uniqueness of all devices on the subnet needs to be for  
     * broadcasting confirmed.)
     * 
     * @param mask
     *              The IP subnet mask. Should be dotted quads ("255.255.255.0"). 
     * @throws com.callazo.green.common.CJException
     * @throws java.net.UnknownHostException
     */
    public void setIpSubnetMask(String mask) throws CJException, UnknownHostException;

    /**
     * This gets the IP subnet mask. (The uniqueness of all devices on the subnet needs to be for  
     * broadcasting confirmed.)
     * 
     * @return The IP subnet mask. Should be dotted quads ("255.255.255.0"). 
     * @throws com.callazo.green.common.CJException
     * @throws java.net.UnknownHostException
     */
    public String getIpSubnetMask() throws CJException, UnknownHostException;

    /**
     * This sets the bacnet port number. This should be 47808 if not in use by any other serv. 
     * 
     * @param portNumber
     *              The port number. 
     * @throws com.callazo.green.common.CJException
     * @throws java.net.UnknownHostException
     */
    public void setBacnetPortNumber(int portNumber) throws CJException, UnknownHostException;

    /**
     * This gets the bacnet port number. This should be 47808 if not in use by any other serv. 
     * 
     * @return The port number. 
     * @throws com.callazo.green.common.CJException
     * @throws java.net.UnknownHostException
     */
    public int getBacnetPortNumber() throws CJException, UnknownHostException;

    /**
     * This will reset the device for the configuration to take effect. 
     * 
     * @throws com.callazo.green.common.CJException
     */
    public void resetDevice() throws CJException, UnknownHostException;

   /**
     * Cleanup and shutdown all resources allocated by the IPConfig object when it served no further purpose.
     */
    public void cleanUpAndShutdown();
}
