/*
 * Equipment node that supports none of the equipment features: no microblocks, no parameter stamp,
 * no access update and no attachment checks. Each method returns an empty list or map, null, false
 * or a constant, so callers get neutral answers instead of exceptions. Parameters always read as
 * in sync.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreCcnEquipmentNode extends CoreEquipmentNode
{
    /**
     * The constructor is protected, unlike the CMnet equipment node's.
     */
    protected CoreCcnEquipmentNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    public void validateAttachment(CoreEquipmentNode driverNode, String equipName) throws EquipmentValidationException
    {
    }

    public void updateAccess(MicroblockOrderHelper mbOrderHelper)
    {
    }

    public int areParametersInSync(CoreNode node)
    {
        return CoreEquipmentNode.PARAMETER_SYNC_GOOD;
    }

    public boolean isMyParStamp(CoreNode node)
    {
        return false;
    }

    public void setParStamp(BaseNode node)
    {
    }

    public String getParStampValue()
    {
        return null;
    }

    public void setParStampValue(String value)
    {
    }

    public List getAllMicroblocks()
    {
        return new ArrayList(0);
    }

    protected List getAdapters(CoreNode mb) throws CoreIllegalOperationException
    {
        return new ArrayList(0);
    }

    public Map getPointDisplayNames() throws CJException
    {
        return new HashMap();
    }

    public Map getEnabledTrendDisplayNames() throws CJException
    {
        return new HashMap();
    }

    public int getDriverMaxCps() throws CJException
    {
        // Returns the constant 100 with no driver check, unlike the CMnet equipment's 59, which is
        // given only after asserting the node is a driver.
        return 100;
    }
}
