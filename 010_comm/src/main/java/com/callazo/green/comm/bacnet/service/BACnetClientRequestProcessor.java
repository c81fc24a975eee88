/*
 * Wraps one BACnetProtocol as the client side of the request service and connects incoming
 * BACnetServiceRequests to a BACnetClientThread worker. The client helper is built in the
 * constructor, but the worker thread only exists after initialize(), so processRequest needs
 * initialize() to have run first. initialize() also loads static address and network bindings from
 * the product properties into the device's AddressBindingTable. The binding, diagnostic and
 * dead-device methods all reach that same table or helper through the protocol. They do not keep
 * copies of their own.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class BACnetClientRequestProcessor implements RequestProcessor<BACnetServiceRequest> {
    private static final CJTrace trace = new CJTrace(BACnetClientRequestProcessor.class);
    /**
     * Stays null until initialize() builds it. Every request passes through it.
     */
    private BACnetClientThread helper;
    private BACnetClientHelper myProtocolHelper;
    private BACnetProtocol myProtocol;

    /**
     * A no-op default, so status calls work even when no observer has been supplied.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable() {
        @Override
        public void setStatus(String msg) {}

        public String getStatus() {
            return "";
        }
    };

    public BACnetClientRequestProcessor(BACnetProtocol protocol) {
        super();
        // Built here rather than in initialize(), so getClientHelper, clearAllDead and enumAllDead
        // work before the service starts.
        myProtocolHelper = new BACnetClientHelper(protocol);
        myProtocol = protocol;
    }

    public AddressBindingTable getAddressBindingTable() {
        return myProtocol.getDevice().getAddressBindingTable();
    }

    @Override
    public String toString() {
        return myProtocol.toString();
    }

    public BACnetClientHelper getClientHelper() {
        return myProtocolHelper;
    }

    public BACnetProtocol getProtocol() {
        return myProtocol;
    }

    public boolean isServiceStartable() {
        return CJProduct.doesBACnetProtocol();
    }

    public void initialize() {
        // The thread gets the observer reference held at this moment. An observer set later with
        // setStatusObserver does not reach it.
        helper = new BACnetClientThread(this, statusObserver, myProtocolHelper);
        if (trace.detail) {
            trace.info("BACnet Client Request Processor Initialized");
        }
        // Each call to initialize adds the configured bindings again. Nothing is reset first.
        processGivenBindings(CJProduct.getProperties());
    }

    @Override
    public int processRequest(BACnetServiceRequest r) throws CJException  {
        // Depends on initialize() having assigned the worker thread. The return code comes
        // unchanged from the thread.
        return helper.processRequest(r);
    }

    public void terminate() {
    }

    /**
     * Must be called before initialize() for the worker thread to report through this observer.
     */
    public void setStatusObserver(ServiceStatusObservable statusObserver) {
        this.statusObserver = statusObserver;
    }

    public String getSocketDetails() {
        // Only IP data links have a socket to describe. All other data link types get a fixed
        // message.
        if (myProtocol.getDataLink() instanceof DataLinkIP) {
            return ((DataLinkIP) myProtocol.getDataLink()).detailsAboutSocket();
        } else {
            return "NO SOCKET associated with this datalink type.";
        }
    }

    public String getDiagnosticInfo() {
        StringBuffer tmpStr = new StringBuffer();
        tmpStr.append(" Socket info is ");
        tmpStr.append(getSocketDetails());
        tmpStr.append("\n");
        tmpStr.append(" Receive thread is ");
        tmpStr.append(myProtocol.getDataLink().isAlive() ? "alive" :"dead");
        tmpStr.append("\n");
        tmpStr.append(" Processing thread is ");
        tmpStr.append(myProtocol.getNetLayer().isAlive() ? "alive" : "dead");
        tmpStr.append("\n");
        return tmpStr.toString();
    }

    public List queryAddressBindings() {
        return getAddressBindingTable().getAddressBindings();
    }

    public BACnetAddressBinding getAddressBinding(int devid) {
        return getAddressBindingTable().getAddressBinding(devid, 0);
    }

    public BACnetRouterAddress getRouterBinding(int net) {
        return getAddressBindingTable().getNetBinding(net, 0);
    }

    public List<BACnetRouterAddress> queryNetworkBindings() {
        return getAddressBindingTable().getNetworkBindings();
    }

    public void clearAllDead() {
        myProtocolHelper.clearAllDead();
    }

    public List enumAllDead() {
        return myProtocolHelper.enumAllDead();
    }

    /**
     * Public entry point for loading bindings from any Properties set. Entries are added to the
     * existing table without clearing it.
     */
    public void doProcessGivenBindings(Properties p) {
        processGivenBindings(p);
    }


    private void processGivenBindings(Properties p) {
        // Matching property names are gathered first. All address bindings are then applied before
        // any network binding, whatever order the names come back in.
        Vector addressItems = new Vector();
        Vector networkItems = new Vector();
        Enumeration en = p.propertyNames();
        while (en.hasMoreElements()) {
            String property = (String)en.nextElement();
            if (property.startsWith("BACnet.Address")) {
                addressItems.addElement(property);
            }
            if (property.startsWith("BACnet.Network")) {
                networkItems.addElement(property);
            }
        }

        for (int i = 0; i < addressItems.size(); i++) {
            String property = (String)addressItems.elementAt(i);
            String binding = p.getProperty(property);
            try {
                // 47808 is the standard BACnet/IP UDP port. It is passed on as the default port
                // for the MAC parser.
                AddressBindingParser address = new AddressBindingParser(binding, 47808);
                BACnetAddress addr = new BACnetAddress(address.getNet(), address.getMac());
                int devid = address.getDevid();
                getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(devid, addr), false);
            } catch (CJException e) {
                String msg = "Address Binding specified by user is incorrect (cannot parse).  Binding: " + binding;
                if (trace.general) {
                    trace.error(msg, e);
                }
                CommEnvironment.logError(ErrorNumber.ADDRESS_NOT_BOUND, msg);
            }

        }
        for (int i = 0; i < networkItems.size(); i++) {
            String property = (String)networkItems.elementAt(i);
            String binding = p.getProperty(property);
            try {
                NetworkBindingParser network = new NetworkBindingParser(binding, 47808);
                getAddressBindingTable().addNetBinding(new BACnetRouterAddress(network.getNet(), network.getMac(),0,0), false);
            } catch (CJException e) {
                String msg = "Network Binding specified by user is incorrect (cannot parse).  Binding: " + binding;
                if (trace.general) {
                    trace.error(msg, e);
                }
                CommEnvironment.logError(ErrorNumber.ADDRESS_NOT_BOUND, msg);
            }
        }
    }


    /**
     * Parses a device binding of the form "instance,network,type:mac[:port]". It turns the leading
     * instance into a devid and hands the rest to NetworkBindingParser.
     */
    public class AddressBindingParser {
        String original;
        int devid;
        NetworkBindingParser netBinding;
        int defaultPort = 0;

        public AddressBindingParser(String toParse, int nPort) throws CJException {
            super();
            original = toParse;
            defaultPort = nPort;
            fromString();
        }


        private void fromString() throws CJException {
            try {
            // Trace for "77,3,X:abc": the instance token is "77" and devName is "DEV:77". The
            // remainder after the first comma, "3,X:abc", goes to the network parser.
            StringTokenizer tok = new StringTokenizer(original, ",");
            String instance = tok.nextToken();
            String devName = "DEV:" + instance;
            devid = BACnet.stringToInt(devName);
            // If the text has no comma, the substring runs past the end and the resulting
            // IndexOutOfBoundsException becomes a CJException. An empty string fails one step
            // earlier, at nextToken.
            String netString = original.substring(instance.length()+1);
            netString = netString.trim();
            netBinding = new NetworkBindingParser(netString, defaultPort);
            } catch (NoSuchElementException ex) {
                throw new CJException("Failed to parse address binding ( " + original + " ).");
            } catch (IndexOutOfBoundsException ex) {
                throw new CJException("Failed to parse address binding ( " + original + " ).");
            }
        }

        public int getDevid() {
            return devid;
        }

        public int getNet() {
            return netBinding.getNet();
        }

        public byte[] getMac() {
            return netBinding.getMac();
        }

        @Override
        public String toString() {
            return original;
        }
    }

    /**
     * Parses "network,type:mac[:port]" into a network number and MAC bytes. The default port is
     * handed to CJCommUtility.parseMacAddressString.
     */
    public class NetworkBindingParser {
        String original;
        int net;
        byte[] mac;
        int defaultPort;

        public NetworkBindingParser(String toParse, int defaultPort) throws CJException {
            super();
            original = toParse;
            this.defaultPort = defaultPort;
            fromString();
        }
        private void fromString() throws CJException {
            try {
                StringTokenizer addressTok = new StringTokenizer(original, ",");
                String netString = addressTok.nextToken();
                netString = netString.trim();
                // A non-numeric network token throws NumberFormatException. The generic catch
                // below turns it into a CJException.
                net = Integer.valueOf(netString).intValue();
                String macTypeString = addressTok.nextToken();
                macTypeString = macTypeString.trim();
                StringTokenizer macTok=  new StringTokenizer(macTypeString, ":");
                String typeString = macTok.nextToken();
                String macString = macTok.nextToken();
                macString = macString.trim();
                // A third colon-separated part is treated as a port and joined back on. For
                // example, "X:abc:47809" gives macString "abc:47809". Any further parts are
                // ignored.
                if (macTok.hasMoreTokens()) {
                    String macPort = macTok.nextToken();
                    macString = macString + ":" + macPort;
                }
                mac = CJCommUtility.parseMacAddressString(macString, MediaType.fromString(typeString), defaultPort);

            } catch (CJException e) {
                String msg = "Failed to parse address ( " + original + " ). Format should be: 'mac:<network number>,<media type>:<address>'.";
                if (trace.general) {
                    trace.error(msg + e);
                }
                e.addInfo(msg);
                throw e;
            } catch (Exception ex) {
                String msg = "Failed to parse address ( " + original + " ). Format should be: 'mac:<network number>,<media type>:<address>'.";
                if (trace.general) {
                    trace.error(msg + ex);
                }
                throw new CJException(msg);
            }
        }

        public byte[] getMac() {
            return mac;
        }

        public int getNet() {
            return net;
        }
    }

    /** Update Server devids in Address binding table to be current with the Server device id.
     *
     * @param id String A device id in form: 'DEV:XXXXX' where XXXXX is the devid instance or Other device id string
     */
    public void updateServerBindingDeviceId(String id) {
        // The protocol's device id and the table's server bindings change together under this
        // object's lock, so they are never seen half-updated from here.
        synchronized(this) {
            myProtocol.updateDeviceId(id);
            getAddressBindingTable().updateServerBindingDeviceId(id);
        }
        // The I-Am broadcast is sent outside the lock, after both updates are in place.
        myProtocolHelper.sendIAmBroadcast(0);
    }

    public void resetAddressAndNetworkBindings() {
        getAddressBindingTable().resetAddressBindings();
        getAddressBindingTable().resetNetworkBindings();
    }

    public void resetAddressBindings() {
        getAddressBindingTable().resetAddressBindings();
    }

    public void setLocalNetworkNumberBinding(int netNum) {
        myProtocol.setMyNetwork(netNum);
    }

    /**
     * Example: an APDU timeout of 3000 ms with 3 retries gives 3000 * 3 + 1000 = 10000 ms.
     */
    public int getSyncTimeout() {
        int retries = getProtocol().getClientRetries();
        int timeout = getProtocol().getDevice().getApduTimeout();
        // Allow the APDU timeout for every retry
        // plus one extra second
        timeout = (timeout * retries) + 1000;
        return timeout;
    }

}
