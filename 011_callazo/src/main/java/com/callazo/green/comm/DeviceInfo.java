/*
 * Holds a device's limits for message exchanges: the largest APDU, whether it can receive
 * segmented messages, and how many segments it accepts. The defaults come from entries of the
 * BACnet translation tables, and only the three-argument constructor marks the values verified.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.BACnet;

public class DeviceInfo {
    private int maxPathAPDU = BACnet.maxResponseTranslationArray[3];
    private boolean canReceiveSegments = false;
    private int maxSegmentsAccepted = BACnet.maxSegsTranslationArray[0];
    private boolean verified = false;

    public DeviceInfo() {
     // all values set to defaults
    }

    public DeviceInfo(int maxAPDU, boolean segmentation, int maxSegs) {
        this.maxPathAPDU = maxAPDU;
        this.canReceiveSegments = segmentation;
        this.maxSegmentsAccepted = maxSegs;
        // isVerified therefore tells callers whether these values were supplied rather than left
        // at the table defaults.
        verified = true;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getMaxAPDU() {
        return maxPathAPDU;
    }

    public int getMaxSegmentsAccepted() {
        return maxSegmentsAccepted;
    }

    public boolean isSegmentationSupported() {
        return canReceiveSegments;
    }
}
