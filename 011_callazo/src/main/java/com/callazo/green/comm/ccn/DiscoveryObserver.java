package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CancelMechanism;

/**
 * Implementations of this interface can receive updates and respond to them at certain points during a discovery process.
 */
public interface DiscoveryObserver extends CancelMechanism
{
    /**
     * Called when discovery starts
     */
    public abstract void start();

    /**
     * Report an attempt on the given object, in preparation for subsequent calls to
     * {@link #failed(Object, String)} or {@link #complete()}
     *
     * @param objectName an object to add
     */
    public abstract void attempt(Object objectName);

    /**
     * Update the observer with a message.
     * @param message message describing the data elements
     * @throws com.callazo.green.common.CJException when invocation is forced to stop
     */
    public abstract void update(Object message) throws CJException;

    /**
     * Update the observer with the path and data to be updated if "Apply Changes" is clicked by the user
     *
     * @param path A path to instance / key where data is written
     * @param updatedData new data
     * @throws com.callazo.green.common.CJException when invocation is forced to stop
     */
    public abstract void updateOnApplyChanges(String path, Object updatedData) throws CJException;

    /**
     * Update the observer with a failure and an optional error detail
     * @param reason reason of the failure
     * @param extraInfo optional extra information
     */
    public abstract void failed(Object reason, String extraInfo);

    /**
     * Notify observer that discovery is complete
     */
    public abstract void complete();


    /**
     * Updates the notifier with a message and objects to resolve the produced output
     * @param messageId a message identifier
     * @param args arguments to place in the message
     * @param alertUser whether the user should be alerted
     */
    public abstract void notifyUser(String messageId, Object[] args, boolean alertUser);

    /**
     * Notify the user of a full or overfull table
     * @param addr address
     * @param limitsResults limits results
     */
    public abstract void notifyOfReachingLimit(CcnAddress addr, SystemLimitsCheckResult limitsResults);

    /**
     * Report some progression
     * @param elements the number of elements
     * @param count a count
     */
    public abstract void reportProgress(int elements, int count);

    /**
     * Returns an observer to use for discovering the tables of the given master.
     */
    public DiscoveryObserver startTableDiscovery(Object master);
	
    /**
     * The bus and element arguments identify what discovery should skip.
     */
    public void skipBus(int bus);
	
    public void skipElement(int bus, int element);

    /**
     * The int returned here and the array returned by getDeviceAddress scope which devices
     * discovery covers.
     */
    public int getEntireBus();

    public int[] getDeviceAddress();

    /**
     * Reports a device that discovery passed over, together with a message.
     */
    public void skippedDevice(Object message);
}
