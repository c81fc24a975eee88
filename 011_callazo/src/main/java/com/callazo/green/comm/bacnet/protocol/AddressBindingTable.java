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

/**
 * Container class that holds BACnet address bindings.
 */
public class AddressBindingTable
{
    /**
     * Maps device object ids to address bindings, and network numbers to router addresses. Threads
     * waiting for a binding block on this object's monitor, and every add calls notify() to wake
     * one of them.
     */
    private static final CJTrace trace = new CJTrace(AddressBindingTable.class);

    private Map<Integer, BACnetAddressBinding> addrBindings;
    private Map<Integer, BACnetRouterAddress> netBindings;
    /**
     * The key is the binding object, not the device id, so lookups by device id have to scan all
     * keys. Each timer runs for one hour.
     */
    private Map<BACnetAddressBinding, CJTimer> lockedAddrBindings = new HashMap<BACnetAddressBinding, CJTimer>();
    private boolean replaceBindings;
    private boolean logBindingConflicts;
    private BACnetAddressBinding serverBinding;
    private int localNetwork;

    /**
     * Creates an instance of this class
     *
     * @param localNetwork the network number, for this controller
     * @param serverBinding server address binding, can be null if none
     */
    public AddressBindingTable(int localNetwork, BACnetAddressBinding serverBinding)
    {
        // A TreeMap keeps the bindings ordered by object id, which is the order getAddressBindings
        // returns.
        addrBindings = new TreeMap<Integer, BACnetAddressBinding>();
        netBindings = new TreeMap<Integer, BACnetRouterAddress>();
        replaceBindings = true;
        logBindingConflicts = false;

        this.localNetwork = localNetwork;

        // Model the server as if it were just another remote node so it can
        // be found in the device table.

        if (serverBinding != null)
        {
            // The table keeps its own copy of the server binding, so later changes the caller
            // makes to its object do not affect the table.
            this.serverBinding = new BACnetAddressBinding(serverBinding); // Make copy
            addServerAddressBinding(this.serverBinding);
        }
    }


    public void setLogBindingConflicts(boolean val)
    {
        logBindingConflicts = val;
    }

    public boolean getLogBindingConflicts()
    {
        return logBindingConflicts;
    }

    public void setReplaceBindings(boolean val)
    {
        replaceBindings = val;
    }

    public boolean getReplaceBindings()
    {
        return replaceBindings;
    }


    //use this to update the server binding, after the device id is changed.
    public synchronized void updateServerBindingDeviceId(String id)
    {
        if (serverBinding != null)
        {
            // Removes the entry under the old id before changing the id, so no stale entry is left
            // behind.
            addrBindings.remove(serverBinding.getDevid());
             //add a new binding
            int myObjectId = BACnet.makeObjid(BACnet.ASN_OBJTYPE_DEVICE, Integer.parseInt(id));
            serverBinding.setDevid(myObjectId);
            addServerAddressBinding(serverBinding);
        }
    }


    /**
     * Update address binding table based on incoming network packet
     *
     * @param packet packet obtained from the incoming network
     */
    public void updateBindingData(BACnetPacket packet)
    {
        // Get old binding for incoming address
        BACnetAddressBinding oldBind = getAddressBinding((BACnetAddress) packet.getSourceAddress());

        // Get device id and source address data from packet
        int devid = packet.getDevid();
        // receivedMaxResp is the encoded max-response code and is used as an index into the
        // translation array; a code outside the array throws.
        int newMaxAPDU = BACnet.maxResponseTranslationArray[packet.receivedMaxResp];
        // Segmentation code 2 is used when the packet accepts segmented responses, and 3
        // otherwise. A later 3 is treated as segmentation not supported.
        int newSegSupported = (packet.receivedSA == true ? 2 : 3);
        int vendorid = -1;
        int maxSegsAccepted = packet.getReceivedMaxSegs();
        if (oldBind != null)
        {
            // These attributes do not come from the incoming packet, so get them from the old binding
            devid = oldBind.getDevid();
            int oldSegSupported = oldBind.getSegSupport();
            newSegSupported = oldSegSupported;
            vendorid = oldBind.getVendorId();
            maxSegsAccepted = oldBind.getMaxSegsAccepted();
        }

        // Create new address binding using packet and old bindings data
        BACnetAddressBinding addrbind = new BACnetAddressBinding(devid, (BACnetAddress) packet.getSourceAddress(),
                newMaxAPDU, newSegSupported, vendorid, maxSegsAccepted);
        // Set data as not valid on an initial discovery
        if (oldBind == null)
            addrbind.setDataValid(BACnetAddressBinding.ValidState.NOT_VALID);

        // Add new binding to address binding table
        addAddressBinding(addrbind, true);
    }


    /**
     * It is the responsibility of the caller to guarantee that a server address binding
     * added with this method corresponds to the address binding of the active DataLink port.
     *
     * @param addrbind Server BACnetAddressBinding instance
     */
    public void addServerAddressBinding(BACnetAddressBinding addrbind)
    {
        serverBinding = new BACnetAddressBinding(addrbind); // Make copy
        // The original object, not the copy, goes into the table, so the stored server binding and
        // the table entry are separate objects.
        addAddressBinding(addrbind, false);
    }

    /**
     * Add an address binding to the address bindings map
     *
     * @param addrbind AddressBinding instance
     * @param fromField boolean true if from field, else False
     */
    public void addAddressBinding(BACnetAddressBinding addrbind, boolean fromField)
    {
        BACnetAddressBinding binding;
        BACnetAddress addr = addrbind.getAddress();
        synchronized(this)
        {

            // Check if incoming network number is equal to local network number
            // if so, set the network number to zero.
            if(addr.getNetwork() == localNetwork)
                addr.setNetwork(0);

            // Check if existing binding, with long or short address, for the address we are checking in the list
            binding = addrBindings.get(addrbind.devid);

            // If not found check for existing binding with long address
            if (binding == null)
            {
                // Entries under -1 or the wildcard instance are placeholder bindings. A
                // placeholder from the same address is dropped once the real device id is known.
                binding = addrBindings.get(-1);
                if (binding != null)
                { // Check if from same source address and if so, remove it
                    if (binding.address.equals(addr))
                        removeAddressBinding(-1);
                }
                // Also check for existing binding with default long address
                int wildcardid = BACnet.makeObjid(BACnet.ASN_OBJTYPE_DEVICE, BACnet.BACNET_MAX_INSTANCE);
                binding = addrBindings.get(wildcardid);
                if (binding != null)
                { // Check if from same source address and if so, remove it
                    if (binding.address.equals(addr))
                        removeAddressBinding(wildcardid);
                }
                // A placeholder match is never treated as an existing binding for this device.
                binding = null;
            }
            // If this is from the network check the binding table for things we need to change before insert
            if (fromField)
            {
                // If existing binding, update max apdu data and valid data
                // based on passed in address binding data
                if (binding != null)
                {
                    if (trace.detail)
                        trace.info("updateBindingData: update existing binding based on incoming request info.");

                    // Update the maximum apdu for the incoming binding from the passed in max apdu
                    binding.setMaxApdu(addrbind.getMaxApdu());

                    // Update segmentation support to the passed in segmentation support
                    int oldSegSupport = binding.getSegSupport();
                    binding.setSegSupport(addrbind.getSegSupport());

                    // If we get a vendorid from the network use it, else continue to use the previous one.
                    if (addrbind.getVendorId() != -1)
                        binding.setVendorId(addrbind.getVendorId());

                    // If segmentation is not supported, data is valid.
                    // Otherwise keep the existing valid state only if it was valid and
                    // the segmentation support is unchanged.
                    if (binding.getSegSupport() == 3)
                        binding.setDataValid(BACnetAddressBinding.ValidState.VALID);
                    else if (binding.getDataValid() != BACnetAddressBinding.ValidState.VALID
                            || oldSegSupport != binding.getSegSupport())
                        binding.setDataValid(addrbind.getDataValid());
                    else
                        addrbind.setDataValid(binding.getDataValid());
                }

                // If there is no binding for the address in the list, add it,
                // else replace it if the configuration flag is set.
                if (binding != null && !binding.getAddress().equals(addr) && !replaceBindings)
                {
                    // Known addresses are left as they are
                    if (DataLinkIP.isKnownAddress(addr))
                    {
                        return;
                    }
                    else
                    {
                        // If one exists and it is not the same as the one received, don't replace it unless configured to
                        String msg = "Binding exists for: " + BACnet.getObjidInstance(addrbind.devid) + " address " + binding
                                + " Not replacing it with: " + addrbind;
                        logConflict(msg, 4001);
                    }
                }
                // if there is an existing binding, and we are not to replace it ... we won't.
                if (!replaceBindings && binding != null)
                {
                    if (trace.general)
                        trace.info("Incoming binding was not replaced with " + binding);
                    return;
                }

                //check to see if we have a lock
                if (isAddrBindingLocked(addrbind.devid))
                {
                    String msg = "Binding for device instance " + BACnet.getObjidInstance(addrbind.devid) + " is locked. Not replacing it with: "
                            + addrbind;
                    logConflict(msg, 4001);

                    BACnetAddressBinding lockedBinding = getLockedBinding(addrbind.devid);

                    if (lockedBinding != null)
                    {
                        //put the locked binding in to send this request 
                        addrBindings.put(addrbind.devid, lockedBinding);

                        //notify waiting threads a binding has arrived
                        notify();
                    }
                    return;
                }
            }
            if (!fromField && binding != null)
            {
                // When a static binding is being set, if the active binding in the table
                // has a valid one, don't overwrite max apdu and seg support data
                // in the new binding being added.
                if (trace.detail)
                    trace.info("Static binding being set, keep max apdu and seg support data");

                // A static binding whose data has not been learned takes the learned max APDU and
                // segmentation from the current entry, so they are not lost.
                if (addrbind.getDataValid() == BACnetAddressBinding.ValidState.NOT_VALID)
                {
                    addrbind.setMaxApdu(binding.getMaxApdu());
                    addrbind.setSegSupport(binding.getSegSupport());
                    addrbind.setMaxSegsAccepted(binding.getMaxSegsAccepted());
                    // This copies over the invalid setting as well
                    addrbind.setDataValid(binding.getDataValid());
                }
            }

            // add new binding to table
            Object oldone = addrBindings.put(addrbind.devid, addrbind);
            if (trace.general)
                trace.info(addrbind.showDetails());

            // If an existing binding existed for this address that has
            // different address information, log the fact.
            if (oldone != null && !((BACnetAddressBinding) oldone).equals(addrbind))
            {
                String tmpStr = "Binding for device instance " + BACnet.getObjidInstance(addrbind.devid) + " has changed from address "
                        + ((BACnetAddressBinding) oldone).address.toString(MediaType.UNKNOWN) + " to address " + addrbind.address.toString(MediaType.UNKNOWN);
                if (trace.on)
                    trace.info(tmpStr);

                // Don't log changes of conflicts with deviceid -1.
                if (fromField && addrbind.devid != -1)
                    logConflict(tmpStr, 4001);
            }

            // Notify any waiting clients that a new binding has arrived.
            notify();
        }
    }

    /**
     * Always traced; it goes to the environment log only when logBindingConflicts is set.
     */
    private void logConflict(String msg, int errorNumber)
    {
        if (trace.general)
            trace.info(errorNumber + ": " + msg);
        // If told to log to console and log file.
        if (logBindingConflicts)
            CommEnvironment.logInfo(errorNumber, msg);
    }


    /**
     * This method will lock a binding to a device until the lock is released or until the lock expires.
     * The lock will expire after a set amount of time. This will ensure that a new binding will be found
     * in the event a device is truly lost and a new binding is assigned.
     *
     *
     * @param devId instance to lock down to an address
     * @param backupBinding address to lock to.
     */
    public void lockAddressBinding(int devId, BACnetAddressBinding backupBinding)
    {
        //lock down the binding

        synchronized (this)
        {
            //ensure we assign the backup incase we don't get another binding
            addAddressBinding(backupBinding, false);

            BACnetAddressBinding addressBinding = addrBindings.get(devId);

            if (addressBinding != null)
            {
                //add the locked binding along with a timer
                lockedAddrBindings.put (addressBinding, new CJTimer(1, TimeUnit.HOURS));
            }
        }
    }

    /**
     * @param devId device instance to retreive
     * @return BACnetAddressBinding that is locked down to the deviceId given
     */
    public BACnetAddressBinding getLockedBinding(int devId)
    {
        synchronized (this)
        {
            //loop through locked bindings to find the deviceId
            for (BACnetAddressBinding lockedBinding : lockedAddrBindings.keySet())
            {
                if (lockedBinding.devid == devId)
                {
                    //we found it
                    return lockedBinding;
                }
            }
        }

        //if we got here then their is no locked binding
        return null;
    }

    /**
     * Search the locked bindings based on deviceId instance
     * @param devId - instance to search for
     * @return True - device is locked, false - device isn't locked
     */
    private boolean isAddrBindingLocked(int devId)
    {
        // Checking the lock also clears it when it has expired, so this check can change the lock
        // map.
        synchronized (this)
        {
            //loop through locked bindings to find the deviceId
            for (BACnetAddressBinding lockedBinding : lockedAddrBindings.keySet())
            {
                if (lockedBinding.devid == devId)
                {
                    if (isLockExpired(lockedBinding))
                    {
                        //remove the lock
                        clearLockOnExpiredAddressBinding(lockedBinding);
                        return false;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This method removes a locked down binding that has a timer that has expired
     *
     * @param binding - the address binding that has expired
     */
    private void clearLockOnExpiredAddressBinding(BACnetAddressBinding binding)
    {
        synchronized (this)
        {
            //remove the device lock
            lockedAddrBindings.remove(binding);
        }
    }

    /**
     * This method returns true if an existing locked object is expired
     * 
     * @param binding The Address binding we are looking for to see if it has expired
     * @return true - if a timer has expired, false - if a timer hasn't expired, true an address doesn't exist.
     */
    private boolean isLockExpired(BACnetAddressBinding binding)
    {
        synchronized (this)
        {
            //find the timer
            CJTimer timer = lockedAddrBindings.get(binding);

            if (timer == null)
            {
                // A binding with no timer counts as expired, so its lock is released.
                return true;
            }


            //return the expired state of the timer (true, the timer has expired, false the timer hasn't expired.
            if (timer.expired())
            {
                return true;
            }

            return false;
        }
    }


    /**
     * This method will release the locked device identified by the devId paramater.
     *
     * @param devId instance to release the lock from
     */
    public void unlockAddressBinding(int devId)
    {
        //remove the locked down device
        synchronized (this)
        {
            //find the lock to remove it
            BACnetAddressBinding addressBinding = getLockedBinding(devId);

            if (addressBinding != null)
            {
                //now remove it from the locked down bindings
                lockedAddrBindings.remove(addressBinding);
            }
        }
    }

    /**
     * Remove an address binding from the device address table for device id
     *
     * @param devid device id (object identifier)
     */
    public void removeAddressBinding(int devid)
    {
        synchronized(this)
        {
            addrBindings.remove(devid);
        }
    }

    /**
     * Search the address bindings for the object identifier, and wait until
     * it is found or we timeout. All timeouts use the second clock.
     *
     * @param devid object identifier we are looking for
     * @param timeout the time (in seconds) we are willing to wait for it
     *
     * @return binding for this deviceId if found
     */
    public BACnetAddressBinding getAddressBinding(int devid, int timeout)
    {
        synchronized(this)
        {
            BACnetAddressBinding addressBinding = null;

            CJTimer timer = null;

            //set the timer if it is valid
            if (timeout > 0)
                timer = new CJTimer(timeout, TimeUnit.SECONDS);

            //loop until we have gotten the value
            while ((addressBinding = addrBindings.get(devid)) == null)
            {
                //if there is no timer or it has expired then return null, and leave
                if (timer == null || timer.expired())
                    break;

                //wait for the next notification or timeout (whichever occurs first)
                try
                {
                    this.wait(1000);
                }
                catch (InterruptedException ex)
                {
                    //nothing to do here
                }
            }

            return addressBinding;
        }
    }

    /**
     * Search address binding list for the binding associated with
     * a specific address.<br>
     * This method returns immediately if there is a match and null if there
     * isn't a match.
     *
     * @param address Address object to return binding for
     * @return binding for the specified address. A null is returned
     *         if it couldn't be found.
     */
    public BACnetAddressBinding getAddressBinding(BACnetAddress address)
    {
        synchronized(this)
        {
            // A linear scan that returns the first match in object id order.
            for (BACnetAddressBinding candidate : addrBindings.values())
            {
                if (candidate.getAddress().equals(address))
                    return candidate;
            }
            return null;
        }
    }

    /**
     * Return a list of address bindings
     *
     * @return List containing current BACnetAddressBinding objects
     */
    public List<BACnetAddressBinding> getAddressBindings()
    {
        synchronized(this)
        {
            List<BACnetAddressBinding> list = new ArrayList<BACnetAddressBinding>(addrBindings.size());
            list.addAll(addrBindings.values());
            return list;
        }
    }

    /**
     * Clear out the address binding table. Remove all bindings except the
     * server binding.
     */
    public void resetAddressBindings()
    {
        synchronized(this)
        {
            addrBindings.clear();

            //remove any locks that are expired
            cleanUpLockedBindingsWithExpiredLock();

            if (serverBinding != null)
                addrBindings.put(serverBinding.getDevid(), serverBinding); // Carry server binding over
        }
    }
    /**
     * Removes the locked bindings whose lock timer has expired.
     */

    private void cleanUpLockedBindingsWithExpiredLock()
    {
        synchronized (this)
        {
            for(Iterator<Map.Entry<BACnetAddressBinding, CJTimer>> it = lockedAddrBindings.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<BACnetAddressBinding, CJTimer> entry = it.next();

                if (entry.getValue().expired())
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Clear out the network binding table
     */
    public void resetNetworkBindings()
    {
        synchronized(this)
        {
            netBindings.clear();
        }
    }

    /**
     * Add a network address binding to this address binding table
     *
     * @param addr BACnetAddress object to add to network bindings table.
     */
    public void addNetBinding(BACnetRouterAddress addr, boolean fromField)
    {
        synchronized(this)
        {
            // Don't deal with remote bindings for the local network
            if (localNetwork == addr.getNetwork())
                return;

            // Check if existing binding to this network in the bindings table
            Address existing = netBindings.get(addr.getNetwork());

            // If one exists and it is not the same as the one received, don't replace it unless configured to
            // or it is a static binding
            if ( (existing == null  || existing.equals(addr) || replaceBindings) || !fromField)
            {
                ;
            }
            else
            {
                String msg = "Binding exists for network " + addr.getNetwork() + " address " + existing
                    + " Not replacing it with " + addr.toString(MediaType.UNKNOWN);
                    logConflict(msg, 4002);
                return;
            }

            Object oldone = netBindings.put(addr.getNetwork(), addr);

            // if an existing binding existed for this network that had a
            // different address, log that fact.
            if (oldone != null && !oldone.equals(addr))
            {
                String tmpStr = "Binding for network " + ((BACnetAddress) oldone).getNetwork() + " has changed from " +
                                ((Address) oldone).toString(MediaType.UNKNOWN) + " to " + addr.toString(MediaType.UNKNOWN) ;
                // Report at same level as the device address bind conflict. That way it will
                // show up on the console and on the log when the flag is set.
                logConflict(tmpStr, 4002);
            }

            // Notify any waiting clients that a new binding has arrived.
            notify();
        }
    }

    /**
     * Remove a network address binding from this address binding table.
     *
     * @param net network id address binding to remove
     */
    public void removeNetBinding(int net)
    {
        synchronized(this)
        {
            netBindings.remove(net);
        }
    }    

    /**
     * Search address bindings for address object associated with specified network number.
     *
     * @param net network number (ID)
     * @param timeout the time (in seconds) we are willing to wait for it
     * @return Address object for the network.
     */
    public BACnetRouterAddress getNetBinding(int net, int timeout)
    {
        synchronized(this)
        {
            BACnetRouterAddress address = null;

            int count = 0;
            // The timeout counts 1 s waits, not elapsed time; every wakeup, including notify() for
            // an unrelated binding, uses up one step. A timeout of 0 gives a single lookup.
            while ((address = netBindings.get(net)) == null && count < timeout)
            {
                try
                {
                    this.wait(1000);
                }
                catch (InterruptedException ex)
                {
                }
                
                //increment the count to look for timeouts
                count++;
            }

            return address;
        }
    }

    /**
     * Return a list of network bindings
     *
     * @return List containing current BACnetRouterAddress objects
     */
    public List<BACnetRouterAddress> getNetworkBindings()
    {
        synchronized(this)
        {
            List<BACnetRouterAddress> list = new ArrayList<BACnetRouterAddress>(netBindings.size());
            list.addAll(netBindings.values());
            return list;
        }
    }

    /**
     * Clear out the address and network bindings.
     */    
    public void cleanUp()
    {
        resetAddressBindings();
        resetNetworkBindings();
    }

    /**
     * Changes the local network number.
     * @param netNum the new local network number
     */
    public synchronized void setLocalNetworkNumber(int netNum)
    {
        // Bindings already in the table keep their stored network numbers; only later adds are
        // compared with the new value.
        localNetwork = netNum;
    }

}
