/*
 * Runs a BACnet/IP stack like its parent but attaches a supplied BACnetServer to it. The parent's
 * connect and disconnect drive it, and only initializeServices is replaced. No client or server
 * services are registered, and the stack is started with no server-service name plus the supplied
 * server.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;

public class IPRouterConnection extends IPConnection
{
    private static final CJTrace trace = new CJTrace(IPRouterConnection.class);

    BACnetServer myServer ;
    /**
     * Own reference to the parameters, because the parent's field is private; both point to the
     * same object.
     */
    IPConnectionParameters myConnPars;

    public IPRouterConnection(IPConnectionParameters ipconn, BACnetServer server) {
        super(ipconn);
        myConnPars = ipconn;
        myServer = server;
    }

    public BACnetServer getServer() {
        return myServer;
    }

    @Override
    protected void initializeServices() throws CommException {
        // Guarded by the stack itself, which a failed connect and disconnect both clear, so a
        // later connect sets it up again; a connect while it runs does nothing.
        if (protocol == null) {
            CJNamedIntValue timeout = new CJNamedIntValue("timeout", 3000);
            CJNamedIntValue retries = new CJNamedIntValue("retries",3);
            try {
                byte[] newAddress = createIPAddress();
                BACnetAddress myAddress = new BACnetAddress(0, newAddress, myConnPars.getSubnetMask());

                BACnetDataLinkIP dataLink = new BACnetDataLinkIP(myConnPars.getPort(), myAddress);
                AddressBindingTable addrBinding = new AddressBindingTable(0, null);

                protocol = new BACnetProtocol(timeout, retries, false, 0, 0xFF);
                if (myDevice == null) {
                    myDevice = new NonActiveDevice(instance, "non-active-device", addrBinding);
                }
                // Unlike the parent, no server-service name is given and myServer is passed as an
                // extra final argument.
                protocol.start(myDevice, myConnPars.getName(), dataLink, null, myDevice.getInstance(), myConnPars.getNetwork(), myConnPars.getLogBindingConflicts(), myServer);
            }
            catch (CommException ce) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, ce);
                throw ce;
            }
            catch (CJException e) {
                String msg = "Could not start protocol stack.  Reason: ";
                if (trace.general) trace.error(msg, e);
                throw new CommException(msg + e.getMessage(), CommException.ADDRESS_INVALID);
            }
        }
    }

}
