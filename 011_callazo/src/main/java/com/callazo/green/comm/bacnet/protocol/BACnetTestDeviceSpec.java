/*
 * Device spec for tests that adds one extra property, PROPID_MYSTRARRAY, held as a list of
 * strings, and hands every other property id to BACnetDeviceSpec for encoding and decoding.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

import java.util.ArrayList;
import java.util.List;

public class BACnetTestDeviceSpec extends BACnetDeviceSpec
{
	// Test-only property
	public static final short PROPID_MYSTRARRAY  = 9999;
	private List<String> strArray = new ArrayList<String>();
	/**
	 * getAllPropids appends these ids after the parent's list, but the required and optional lists
	 * stay the parent's, so the test property appears in neither.
	 */
	private short[] myProps = { PROPID_MYSTRARRAY };

    public BACnetTestDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding)
    {
        super(instance, name, publicVendorId, addrBinding);
    }

    /**
     * Return all property ids, including the test ones.
     */
    public short[] getAllPropids()
    {
    	short[] parentProps = super.getAllPropids();
    	
    	short[] allProps = new short[parentProps.length + myProps.length];
        System.arraycopy(parentProps, 0, allProps, 0, parentProps.length);
        System.arraycopy(myProps, 0, allProps, parentProps.length, myProps.length);
    	
        return allProps;
    }

    /**
     * Return list of defined required properties.
     */
    public short[] getRequiredPropids()
    {
    	return super.getRequiredPropids();
    }
    
    /**
     * Return list of defined optional properties.
     */
    public short[] getOptionalPropids()
    {
    	return super.getOptionalPropids();
    }
    
    
    public void encodeProperty(BACnetPacket p, int propid, int index)
    	throws CommException
    {
        switch (propid)
        {
            case PROPID_MYSTRARRAY:           					// Character String Array R
        		// Writes each stored string in list order as a character string with tag argument
        		// -1; an empty list writes nothing.
        		for (int i=0;i<strArray.size();i++)
        			p.encodeCharacterString(-1, strArray.get(i), (byte) 0);
                break;
            default:
                super.encodeProperty(p, propid, index);
                break;
        }
        
        // Any index other than -1 raises property-is-not-an-array unless the id is 76. The check
        // runs after the value is encoded, for every property id including the test one.
        if (index != -1 && propid != 76)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid, propid, index, -1);

    }

    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {
    	String str;
    	switch (propid)
        {
            case PROPID_MYSTRARRAY:        //  Character String Array R
        		// With an index, the decoded string is inserted at that position and later entries
        		// shift up; List.add throws if the index is greater than the current size.
        		if (index != -1)
        		{
        			str = p.decodeCharacterString(-1);
        			strArray.add(index, str);
        		}
        		else
        		{
        			// Without an index the whole list is replaced: it is cleared, then strings are
        			// read until closing tag 3.
        			strArray.clear();
        			/* Read strings until the closing tag 3 */
                    while (!p.getAsnBuffer().isClose(3))
                    {
            			str = p.decodeCharacterString(-1);
            			strArray.add(str); 
                    }
            	}
            	break;
            default:
                super.decodeProperty(p, propid, index, priority);
                break;
        }

    }
	


}
