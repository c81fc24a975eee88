package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.BACnetStatGroup;
import com.callazo.green.comm.BaseDataLink;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetTSMLayer;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maintains complete protocol stack to implement the BACnet from layer 3 up.
 */
public class BACnetProtocol
{
    private static final CJTrace trace = new CJTrace(BACnetProtocol.class);

    /**
     * amount of time in milliseconds until a client BACnet request times out (APDU timeout value)
     */
    public static final int DEFAULT_CONFIRMED_REQUEST_TIMEOUT = 2000;
    public static final int DEFAULT_NAME_RESOLUTION_TIMEOUT = 2000;

    public static final short RUNNING = 0;
    public static final short LOCKEDUP = 1;
    public static final short STOPPED = 2;

    //first layer of the (simulated) stack
    private BACnetAppLayer myAppLayer;
    private BACnetTSMLayer myTSMLayer;

    //second layer --- a single network, local data link
    private BACnetNetLayer myNetLayer;
    private BACnetDataLink myDataLink;

    //client information
    private BACnetDevice myDevice;
    private int myNetwork;

    //server information
    private BACnetServer myServer;
    /**
     * Invoke IDs are taken from the inclusive range minInvokeID..maxInvokeID. The -1 default is
     * always replaced by the constructor.
     */
    private int minInvokeID = 0;
    private int maxInvokeID = -1;
    private String myServerName;
    private static final String btl_revision = "";

    // service functional tuning parameters
    public CJNamedIntValue confirmedRequestTimeout;
    public CJNamedIntValue confirmedClientRetries;
    private boolean sendIAM = true;

    /**
     * Create a new BACnetProtocol object.
     *
     * @param timeoutParam  Timeout in ms -- Wait for a response.  After that many ms, the protocol quits the task associated with the response
     * @param retriesParam  How many times to retry sending a request to the target device
     */
    public BACnetProtocol(CJNamedIntValue timeoutParam, CJNamedIntValue retriesParam)
    {
        // Uses the default range 0..bacnet.maxinvokeid (255 unless configured) and sends I-Am.
        this(timeoutParam, retriesParam, true, 0, maxInvokeID_property);
    }

    /**
     * This static is declared after the constructor that uses it, but static initialisation
     * completes before any instance exists, so the configured value is already in place.
     */
    private static int maxInvokeID_property  = CJProduct.getIntProperty("bacnet.maxinvokeid", 255);
    
    /**
     * Create a new BACnetProtocol object.
     *
     * @param timeoutParam  Timeout in ms -- Wait for a response. After that many ms, the protocol quits the task associated with the response
     * @param retriesParam  How many times to retry sending a request to the target device
     * @param sendIAM       If true, send an unsolicited IAm message to let others know we are here
     * @param invokeIDMinimum Starting value to use for allocating invoke IDs (usually 0)
     * @param invokeIDMaximum Maximum allowed value for a BACnet invoke ID, capped at 255
     */
    public BACnetProtocol(CJNamedIntValue timeoutParam, CJNamedIntValue retriesParam, boolean sendIAM, int invokeIDMinimum, int invokeIDMaximum)
    {
        confirmedRequestTimeout = timeoutParam;
        confirmedClientRetries = retriesParam;
        this.sendIAM = sendIAM;
        minInvokeID = invokeIDMinimum;
        // Values above 255 are capped because an invoke ID is sent as a single byte (nextInvokeID
        // returns byte). Negative or inverted ranges are not checked here.
        if (invokeIDMaximum > 255)
            invokeIDMaximum = 255;
        maxInvokeID = invokeIDMaximum;
    } // end constructor

    /**
     * As above, with the private transfer consumers (service number to IPTServiceConsumer) the
     * local device gets when the stack starts with a server service.
     */
    public BACnetProtocol(CJNamedIntValue timeoutParam, CJNamedIntValue retriesParam, Map ptconsumers)
    {
        this(timeoutParam, retriesParam, true, 0, maxInvokeID_property, ptconsumers);
    }

    public BACnetProtocol(CJNamedIntValue timeoutParam, CJNamedIntValue retriesParam, boolean sendIAM, int invokeIDMinimum, int invokeIDMaximum, Map ptconsumers)
    {
        this(timeoutParam, retriesParam, sendIAM, invokeIDMinimum, invokeIDMaximum);
        PTConsumers = ptconsumers;
    }

    private Map<Integer, IPTServiceConsumer> PTConsumers;
    private BACnetServerService myServerService;

    /**
     * @return the service that takes the incoming event notifications, when the stack was started
     * with one
     */
    public BACnetServerService getServerService() {
        return myServerService;
    }

    /**
     * Statistics for this protocol stack.
     */
    private BACnetStatGroup bacnetObservable = new BACnetStatGroup("BACnet Protocol");    

    public BACnetStatGroup getStatGroup()
    {
        return bacnetObservable;
    }

    /**
     * This object defines the interface for setting and retrieving BACnet network interface parameters
     *
     * @return the local BACnet device
     */
    public BACnetDevice getDevice() {
        return myDevice;
    }

    /**
     * @return application layer of this protocol stack
     */
    public BACnetAppLayer getAppLayer() {
        return myAppLayer;
    }

    /**
     * @return transaction state machine layer of this protocol stack
     */
    public BACnetTSMLayer getTSMLayer() {
        return myTSMLayer;
    }

    /**
     * @return network layer of this protocol stack
     */
    public BACnetNetLayer getNetLayer() {
        return myNetLayer;
    }

    /**
     * @return object serving incoming BACnet requests for this protocol stack
     */
    public BACnetServer getServer() {
        return myServer;
    }

    /**
     *
     * @return object implementing the data link layer of the BACnet network interface.
     */
    public BACnetDataLink getDataLink() {
        return myDataLink;
    }

    /**
     * The name assigned to the server thread handling this interface
     * @return name assigned to the server thread handling this interface
     */
    public String getServerName() {
        return myServerName;
    }

    /**
     * Returns the network number for the network on which resides this network interface of the link
     *
     * @return network number for the local network
     */
    public int getNetworkNumber() {
        return myNetwork;
    }

    /**
     * Returns true if you should send an unsolicited I-Am message
     * @return true if you should send an unsolicited I-Am message
     */
    public boolean getSendIAM() {
        return sendIAM;
    }

    /**
     * gets the next invoke ID from the TSM layer, within the configured range.
     *
     * @return next invoke id to use for a BACnet conf req
     */
    public synchronized byte nextInvokeID()
    {
        return getTSMLayer().getNextInvokeID(minInvokeID,maxInvokeID);
    }

    /**
     * Amount of time to wait for a response to a confirmed request.
     *
     * @return amount of time in ms
     */
    public int getConfirmedRequestTimeout() {
        return confirmedRequestTimeout.getValue();
    }

    /**
     * number of times to retry a BACnet request to a device without a response.
     *
     * @return number of times to retry requests.
     */
    public int getClientRetries() {
        return confirmedClientRetries.getValue();
    }

    /**
     * given me a new network number
     *
     * @param netnumber assigns this object the given network number
     */
    public void setMyNetwork(int netnumber) {
        // With a BACnetDataLinkRnet data link, the network number is left as is and the call does
        // nothing. myDevice must be non-null, meaning start must have run.
        if(!(getDataLink() instanceof BACnetDataLinkRnet))
        {
            myNetwork = netnumber;
            myDevice.getAddressBindingTable().setLocalNetworkNumber(netnumber);
        }
    }

    /**
     * Starts the protocol stack
     * @param device initial BACnet device to use as a physical device on this network interface.
     * @param connectionName
     * @param theDataLink data link used by this protocol stack
     * @param server
     */
    public synchronized void start(BACnetDevice device, String connectionName, BACnetDataLink theDataLink, String server, int bacnetDeviceId, int network, boolean logConflicts) throws CommException
    {
        start(device, connectionName, theDataLink, server, bacnetDeviceId, network, logConflicts, null);		
    }
    public synchronized void start(String connectionName, BACnetDataLink theDataLink, String server, int bacnetDeviceId, int network, boolean routerFlag, boolean logConflicts) throws CommException
    {
         start(connectionName, theDataLink, server, bacnetDeviceId, network, routerFlag, logConflicts, true);
    }

    /**
     * Starts the protocol stack
     * @param device initial BACnet device to use as a physical device on this network interface.
     * @param theDataLink data link used by this protocol stack
     */
    public synchronized void start(BACnetDevice device, String connectionName, BACnetDataLink theDataLink, String server, int bacnetDeviceId, int network, boolean logConflicts, BACnetServer baServer) throws CommException
    {
        myServerName = server;
        myDevice = device;
        myDevice.setLogBindingConflicts(logConflicts);
        myDevice.setApduTimeout(confirmedRequestTimeout.getValue());
        myDevice.setNumberOfApduRetries(confirmedClientRetries.getValue());
         myNetwork = network;

        myDataLink = theDataLink;
        // init must run before start; it may throw CommException, leaving the protocol partly set
        // up with the device already assigned.
        myDataLink.init();
        myDataLink.start(connectionName,this);

        if (trace.detail)
            trace.info("Request Timeout=" + confirmedRequestTimeout + " Retries=" + confirmedClientRetries);

        //Construct the BACnet stack
        myAppLayer = new BACnetAppLayer();
        myTSMLayer = new BACnetTSMLayer();
        myNetLayer = new BACnetNetLayer();
        if (baServer == null)
	        myServer = new BACnetServer();
	    else myServer = baServer;   
        //Initialize each of them
        myAppLayer.init(this);
        myTSMLayer.init(this);
        myNetLayer.init(this);
        myServer.init(this);
        myDevice.init(this);

        myNetLayer.start(connectionName);
        myServer.start(connectionName);

        // Registers this device's own binding so that lookups of its own object id resolve to the
        // local data link address. The translation arrays turn device codes into actual limits.
        BACnetAddressBinding addrbind = new BACnetAddressBinding(
            myDevice.getObjid(),           // device object id
            (BACnetAddress) myDataLink.getAddress(),         // data link address
            BACnet.maxResponseTranslationArray[myDevice.getMaxApduLengthAccepted()],               // max APDU accepted
            myDevice.getSegmentationSupported(),  // segmentation support
            myDevice.getVendorIdentifier(),       // vendor ID
            BACnet.maxSegsTranslationArray[myDevice.getMaxSegmentsAccepted()]);               // max segments accepted
            myDevice.getAddressBindingTable().addServerAddressBinding(addrbind);
 
    } //end start(myDevice,...)   

    /**
     * Does nothing if a device already exists, so repeated start calls keep the first device.
     * stop() clears the device, which allows a restart.
     */
    public synchronized void start(String connectionName, BACnetDataLink theDataLink, String server, int bacnetDeviceId, int network, boolean routerFlag, boolean logConflicts, boolean use_segmentation) throws CommException
    {
        if (myDevice != null)
            return;
        int vendorId = CJProduct.getVendorId();
        if(trace.general)
            trace.info("Public vendor id=" + vendorId);
        AddressBindingTable addrBinding = new AddressBindingTable(network, null);
        // Bindings are replaced on conflict unless routerFlag is set, in which case earlier
        // bindings are kept.
        addrBinding.setReplaceBindings(!routerFlag); //If behind a router, keep prior bindings
        myDevice = new BACnetDeviceSpec(bacnetDeviceId, CJProduct.getDistName()+' '+bacnetDeviceId,vendorId,addrBinding);
        // Segmentation code 0 is set when segmentation is enabled and 3 otherwise, as passed to
        // setSegmentationSupported.
        if(use_segmentation)
            myDevice.setSegmentationSupported(0);
        else
            myDevice.setSegmentationSupported(3);
            
        String language = LanguageManager.getSystemLocale().toString();
        myDevice.setDesc(CJProduct.getDistProductNameWithVer());
        myDevice.setVendorName(CJProduct.getVendorName(language));
        myDevice.setModelName(CJProduct.getFamilyKey() + CJProduct.getServerRevision());
        myDevice.setSoftwareVersion(CJProduct.getBuildVersion()+" "+btl_revision);
        start(myDevice, connectionName, theDataLink, server, bacnetDeviceId, network, logConflicts);
    }    // end start()

    /**
     * Starts the protocol stack for the server core: incoming event notifications go to the given
     * server service, and with useStatic the bindings given by the user are not replaced by
     * bindings learned from the field.
     */
    public synchronized void start(String connectionName, BACnetDataLink theDataLink, BACnetServerService server, int bacnetDeviceId, int network, boolean useStatic, boolean logConflicts) throws CommException
    {
        if (myDevice != null)
            return;
        myServerService = server;
        start(connectionName, theDataLink, connectionName + " Server", bacnetDeviceId, network, useStatic, logConflicts);
        if (PTConsumers != null)
            for (Map.Entry<Integer, IPTServiceConsumer> e : PTConsumers.entrySet())
                myDevice.addConsumer(e.getKey(), e.getValue());
    }

    /**
     * returns a string representation of this protocol object.
     *
     * @return string representation of this protocol object.
     */
    public String toString() {
        return myDataLink.toString() + " " + myDevice.toString() + " network=" + myNetwork;
    }

    /**
     * Stops sending BACnet requests.
     */
    public synchronized void stop()
    {
        if (myServer != null)
        {
            myServer.close();
            myServer = null;
        } // end if (myServer != null)

        if (myDevice != null)
        {
            if (getAppLayer() != null)
                getAppLayer().close();
            myDevice.cleanUp();
            myDevice = null;
        } // end if (myDevice != null)
        bacnetObservable.close();
    } // end stop()

    public boolean isRunning()
    {
        // Running requires both the data link and the network layer to be alive; before start,
        // both fields are null and this returns false.
        return (myDataLink != null && myDataLink.isAlive() && myNetLayer != null && myNetLayer.isAlive());
    }

    public List getStatistics()
    {
        List stats = new ArrayList(1);
        // Assumes the data link is a BaseDataLink; any other implementation makes this cast fail.
        // The link's own group, if any, comes before the protocol group.
        IStatGroup group = ((BaseDataLink)myDataLink).getStatGroup();
        if (group != null)
            stats.add(group);
        stats.add(bacnetObservable);
        return stats;
    }

    public synchronized void updateDeviceId(String id)
    {
        if (myDevice != null)
            myDevice.updateDeviceId(id);
    }

    /**
     * replace a BACnetDevice
     *
     * @param device BACnetDevice object
     * @return existing BACnetDevice object that was replaced
     */
    public BACnetDevice setDevice(BACnetDevice device)
    {
        BACnetDevice oldDevice = myDevice;
        myDevice = device;
        return oldDevice;
    }
}     // end BACnetProtocol
