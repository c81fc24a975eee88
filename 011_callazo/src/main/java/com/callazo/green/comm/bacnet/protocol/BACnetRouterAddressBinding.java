/*
 * Binds a network number to the router address that reaches it, as a mutable value with equality
 * over both fields.
 */
package com.callazo.green.comm.bacnet.protocol;

public class BACnetRouterAddressBinding {
    int network;
    BACnetRouterAddress address;

    public BACnetRouterAddressBinding() {
    }

    public BACnetRouterAddressBinding(int network, BACnetRouterAddress address) {
        this.network = network;
        this.address = address;
    }

    public boolean equals(Object that) {
        if (! (that instanceof BACnetRouterAddressBinding))
            return false;
        BACnetRouterAddressBinding bthat = (BACnetRouterAddressBinding)that;
        // Compares the network number, then calls address.equals, so address must be set.
        // BACnetRouterAddress defines no equals of its own, so address comparison is whatever
        // BACnetAddress provides.
        return network == bthat.network && address.equals(bthat.address);
    }

    /**
     * Prints as {network=address}, using the router address's own text for the second part.
     */
    public String toString() {
        return "{" + network + "=" + address + "}";
    }

    public int getNetwork() {
        return network;
    }

    public BACnetRouterAddress getAddress() {
        return address;
    }

    public void setNetwork(int n) {
        this.network = n;
    }

    public void setAddress(BACnetRouterAddress a) {
        this.address = a;
    }
}
