package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

/**
 * Container class used with readPropertyMultiple.  Contains list of property value pairs for a given object.
 */
public class BACnetObjectPropertyContainer extends BACnetContainer {


    /**
     * Holds property containers that all share this container's device and object id, with no
     * duplicates.
     */
    List<BACnetPropertyContainer> valuePairList;

    /**
     * @param sdevid String representation of the Device ID
     * @param sobjid String representation of the Object ID
     */
    public BACnetObjectPropertyContainer(String sdevid, String sobjid) {
        super(sdevid, sobjid);
        valuePairList = new ArrayList<BACnetPropertyContainer>();
    }

    /**
     * Add a value pair to this BACnetObjectPropertyContainer.  Duplicate value pairs are not added to the list.
     *
     * @param vp BACnetPropertyContainer to be added
     * @return true if the value pair was successfully added
     * @throws com.callazo.green.common.CJException
     *          if the given container's devid or objid does not match this devid or objid
     */
    public boolean addValuePair(BACnetPropertyContainer vp) throws CJException {
        //check for duplicates
        if (valuePairList.contains(vp))
            return false;
        //Check for Device ID and Object ID consistency
        if (vp.getDevid() != this.getDevid()) {
            throw new CJException("Device ID for given value pair does not match this container.");
        }
        if (vp.getObjid() != this.getObjid()) {
            throw new CJException("Object ID for given value pair does not match this container.");
        }
        //If the above checks fail, an exception is thrown, otherwise the value is added to the list
        return valuePairList.add(vp);
    }

    public List<BACnetPropertyContainer> getValuePairList() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<BACnetPropertyContainer>(valuePairList);
    }

    /**
     * Adds up each property's encoded size to estimate the request length for the whole object.
     */
    public int getPropertySize() {
        int size = 0;
        for ( BACnetPropertyContainer pc : valuePairList)   {
            size += pc.getEncodedSize();
        }

        return size;
    }

}
