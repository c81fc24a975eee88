/*
 * Answers a Who-Has request for the local device. If the request gives an instance range and the
 * device's own instance lies outside it, nothing is sent. Otherwise the object is sought by
 * identifier (tag 2) or by name (tag 3), checking the device itself before its other local
 * objects. On a match, the found id and name are stored in the fields and an I-Have is broadcast.
 * With neither tag, or with no match, the method returns without replying.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

public class WhoHasServiceExecute implements IBACnetServiceExecutor
{

    private static final CJTrace trace = new CJTrace(WhoHasServiceExecute.class);
    /**
     * Each match path sets both of these fields before the I-Have is sent.
     */
    private int found_objid = -1;
    private String found_name = "";
    @Override
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {

        int devid = server.getDevice().getObjid();
        int instance = BACnet.getObjidInstance(devid);

        if (trace.verbose)
            trace.info("Who-Has: ");

        /* can have an optional instance range which further specifies this Who-has */
        if (p.isContext(0))
        {
            // The limits are inclusive: with low 1 and high 50, instance 50 replies and instance
            // 100 does not. Tag 1 is read directly after tag 0, without its own presence check.
            int low_limit = p.decodeUnsigned(0);
            int high_limit = p.decodeUnsigned(1);

            if (trace.verbose)
                trace.info("low_limit=" + low_limit + " high_limit=" + high_limit + " ");

            if ((instance > high_limit) || (instance < low_limit))
            {
                if (trace.verbose)
                    trace.info("(not in range)");
                return;
            }
        }

        /* must supply a single object id or a textual name for a single object */

        if (p.isContext(2))
        {
            int objid = p.decodeObjectId(2);
            // The device's own id is matched here, before the search among local objects.
            if (objid == devid)
            {
                found_objid = devid;
                found_name = server.getDevice().getName();
            }
            else
            {
                IBACnetObject object_found = server.getDevice().getLocalObject(objid);
                if (object_found == null)
                    return;

                found_objid = object_found.getObjid();
                found_name = object_found.getName();
            }
        }
        else
        if (p.isContext(3))
        {
            String objectname = p.decodeCharacterString(3);
            if (objectname == null)
                return;

            // The comparison is case-sensitive, and the device name is tried before other objects.
            if (objectname.equals(server.getDevice().getName()))
            {
                found_objid = devid;
                found_name = server.getDevice().getName();
            }
            else
            {
                IBACnetObject object_found = server.getDevice().getLocalObjectByName(objectname);
                if (object_found == null)
                    return;

                found_objid = object_found.getObjid();
                found_name = object_found.getName();
            }
        }
        else
        {
            if (trace.verbose)
                trace.info("(No criteria specified)");
            return;
        }

        // Network 65535 is the BACnet global broadcast network. With a null MAC, the I-Have goes
        // to every network rather than only back to the asker.
        p.setDestinationAddress(new BACnetAddress(65535, null));
        server.getDevice().sendIHaveResponse(p, found_objid, found_name, server);
    }
}
