package com.callazo.green.core.data;

import com.callazo.green.comm.Buffer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CoreCcnHWDevice extends CoreHWDevice
{
    private static final CJTrace trace = new CJTrace(CoreCcnHWDevice.class);

    public CoreCcnHWDevice(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    public String getDeviceType(boolean forDisplay)
    {
        return "ccn";
    }

    @SuppressWarnings("unchecked")
    public List getEquipment(boolean includeDriver)
    {
        // node type 71: control links to the equipment
        List ctrlLinks = getChildrenByType((short) 71);
        // The list is sized for the control links only, so adding the driver may grow it once.
        List equipments = new ArrayList(ctrlLinks.size());

        Iterator iterator = ctrlLinks.iterator();
        while (iterator.hasNext())
        {
            // Every child of type 71 is assumed to be a CoreNode with a TARGET; a link without one
            // is an integrity error, not a skipped entry.
            CoreNode link = (CoreNode)iterator.next();
            try
            {
                equipments.add(link.getCoreNodeAttribute(CoreNode.TARGET));
            } catch (CoreNotFoundException e)
            {
                throw new CoreIntegrityException("Cannot find equipment for control link \"" + link.getFullPath() +
                        "\"", e);
            }
        }

        // The driver is appended after all equipment, so it is always the last element when
        // requested.
        if (includeDriver)
            equipments.add(getExpectedChild(RefName.DRIVER));

        return equipments;
    }

    public int getMacAddress()
    {
        return  getIntAttribute(MAC_ADDRESS);
    }

    public int getBusNumber()
    {
        // Assumes the parent is a CoreNetwork; any other parent throws ClassCastException.
        return ((CoreNetwork)getParent()).getNetworkNumber();
    }

    /**
     * Check if this ccn is a router.
     *
     * @return true if this is a router
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isRouter()
    {
        // node type 601 is the ccn router
        return getNodeType() == 601;
    }

    public String getModelNumber()
    {
        return getAttribute(MODEL_NUMBER,"");
    }

    public boolean isMarkedForDiscovery()
    {
        return getBooleanAttribute(NEEDS_DISCOVERY, false);
    }

    /**
     * @return The CoreNode for this ccn device's driver_info.
     * @throws CoreNotFoundException If the driver_info cannot be found.
     */
    public CoreNode getDriverInfoNode() throws CoreNotFoundException{
        // Walks driver child, its DEFINITION, then that node's DEFINITION; any missing step throws
        // CoreNotFoundException.
        CoreNode defNode = getChild("driver").getCoreNodeAttribute(DEFINITION);
        CoreNode baseNode = defNode.getCoreNodeAttribute(DEFINITION);
        return baseNode.getChild("driver_info");
    }

    /**
     * Endian-ness is not included in the ccn device type.
     * Therefore we look at the driver_info node and look at the
     * 'limits/little_endian' node, which should have a value of
     * either true or false, indicating endian-ness.
     *
     * If the limits/little_endian node is absent, we assume big endian.
     *
     */
    private Buffer.Endian endian = null;
    /**
     * The result is cached after the first call, so later changes to the driver_info limits are
     * not seen by this instance.
     */
    public Buffer.Endian getEndian(){
        if ( endian == null ){
            try{
                //get the driver info.
                CoreNode driverInfo = getDriverInfoNode();

                //go down the limits > little_endian path.
                CoreNode littleEndian =
                        driverInfo.getChild("limits").
                                getChild("little_endian");

                //if the value is true, then it's little endian.
                if ( littleEndian.getValueString().equals("true")){
                    // Only the exact string "true" selects little endian; "TRUE" or any other
                    // value gives big endian.
                    endian = Buffer.Endian.Little;

                //otherwise, it's not.
                }else{
                    endian = Buffer.Endian.Big;
                }
            }catch(CoreNotFoundException e){
                //if we could not find the driver info we can assume
                //big endian.
                endian = Buffer.Endian.Big;
            }
        }

        return endian;
    }


}
