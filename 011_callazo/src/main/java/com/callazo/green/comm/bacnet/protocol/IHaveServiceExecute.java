/*
 * Processes an I-Have message by decoding the device id, object id and object name into a
 * BACnetObjectBinding, storing it on the device and then notifying I_HAVE listeners with the same
 * binding.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.common.CJTrace;

public class IHaveServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(IHaveServiceExecute.class);

    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
        BACnetObjectBinding objbind = new BACnetObjectBinding();
        objbind.devid = p.decodeObjectId(-1);
        objbind.objid = p.decodeObjectId(-1);
        objbind.name = p.decodeCharacterString(-1);
        if (trace.verbose)
        {
            trace.info("I-Have:  devid=" + BACnetDebug.tsObjid(objbind.devid) + " objid=" + BACnetDebug.tsObjid(objbind.objid) + " name=" + objbind.name);
        }
        // The binding is stored before listeners are notified, so they already see it.
        server.getDevice().addObjectBinding(objbind);
        server.getDevice().notifyListeners(StackListener.I_HAVE, objbind);
    }
}
