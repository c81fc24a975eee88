/*
 * Color node that is not part of an equipment's own tree. setupAttributes ties it to an equipment
 * and sets color-cache access attributes. Equipment and device lookups then go through that
 * equipment instead of the node's position.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;

public class CoreCachedEnumNode extends CoreEnumeratedNode
{
    /**
     * Stays null until setupAttributes runs; until then findMyEquipment throws.
     */
    private CoreEquipmentNode myEqNode = null;

    public CoreCachedEnumNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    public CoreNode findMyEquipment() throws CoreNotFoundException
    {
        if (myEqNode == null)
            throw new CoreNotFoundException("Not associated with an equipment yet");
        // A deleted equipment gives CoreNodeDeletedException rather than a stale reference.
        if (myEqNode.getMarkedForDelete())
            throw new CoreNodeDeletedException("Associated equipment has been deleted");
        return myEqNode;
    }

    public CoreNode findMyDevice() throws CoreNotFoundException
    {
        return findMyEquipment().findMyDevice();
    }

    /**
     * Any CJDataValueException is swallowed, so a failing attribute leaves the rest of the setup
     * unapplied. The equipment link is set first and still holds.
     */
    void setupAttributes(CoreEquipmentNode eqNode)
    {
        myEqNode = eqNode;
        try {
            setFlag(IS_UPLOADED, true);
            setAttribute(ACCESS, "stat,1,normal,0,0;bfile,-1,?,?,74");
            setAttribute(CACHE_ACCESS, "color");
            setAttribute(DEFINITION, "$dbcd/cjcolors");
            setHasUserChangedValue(false);
        } catch (CJDataValueException e) {
            // ignore
        }
    }
}
