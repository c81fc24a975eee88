/*
 * Real-valued node held in the session's tmp tree as an equipment's prime value. setupAttributes
 * ties it to an equipment and sets its access attributes. Equipment and device lookups then go
 * through that equipment instead of the tree.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

public class CoreCachedRealNode extends CoreRealNode
{
    /**
     * Null until setupAttributes runs, and findMyEquipment throws while it is null.
     */
    private CoreEquipmentNode myEqNode = null;

    public CoreCachedRealNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    public CoreNode findMyEquipment() throws CoreNotFoundException
    {
        if (myEqNode == null)
            throw new CoreNotFoundException("Not associated with an equipment yet");
        if (myEqNode.getMarkedForDelete())
            throw new CoreNodeDeletedException("Associated equipment has been deleted");
        return myEqNode;
    }

    public CoreNode findMyDevice() throws CoreNotFoundException
    {
        return findMyEquipment().findMyDevice();
    }

    /**
     * Equipment in category 256 gets the bfile access string; all other equipment gets the cmnet
     * one. The cache access is "rprime;0" in both cases. A CJDataValueException from any step is
     * ignored.
     */
    void setupAttributes(CoreEquipmentNode eqNode)
    {
        myEqNode = eqNode;
        try {
            setFlag(IS_UPLOADED, true);
            //set access based on equipment
            if(eqNode.isInCategory(256))
                setAttribute(ACCESS, "stat,4,normal,0,0;bfile,-1,?,?,76");
            else
                setAttribute(ACCESS, "stat,0,normal,0,0;cmnet,?,?,?,?,0");
            setAttribute(CACHE_ACCESS, "rprime;0");
            setHasUserChangedValue(false);
        } catch (CJDataValueException e) {
            // ignore
        }
    }
}
