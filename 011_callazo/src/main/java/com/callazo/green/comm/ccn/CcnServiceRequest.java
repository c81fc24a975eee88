/*
 * Carries one bus operation to the request processor, tagged with one of the type codes below;
 * construction passes straight to CJServiceRequest.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class CcnServiceRequest extends CJServiceRequest
{
    /**
     * CcnServiceHelper passes one of these codes as the request type for each operation it sends.
     */
    public static final int TYPE_READ_TABLE_BLOCK = 100;
    public static final int TYPE_WRITE_TABLE_BLOCK = 101;
    public static final int TYPE_READ_VARIABLE = 102;
    public static final int TYPE_WRITE_VARIABLE = 103;
    public static final int TYPE_AUTO_VARIABLE = 104;
    public static final int TYPE_READ_OBJECT_DATA = 105;
    public static final int TYPE_CHANGE_TABLE_NAME = 106;
    public static final int TYPE_WRITE_ROUTE_TABLE = 107;
    public static final int TYPE_READ_LIST = 108;


    public CcnServiceRequest(int type, int priority, Object args, CJServiceCallback cb)
    {
        super(type, priority, args, cb);
    }
}
