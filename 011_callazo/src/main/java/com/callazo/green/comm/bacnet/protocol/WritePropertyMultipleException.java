/*
 * Carries one failed write from a WritePropertyMultiple request. It keeps the object, property and
 * array index so the failing element can be reported.
 */
package com.callazo.green.comm.bacnet.protocol;

/**
 * Class to pass WriteProperty Exceptions to the WritePropertyMultiple Service
 */
public class WritePropertyMultipleException extends BACnetErrorException
{
    int objid, propid, index;

    public WritePropertyMultipleException(int reason, int objid, int propid, int index)
    {
        // The single reason value is split into an error class and an error code by static lookups
        // in the base class.
        super(BACnetErrorException.getErrorClassEnum(reason), BACnetErrorException.getErrorCodeEnum(reason), null, -1, objid, propid, index, -1);
        this.objid = objid;
        this.propid = propid;
        this.index = index;
    }

    public int getObjid()
    {
        return objid;
    }

    public int getPropid()
    {
        return propid;
    }

    public int getIndex()
    {
        return index;
    }
}
