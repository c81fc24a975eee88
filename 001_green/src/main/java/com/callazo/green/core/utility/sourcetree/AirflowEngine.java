/*
 * Points a child's airflow microblock at its parent's device, program object and static pressure
 * object. applyHelper gathers the three identifiers from the parent and checks the child
 * microblock's type, then, only when asked to set, writes them into the child's flow_tab through
 * setAirflowVals. doesApply runs the same path without setting, so it reports whether the
 * structure fits rather than what is stored. clear and unapply write empty values into the same
 * three flow_tab children.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

class AirflowEngine extends RuleEngine
{
    /**
     * Reference names of the three flow_tab children that receive the device, program and static
     * pressure identifiers.
     */
    private final static String PROGRAM_IDENTIFIER = "pp_object_identifier";
    private final static String DEVICE_IDENTIFIER = "pp_device_identifier";
    private final static String STATIC_PRESSURE_IDENTIFIER = "as_object_identifier";

    AirflowEngine(Rule rule)
    {
        super(rule);
    }

    @Override
    boolean apply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        return applyHelper(parent, child, true);
    }

    @Override
    boolean clear(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        CoreNode childAirflow = getAirflowMB(child);

        try
        {
            return setAirflowVals(childAirflow, null, null, null, false);
        }
        catch(CoreNotFoundException e)
        {
            String msg = "Child airflow microblock has wrong structure: " + e.getMessage();
            throw new DoesNotApplyException(msg);
        }
    }

    @Override
    boolean unapply(CoreEquipmentNode parent, CoreEquipmentNode child) throws DoesNotApplyException
    {
        // Because doesApply only checks structure, this clears whenever parent and child fit the
        // rule, whatever values the child holds.
        if (doesApply(parent, child))
            return clear(parent, child);
        return false;
    }

    @Override
    boolean doesApply(CoreEquipmentNode parent, CoreEquipmentNode child)
    {
        try
        {
            applyHelper(parent, child, false);
            return true;
        }
        catch(DoesNotApplyException e)
        {
            return false;
        }
    }

    /**
     * Resolves every lookup before writing, so a missing device, a missing program object or a
     * non-BACnet parent object fails with DoesNotApplyException and leaves the child untouched;
     * with doSet false it returns false once the lookups succeed.
     */
    private boolean applyHelper(CoreEquipmentNode parent, CoreEquipmentNode child, boolean doSet) throws DoesNotApplyException
    {
        CoreNode parentStaticPressure = getParentMicroblock(parent);
        CoreNode childAirflow = getAirflowMB(child);

        String devId, progId;

        try
        {
            devId = getDevId(parent);
            progId = null;
        }
        catch(CoreNotFoundException e)
        {
            String msg = "\"" + parent.getDisplayName() + "\" is not attached to a device!";
            throw new DoesNotApplyException(msg);
        }
        try
        {
            progId = getObjId(parent.getChild("program"));
        }
        catch(CoreNotFoundException e)
        {
            throw new DoesNotApplyException("Parent does not have a program object");
        }
        String statPresID = getObjId(parentStaticPressure);

        if (doSet)
        {
            try
            {
                return setAirflowVals(childAirflow, devId, progId, statPresID, true);
            }
            catch(CoreNotFoundException e)
            {
                String msg = "Child airflow microblock has wrong structure: " + e.getMessage();
                throw new DoesNotApplyException(msg);
            }

        }
        return false;
    }

    private String getObjId(CoreNode objNode) throws DoesNotApplyException
    {
        // 16384: BACnet object category
        if (objNode.isInCategory(16384))
            return ((CoreBACnetObjectNode) objNode).getRawObjectId();
        throw new DoesNotApplyException("Parent microblock is not a BACnet object");
    }

    /**
     * Builds the device identifier as "8:" followed by the device number, so device 1234 gives
     * "8:1234"; applyHelper treats a CoreNotFoundException here as no attached device.
     */
    private String getDevId(CoreNode eqNode) throws CoreNotFoundException
    {
        CoreHWDevice devNode = (CoreHWDevice)eqNode.findMyDevice();
        return "8:" + devNode.getDeviceNumber();
    }

    private CoreNode getAirflowMB(CoreEquipmentNode childEq) throws DoesNotApplyException
    {
        CoreNode childMB = getChildMicroblock(childEq);
        // 270: airflow microblock node type
        if (childMB.getNodeType() != 270)
            throw new DoesNotApplyException("Child is not an Airflow micrblock");
        return childMB;
    }

    /**
     * Fetches flow_tab and its three identifier children first, so a missing one throws
     * CoreNotFoundException before anything is written. The non-short-circuit |= makes every write
     * run, and the result is true if any value changed.
     */
    private boolean setAirflowVals(CoreNode airflowMB, String devId, String progId, String statPresID, boolean doSet) throws CoreNotFoundException
    {
        CoreNode flowTab = airflowMB.getChild("flow_tab");
        CoreNode devID = flowTab.getChild(DEVICE_IDENTIFIER);
        CoreNode progObj = flowTab.getChild(PROGRAM_IDENTIFIER);
        CoreNode statPresObj = flowTab.getChild(STATIC_PRESSURE_IDENTIFIER);

        boolean changed = false;
        if (doSet)
        {
            changed |= setToolLockValue(devID, devId);
            changed |= setToolLockValue(progObj, progId);
            changed |= setToolLockValue(statPresObj, statPresID);
        }
        else
        {
            changed |= clearToolLockValue(devID, "");
            changed |= clearToolLockValue(progObj, "");
            changed |= clearToolLockValue(statPresObj, "");
        }

        return changed;
    }
}
