/*
 * A BACnet container for Gen5 property groups. It addresses one device with no object id (the null
 * objid becomes -1) and carries a Gen5PropertyGroupSet plus an opaque reuse state and a save flag.
 * Equality and hashing add the property group set to the base fields.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.Gen5PropertyGroupSet;

public class BACnetGen5Container extends BACnetContainer {
    private Gen5PropertyGroupSet propertyGroupSet;
    private Object reuseState;
    private boolean saveRequest;

    public BACnetGen5Container(String sdevid, Gen5PropertyGroupSet propertyGroupSet, boolean saveRequest, Object reuseState) {
        super(sdevid, null);
        this.propertyGroupSet = propertyGroupSet;
        this.saveRequest = saveRequest;
        this.reuseState = reuseState;
    }

    public Gen5PropertyGroupSet getPropertyGroupSet() {
        return propertyGroupSet;
    }

    public Object getReuseState() {
        return reuseState;
    }

    public boolean saveRequest() {
        return saveRequest;
    }

    /**
     * saveRequest and reuseState do not affect equality, so requests that differ only in those
     * fields compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetGen5Container)) return false;
        if (!super.equals(o)) return false;

        BACnetGen5Container that = (BACnetGen5Container) o;

        if (!propertyGroupSet.equals(that.propertyGroupSet)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + propertyGroupSet.hashCode();
        return result;
    }

    /**
     * Only the property group set is shown. The base container's decoded value is not included.
     */
    @Override
    public String toString() {
        return "BACnetGen5Container{" +
                "propertyGroupSet=" + propertyGroupSet +
                '}';
    }
}
