/*
 * Pairs a reject reason number with the router address binding it concerns, as a mutable value
 * with setters and with equality over both fields.
 */
package com.callazo.green.comm.bacnet.protocol;

public class BACnetRejectMessage {
    int reason;
    BACnetRouterAddressBinding binding;

    public BACnetRejectMessage() {}

    public BACnetRejectMessage(int reason, BACnetRouterAddressBinding binding) {
        this.reason = reason;
        this.binding = binding;
    }

    public boolean equals(Object that) {
        if (! (that instanceof BACnetRejectMessage))
            return false;
        BACnetRejectMessage bthat = (BACnetRejectMessage)that;
        // The reason is compared first; the binding comparison then calls binding.equals, so this
        // object's binding must be set.
        return reason == bthat.reason && binding.equals(bthat.binding);
    }

    public String toString() {
        return "{Reject: reason: " + reason + ", for: " + binding + '}';
    }

    public int getReason() {
        return reason;
    }

    public BACnetRouterAddressBinding getBinding() {
        return binding;
    }

    public void setReason(int r) {
        this.reason = r;
    }

    public void setBinding(BACnetRouterAddressBinding b) {
        this.binding = b;
    }
}
