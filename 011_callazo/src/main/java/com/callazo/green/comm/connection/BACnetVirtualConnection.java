/*
 * Runs a BACnet protocol stack over a virtual data link instead of a physical network. connect
 * moves the state to CONNECTING and then to CONNECTED, or to UNABLE_TO_CONNECT, in which case it
 * tears the services down again. initializeServices builds the local address, registers a server
 * service, creates and starts the protocol, and then registers a client service. shutdownServices
 * undoes these steps. Both service names come from getName plus " Server" or " Client", and
 * ConnectionBase.getClient uses the same name to find the client.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.BACnetVirtualDataLink;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

public class BACnetVirtualConnection extends ConnectionBase
{
    private static final CJTrace trace = new CJTrace(BACnetVirtualConnection.class);
    private VirtualConnectionParameters myConnPars;

    /**
     * Carries the network number and one-byte MAC address for the virtual link. The service
     * timeout stays at 100 because no setter is shown.
     */
    public static class VirtualConnectionParameters
    {
        private int serviceTimeout = 100;
        private boolean logBindingConflicts = false;
        private byte address = 1;
        private int network = 0;

        public VirtualConnectionParameters(int network, byte[] address)
        {
            this.network = network;
            // Only the first element of the address array is kept, so the array must hold at least
            // one byte.
            this.address = address[0];
        }

        public void setLogBindingConflicts(boolean val)
        {
            logBindingConflicts = val;
        }

        public String getName()
        {
            return "Virtual Connection";
        }

        public boolean getLogBindingConflicts()
        {
            return logBindingConflicts;
        }

        public int getServiceTimeout()
        {
            return serviceTimeout;
        }

        public int getNetwork()
        {
            return network;
        }

        public byte getAddress() throws CJException
        {
            return address;
        }
    }

    public BACnetVirtualConnection(VirtualConnectionParameters pars)
    {
        myConnPars = pars;
    }

    public String getName()
    {
        // Returns the parameters' fixed name, so the registered services are named "Virtual
        // Connection Server" and "Virtual Connection Client".
        return myConnPars.getName();
    }

    /**
     * Starts the bacnet protocol
     *
     * @throws com.callazo.green.comm.connection.ConnectionException if the protocol could not be started
     */
    public void connect() throws ConnectionException
    {
        try
        {
            setState(State.CONNECTING);
            initializeServices();
            setState(State.CONNECTED);
        }
        catch (CommException e)
        {
            setState(State.UNABLE_TO_CONNECT);
            // Clears any service or protocol that was registered before the failure, so a later
            // connect starts again from the beginning.
            shutdownServices();
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Stops the bacnet protocol
     *
     */
    public void disconnect()
    {
        shutdownServices();
        setState(State.STOPPED);
    }

    /**
     * Starts the bacnet protocol if it is not already running
     *
     * @throws CommException if the protocol stack could not be started
     */
    private void initializeServices() throws CommException
    {
        // A protocol that is already running is left untouched, so a repeated connect only changes
        // the state.
        if (protocol == null)
        {

            int timeoutValue = 3000;
            CJNamedIntValue timeout = new CJNamedIntValue("timeout", timeoutValue);
            CJNamedIntValue retries = new CJNamedIntValue("retries", 1);
            try
            {
                // The one-byte address from the parameters becomes a one-byte MAC, paired with the
                // network number to form this end's BACnet address.
                byte[] mac = new byte[1];
                mac[0] = myConnPars.getAddress();
                BACnetAddress myAddress = new BACnetAddress(myConnPars.getNetwork(), mac);
                BACnetVirtualDataLink dataLink = new BACnetVirtualDataLink(myAddress);
                // The server service is registered before the protocol starts, which is given its name.
                ServiceManager.addService(new ServiceFactory(getName() + " Server", 1) {
                    public RequestProcessor createRequestProcessor() {
                        return new BACnetServerRequestProcessor(BACnetVirtualConnection.this, false);
                    }
                });
                protocol = new BACnetProtocol(timeout, retries, false, 0, 255);

                AddressBindingTable addrBinding = new AddressBindingTable(myConnPars.getNetwork(), null);
                if (myDevice == null)
                    myDevice = new NonActiveDevice(instance, "non-active-device", addrBinding);
                protocol.start(myDevice, myConnPars.getName(), dataLink, getName() + " Server", myDevice.getInstance(), -1, myConnPars.getLogBindingConflicts());
                // The client service, which getClient and getHelper look up, runs on the started stack.
                final BACnetProtocol started = protocol;
                ServiceManager.addService(new ServiceFactory(getName() + " Client", 1) {
                    public RequestProcessor createRequestProcessor() {
                        return new BACnetClientRequestProcessor(started);
                    }
                });

            }
            catch (CommException ce)
            {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, ce);
                // CommException is rethrown unchanged so its own error code reaches connect.
                throw ce; // use underlying exception reason
            }
            catch (CJException e)
            {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, e);
                // Other CJExceptions, including any from getAddress, are wrapped as a
                // CommException with the ADDRESS_INVALID code.
                throw new CommException(msg + e.getMessage(), CommException.ADDRESS_INVALID);
            }
        }
    }

    /**
     * Shuts down the bacnet services
     *
     */
    protected void shutdownServices()
    {
        // The client service is stopped first, then the protocol, then the server, which reverses
        // the order of setup. The field is cleared so the next connect rebuilds the stack.
        ServiceManager.stop(getName() + " Client");
        if (protocol != null) protocol.stop();

        protocol = null;
        ServiceManager.stop(getName() + " Server");
    }
}
