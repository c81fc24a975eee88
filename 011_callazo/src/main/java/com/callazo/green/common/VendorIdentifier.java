/*
 * Maps product family keys to vendors; each constant holds a numeric vendor code from ID and a set
 * of lowercase family keys.
 */
package com.callazo.green.common;

import com.callazo.green.common.foundation.permissions.VendorId;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An enum to hold the possible vendors and the device families that are associated with them.
 */
public enum VendorIdentifier {
    alc(ID.ALC_AND_OEM,new HashSet<String>(Arrays.asList("wc","ap","ee"))),
    liebert(ID.LIEBERT,new HashSet<String>(Arrays.asList("ss"))),
    carrier(ID.CARRIER,new HashSet<String>(Arrays.asList("cv","iv","pv","fa","id"))),
    /**
     * oem shares ALC_AND_OEM with alc, so getVendorId cannot tell these two apart.
     */
    oem(ID.ALC_AND_OEM,new HashSet<String>(Arrays.asList("oe","od")));

    private int vendorId;
    private Set<String> familyKeys;

    VendorIdentifier(int vendorId,Set<String> familyKeys){
        this.vendorId = vendorId;
        this.familyKeys = familyKeys;
    }

    /**
     * Lowercases the family key and returns the first constant, in declaration order, whose set
     * contains it; an unlisted key throws RuntimeException.
     */
    public static VendorIdentifier findByFamily(CJProduct.Family family){
        String key = family.getKey();
        for(VendorIdentifier vendorIdentifier: values()){
            if(vendorIdentifier.getFamilyKeys().contains(key.toLowerCase()))
                return vendorIdentifier;
        }
        throw new RuntimeException("Unknown product key: " + key);

    }

    public int getVendorId() {
        return vendorId;
    }


    public Set<String> getFamilyKeys() {
        return familyKeys;
    }

    public static VendorIdentifier convert(VendorId vendorId){
        VendorIdentifier[] values = values();
        for (VendorIdentifier value : values) {
            // Matches on the constant's name, such as "carrier", not on its numeric code; returns
            // null when no name equals the id.
            if (value.name().equals(vendorId.getId())) return value;
        }
        return null;
    }

    public static class ID {
        public static int ALC_AND_OEM = 0x18;
        public static int CARRIER = 0x10;
        public static int LIEBERT = 0x38;
    }

}
