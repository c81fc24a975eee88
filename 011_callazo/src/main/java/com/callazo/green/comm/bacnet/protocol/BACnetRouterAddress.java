/*
 * Extends a BACnet address with router status and performance numbers, both 0 until set.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.comm.MediaType;

public class BACnetRouterAddress extends BACnetAddress {
    int status = 0;
    int performance = 0;

    public BACnetRouterAddress() {
    }

    public BACnetRouterAddress(int net, byte[] mac, int status, int performance) {
        super(net, mac);
        this.status = status;
        this.performance = performance;
    }

    /**
     * The text comes from the base address formatted with MediaType.UNKNOWN; status and
     * performance are not included.
     */
    public String toString() {
        String str = super.toString(MediaType.UNKNOWN);
        StringBuffer s = new StringBuffer(str);
        return s.toString();
    }

    public int getStatus() {
        return status;
    }

    public int getPerformance() {
        return performance;
    }

    public void setStatus(int i) {
        this.status = i;
    }

    public void setPerformance(int i) {
        this.performance = i;
    }
}
