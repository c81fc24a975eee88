/*
 * Wires a BACnet data link, network layer and application layer to one local device, and hands out
 * invoke IDs for confirmed requests. A caller builds the protocol with timeout and retry settings,
 * then calls one of the start methods. Start initialises and starts the data link with this
 * object, creates both layers, initialises each with this object, starts the network layer and
 * registers the device's own address binding. The getters expose the shared device, layers, server
 * service, timeouts and invoke IDs. stop closes the application layer and releases the device,
 * after which the start overload that builds its own device can run again.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.BACnetStatGroup;
import com.callazo.green.comm.BaseDataLink;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAppLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * handles Linking of the BACnet Layers
 */
public class BACnetProtocol
{
    private final static CJTrace trace = new CJTrace(BACnetProtocol.class);
    public static final int DEFAULT_CONFIRMED_REQUEST_TIMEOUT = 2000; // 2 seconds.
    public static final int DEFAULT_NAME_RESOLUTION_TIMEOUT = 2000;

    public final static short RUNNING = 0;
    public final static short LOCKEDUP = 1;
    public final static short STOPPED = 2;

    public CJNamedIntValue confirmedRequestTimeout;
    public CJNamedIntValue confirmedClientRetries;
    private BACnetStatGroup bacnetObservable = new BACnetStatGroup("BACnet Protocol");
    public BACnetStatGroup getStatGroup() { return bacnetObservable; }

    // BACnet Application and Network Layers.
    private BACnetAppLayer myAppLayer;
    private BACnetNetLayer myNetLayer;
    private BACnetDataLink myDataLink;
    private BACnetDevice myDevice;
    private int myNetwork;

    /**
     * Next invoke ID to hand out; getInvokeID clamps it into the minInvokeID..maxInvokeID range
     * before each use.
     */
    private int globalInvokeID = 0;
    private int minInvokeID = 0;
    /**
     * Overwritten on every constructor path, since the shorter constructors delegate with 0 and
     * 255.
     */
    private int maxInvokeID = -1;

    private BACnetServerService myServerService;
    /**
     * Only the start overload that builds its own device uses this map, passing it to
     * BACnetDeviceSpec.
     */
    private Map PTConsumers;
    /**
     * designate if we send out an I Am message at start
     */
    private boolean sendIAM = true;

    //**********************
    //* Constructor
    //**********************

    public BACnetProtocol(CJNamedIntValue timeout, CJNamedIntValue retries) {
        // Defaults: send an I-Am at start, invoke IDs 0 to 255, and an empty TreeMap of PT
        // consumers.
        this(timeout, retries, true, 0, 255,new TreeMap());
    }

    public BACnetProtocol(CJNamedIntValue timeout, CJNamedIntValue retries, Map ptconsumers)
    {
        // Same defaults as above, but the caller's consumer map is used.
        this(timeout, retries, true, 0, 255, ptconsumers);
    }

    public BACnetProtocol(CJNamedIntValue timeout, CJNamedIntValue retries, boolean sendIAM,
                          int minInvokeID, int maxInvokeID, Map ptconsumers)
    {
        this.confirmedRequestTimeout = timeout;
        this.confirmedClientRetries = retries;
        this.sendIAM = sendIAM;
        this.minInvokeID = minInvokeID;
        this.maxInvokeID = maxInvokeID;
        this.PTConsumers = ptconsumers;
    }

    //**********************
    //* Methods
    //**********************

    public BACnetDevice getDevice()
    {
        return myDevice;
    }

    public BACnetAppLayer getAppLayer()
    {
        return myAppLayer;
    }

    public BACnetNetLayer getNetLayer()
    {
        return myNetLayer;
    }

    public BACnetDataLink getDataLink()
    {
        return myDataLink;
    }

    public BACnetServerService getServerService()
    {
        return myServerService;
    }

    public int getNetworkNumber()
    {
        return myNetwork;
    }

    public boolean getSendIAM()
    {
        return sendIAM;
    }

    /**
     * Wraps the counter back to minInvokeID once it passes maxInvokeID, so with the default 0..255
     * range the IDs run 0, 1, ..., 255, 0. The int is narrowed to a byte, so 128 to 255 come back
     * as -128 to -1, and a caller that needs the unsigned value must mask with 0xFF.
     */
    public byte getInvokeID()
    {
        // Also covers a fresh counter when the range starts above zero: with min 10, the first ID
        // returned is 10.
        if (globalInvokeID < minInvokeID) globalInvokeID = minInvokeID;
        if (globalInvokeID > maxInvokeID) globalInvokeID = minInvokeID;
        return (byte) globalInvokeID++;
    }

    //**********************
    //* Get methods for current parameters
    //**********************

    public int getConfirmedRequestTimeout()
    {
        // The constructor stores the named value by reference, so this returns the current
        // setting, not the value at construction.
        return confirmedRequestTimeout.getValue();
    }

    public int getClientRetries()
    {
        return confirmedClientRetries.getValue();
    }

    //**********************
    //* Protocol Start methods
    //**********************

    public synchronized void start(BACnetDevice device,
                                   String connectionName,
                                   BACnetDataLink theDataLink,
                                   BACnetServerService server,
                                   int instance,
                                   int network,
                                   boolean useStatic,
                                   boolean logConflicts) throws CommException
    {
        // hook up underlying layers
        this.myServerService = server;
        // Uses the caller's device as given; unlike the other overload, this one does not return
        // early when a device is already set.
        this.myDevice = device;
        this.myDevice.setLogBindingConflicts(logConflicts);
        this.myDevice.setDoStaticBindings(useStatic);
        this.myNetwork = network;
        this.myDataLink = theDataLink;
        // The data link is initialised and started before the layers exist, and its address is
        // read at the end to build the local binding.
        this.myDataLink.init();
        this.myDataLink.start(connectionName, this);
        if (trace.detail) trace.info("Request Timeout=" + confirmedRequestTimeout + " Retries=" + confirmedClientRetries);

        // create the application and network layers, and have them start up.
        //
        myAppLayer = new BACnetAppLayer();
        myNetLayer = new BACnetNetLayer();
        // start the layers.
        myAppLayer.init(this);
        myNetLayer.init(this);
        // Both layers are initialised against this protocol before the network layer is started.
        myNetLayer.start(connectionName);
        // Add the local address binding.
        myDevice.addAddressBinding(new BACnetAddressBinding(myDevice.getObjid(),
                (BACnetAddress) myDataLink.getAddress()), false);
    }

    /**
     * Builds its own BACnetDeviceSpec from the product metadata and the instance number, then
     * wires the layers in the same order as the other overload. It returns at once if a device is
     * already set, so repeated calls do nothing until stop clears myDevice.
     */
    public synchronized void start(String connectionName,
                                   BACnetDataLink theDataLink,
                                   BACnetServerService server,
                                   int instance,
                                   int network,
                                   boolean useStatic,
                                   boolean logConflicts) throws CommException
    {
        // if device already exists don't bother starting.
        if (this.myDevice != null)
            return;

        // hook up underlying layers
        this.myServerService = server;

        int vendorid = CJProduct.getVendorId();
        if (trace.general) trace.info("Public vendor id=" + vendorid);

        // The device name is the product name, a space, then the instance; for example, instance
        // 1999 gives the product name followed by " 1999".
        this.myDevice = new BACnetDeviceSpec(instance, CJProduct.getName() + " " + instance, vendorid, this.PTConsumers);
        String localeName = LanguageManager.getSystemLocale().toString();

        this.myDevice.setDesc(CJProduct.getName());
        this.myDevice.setVendorName(CJProduct.getVendorName(localeName));
        // The model name joins key and server revision with no separator, while the software
        // version joins version and build with a dot.
        this.myDevice.setModelName(CJProduct.getKey() + CJProduct.getServerRevision());
        this.myDevice.setSoftwareVersion(CJProduct.getVersion() + "." + CJProduct.getBuildVersion());

        this.myDevice.setLogBindingConflicts(logConflicts);
        this.myDevice.setDoStaticBindings(useStatic);
        this.myNetwork = network;
        this.myDataLink = theDataLink;
        this.myDataLink.init();
        this.myDataLink.start(connectionName, this);
        if (trace.detail) trace.info("Request Timeout=" + confirmedRequestTimeout + " Retries=" + confirmedClientRetries);

        // create the application and network layers, and have them start up.
        //
        this.myAppLayer = new BACnetAppLayer();
        this.myNetLayer = new BACnetNetLayer();
        // protocol is all set up, now can start things running.
        this.myAppLayer.init(this);
        this.myNetLayer.init(this);
        this.myNetLayer.start(connectionName);
        // Add the local address binding.
        this.myDevice.addAddressBinding(new BACnetAddressBinding(myDevice.getObjid(),
                (BACnetAddress) myDataLink.getAddress()), false);
    }

    /**
     * Expects start to have run and stop not to have cleared the device, since it dereferences
     * both myDataLink and myDevice.
     */
    public String toString()
    {
        return myDataLink.toString() + " " + myDevice.toString() + " network=" + myNetwork;
    }

    public synchronized void stop()
    {
        // The application layer is closed while the device still exists; then the device is
        // cleaned up and cleared, so the device-building start can run again.
        if (myDevice != null)
        {
            // close the application layer before cleaning up the device
            if (getAppLayer() != null)
            {
                getAppLayer().close();
            }
            myDevice.cleanUp();
            myDevice = null;
        }

        // The stat group is closed on every call, even when no device was running.
        bacnetObservable.close();
    }

    public boolean isRunning()
    {
        // Checks only whether the data link and the network layer are alive; the device and the
        // application layer are not consulted.
        return myDataLink != null && myDataLink.isAlive() && myNetLayer != null && myNetLayer.isAlive();
    }

    public List getStatistics()
    {
        List<IStatGroup> stats = new ArrayList<IStatGroup>(1);
        // Requires the data link to be a BaseDataLink. Its group, if any, comes first, followed by
        // the protocol's own group, so the list holds one or two entries.
        IStatGroup group = ((BaseDataLink)myDataLink).getStatGroup();
        if (group != null)
            stats.add(group);
        stats.add(bacnetObservable);
        return stats;
    }
}
