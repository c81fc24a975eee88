/*
 * Serves BACnet client service requests: the constructor wraps a protocol and builds a client
 * helper from it, and initialize creates the client thread that every later processRequest call is
 * handed to, so initialize must run first. Initialization also reads static bindings from the
 * product properties, parses them with the two inner parser classes and adds them to the device's
 * address binding table. The remaining methods offer diagnostics, binding lookups and resets,
 * which all read through myProtocol.getDevice().getAddressBindingTable(), plus a device id update
 * that ends with an I-Am broadcast.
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
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceStatusObservable;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class BACnetClientRequestProcessor implements RequestProcessor<BACnetServiceRequest> {
    private static final CJTrace trace = new CJTrace(BACnetClientRequestProcessor.class);
    private BACnetClientThread helper;
    private BACnetClientHelper myProtocolHelper;
    private BACnetProtocol myProtocol;
    /**
     * No-op default that reports an empty status; it stays in use unless setStatusObserver
     * replaces it before initialize.
     */
    private ServiceStatusObservable statusObserver = new ServiceStatusObservable() {
        @Override
        public void setStatus(String msg)
        {
        }

        public String getStatus()
        {
            return "";
        }
    };

    public BACnetClientRequestProcessor(BACnetProtocol protocol) {
        myProtocolHelper = new BACnetClientHelper(protocol);
        myProtocol = protocol;
    }

    public AddressBindingTable getAddressBindingTable() {
        return myProtocol.getDevice().getAddressBindingTable();
    }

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
        // The thread receives the observer held at this moment, so a setStatusObserver call made
        // after initialize does not reach it.
        helper = new BACnetClientThread(this, statusObserver, myProtocolHelper);
        if (trace.detail)
            trace.info("BACnet Client Request Processor Initialized");

        // Each initialize call loads the configured bindings again from the product properties.
        processGivenBindings(CJProduct.getProperties());
    }

    /**
     * The call goes to the thread built in initialize, so it needs initialize to have run.
     */
    public int processRequest(BACnetServiceRequest r) throws CJException {
        return helper.processRequest(r);
    }

    public void terminate() {
    }

    public void setStatusObserver(ServiceStatusObservable statusObserver) {
        this.statusObserver = statusObserver;
    }

    /**
     * Some diagnostics methods
     */
    public String getSocketDetails() {
        // Only an IP data link has socket details; any other data link type gets a fixed message.
        if (myProtocol.getDataLink() instanceof DataLinkIP)
            return ((DataLinkIP) myProtocol.getDataLink()).detailsAboutSocket();
        else
            return "NO SOCKET associated with this datalink type.";
    }

    public String getDiagnosticInfo() {
        StringBuffer tmpStr = new StringBuffer();
        tmpStr.append(" Socket info is ");
        tmpStr.append(getSocketDetails());
        tmpStr.append("\n");
        tmpStr.append(" Receive thread is ");
        tmpStr.append(myProtocol.getDataLink().isAlive() ? "alive" : "dead");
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

    public void doProcessGivenBindings(Properties p) {
        processGivenBindings(p);
    }

    /**
     * This method executes when initializing the client service
     */
    private void processGivenBindings(Properties p) {
        // Names are collected before any parsing so that every address binding is added before any
        // network binding; within each group the order is that of propertyNames, which a
        // Properties object does not fix.
        Vector addressItems = new Vector();
        Vector networkItems = new Vector();
        for (Enumeration en = p.propertyNames(); en.hasMoreElements();) {
            String property = (String) en.nextElement();
            if (property.startsWith("BACnet.Address"))
                addressItems.addElement(property);
            if (property.startsWith("BACnet.Network"))
                networkItems.addElement(property);
        }

        for (int i = 0; i < addressItems.size(); i++) {
            String property = (String) addressItems.elementAt(i);
            String binding = p.getProperty(property);
            try {
                // 47808 is the standard BACnet/IP UDP port and is used when the MAC text carries
                // no port of its own.
                AddressBindingParser address = new AddressBindingParser(binding, 47808);
                BACnetAddress addr = new BACnetAddress(address.getNet(), address.getMac());
                int devid = address.getDevid();
                getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(devid, addr), false);
            } catch (CJException e) {
                // A malformed entry is traced and logged with code 4005 and then skipped, so the
                // remaining entries still load.
                String msg = "Address Binding specified by user is incorrect (cannot parse).  Binding: " + binding;
                if (trace.general)
                    trace.error(msg, e);
                CommEnvironment.logError(4005, msg);
            }
        }
        // Each network entry is parsed with NetworkBindingParser alone and added as a router
        // address for that network number.
        for (int i = 0; i < networkItems.size(); i++) {
            String property = (String) networkItems.elementAt(i);
            String binding = p.getProperty(property);
            try {
                NetworkBindingParser network = new NetworkBindingParser(binding, 47808);
                getAddressBindingTable().addNetBinding(new BACnetRouterAddress(network.getNet(), network.getMac(), 0, 0), false);
            } catch (CJException e) {
                String msg = "Network Binding specified by user is incorrect (cannot parse).  Binding: " + binding;
                if (trace.general)
                    trace.error(msg, e);
                CommEnvironment.logError(4005, msg);
            }
        }
    }

    /**
     * Helper classes for parsing Address and Network bindings
     * Will throw an exception otherwise, with the reason for the failure.
     */
    public class AddressBindingParser {
        /**
         * Full raw text from the property, returned unchanged by toString.
         */
        String original;
        int devid;
        NetworkBindingParser netBinding;
        int defaultPort = 0;

        /**
         * The whole string is parsed here, so a parse failure surfaces as a CJException from the
         * constructor.
         */
        public AddressBindingParser(String toParse, int nPort) throws CJException {
            original = toParse;
            defaultPort = nPort;
            fromString();
        }

        /**
         * Expects "<instance>,<network binding>": the text before the first comma gets a "DEV:"
         * prefix and goes through BACnet.stringToInt, and the text after it goes to
         * NetworkBindingParser. For "1234, 8004,Ethernet:00e081dca7" the device string is
         * "DEV:1234" and the network part is "8004,Ethernet:00e081dca7".
         */
        private void fromString() throws CJException {
            StringTokenizer tok = new StringTokenizer(original, ",");
            String instance = tok.nextToken();
            String devName = "DEV:" + instance;
            devid = BACnet.stringToInt(devName);
            // Adding one skips the comma that follows the instance token.
            String netString = original.substring(instance.length() + 1);
            netString = netString.trim();
            netBinding = new NetworkBindingParser(netString, defaultPort);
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

        public String toString() {
            return original;
        }

    }

    /**
     * Parses "<network number>,<media type>:<mac>[:<port>]" into a network number and MAC bytes
     * during construction.
     */
    public class NetworkBindingParser {
        String original;
        int net;
        byte[] mac;
        int defaultPort = 0;

        //with a given rawbinding i.e 8004,Ethernet:00e081dca7
        public NetworkBindingParser(String toParse, int defaultPort) throws CJException {
            original = toParse;
            this.defaultPort = defaultPort;
            fromString();
        }

        /**
         * Splits on the comma first and then on colons; only the first three colon-separated
         * tokens are used.
         */
        private void fromString() throws CJException {
            try {
                StringTokenizer addressTok = new StringTokenizer(original, ",");
                String netString = addressTok.nextToken();
                netString = netString.trim();
                // A number that is not numeric throws NumberFormatException, which the general
                // catch below turns into a CJException.
                net = Integer.valueOf(netString);
                String macTypeString = addressTok.nextToken();
                macTypeString = macTypeString.trim();//type:mac:port

                StringTokenizer macTok = new StringTokenizer(macTypeString, ":");
                String typeString = macTok.nextToken();
                String macString = macTok.nextToken();
                macString = macString.trim();
                // When a port token is present it is joined back onto the MAC with a colon. For
                // "8004,Ethernet:00e081dca7" no port token exists, so the parser applies
                // defaultPort.
                if (macTok.hasMoreTokens()) {
                    String macPort = macTok.nextToken();
                    macString = macString + ":" + macPort; // need to make the MAC string unambiguous
                }
                mac = CJCommUtility.parseMacAddressString(macString, MediaType.fromString(typeString), defaultPort);
            } catch (CJException e) {
                // A CJException from the MAC parser gets the format hint added and is rethrown as
                // it is.
                String msg = "Failed to parse address ( " + original + " ). Format should be: 'mac:<network number>,<media type>:<address>'.";
                if (trace.general)
                    trace.error(msg + e);
                e.addInfo(msg);
                throw e;
            } catch (Exception ex) {
                // Any other failure, such as a missing token or a bad number, is replaced by a new
                // CJException that carries only this message.
                String msg = "Failed to parse address ( " + original + " ). Format should be: 'mac:<network number>,<media type>:<address>'.";
                if (trace.general)
                    trace.error(msg + ex);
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

    /**
     * The protocol and the binding table are updated together while holding this object's lock.
     */
    public void updateServerBindingDeviceId(String id) {
        synchronized (this) {
            myProtocol.updateDeviceId(id);
            getAddressBindingTable().updateServerBindingDeviceId(id);
        }

        // The broadcast is sent after the lock is released.
        myProtocolHelper.sendIAmBroadcast(0);

    }

    /**
     * Clears address and network bindings; resetAddressBindings below leaves network bindings in
     * place.
     */
    public void resetAddressAndNetworkBindings() {
        getAddressBindingTable().resetAddressBindings();
        getAddressBindingTable().resetNetworkBindings();
    }

    public void resetAddressBindings() {
        getAddressBindingTable().resetAddressBindings();
    }

    /**
     * Sets the protocol's own network number and does not touch the binding table.
     */
    public void setLocalNetworkNumberBinding(int netNum) {
        myProtocol.setMyNetwork(netNum);
    }
}
