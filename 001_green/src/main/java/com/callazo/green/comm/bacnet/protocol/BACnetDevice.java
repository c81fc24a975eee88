package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The base class for all BACnet devices.
 * <p/>
 * The BACnetDevice class implements the IBACnetObject interface because BACnetDevice
 * initializes the objectListTable with itself.
 */
public abstract class BACnetDevice implements IBACnetObject {

    private static final CJTrace trace = new CJTrace(BACnetDevice.class);
    /**
     * The BACnet objid.
     */
    protected int objid;
    private boolean staticBinding;
    private boolean logBindingConflicts;

    /**
     * Table of all objects by BACnet object-id.
     */
    private Hashtable objectListTable;
    /**
     * Table of connect string aliases for bound objects.
     */
    private Hashtable objectBindingTable;
    /**
     * Table of all BACnet MAC address bindings by BACnet object-id.
     */
    private Hashtable addressBindingTable;
    /**
     * Table of all Network address bindings by Network number.
     */
    private Hashtable netBindingTable;

    private Map PTConsumers;

    /**
     * BACnet device constructor.
     *
     * @param devInstance the BACnet device object instance
     * @param PTConsumers
     */
    public BACnetDevice(int devInstance, Map PTConsumers) {
        objid = BACnet.makeObjid(8, devInstance);  // 8 = device object type
        objectListTable = new Hashtable();
        objectBindingTable = new Hashtable();
        addressBindingTable = new Hashtable();
        netBindingTable = new Hashtable();
        this.PTConsumers = PTConsumers;
        // Registering itself makes the device object part of its own object list.
        addLocalObject(this);           // initialize the objectListTable with this device object
    }

    /**
     * Set the device object description.
     *
     * @param deviceDesc a description of the BACnet device
     */
    public abstract void setDesc(String deviceDesc);

    /**
     * Set the device object vendor name.
     *
     * @param vendorName the device manufacturer
     */
    public abstract void setVendorName(String vendorName);

    /**
     * Set the device object model name.
     *
     * @param modelName the model description
     */
    public abstract void setModelName(String modelName);

    /**
     * Set the device object software version level.
     *
     * @param versionString the software version level description
     */
    public abstract void setSoftwareVersion(String versionString);

    // The following methods are used to stuff fields in the device object
    public abstract int getVendorIdentifier();

    public abstract short getMaxApduLengthAccepted();

    public abstract int getSegmentationSupported();

    public abstract int getApduTimeout();

    public abstract int getApduSegmentTimeout();

    public abstract int getNumberOfApduRetries();

    public abstract int getInstance();

    /**
     * Process unconfirmed requests and send property values.
     *
     * @param request
     * @param protocol
     * @throws com.callazo.green.comm.CommException
     */
    protected abstract void unconfirmed_indication(BACnetPacket request, BACnetProtocol protocol) throws CommException;

    /**
     * Handle service requests for this device.
     *
     * @param request
     * @param protocol
     * @throws com.callazo.green.comm.CommException
     */
    protected abstract void confirmed_indication(BACnetPacket request, BACnetProtocol protocol) throws CommException;

    /**
     * Set up and send IAm (response to a Who-Is request).
     *
     * @param request    the BACnet Who-Is packet containing the request that we are to respond to.
     * @param appLayer the application layer
     * @throws CommException
     */
    protected abstract void sendIAmResponse(BACnetPacket request, BACnetAppLayer appLayer) throws CommException;

    /**
     * Config sets this based on the system-wide convention.
     * Static bindings "Win".
     *
     * @param v true if static binding is selected
     */
    public void setDoStaticBindings(boolean v) {
        staticBinding = v;
    }

    /**
     * When set, binding conflicts are logged.
     */
    public void setLogBindingConflicts(boolean v) {
        logBindingConflicts = v;
    }

    public abstract void cleanUp();

    public boolean getStaticBindingSetting() {
        return staticBinding;
    }

    private boolean getLogBindingConflicts() {
        return logBindingConflicts;
    }

    /**
     * Adds the Address Binding to the table.  With static bindings selected,
     * a learned binding never replaces an existing one.
     *
     * @param addrbind the new BACnet MAC address binding.
     * @param fromField true if this is a learned binding, false otherwise.
     */
    public void addAddressBinding(BACnetAddressBinding addrbind, boolean fromField) {
        // With static bindings on, a learned binding is never stored, even when no entry exists
        // yet. A differing existing entry is kept. The difference is logged unless DataLinkIP
        // already knows the new address.
        synchronized (addressBindingTable) {
            BACnetAddressBinding binding = (BACnetAddressBinding) addressBindingTable.get(new Integer(addrbind.devid));
            if (getStaticBindingSetting() && fromField) { //static bindings already exist so not adding yet.. just leaving the old one.
                if (binding != null) {
                    if (!binding.getAddress().equals(addrbind.getAddress())) {
                        if (DataLinkIP.isKnownAddress(addrbind.getAddress())) {
                            return;
                        }
                        String msg = "Binding exists for: " + BACnet.getObjidInstance(addrbind.devid) + " address " + binding + " Not replacing it with: " + addrbind;
                        logConflict(msg, 4001);
                    }
                }
                return;
            } else {
                // put replaces any previous entry for the device. A change is traced, and it is
                // also logged as a conflict only when the new binding was learned.
                Object oldone = addressBindingTable.put(new Integer(addrbind.devid), addrbind);
                if (oldone != null) {
                    if (!((BACnetAddressBinding) oldone).equals(addrbind)) {
                        String tmpStr = "Binding for device instance " + BACnet.getObjidInstance(addrbind.devid) + " has changed from address " +
                                ((BACnetAddressBinding) oldone).address.toString(MediaType.UNKNOWN) +
                                " to address " + addrbind.address.toString(MediaType.UNKNOWN);
                        if (trace.on) {trace.info(tmpStr);}
                        if (fromField) {
                            logConflict(tmpStr, 4001);
                        }
                    }
                }
                // Wakes one thread waiting in getAddressBinding for a binding to appear.
                addressBindingTable.notify();
            }
        }
    }

    /**
     * Removes the Address Binding from the table.
     *
     * @param devid the BACnet device object-id
     */
    private void removeAddressBinding(int devid) {
        synchronized (addressBindingTable) {
            addressBindingTable.remove(new Integer(devid));
        }
    }

    /**
     * Integer ids; the set only serves to reject duplicates.
     */
    private Set outstandingWhoIsRequests = new TreeSet();

    /**
     * We want to limit the number of outstanding WhoIs requests to prevent filling
     * the router with Routers or devices. Only have one outstanding request for each
     * device (and one for routers too).
     *
     * @param devid
     * @return True if added, False if already existed
     */
    public synchronized boolean registerPendingWhoIs(int devid) {
        return outstandingWhoIsRequests.add(new Integer(devid));
    }

    /**
     * Unregister Who Is request
     *
     * @param devid
     */
    public synchronized void unregisterPendingWhoIs(int devid) {
        outstandingWhoIsRequests.remove(new Integer(devid));
    }

    private Set outstandingWhoIsRouterRequests = new TreeSet();

    /**
     * We want to limit the number of outstanding WhoIsRouter requests to prevent filling
     * the router with Routers or devices. Only have one outstanding request for each
     * device (and one for routers too).
     *
     * @param net
     * @return True if added, False if already existed
     */
    public synchronized boolean registerPendingWhoIsRouter(int net) {
        return outstandingWhoIsRouterRequests.add(new Integer(net));
    }

    /**
     * Unregister WhoIs Router Request
     *
     * @param net
     */
    public synchronized void unregisterPendingWhoIsRouter(int net) {
        outstandingWhoIsRouterRequests.remove(new Integer(net));
    }

    /**
     * Finds the address binding for the given device, waiting up to timeOut seconds
     * for one to appear.
     * <p/>
     * If the BACnet MAC Address Binding is not found, null is returned.
     *
     * @param devid the BACnet object-id to look up
     * @param timeOut number of one second waits
     * @return the address binding, or null
     */
    public BACnetAddressBinding getAddressBinding(int devid, int timeOut) {
        // A timeOut of 0 returns immediately. Each wait lasts at most one second but ends early on
        // notify, so the total wait is at most about timeOut seconds and can be shorter.
        BACnetAddressBinding ab = null;
        Integer i = new Integer(devid);
        int count = 0;

        synchronized (addressBindingTable) {
            ab = (BACnetAddressBinding) addressBindingTable.get(i);
            while (ab == null && count < timeOut) {
                if (ab == null) {
                    try {
                        addressBindingTable.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
                ab = (BACnetAddressBinding) addressBindingTable.get(i);
                count++;
            }
        }
        return ab;
    }

    /**
     * Finds the address binding whose address equals the given address by
     * searching the table.
     *
     * @param address the BACnet address to look up
     * @return the address binding, or null if none matches
     */
    public BACnetAddressBinding getAddressBinding(BACnetAddress address) {
        // A linear scan that returns the first binding whose address is equal.
        BACnetAddressBinding ab;

        synchronized (addressBindingTable) {
            Iterator it = addressBindingTable.values().iterator();

            while (it.hasNext()) {
                ab = (BACnetAddressBinding) it.next();
                if (ab.getAddress().equals(address)) {
                    return ab;
                }
            }
        }
        return null;
    }

    /**
     * Used to build a list of available devices.  Use the local list so the list is guaranteed not to
     * change while iterating though it.
     *
     * @return List containing all the discovered BACnet devices.
     */
    public List getAddressBindings() {
        List list;
        synchronized (addressBindingTable) {
            list = new ArrayList(addressBindingTable.size());
            Enumeration en = addressBindingTable.elements();
            while (en.hasMoreElements()) {
                list.add(en.nextElement());
            }
        }
        return list;
    }

    /**
     * Removes all entries from the address binding table.
     */
    public void resetAddressBindings() {
        synchronized (addressBindingTable) {
            addressBindingTable.clear();
        }
    }

    /**
     * Removes all entries from the network binding table.
     */
    public void resetNetworkBindings() {
        synchronized (netBindingTable) {
            netBindingTable.clear();
        }
    }

    /**
     * Adds a network binding to the network bindings table.
     * With static bindings selected, a differing existing entry is logged and kept.
     *
     * @param addr       the remote router address ==> network as network component and mac address as MAC Address
     * @param fromField true if this is a learned binding.  User bindings take precedence
     */
    public void addNetBinding(Address addr, boolean fromField) {
        synchronized (netBindingTable) {
            Address  b = (Address) netBindingTable.get(new Integer(((BACnetAddress)addr).getNetwork()));
            // With static bindings on, a differing existing entry is logged and kept. A learned
            // binding is then dropped even if no entry exists, and only user bindings reach the
            // table.
            if (getStaticBindingSetting()) {
                if (b != null) {
                    if (!b.equals(addr)) {
                        String msg = "Binding exists for network " + ((BACnetAddress)addr).getNetwork() + " address " + b + " Not replacing it with " + addr.toString(MediaType.UNKNOWN);
                        logConflict(msg, 4002);
                        return;
                    }
                }
                if (fromField) { //static bindings already exist so not adding yet.. just leaving the old one.
                    return;
                }
            }

            Object oldone = netBindingTable.put(new Integer(((BACnetAddress)addr).getNetwork()), addr);
            if ((oldone != null) && (!((Address) oldone).equals(addr))) {
                String tmpStr = "Binding for network " + ((BACnetAddress)oldone).getNetwork() + " has changed from " +
                        ((Address) oldone).toString(MediaType.UNKNOWN) + " to " + addr.toString(MediaType.UNKNOWN);
                logConflict(tmpStr, 4002);
            }
            // Wakes one thread waiting in getNetBinding.
            netBindingTable.notify();
        }
    }

    /**
     * Conflicts are always traced when tracing is on. They reach the comm log only if
     * setLogBindingConflicts(true) was called.
     */
    private void logConflict(String msg, int errorNumber) {
        if (trace.general) {
            trace.info(msg);
        }
        if (getLogBindingConflicts()) {
            CommEnvironment.logInfo(errorNumber, msg);
        }
    }

    /**
     * Removes a network binding from the network bindings table by network.
     *
     * @param net the network number
     */
    public void removeNetBinding(int net) {
        synchronized (netBindingTable) {
            netBindingTable.remove(new Integer(net));
        }
    }

    /**
     * Finds the network binding for the given network, waiting up to timeOut seconds
     * for one to appear.
     *
     * @param net the network number
     * @param timeOut number of one second waits
     * @return the BACnet Router address for the network, or null
     */
    public BACnetRouterAddress getNetBinding(int net, int timeOut) {
        BACnetRouterAddress na = null;
        int count = 0;

        synchronized (netBindingTable) {
            na = (BACnetRouterAddress) netBindingTable.get(new Integer(net));
            while (na == null && count < timeOut) {
                if (na == null) {
                    try {
                        netBindingTable.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
                na = (BACnetRouterAddress) netBindingTable.get(new Integer(net));
                count++;
            }
        }
        return na;
    }

    /**
     * Used to build a list of network bindings.  Use the local list so the list is guaranteed not to
     * change while iterating though it.
     *
     * @return List containing all the network bindings.
     */
    public List getNetworkBindings() {
        List list;
        synchronized (netBindingTable) {
            list = new ArrayList(netBindingTable.size());
            Enumeration en = netBindingTable.elements();
            while (en.hasMoreElements()) {
                list.add(en.nextElement());
            }
        }
        return list;
    }


    /**
     * Adds a BACnet binding to the object binding table.
     * The naming convention for remote objects is: "[devid]/[name]"
     * Bindings for device objects are also stored by name alone.
     *
     * @param nb the BACnet label binding
     */
    public void addObjectBinding(BACnetObjectBinding nb) {
        // The key is "devid/name"; for example devid 1234 with name "x" gives "1234/x". Device
        // objects (type 8) are also stored under the bare name, which is what getObjectBinding(-1,
        // name) looks up.
        objectBindingTable.put(nb.devid + "/" + nb.name, nb);
        if (BACnet.getObjidType(nb.objid) == 8) {
            objectBindingTable.put(nb.name, nb);
        }
    }

    /**
     * Get the BACnet object binding for the given BACnet object name and device object-id.
     * The device object-id is stored in the first part of the key to allow the local
     * binding of remote objects.
     * This function checks the objectBindingTable object for the local binding.
     *
     * @param devid the remote device ID or -1 for "this" device, used to look up remote systems. 
     * @param name  the BACnet object label name
     * @return the associated BACnetObjectBinding table entry
     */
    BACnetObjectBinding getObjectBinding(int devid, String name) {
        if (devid == -1) { // checking to see if this is a known local object
            return (BACnetObjectBinding) objectBindingTable.get(name);
        } else {
            return (BACnetObjectBinding) objectBindingTable.get(devid + "/" + name);
        }
    }

    /**
     * Adds this object to the local Object List Table.
     *
     * @param obj the BACnet object.
     */
    public void addLocalObject(IBACnetObject obj) {
        objectListTable.put(new Integer(obj.getObjid()), obj);
    }

    /**
     * Get the BACnet object for the given BACnet object-id
     * For local objects only!!!
     *
     * @param objid the BACnet object-id to look up
     * @return the associated BACnetObj table entry
     */
    public IBACnetObject getLocalObject(int objid) {
        return (IBACnetObject) objectListTable.get(new Integer(objid));
    }

    /**
     * Returns the object List Table as a list of object-ids
     *
     * @return the object-ids as display strings
     */
    public List getLocalObjectTable() {
        List list = new ArrayList(objectListTable.size());
        Enumeration en = objectListTable.elements();
        while (en.hasMoreElements()) {
            String objId = BACnet.intToDisplayString(((IBACnetObject) en.nextElement()).getObjid());
            list.add(objId);
        }
        return list;
    }

    /**
     * Return the matching object for the name.
     *
     * @param name the object name
     * @return the located object
     */
    public IBACnetObject getLocalObjectByName(String name) {
        IBACnetObject gbo = null;
        Enumeration en = objectListTable.elements();
        while (en.hasMoreElements()) {
            gbo = (IBACnetObject) en.nextElement();
            if (gbo.getName().equals(name)) {
                return gbo;
            }
        }
        return null;
    }

    /**
     * Encode the Object List Reference List
     *
     * @param send
     * @param index
     * @throws com.callazo.green.comm.CommException
     */
    protected void encodeObjectListProperty(BACnetPacket send, int index) throws CommException {
        // An index of -1 encodes every object id and 0 encodes the count. An index of n skips n-1
        // entries and encodes the next one; for example index 3 skips two. The order is the
        // Hashtable enumeration order, which is not sorted.
        Enumeration en = objectListTable.keys();
        switch (index) {
            case -1:
                while (en.hasMoreElements()) {
                    send.encodeObjectId(-1, ((Integer) en.nextElement()).intValue());
                }
                break;
            case 0:
                send.encodeUnsigned(-1, objectListTable.size());
                break;
            default:
                while (en.hasMoreElements() && --index > 0) {
                    en.nextElement();
                }
                send.encodeObjectId(-1, ((Integer) en.nextElement()).intValue());
                break;
        }
    }

    /**
     * Encode Address Binding List.
     *
     * @param send
     * @throws com.callazo.green.comm.CommException
     */
    protected void encodeDeviceAddressBindingProperty(BACnetPacket send) throws CommException {
        Enumeration en = addressBindingTable.elements();
        while (en.hasMoreElements()) {
            send.encodeAddressBinding(-1, (BACnetAddressBinding) en.nextElement());
        }
    }

    /**
     * Decode Address Binding list and update entries.
     * <p/>
     * The address bindings are added to the address binding table and replace any previous
     * entries for the device instance.
     *
     * @param rcv
     * @throws com.callazo.green.comm.CommException
     */
    protected void decodeAddListElementDeviceAddressBinding(BACnetPacket rcv) throws CommException {
        while (!rcv.isClose(-1)) {
            addAddressBinding(rcv.decodeAddressBinding(-1), false);
        }
    }

    /**
     * Decode Remove List and remove the matching address bindings.  Nothing is removed
     * unless every listed binding exists.
     *
     * @param rcv
     * @throws com.callazo.green.comm.CommException
     */
    protected void decodeRemoveListElementDeviceAddressBinding(BACnetPacket rcv) throws CommException {
        // This runs in two passes. The first checks that every listed binding exists and is equal,
        // and reports the 1-based position of the first mismatch. The cursor is then restored, and
        // the second pass removes the bindings.
        int element = 1;
        int cursor = rcv.getReadCursor();

        // Holding the table lock keeps the table unchanged between the two passes. The nested
        // locks taken by getAddressBinding and removeAddressBinding are re-entrant.
        synchronized (addressBindingTable) {

            while (!rcv.isClose(-1)) {
                BACnetAddressBinding x = rcv.decodeAddressBinding(-1);
                // A timeout of 0 means this lookup never waits.
                BACnetAddressBinding y = getAddressBinding(x.devid,0);

                if (y == null || !y.equals(x)) {
                    throw new BACnetException((short) 5,
                            (short) 0,
                            BACnet.makeObjid(8,
                            getInstance()),
                            30,
                            -1,
                            element);
                } else {
                    ++element;
                }
            }
            rcv.setReadCursor(cursor);
            while (!rcv.isClose(-1)) {
                BACnetAddressBinding x = rcv.decodeAddressBinding(-1);
                removeAddressBinding(x.devid);
            }
        }
    }

    /**
     * Returns null when no consumer is registered for the service number.
     */
    IPTServiceConsumer findConsumer(int serviceNumber) {
        Integer key = new Integer(serviceNumber);
        if (PTConsumers.containsKey(key)) {
            IPTServiceConsumer consumer = (IPTServiceConsumer)PTConsumers.get(key);
            return consumer;
        }
        return null;
    }

}
