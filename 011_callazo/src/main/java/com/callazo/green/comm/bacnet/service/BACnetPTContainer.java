package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Buffer;

/**
 * Basic container for ConfirmedPrivateTransfer calls
 */
public class BACnetPTContainer extends BACnetContainer {
    int serviceNumber;
    boolean confirmed = true;

    /**
     * Constructor
     *
     * @param sdevid        String representation of the Device ID and Object ID for database consistency
     * @param serviceNumber int value of the service number
     * @param buffer        Buffer object containing the raw data
     * @param confirmed     boolean representing confirmed or unconfirmed private tranfer
     */
    public BACnetPTContainer(String sdevid, int serviceNumber, Buffer buffer, boolean confirmed) {
        // A private transfer has no object id of its own, so the device id string is passed as
        // both ids.
        super(sdevid, sdevid);
        this.serviceNumber = serviceNumber;
        super.setBuffer(buffer);
        this.confirmed = confirmed;
    }

    /**
     * Constructor with confirmed default
     *
     * @param sdevid        String representation of the Device ID and Object ID for database consistency
     * @param serviceNumber int value of the service number
     * @param buffer        Buffer object containing the raw data
     */
    public BACnetPTContainer(String sdevid, int serviceNumber, Buffer buffer) {
        this(sdevid, serviceNumber, buffer, true);
    }

    public int getServiceNumber() {
        return serviceNumber;
    }

    public String toString() {
        return super.toString() + " ServiceNumber=" + serviceNumber;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BACnetPTContainer))
            return false;
        if (super.equals(obj)) {
            BACnetPTContainer that = (BACnetPTContainer) obj;
            return this.serviceNumber == that.serviceNumber;
        }
        return false;
    }

    /**
     * Mixes in the service number so the hash agrees with equals. For example, a base hash of 5
     * and service 2 give 37*5+2 = 187.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 37 * result + serviceNumber;
        return result;
    }

}
