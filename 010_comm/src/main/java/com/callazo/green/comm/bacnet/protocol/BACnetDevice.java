/*
 * Serves as the shared base for the local BACnet device object and keeps several registries side
 * by side: the local object list keyed by object id, object bindings keyed by name, address and
 * network bindings held in the AddressBindingTable, pending Who-Is sets and PT consumers. Property
 * access on the device itself has no fixed property set: each encode or decode request goes to the
 * first registered service initiator that claims the property id. The supported-services and
 * object-type values keep their defaults until buildServicesSupported and buildObjectsSupported
 * copy them from the protocol's server.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base class of all BACnet DEVICE objects.
 */
public abstract class BACnetDevice implements IBACnetObject {

    private static final CJTrace trace = new CJTrace(BACnetDevice.class);

    protected int objid;
    private String services_supported = "0000000000000000000000000000000000000000";     // Default all 40 to 0
    private String object_types_supported = "000000001000000000000000000000000";    // Default: only device (type 8) of 33 set
    /**
     * Collections.EMPTY_LIST is immutable and raw-typed, so this value stays read-only until
     * buildObjectsSupported replaces it with the server's list.
     */
    private List<BACnetObjectsSupported> object_types_registered = Collections.EMPTY_LIST;


    /**
     * Keyed by the object id an object reports; a Hashtable synchronizes each single call but not
     * the Enumeration walks made below.
     */
    private Hashtable<Integer, IBACnetObject> objectListTable;
    private Hashtable<String, BACnetObjectBinding> objectBindingTable;
    private AddressBindingTable addressBindingTable;
    private Map<Integer, IPTServiceConsumer> PTConsumers = new HashMap<Integer, IPTServiceConsumer>();

    // Listeners interested in bacnet stack events
    private ListenerList<StackListener> listenerList = new ListenerList<StackListener>();

    // Registered service initiators that this device supports
    private List<IBACnetServiceInitiator> serviceInitiators = new ArrayList<IBACnetServiceInitiator>();

    /**
     * objid is computed before addLocalObject(this) runs, so the device registers itself in its
     * own object list under its device id.
     */
    public BACnetDevice(int instance, AddressBindingTable addrBinding) {
        objid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, instance);
        objectListTable = new Hashtable<Integer, IBACnetObject>();
        objectBindingTable = new Hashtable<String, BACnetObjectBinding>();

        addressBindingTable = addrBinding;

        // Register this instance in the objectList
        addLocalObject(this);
    }

    public short[] getAllPropids() {
        // Both halves walk the registered initiators, so the result is the required ids followed
        // by the optional ids, each in initiator registration order.
        short[] req = getRequiredPropids();
        short[] opt = getOptionalPropids();

        return BACnet.concatArrays(req, opt);
    }


    private short[] requiredPropidArray = new short[]{
    };

    private short[] optionalPropidArray = new short[]{
    };


    public short[] getRequiredPropids() {

        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();

        // Starts from the device's own empty array and appends each initiator's ids in
        // registration order; with no initiators the empty array itself is returned.
        short[] newAll = requiredPropidArray;
        for (IBACnetServiceInitiator si : myCopy) {
            newAll = BACnet.concatArrays(newAll, si.getRequiredPropids());
        }

        return newAll;
    }

    public short[] getOptionalPropids() {

        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();

        short[] newAll = optionalPropidArray;
        for (IBACnetServiceInitiator si : myCopy) {
            newAll = BACnet.concatArrays(newAll, si.getOptionalPropids());
        }

        return newAll;
    }


    /**
     * BACnetDevice is a bit different from most IBACnetObject instances since its properties are
     * distributed across a series of loosely encapsulated ServiceBehavior instances.
     */
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException {

        // getRegisteredServiceBehaviors hands back the live initiator list, not a copy.
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();

        // The first initiator in registration order that claims the property encodes it and later
        // ones are never asked; if none claims it, the unknown-property error carries this
        // device's objid, the property id and the index.
        for (IBACnetServiceInitiator si : myCopy) {
            if (si.isPropertySupported(propid)) {
                si.encodeProperty(p, propid, index);
                return;
            }
        }

        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null, -1, objid, propid, index, -1);

    }


    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException {

        // Same first-claimant dispatch as encodeProperty, with the write priority passed through
        // to the initiator.
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();

        for (IBACnetServiceInitiator si : myCopy) {
            if (si.isPropertySupported(propid)) {
                si.decodeProperty(p, propid, index, priority);
                return;
            }
        }

        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null, -1, objid, propid, index, -1);

    }

    public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException {

        // Routes AddListElement to the first initiator claiming the property, otherwise an
        // unknown-property error.
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();

        for (IBACnetServiceInitiator si : myCopy) {
            if (si.isPropertySupported(propid)) {
                si.decodeAddListElement(p, propid, index);
                return;
            }
        }

        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null, -1, objid, propid, index, -1);

    }

    public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException {

        // Routes RemoveListElement the same way as decodeAddListElement.
        List<IBACnetServiceInitiator> myCopy = getRegisteredServiceBehaviors();

        for (IBACnetServiceInitiator si : myCopy) {
            if (si.isPropertySupported(propid)) {
                si.decodeRemoveListElement(p, propid, index);
                return;
            }
        }

        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                null, -1, objid, propid, index, -1);

    }

    // Initializes the specific device type for the given protocol.
    public abstract void init(BACnetProtocol prot);

    public void buildServicesSupported(BACnetProtocol prot) {
        // Must run before getServicesSupported reflects the server; until then the all-zero
        // default string is returned.
        BACnetServer server = prot.getServer();
        services_supported = server.getServicesSupported();
    }

    public void buildObjectsSupported(BACnetProtocol prot) {
        BACnetServer server = prot.getServer();
        // Replaces both the supported-types string and the registered list in one step, so the two
        // getters report the same server state.
        object_types_supported = server.getObjectsSupported();
        object_types_registered = server.getObjectsRegistered();
    }

    public String getServicesSupported() {
        return services_supported;
    }

    public String getObjectsSupported() {
        return object_types_supported;
    }

    public List<BACnetObjectsSupported> getObjectsRegistered() {
        return object_types_registered;
    }

    public abstract void setDesc(String s);

    public abstract void setVendorName(String s);

    public abstract void setModelName(String m);

    public abstract void setSoftwareVersion(String s);

    public abstract void setApduTimeout(int i);

    public abstract void setNumberOfApduRetries(int i);

    public abstract void setSegmentationSupported(int segments);

    public abstract void setMaxAPDU(short i);

    public abstract void setMaxSegmentsAccepted(int i);

    public abstract void setFirmwareRevision(String s);

    public abstract int getVendorIdentifier();

    public abstract short getMaxApduLengthAccepted();

    public abstract int getSegmentationSupported();

    public abstract int getApduTimeout();

    public abstract int getApduSegmentTimeout();

    public abstract int getNumberOfApduRetries();

    public abstract int getInstance();

    public abstract int getMaxSegmentsAccepted();

    public abstract int getProtocolRevision();

    public String getSerialNumber() {
        return "";
    }

    public String getModelName() {
        return "";
    }


    protected abstract void sendIAmResponse(BACnetPacket p, BACnetServer server) throws CommException;

    protected abstract void sendIHaveResponse(BACnetPacket p, int query, String objname, BACnetServer server) throws CommException;

    public void setLogBindingConflicts(boolean b) {
        addressBindingTable.setLogBindingConflicts(b);
    }

    public AddressBindingTable getAddressBindingTable() {
        return addressBindingTable;
    }

    /*
     * Binding calls of the server core, kept in the address binding table.
     */

    /**
     * True when user bindings are not replaced by bindings learned from the field.
     */
    public boolean getStaticBindingSetting() {
        // Inverts the table's replace flag: when learned bindings may replace user bindings, the
        // static setting reads false.
        return !addressBindingTable.getReplaceBindings();
    }

    public void addAddressBinding(BACnetAddressBinding addrbind, boolean fromField) {
        addressBindingTable.addAddressBinding(addrbind, fromField);
    }

    public BACnetAddressBinding getAddressBinding(int devid, int timeout) {
        return addressBindingTable.getAddressBinding(devid, timeout);
    }

    public BACnetAddressBinding getAddressBinding(BACnetAddress address) {
        return addressBindingTable.getAddressBinding(address);
    }

    public List<BACnetAddressBinding> getAddressBindings() {
        return addressBindingTable.getAddressBindings();
    }

    public void resetAddressBindings() {
        addressBindingTable.resetAddressBindings();
    }

    public void addNetBinding(BACnetRouterAddress addr, boolean fromField) {
        addressBindingTable.addNetBinding(addr, fromField);
    }

    /**
     * The address's network is reached through the router at the address's MAC address.
     */
    public void addNetBinding(BACnetAddress addr, boolean fromField) {
        // A router address is passed through unchanged; any other address is wrapped as a router
        // address built from its network number and MAC address, with the last two fields set to
        // 0.
        addNetBinding(addr instanceof BACnetRouterAddress ? (BACnetRouterAddress) addr
                : new BACnetRouterAddress(addr.getNetwork(), addr.getMacAddress(), 0, 0), fromField);
    }

    public void removeNetBinding(int net) {
        addressBindingTable.removeNetBinding(net);
    }

    public List<BACnetRouterAddress> getNetworkBindings() {
        return addressBindingTable.getNetworkBindings();
    }

    public void resetNetworkBindings() {
        addressBindingTable.resetNetworkBindings();
    }

    public void cleanUp() {
        addressBindingTable.cleanUp();
    }


    // Maintain handle to stack client
    public void registerStackListener(StackListener obs) {
        listenerList.addIfNew(obs);
    }

    public void unregisterStackListener(StackListener obs) {
        listenerList.remove(obs);
    }

    protected void notifyListeners(int eventType, Object param1) {
        // Each listener is called in turn on the caller's thread, so a slow listener delays the
        // rest and the caller.
        for (StackListener listener : listenerList) {
            listener.stackEvent(eventType, param1);
        }

    }


    ////////////////////////////////////////////////////////////////////////
    ////// BACnet Service Logic //////
    ////////////////////////////////////////////////////////////////////////


    public void registerServiceInitiator(IBACnetServiceInitiator si) {
        // Appended at the end of the list, so a new initiator only handles property ids that no
        // earlier initiator claims; duplicates are not checked, and start runs after the add.
        serviceInitiators.add(si);
        si.start();
    }

    public void unregisterServiceInitiator(IBACnetServiceInitiator si) {
        // stop is called even when the initiator was never registered.
        if (serviceInitiators.contains(si)) serviceInitiators.remove(si);
        si.stop();
    }

    protected List<IBACnetServiceInitiator> getRegisteredServiceBehaviors() {
        return serviceInitiators;
    }

    // Don't allow the same who_is to be sent over again if one is
    // already pending a response
    private Set<Integer> outstandingWhoIsRequests
            = new TreeSet<Integer>();

    /**
     * Set.add returns false when the object id is already pending, letting the caller skip a
     * repeated Who-Is; the methods synchronize on the device because TreeSet is not thread-safe.
     */
    public synchronized boolean registerPendingWhoIs(int objectId) {
        return outstandingWhoIsRequests.add(objectId);
    }

    public synchronized void unregisterPendingWhoIs(int objectId) {
        outstandingWhoIsRequests.remove(objectId);
    }

    // Don't allow the same whoisrouter to be sent over again if one is
    // already pending a response
    private Set<Integer> outstandingWhoIsRouterRequests
            = new TreeSet<Integer>();

    public synchronized boolean registerPendingWhoIsRouter(int network) {
        // Same pending-guard as registerPendingWhoIs, but keyed by network number and kept in a
        // separate set.
        return outstandingWhoIsRouterRequests.add(network);
    }

    public synchronized void unregisterPendingWhoIsRouter(int network) {
        outstandingWhoIsRouterRequests.remove(network);
    }


    ////////////////////////////////////////////////////////////////////////
    ////// Object binding support/management routines ///////
    ////////////////////////////////////////////////////////////////////////

    // Bindings are keyed by "devid/name"; device objects are also keyed by name alone
    public void addObjectBinding(BACnetObjectBinding objbind) {
        // For devid 5 and name "AHU" the key is "5/AHU"; device objects are also stored under
        // "AHU" alone, so a later device binding with the same name replaces that short entry.
        objectBindingTable.put(objbind.devid + "/" + objbind.name, objbind);

        if (BACnet.getObjidType(objbind.objid) == BACnet.OBJTYPE_DEVICE)
            objectBindingTable.put(objbind.name, objbind);
    }

    public BACnetObjectBinding getObjectBinding(int devid, String name) {
        // A devid of -1 looks up the name-only key, which only device bindings create, so
        // non-device objects are never found this way.
        if (devid == -1)
            return objectBindingTable.get(name);
        else
            return objectBindingTable.get(devid + "/" + name);
    }

    public Object objectBindingLock = new Object();


    ////////////////////////////////////////////////////////////////////////
    ////// Object list and local object support/management routines ///////
    ////////////////////////////////////////////////////////////////////////

    public void addLocalObject(IBACnetObject object) {
        // put replaces any object already registered under the same object id.
        objectListTable.put(object.getObjid(), object);
    }

    public void deleteLocalObject(IBACnetObject object) {
        int key = object.getObjid();
        if (objectListTable.containsKey(key))
            objectListTable.remove(key);
    }

    public IBACnetObject getLocalObject(int objid) {
        // A device id with instance -1 is taken as this device, so the lookup uses the device's
        // own objid instead.
        if (BACnet.getObjidType(objid) == BACnet.OBJTYPE_DEVICE && BACnet.getObjidInstance(objid) == -1)
            objid = getObjid();
        return objectListTable.get(objid);
    }

    public List getLocalObjectTable() {

        // Holds display strings, not objects, in the Hashtable's enumeration order, which is not
        // sorted by objid.
        List list = new ArrayList(objectListTable.size());
        Enumeration en = objectListTable.elements();
        while (en.hasMoreElements()) {
            String objId = BACnet.intToDisplayString(((IBACnetObject) en.nextElement()).getObjid());
            list.add(objId);
        }
        return list;
    }

    public IBACnetObject getLocalObjectByName(String name) {

        Enumeration en = objectListTable.elements();

        // Linear scan returning the first name match in enumeration order, or null when nothing
        // matches.
        while (en.hasMoreElements()) {
            IBACnetObject object = (IBACnetObject) en.nextElement();
            if (object.getName().equals(name))
                return object;
        }

        return null;
    }

    protected void encodeObjectListProperty(BACnetPacket p, int index) throws CommException {
        Enumeration en = objectListTable.keys();
        Integer entry;
        int i = 0;

        // Index -1 encodes every object id, 0 encodes the count, and any other value selects one
        // element counting from 1.
        switch (index) {
            case -1:  // All elements
                while (en.hasMoreElements()) {
                    entry = (Integer) en.nextElement();
                    p.encodeObjectId(-1, (int) entry);
                }
                break;

            case 0:
                p.encodeUnsigned(-1, objectListTable.size());
                break;

            default: // a valid index
                // An index equal to the size is still accepted; only a larger one gives the
                // invalid-array-index error, reported for property 76.
                if (objectListTable.size() < index)
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                            BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
                            null, -1, objid, 76, index, -1);

                // Seek to desired element
                i = index;
                // The pre-decrement skips index-1 entries: for index 3, i goes 2 (skip), 1 (skip),
                // 0 (stop), and the next nextElement returns the third key in Hashtable order.
                while (en.hasMoreElements() && --i > 0)
                    en.nextElement();

                entry = (Integer) en.nextElement();
                p.encodeObjectId(-1, (int) entry);
                break;
        }
    }

    protected void encodeDeviceAddressBindingProperty(BACnetPacket p) throws CommException {

        List<BACnetAddressBinding> bindingList = addressBindingTable.getAddressBindings();
        for (BACnetAddressBinding binding : bindingList) {
            // Bindings whose device instance is -1 are left out of the encoded list.
            if (BACnet.getObjidInstance(binding.devid) == -1) continue; // omit self by convention
            p.encodeAddressBinding(-1, binding);
        }
    }

    protected void decodeAddListElementDeviceAddressBinding(BACnetPacket p) throws CommException {
        // Reads bindings until the closing tag or the end of the packet, adding each as not
        // learned from the field.
        while (!p.isClose(-1) && p.hasMore()) {
            addressBindingTable.addAddressBinding(p.decodeAddressBinding(-1), false);
        }
    }

    protected void decodeRemoveListElementDeviceAddressBinding(BACnetPacket p) throws CommException {
        int element = 1;
        BACnetAddressBinding addrBinding;
        // The read cursor is saved so the same elements can be decoded twice: once to check every
        // one, then again to delete.
        int cursor = p.getReadCursor();
        //test for all success before deleting any

        synchronized (addressBindingTable) {

            // test list
            while (!p.isClose(-1) && p.hasMore()) {
                addrBinding = p.decodeAddressBinding(-1);
                BACnetAddressBinding testBind = addressBindingTable.getAddressBinding(addrBinding.devid, 0);
                // A missing or differing binding aborts before any removal; element counts from 1,
                // so a mismatch in the third entry reports element 3 for property 30.
                if (testBind == null || !testBind.equals(addrBinding)) {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                            BACnetErrorException.ERROR_LIST_ELEMENT_NOT_FOUND,
                            null, -1, BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, getInstance()), 30, -1, element);
                }
                element++;
            }

            //now delete
            p.setReadCursor(cursor);
            while (!p.isClose(-1) && p.hasMore()) {
                addrBinding = p.decodeAddressBinding(-1);
                addressBindingTable.removeAddressBinding(addrBinding.devid);
            }
        }
    }


    /*
     * PTP utilities
     */
    IPTServiceConsumer findConsumer(int serviceIndex) {
        // Returns null both when the map is null and when no consumer is registered for the index.
        if (PTConsumers != null && PTConsumers.containsKey(serviceIndex)) {
            return PTConsumers.get(serviceIndex);
        }
        return null;
    }

    public void addConsumer(int serviceIndex, IPTServiceConsumer consumer) {
        // Creates the map when it is null, then replaces any consumer already stored under the
        // same service index.
        if (PTConsumers == null) PTConsumers = new HashMap<Integer, IPTServiceConsumer>();
        PTConsumers.put(serviceIndex, consumer);
    }

    /**
     * Reset the instance number of this device.
     *
     * @param instanceID new instance ID
     */
    public synchronized void updateDeviceId(String instanceID) {
        // The old key is removed before objid changes so the device is re-keyed under its new id;
        // if parseInt throws NumberFormatException, the device has already been removed from the
        // table and objid keeps its old value.
        objectListTable.remove(getObjid());
        objid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, Integer.parseInt(instanceID));   // set new objid
        objectListTable.put(getObjid(), this);
    }

    public void updateMyBinding() {
        // get my binding
        // modify the binding (max apdu and seg support)
        synchronized (addressBindingTable) {
            int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, getInstance());
            // Timeout 0 is passed for this lookup; when no binding exists for this device, nothing
            // is changed.
            BACnetAddressBinding oldBind = addressBindingTable.getAddressBinding(devid, 0);
            if (oldBind != null) {
                // The max APDU length accepted is used directly as an index into the translation
                // array, so it must fall within that array's bounds.
                oldBind.setMaxApdu(BACnet.maxResponseTranslationArray[getMaxApduLengthAccepted()]);
                oldBind.setSegSupport(getSegmentationSupported());
            }
        }
    }
}
