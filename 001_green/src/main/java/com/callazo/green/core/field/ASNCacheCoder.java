/*
 * Builds one aggregate request for cached values and hands the aggregate response back to the
 * requesting nodes. encode writes, for each CachedBACnetAccessMethod specifier, an object id, the
 * owning equipment's program number and the cache item type. decode walks the same list against
 * the response, expecting an object id, an unsigned program number and a value per entry, so both
 * must keep the same order. Values go into each node's transient value string; NULL results return
 * as unsatisfied, and a device reported dead goes on the client's dead list.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ASNCacheCoder extends Coder
{
    private static final CJTrace trace = new CJTrace(ASNCacheCoder.class);
    /**
     * Shared instance returned by getCoder; the class keeps only static fields, so calls share no
     * state.
     */
    private static ASNCacheCoder theCoder = new ASNCacheCoder();

    ASNCacheCoder()
    {
    }

    static public ASNCacheCoder getCoder()
    {
        return theCoder;
    }


    /**
     * @param accessList list of access specifiers, corresponding to asnBuffer values
     * @param buffer ASNBuffer of aggregate response
     * @return list of accessspecs that did not get a valid response your request buffer
     */
    public List decode(List accessList, ASNBuffer buffer) throws CJException
    {
        // Collects specifiers whose entry decoded as null or the text NULL, so the caller can see
        // which items got no cached value.
        List unsatisfiedList = new ArrayList();

        Iterator iter = accessList.iterator();
        while (iter.hasNext())
        {
            // The buffer is checked before the iterator advances. If the buffer runs out first,
            // the remaining specifiers are neither resolved nor added to the unsatisfied list.
            if (buffer.hasMore())
            {
                AccessSpecifier access = (AccessSpecifier) iter.next();

                // A skipped specifier consumes no response entry, so the next specifier is matched
                // against that same entry.
                if (! (access.getAccessMethodSpec() instanceof CachedBACnetAccessMethod)) {
                    if (trace.general)
                        trace.error("Access specifier is not of method type CachedBACnetAccessMethod but of type " +
                            access.getAccessMethodSpec() + ". Skipping this one.");
                    continue;
                }

                CoreNode node = access.getOwner();


                // All three fields are read before any check. A mismatched entry is therefore
                // consumed, and the next specifier is paired with the next entry rather than
                // retried.
                int devid = buffer.decodeObjectId(-1);
                int fb = buffer.decodeUnsigned(-1);
                String value = buffer.decodeAnyIntoString(-1);

                // The owner's device id is stored as a string and converted here so it can be
                // compared with the decoded object id.
                int orgDevid = BACnet.stringToInt(((CoreHWDevice) node.findMyDevice()).getDeviceId());

                if (orgDevid != devid) {
                    if (trace.general)
                        trace.error("Owner node device id " + BACnet.intToString(orgDevid) + " does not " +
                                "match device id (" + BACnet.intToString(devid) + ") returned in list.  " +
                                "Items might not be in the same order as our list. ");
                    continue;
                }

                int orgFb = ((CoreEquipmentNode) node.findMyEquipment()).getProgramNumber();
                if (orgFb != fb) {
                    if (trace.general)
                        trace.error("Fb " + fb + " does not match equipment number of node " + node + ".  " +
                            "Items might not be in the same order as our list. ");
                    continue;
                }

                // Null or NULL marks the item unsatisfied. A value beginning with DE AD clears the
                // node's transient value and puts the device on the dead list. Anything else is
                // stored as the node's transient value.
                if (value == null || value.equals("NULL"))
                    unsatisfiedList.add(access);
                else if (value.startsWith("DE AD"))
                {
                    node.setTransientValueString(null);

                    // mark it dead
                    BACnetClientService client =
                            (BACnetClientService) ConnectionManager.getConnectionSession(node).getConnection().
                                    getClientService();

                    // The dead-list entry lasts for the deadlist.timeout property, or 30000 when
                    // unset, and carries a no-response exception as its reason.
                    int timeOut = Core.getIntProperty("deadlist.timeout", 30000);
                    client.getClientHelper().getDeadList().putDevice(
                            devid,
                            timeOut,
                            new CommNoResponseException("Cache router has not received colors from module."));
                }
                else
                {
                    node.setTransientValueString(value);
                }
            }
            else
            {
                if (trace.general)
                    trace.error("Buffer emptied before our accessList did.");
                break;
            }
        }
        return unsatisfiedList;
    }

    /**
     * @param accessList list of access specifiers, to build the request buffer from
     * @return asnbuffer of all request items for this list 
     */
    public ASNBuffer encode(List accessList) throws CJException
    {
        // The initial size allows 15 per specifier, so four specifiers give 60; specifiers skipped
        // below still count toward it.
        ASNBuffer buffer = new ASNBuffer(accessList.size() * 15);
        Iterator iter = accessList.iterator();
        while (iter.hasNext())
        {
            AccessSpecifier access = (AccessSpecifier) iter.next();
            Object spec = access.getAccessMethodSpec();
            if (! (spec instanceof CachedBACnetAccessMethod))
                continue;
            CachedBACnetAccessMethod amethodSpec = (CachedBACnetAccessMethod) spec;
            int itemType = amethodSpec.getCacheItemType();
            int devid = access.getDeviceAsInt();
            // The program number comes from the equipment above the owner node, the same source
            // decode checks the response against.
            int fb = ((CoreEquipmentNode) access.getOwner().findMyEquipment()).getProgramNumber();

            // Now append it to our big buffer...
            buffer.encodeObjectId(-1, devid);
            buffer.encodeUnsigned(-1, fb);
            // Each request entry ends with the item type, where a response entry ends with a
            // value.
            buffer.encodeUnsigned(-1, itemType);
        }
        return buffer;
    }
}
