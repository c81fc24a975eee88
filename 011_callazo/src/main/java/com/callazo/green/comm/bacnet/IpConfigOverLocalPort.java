/*
 * Gives one shared facade for reading and changing a device's IP settings through
 * IpConfigOverLocalPortComm on a serial port. getIpConfig creates the instance from the first port
 * name and baud rate it gets; later calls return that instance and ignore their arguments. Each
 * operation delegates to comm, and on CJException it writes a message with context to the trace
 * and the fault log, then rethrows the same exception. cleanUpAndShutdown shuts down comm and
 * clears the instance, so the next getIpConfig builds a new one.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.net.UnknownHostException;

public class IpConfigOverLocalPort implements IpConfig
{
    private static final CJTrace trace = new CJTrace(IpConfigOverLocalPort.class);
    private IpConfigOverLocalPortComm comm;

    /**
     * Static and unsynchronized; null until a construction succeeds and again after
     * cleanUpAndShutdown.
     */
    private static IpConfig instance;

    /**
     * The arguments matter only when no instance exists. A failed construction leaves instance
     * null, so a later call tries again.
     */
    public static IpConfig getIpConfig(String serialPortName, int baudRate) throws CJException
    {
        try
        {
            if (instance == null)
            {
                instance = new IpConfigOverLocalPort(serialPortName, baudRate);
            }

            return instance;
        }
        catch (CJException e)
        {
            String msg = "Failed to create IpConfigOverLocalPort with serial port: " + serialPortName;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * Returns null when no instance has been created or after shutdown.
     */
    public static IpConfig getCurrentInstance()
    {
        return instance;
    }

    /**
     * Public, so callers can also build separate objects that are not stored as the shared
     * instance.
     */
    public IpConfigOverLocalPort(String serialPortName, int baudRate) throws CJException
    {
        comm = new IpConfigOverLocalPortComm(serialPortName, baudRate);
    }

    public boolean isConnectionGood() throws CJException
    {
        try
        {
            String ip = comm.getIp();

            // A dotted IP address has at least 7 characters
            if ( ip == null || ip.length() <= 6 )
            {
                return false;
            }

            return true;
        }
        catch (CJException e)
        {
            String msg = "Failed to determine if connection is good.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * All four values go to comm in a single call, and the failure message lists every requested
     * value.
     */
    public void setIpConfiguration(String newIpAddr, String newGatewayIpAddr, String newSubnetMask, int newBacnetPortNumber) throws CJException
    {
        try
        {
            comm.setIpConfiguration(newIpAddr, newGatewayIpAddr, newSubnetMask, newBacnetPortNumber);
        }
        catch(CJException e)
        {
            String msg = "Failed to set IP configuration with new IP address: " + newIpAddr +
                    " new gateway IP address: " + newGatewayIpAddr + " new subnet mask: " + newSubnetMask +
                    " new BACnet port number: " + newBacnetPortNumber;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public String[] getIpConfiguration() throws CJException
    {
        try
        {
            return comm.getIpConfiguration();
        }
        catch(CJException e)
        {
            String msg = "Failed to get IP configuration.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public void setDeviceIpAddress(String newIpAddr) throws CJException
    {
        try
        {
            comm.setIp(newIpAddr);
        }
        catch (CJException e)
        {
            String msg = "Failed to set IP address to: " + newIpAddr;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * Only CJException is caught here; the declared UnknownHostException would pass through
     * without logging.
     */
    public String getDeviceIpAddress() throws CJException, UnknownHostException
    {
        try
        {
            String ip = comm.getIp();
            return ip;
        }
        catch (CJException e)
        {
            String msg = "Failed to get device IP addresss.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public void setGatewayIpAddress(String newGatewayIpAddr) throws CJException, UnknownHostException
    {
        try
        {
            comm.setGatewayIp(newGatewayIpAddr);
        }
        catch (CJException e)
        {
            String msg = "Failed to set gateway IP address to: " + newGatewayIpAddr;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public String getGatewayIpAddress() throws CJException, UnknownHostException
    {
        try
        {
            String gatewayIp = comm.getGatewayIp();
            return gatewayIp;
        }
        catch (CJException e)
        {
            String msg = "Failed to get gateway IP address.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public void setIpSubnetMask(String newSubnetMask) throws CJException, UnknownHostException
    {
        try
        {
            comm.setIpSubnetMask(newSubnetMask);
        }
        catch (CJException e)
        {
            String msg = "Failed to set IP subnet mask to: " + newSubnetMask;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public String getIpSubnetMask() throws CJException, UnknownHostException
    {
        try
        {
            String subnetMask = comm.getIpSubnetMask();
            return subnetMask;
        }
        catch (CJException e)
        {
            String msg = "Failed to get IP subnet mask.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public void setBacnetPortNumber(int newPortNumber) throws CJException, UnknownHostException
    {
        try
        {
            comm.setBacnetPortNumber(newPortNumber);
        }
        catch(CJException e)
        {
            String msg = "Failed to set BACnet port number to: " + newPortNumber;
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public int getBacnetPortNumber() throws CJException, UnknownHostException
    {
        try
        {
            int portNumber = comm.getBacnetPortNumber();
            return portNumber;
        }
        catch(CJException e)
        {
            String msg = "Failed to get BACnet port number.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    public void resetDevice() throws CJException, UnknownHostException
    {
        try
        {
            comm.resetDevice();
        }
        catch(CJException e)
        {
            String msg = "Failed to reset device.";
            if (trace.general) trace.error(msg, e);
            CJProduct.logFault(msg, e);
            throw e;
        }
    }

    /**
     * Clears the static instance even when this object is not it, and leaves this object unusable
     * because comm is null.
     */
    public void cleanUpAndShutdown()
    {
        comm.shutdown();
        comm = null;
        instance = null;
    }
}
