/*
 * Keeps two lookup tables for the BACnet stack: one maps device object ids to address bindings and
 * the other maps network numbers to router addresses. Every read and write synchronizes on the
 * table object. Each change ends with a notify, which wakes a caller that is blocked in the timed
 * getAddressBinding or getNetBinding loops. Bindings learned from incoming traffic (fromField, for
 * example through updateBindingData) pass through the replaceBindings, conflict and lock checks.
 * Static bindings keep any maximum APDU and segmentation data already learned. The server's own
 * binding is put back after every resetAddressBindings.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class AddressBindingTable
{
    private static final CJTrace trace = new CJTrace(AddressBindingTable.class);

    /**
     * Keyed by device object id, so getAddressBindings and getAddressBinding(BACnetAddress) see
     * entries in id order. The keys -1 and the wildcard device id can hold placeholder entries,
     * which are dropped once a real id arrives with the same address.
     */
    private Map<Integer,BACnetAddressBinding> addrBindings = new TreeMap<Integer,BACnetAddressBinding>();
    /**
     * Keyed by network number. addNetBinding never stores the local network.
     */
    private Map<Integer,BACnetRouterAddress> netBindings = new TreeMap<Integer,BACnetRouterAddress>();
    /**
     * Maps each locked binding to its one-hour timer. Every lookup by device id scans the keys
     * linearly, and an expired lock is removed the next time it is checked or when the address
     * bindings are reset.
     */
    private Map<BACnetAddressBinding,CJTimer> lockedAddrBindings = new HashMap<BACnetAddressBinding, CJTimer>();
    // Default is true. If true new bindings will overwrite old ones
    private boolean replaceBindings = true;

    /**
     * When false, conflicts and changes go only to the trace. When true, they are also written
     * through CommEnvironment.logInfo.
     */
    private boolean logBindingConflicts = false;

    /**
     * The server's own binding. resetAddressBindings re-inserts it under its device id.
     */
    private BACnetAddressBinding serverBinding;
    /**
     * Addresses whose network equals this value are stored with network 0, so local and
     * unqualified addresses compare equal.
     */
    private int localNetwork;

    /**
     * The map receives the object built here, while addServerAddressBinding then points
     * serverBinding at another object built from it.
     */
    public AddressBindingTable(int localNetwork, BACnetAddressBinding server) {
        this.localNetwork = localNetwork;
        if (server != null) {
            serverBinding = new BACnetAddressBinding(server);
            addServerAddressBinding(serverBinding);
        }
    }

    public void setLogBindingConflicts(boolean val) {
        logBindingConflicts = val;
    }

    public boolean getLogBindingConflicts() {
        return logBindingConflicts;
    }

    public void setReplaceBindings(boolean val) {
        replaceBindings = val;
    }

    public boolean getReplaceBindings() { return replaceBindings; }

    /**
     * Parses id as a decimal instance number, so a non-numeric id throws NumberFormatException.
     * The old entry is removed first, because the key changes: id "1234" is re-stored under
     * makeObjid(OBJTYPE_DEVICE, 1234).
     */
    public synchronized void updateServerBindingDeviceId(String id) {
        if (serverBinding != null) {
            addrBindings.remove(serverBinding.getDevid());
            int myObjectId = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, Integer.parseInt(id));
            serverBinding.setDevid(myObjectId);
            addServerAddressBinding(serverBinding);
        }
    }

    /**
     * Builds a field binding from an incoming confirmed request. The maximum APDU is taken from
     * the packet's max-response code. For a source address already known, it keeps the old device
     * id when the packet yields -1, and it keeps the old segmentation support, vendor id and
     * maximum segments. A new source is marked NOT_VALID.
     */
    public void updateBindingData(BACnetPacket p)
    {
        BACnetAddressBinding oldBind = getAddressBinding((BACnetAddress)p.getSourceAddress());
        int devid = p.determineDevIdFromConfirmedIncomingPacket();
        int newMaxAPDU = BACnet.maxResponseTranslationArray[p.receivedMaxResp];
        // Segmentation support code derived from the segmented-response-accepted flag
        int newSegSupported = p.receivedSA ? 2 : 3;
        int vendorid = -1;
        int maxSegsAccepted = p.getReceivedMaxSegs();
        if (oldBind != null)
        {
            if (devid == -1)
                devid = oldBind.getDevid();
            int oldSegSupported = oldBind.getSegSupport();
            newSegSupported = oldSegSupported;
            vendorid = oldBind.getVendorId();
            maxSegsAccepted = oldBind.getMaxSegsAccepted();
        }
        BACnetAddressBinding addrbind = new BACnetAddressBinding(devid, (BACnetAddress)p.getSourceAddress(), newMaxAPDU, newSegSupported, vendorid, maxSegsAccepted);
        if (oldBind == null) {
            // New binding
            addrbind.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);
        }
        addAddressBinding(addrbind, true);
    }

    /**
     * Added as static (fromField false), so the server binding skips the conflict, replace and
     * lock checks.
     */
    public void addServerAddressBinding(BACnetAddressBinding addrbind) {
        serverBinding = new BACnetAddressBinding(addrbind);
        addAddressBinding(addrbind, false);
    }

    /*
    Adds the new address binding if a binding does not exist.
    If a binding exists it is replaced depending on the setting
    of replaceBindings.
    If the new binding and the existing binding have the same
    device id and different addresses and replaceBindings is
    false, then the new binding is not added and the conflict is
    logged. When replaceBindings is true the existing binding is
    replaced with the new binding and the change is logged.
    */
    public void addAddressBinding(BACnetAddressBinding addrbind, boolean fromField) {
        // This is the binding's own address object, so setting network 0 below changes addrbind
        // itself. It runs before any comparison so that stored and incoming addresses match.
        BACnetAddress addr = addrbind.getAddress();

        synchronized (this) {
            if (addr.getNetwork() == localNetwork) {
                addr.setNetwork(0);
            }
            // When no entry exists for this id, placeholders stored under -1 or the wildcard
            // device id with the same address are removed. binding is then cleared, so the rest of
            // the method treats the id as new.
            BACnetAddressBinding binding = addrBindings.get(addrbind.devid);
            if (binding == null) {
                // See if DeviceId -1 is being used for the same address
                binding = addrBindings.get(-1);
                if (binding != null && binding.address.equals(addr)) {
                    removeAddressBinding(-1);
                }
                int wildcardid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, BACnet.BACNET_MAX_INSTANCE);
                binding = addrBindings.get(wildcardid);
                if (binding != null && binding.address.equals(addr)) {
                    removeAddressBinding(wildcardid);
                }
                binding = null;
            }

            // The existing entry's APDU, segmentation and non-negative vendor are updated in place
            // even when it is not replaced later. Segmentation support 3 marks it VALID. Otherwise
            // a VALID entry whose segmentation is unchanged passes VALID to the incoming binding,
            // and in any other case the entry takes the incoming state.
            if (fromField) { // This binding came from somebody else so we need to check for conflicts
                if (binding != null) {
                    if (trace.detail) trace.info("updateBindingData: update existing binding based on incoming request info.");
                    binding.setMaxApdu(addrbind.getMaxApdu());
                    int oldSegSupport = binding.getSegSupport();
                    binding.setSegSupport(addrbind.getSegSupport());
                    if (addrbind.getVendorId() != -1) {
                        binding.setVendorId(addrbind.getVendorId());
                    }
                    if (binding.getSegSupport() == 3) {
                        binding.setDataValid(BACnetAddressBinding.ValidState.VALID);
                    }
                    else {
                        if (binding.getDataValid() == BACnetAddressBinding.ValidState.VALID &&
                                oldSegSupport == binding.getSegSupport()) {
                            // The data was already set so inherit it
                            addrbind.setDataValid(binding.getDataValid());
                        }
                        else {
                            binding.setDataValid(addrbind.getDataValid());
                        }
                    }
                }
                // Check if the binding exists and the addresses are different
                if (binding != null && !binding.getAddress().equals(addr)) {
                    if (!replaceBindings) {
                        if (DataLinkIP.isKnownAddress(addr)) return;
                        String msg = "Binding exists for: " + BACnet.getObjidInstance(addrbind.devid) + " address " + binding +
                                " Not replacing it with: " + addrbind;
                        logConflict(msg, 4001);
                    }
                }
                // With replacement off, any existing entry is kept whether or not its address
                // differs, though the in-place updates above remain.
                if (!replaceBindings && binding != null) {
                    if (trace.general) trace.info("Incoming binding was not replaced with " + binding);
                    return;
                }
                // Check if binding is locked
                if (isAddrBindingLocked(addrbind.devid)) {
                    String msg = "Binding for device instance " + BACnet.getObjidInstance(addrbind.devid) + " is locked. Not replacing it with: " + addrbind;
                    logConflict(msg, 4001);
                    BACnetAddressBinding lockedBinding = getLockedBinding(addrbind.devid);
                    if (lockedBinding != null) {
                        addrBindings.put(addrbind.devid, lockedBinding);
                        notify(); // Notify waiters when binding changes
                        return;
                    }
                    return;
                }
            }

            // For a static binding whose data is NOT_VALID, the negotiated APDU, segmentation,
            // maximum segments and validity are copied from the existing entry, so a static
            // address does not discard what was learned.
            if (!fromField && binding != null) {
                // This is a static binding
                if (trace.detail) trace.info("Static binding being set, keep max apdu and seg support data");
                // Maintain the data if it was already set
                if (addrbind.getDataValid() == BACnetAddressBinding.ValidState.NOT_VALID) {
                    addrbind.setMaxApdu(binding.getMaxApdu());
                    addrbind.setSegSupport(binding.getSegSupport());
                    addrbind.setMaxSegsAccepted(binding.getMaxSegsAccepted());
                    addrbind.setDataValid(binding.getDataValid());
                }
            }

            // REPLACE any existing binding or if the addresses are the same,
            // simply replace to overwrite max apdu and segment support data
            Object oldone = addrBindings.put(addrbind.devid, addrbind);
            if(trace.general){
                trace.info(addrbind.showDetails());
            }
            if (oldone != null && !((BACnetAddressBinding) oldone).equals(addrbind)) {
                String tmpStr = "Binding for device instance " + BACnet.getObjidInstance(addrbind.devid) + " has changed from address " +
                        ((BACnetAddressBinding) oldone).address.toString(MediaType.UNKNOWN) + " to address " + addrbind.address.toString(MediaType.UNKNOWN);
                if(trace.on){
                    trace.info(tmpStr);
                }
                if (fromField && addrbind.devid != -1) {
                    logConflict(tmpStr, 4001);
                }
            }
            // notify wakes one thread waiting on this monitor, in either getAddressBinding or
            // getNetBinding.
            notify(); // Notify waiters when binding changes
        }
    }

    private void logConflict(String msg, int errorNumber) {
        if (trace.general) trace.info(errorNumber + ": " + msg);
        if (logBindingConflicts) {
        	CommEnvironment.logInfo(errorNumber, msg);
        }
    }

    /**
     * Adds the backup binding and locks the device's binding for one hour
     */
    public void lockAddressBinding(int devId, BACnetAddressBinding backupBinding) {
        synchronized (this) {
            // The backup is stored as static first. The entry then locked is whatever the map
            // holds under devId, which is the backup only when its id equals devId. The lock lasts
            // one hour.
            addAddressBinding(backupBinding, false);
            final BACnetAddressBinding addressBinding = addrBindings.get(devId);
            if (addressBinding != null) {
                lockedAddrBindings.put(addressBinding, new CJTimer(1, TimeUnit.HOURS));
            }
        }
    }

    /**
     * Gets locked address binding, if exists
     * @return locked BACnetAddressBinding or null
     */
    public BACnetAddressBinding getLockedBinding(int devId) {
        // Returns the first matching key whether or not its timer has expired.
        synchronized (this) {
            for (BACnetAddressBinding lockedBinding : lockedAddrBindings.keySet()) {
                if (lockedBinding.devid == devId){
                    return lockedBinding;
                }
            }
            return null;
        }
    }

    private boolean isAddrBindingLocked(int devId){
        synchronized (this) {
            for (BACnetAddressBinding lockedBinding : lockedAddrBindings.keySet()) {
                if (lockedBinding.devid == devId){
                    // Returning straight after removing the expired key means iteration never
                    // continues over the modified key set.
                    if (isLockExpired(lockedBinding)){
                        clearLockOnExpiredAddressBinding(lockedBinding);
                        return false;
                    }else{
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private void clearLockOnExpiredAddressBinding(final BACnetAddressBinding binding) {
        synchronized (this) {
            lockedAddrBindings.remove(binding);
        }
    }

    /**
     * A binding without a timer counts as expired.
     */
    private boolean isLockExpired(BACnetAddressBinding binding) {
        synchronized (this) {
            CJTimer timer = lockedAddrBindings.get(binding);
            if (timer != null) {
                if (timer.expired()) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Only the lock is dropped, and the stored binding stays in the table.
     */
    public void unlockAddressBinding(int devId) {
        synchronized (this) {
            final BACnetAddressBinding addressBinding = getLockedBinding(devId);
            if (addressBinding != null) {
                lockedAddrBindings.remove(addressBinding);
            }
        }
    }

    public void removeAddressBinding(int devid)
    {
        synchronized (this) {
            addrBindings.remove(devid);
        }
    }

    /**
     * timeout is in seconds, and a value of 0 or less returns the current entry at once. Otherwise
     * the thread waits in one-second slices until the id appears or the timer expires. wait
     * releases the monitor so that writers can add the binding, and interrupts are swallowed so
     * the loop keeps going.
     */
    public BACnetAddressBinding getAddressBinding(int devid, int timeout)
    {
        synchronized (this) {
            BACnetAddressBinding addressBinding = null;
            CJTimer timer = null;
            if (timeout > 0) {
                timer = new CJTimer(timeout, TimeUnit.SECONDS);
            }
            for (addressBinding = addrBindings.get(devid); addressBinding == null && timer != null && !timer.expired(); addressBinding = addrBindings.get(devid)) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            return addressBinding;
        }
    }

    /**
     * Linear scan returning the first binding, in id order, whose address equals the argument, or
     * null.
     */
    public BACnetAddressBinding getAddressBinding(BACnetAddress address) {
        synchronized (this) {
            for (final BACnetAddressBinding addressBinding : addrBindings.values()) {
                if (addressBinding.getAddress().equals(address)) {
                    return addressBinding;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers can iterate without holding the lock, but the binding objects
     * in it are the stored ones.
     */
    public List<BACnetAddressBinding> getAddressBindings() {

        List<BACnetAddressBinding> list;
        synchronized (this) {
            list = new ArrayList<BACnetAddressBinding>(addrBindings.size());
            list.addAll(addrBindings.values());
        }
        return list;
    }

    public void resetAddressBindings()
    {
        synchronized (this) {
            addrBindings.clear();
            // Only expired locks are pruned, so unexpired locks survive a reset and still apply to
            // later field bindings.
            cleanUpLockedBindingsWithExpiredLock();
            if (serverBinding != null) {
                addrBindings.put(serverBinding.getDevid(), serverBinding);
            }
        }
    }

    private void cleanUpLockedBindingsWithExpiredLock() {
        synchronized (this) {
            for (final Iterator<Map.Entry<BACnetAddressBinding, CJTimer>> it = lockedAddrBindings.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<BACnetAddressBinding, CJTimer> entry = it.next();
                if (entry.getValue().expired()) {
                    it.remove();
                }
            }
        }
    }

/* Network Binding */

    public void resetNetworkBindings()
    {
        synchronized (this) {
            netBindings.clear();
        }
    }

    /**
     * Static network bindings always replace the stored one. A field binding with a different
     * address is rejected and logged as 4002 only when replaceBindings is false. Accepted changes
     * are logged as 4002 too.
     */
    public void addNetBinding(BACnetRouterAddress addr, boolean fromField) {
        synchronized (this) {
            if (localNetwork == addr.getNetwork()) {
                // No binding is kept for the local network
                return;
            }
            Address b = netBindings.get(addr.getNetwork());
            if (b != null && !b.equals(addr) && !replaceBindings && fromField) {
                String msg = "Binding exists for network " + addr.getNetwork() + " address " + b +
                        " Not replacing it with " + addr.toString(MediaType.UNKNOWN);
                logConflict(msg, 4002);
                return;
            }
            Object oldone = netBindings.put(addr.getNetwork(), addr);
            if (oldone != null && !oldone.equals(addr)) {
                String tmpStr = "Binding for network "+((BACnetAddress)oldone).getNetwork()+" has changed from "+
                        ((Address)oldone).toString(MediaType.UNKNOWN)+" to "+addr.toString(MediaType.UNKNOWN);
                logConflict(tmpStr, 4002);
            }
            notify(); // Notify waiters when binding changes
        }
    }

    public void removeNetBinding(int net)
    {
        synchronized (this) {
            netBindings.remove(net);
        }
    }

    /**
     * Here timeout counts wait rounds rather than elapsed time. Each round waits at most one
     * second but ends early on notify. With timeout 3, at most three waits happen, and the call
     * can return sooner than three seconds with null.
     */
    public BACnetRouterAddress getNetBinding(int net, int timeout)
    {
        BACnetRouterAddress address = null;
        int count = 0;
        synchronized (this) {
            for (address = netBindings.get(net); address == null && count < timeout; address = netBindings.get(net), count++) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
        return address;
    }

    public List<BACnetRouterAddress> getNetworkBindings() {
        List<BACnetRouterAddress> list;
        synchronized (this) {
            list = new ArrayList<BACnetRouterAddress>(netBindings.size());
            list.addAll(netBindings.values());
        }
        return list;
    }

/* End Network Binding */

    public void cleanUp()
    {
        // The server binding is restored by resetAddressBindings. Network bindings are cleared
        // with no exceptions.
        resetAddressBindings();
        resetNetworkBindings();
    }

    /**
     * Affects only later additions. Stored entries keep the network value they were given.
     */
    public synchronized void setLocalNetworkNumber(int netNum)
    {
        localNetwork = netNum;
    }
}
