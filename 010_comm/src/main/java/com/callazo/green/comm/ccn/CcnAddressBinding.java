package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.common.CJException;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

/**
 * Bundles a comm Address and a CCN bus number to be used in bindings maps.
 */
public class CcnAddressBinding {

    /**
     * Stored as a signed byte; callers compare it as unsigned, so bus 200 reads back here as -56.
     */
    private byte bus;
    private Address address;
    private Address natAddress;

    public CcnAddressBinding(byte bus, Address address) {
        this.bus = bus;
        this.address = address;
    }

    public CcnAddressBinding(byte bus, Address address, Address natAddress) {
        this.bus = bus;
        this.address = address;
        this.natAddress = natAddress;
    }

    public byte getBus() {
        return bus;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * If this binding is NAT, this method will return the NAT address, otherwise the regular address will
     * be returned.  This should be used when constructing packets to be sent to the CCN device.
     *
     * @return either the NAT or regular Address used in this binding.
     */
    public Address getDestinationAddress() {
        return isNat() ? getNatAddress() : getAddress();
    }

    public Address getNatAddress() {
        return natAddress;
    }

    public boolean isNat() {
        return natAddress != null;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CcnAddressBinding)) return false;

        final CcnAddressBinding that = (CcnAddressBinding) o;

        if (bus != that.bus) return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (natAddress != null ? !natAddress.equals(that.natAddress) : that.natAddress != null) return false;

        return true;
    }

    public int hashCode() {
        // Uses the signed bus value, consistent with equals which also compares the raw byte.
        int result = bus;
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (natAddress != null ? natAddress.hashCode() : 0);
        return result;
    }

    public boolean containsBus(int testBus) {
        // Masks to 0..255 so buses above 127 match their int form.
        return testBus == (bus &0xFF); // convert up to non signed
    }

    public String getAddressString() throws CJException {
        // Throws NullPointerException when the binding has no address.
        return CJCommUtility.createSimpleMacAddressString(address.getMacAddress(), MediaType.BACNET_IP);
    }

    public String getSubnetMask() {
        return "255.255.255.0";
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(10);
        // Printed unsigned, then the NAT address, if any, before the regular one.
        buf.append(bus & 0xFF);
        if (natAddress != null) {
            buf.append("-->");
            buf.append(natAddress.toString(MediaType.BACNET_IP));
        }
        buf.append("-->");
        buf.append(address.toString(MediaType.BACNET_IP));
        return buf.toString();
    }

}
