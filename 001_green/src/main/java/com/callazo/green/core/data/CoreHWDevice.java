/*
 * Serves as the abstract base for device nodes in the data tree, keeping a device's definition,
 * instance number, driver child and attached equipment consistent as attributes and parents
 * change. instantiateDevice copies a vendor definition into the node and sets DEFINITION. Most
 * lookups here, such as device id, object name, info flags, packet speed and driver patterns, read
 * through that definition or through the "driver" child, and many fall back to an empty string,
 * null or a default when it is absent. Attribute and parent changes fan out to control-link
 * targets, BBMD status and download marks, while the six-flag markForDownload is a no-op hook for
 * subclasses. Static helpers scan every device in a session to pick free device numbers, find
 * devices by id and test bus/element pairs. The attach methods renumber object ids on non-modeled
 * devices so ids on one device stay distinct where possible.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.Buffer;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.ccn.CvuUtility;
import com.callazo.green.core.comm.BBMDSetup;
import com.callazo.green.core.comm.BBMDSetupException;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for hardware device nodes.
 */
public abstract class CoreHWDevice extends WeakNode
{
    /**
     * Constructs a node that's implemented using the weak object reference idiom.
     *
     * @param session     the session to which this node belongs.
     * @param dbNodeData  the data needed by this node.
     */
    public CoreHWDevice(CoreDataSession session, DbNodeData dbNodeData)
    {
        super(session, dbNodeData);
        // Each instance fills its own speed table here. getDeviceMaxIpPackets falls back to the
        // "unknown" entry (3) when a definition names a speed that is not listed, so that key must
        // stay present.
        PACKET_SPEEDS.put(PACKET_SPEED_UNKNOWN, 3);
        PACKET_SPEEDS.put("slow", 3);
        PACKET_SPEEDS.put("medium", 5);
        PACKET_SPEEDS.put("fast", 10);
    }


    /**
     * Removes any download task node and any download failure node recorded for this device. A
     * DownloadIllegalOperationException from either lookup ends the cleanup without propagating,
     * so a failure on the first lookup also skips the second.
     */
    @Override
    protected void deleteNode() throws CoreDatabaseException
    {
        try
        {
            if (trace.verbose) trace.info("deleteNode: removing any download marks");
            CoreNode test = DownloadServiceUtility.getTaskNode(this, false);
            if (test != null)
            {
                test.delete();
            }

            test = DownloadServiceUtility.getFailureNode(this, false);
            if (test != null)
            {
                test.delete();
            }
        }
        catch (DownloadIllegalOperationException ex)
        {

        }
    }

    @Override
    public void setParent(CoreNode newParent) throws CoreIllegalOperationException
    {
        super.setParent(newParent);
        // Reparenting can change what the type-71 children (treated as control links) resolve to,
        // so their target equipment is told again. Devices in category 4352 then mark their driver
        // for a parameters-only download.
        if (hasChildrenOfType((short) 71)) maintainControlLinks();
        if (isInCategory(4352))
        {
            getDriver().markForDownload(false, true, false);
        }
    }

    @Override
    public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException
    {
        // The attribute is stored first, so every follow-up below sees the new value. None of the
        // follow-up failures undo the change: BBMD errors are logged, and an integrity error from
        // the site is ignored.
        super.setAttribute(attr, value);
        if (attr == MAC_ADDRESS)
        {
            CoreNode netParent = getParent().getParent();
            // Only a grandparent of node type 105 is cast to CoreSiteNode. The site's group cache
            // selection is refreshed only when this device is the cached node, since a MAC change
            // alters what that selection shows.
            if (netParent.getNodeType() == 105)
            {
                try
                {
                    CoreSiteNode site = (CoreSiteNode)netParent;
                    if (this==site.getGroupCacheNode()) site.updateGroupCacheSelection();
                }
                catch(CoreIntegrityException ex)
                {
                    //fail silently
                }
            }
            if (hasChildrenOfType((short) 71)) maintainControlLinks();
        }

        // Only MAC_ADDRESS, SUBNET_MASK and AUTO_IP_CONFIG matter here, and only for devices in
        // category 256.
        if (attributeEffectsBBMDSetup(attr) && isInCategory(256))
        {
            try
            {
                // A session in CONTEXT_NORULE skips the BBMD update. Every other context counts as
                // a server session and updates.
                boolean isServerSession = session.getContext()!=CoreDataSession.CONTEXT_NORULE;
                if (isServerSession)
                {
                    BBMDSetup.updateBBMDStatus(this);
                }
            }
            catch(BBMDSetupException ex)
            {
                final CJTrace trace = CoreHWDevice.trace;
                if (trace.general) trace.error("BBMD tables could not be updated. ", ex);
                session.logError(ErrorNumber.UNKNOWN, "BBMD tables could not be update due to " + ex.getMessage());
            }
        }
    }

    /**
     * Informs the equipment targeted by each control link under this device that the control link
     * may have changed.
     */

    protected void maintainControlLinks()
    {
        // Each link's TARGET is cast to CoreEquipmentNode and told this device changed. A link
        // whose target cannot be found is logged as a fault and skipped, so the remaining links
        // are still notified.
        final List ctrlLinks = getChildrenByType((short) 71);
        final Iterator i = ctrlLinks.iterator();
        while (i.hasNext())
        {
            final CoreNode link = (CoreNode)i.next();
            try
            {
                final CoreEquipmentNode equip = (CoreEquipmentNode)link.getCoreNodeAttribute(TARGET);
                equip.controlLinkChanged(this, true);
            }
            catch (CoreNotFoundException ex)
            {
                CJProduct.logFault("Invalid control link", ex);
                continue;
            }
        }

    }

    private boolean attributeEffectsBBMDSetup(NodeAttribute attr)
    {
        return (attr == MAC_ADDRESS || attr == SUBNET_MASK || attr == AUTO_IP_CONFIG);
    }

    /**
     * Return the driver object for a device.
     * @return A CoreEquipmentNode object that represents the driver for this device.
     */
    public CoreEquipmentNode getDriver()
    {
        // Looks up the child named "driver" and casts it. setDeviceNumber, the object-name methods
        // and the color and prime lookups all go through this child.
        return (CoreEquipmentNode)getExpectedChild("driver");
    }

    /**
     * The base answer is always true, with no check of any connection.
     */
    public boolean isReachable()
    {
        //true for most.
        return true;
    }

    public FieldStatus getConnectionStatus() throws CoreNotFoundException
    {

        // The manager is checked before any lookup, so a system with communication off reports
        // COMMUNICATION_DISABLED rather than an error.
        if (!ConnectionManager.isInitialized())
        {
            return FieldStatus.COMMUNICATION_DISABLED;
        }
        final Connection conn;
        try
        {
            conn = ConnectionManager.getConnection(findMyConnectionPoint());
        }
        catch(CJException ex)
        {
            if (trace.general) trace.error("Cannot obtain the connection for device :" +  toString(), ex);
            return FieldStatus.UNKNOWN;
        }
        // The NoConnectConnection test comes before the null and state checks. instanceof is false
        // for null, so a missing connection falls through to CONNECTION_STOPPED.
        if (conn instanceof NoConnectConnection)
        {
            return FieldStatus.NO_CONNECT_CONNECTION;
        }
        if ((conn == null) || (conn.getState() == Connection.STOPPED))
        {
            return FieldStatus.CONNECTION_STOPPED;
        }
        if (conn.getState() == Connection.CONNECTION_FAILED)
        {
            return FieldStatus.CONNECTION_FAILED;
        }
        return FieldStatus.CONNECTION_GOOD;
    }
    
    /**
     * A memory download also sets the parameters flag. A parameter download sets parameters only,
     * and a schedule download sets schedules only.
     */
    public void markForMemoryDownload()
    {
        markForDownload(true, true, false);
    }

    public void markForParameterDownload()
    {
        markForDownload(false, true, false);
    }

    public void markForScheduleDownload()
    {
        markForDownload(false, false, true);
    }
    
    /**
     * mark the device as needing a version mismatch check
     */
    public void markForVersionMismatch()
    {
        // The version-mismatch request is the sixth flag. Memory, parameters and schedules stay
        // false.
        markForDownload(false, false, false, false, false, true);
    }

    public void markForParameterUpload()
    {
        // A parameter upload is the fifth flag on its own.
        markForDownload(false, false, false, false, true, false);
    }
    
    /**
     * This final three-flag form forwards to the six-flag form with the bbmd, upload and version
     * flags false, so subclasses hook the six-flag form.
     */
    public final void markForDownload(boolean memory, boolean parameters, boolean schedules)
    {
        markForDownload(memory, parameters, schedules, false, false, false);
    }
    
    /**
     * The base does nothing, so every mark call above has no effect on a device type that does not
     * override this.
     */
    public void markForDownload(boolean memory, boolean parameters, boolean schedules, boolean bbmd, boolean upload, boolean version)
    {
        //no-op
    }


    public void instantiateDevice(String vendor, String definition, boolean force) throws CoreNotFoundException
    {
        try
        {
            if (trace.detail) trace.info("Instantiating device " + toString() + " using definition " + definition + " from vendor " + vendor);

            // The definition is resolved from node type, vendor and name. An unknown type or a
            // missing path throws CoreNotFoundException, which is logged in the catch below and
            // rethrown.
            CoreNode newDef = getDeviceDefinition(getSession(), getNodeType(), vendor, definition);
            CoreNode oldDef = null;
            // Unless force is set, the previous DEFINITION is handed to mergeNodeTree as the old
            // tree along with testAttrs. With force, the old tree and the test attributes are both
            // null.
            if (!force && hasAttribute(DEFINITION))
            {
                oldDef = getCoreNodeAttribute(DEFINITION);
            }
            NodeAttribute[] testAttrs = new NodeAttribute[] {DISPLAY_NAME, VALUE};
            NodeAttribute[] skipRootAttrs = new NodeAttribute[] {NODE_TYPE, DISPLAY_NAME, VALUE, SORT, REFERENCE_NAME, HAS_SECURITY};
            NodeAttribute[] skipAttr = new NodeAttribute[] {HAS_SECURITY};
            mergeNodeTree(this, oldDef, newDef,  true, skipRootAttrs, null, skipAttr, force ? null : testAttrs);
            setCoreNodeAttribute(DEFINITION, newDef);
            // Devices in category 134217728 carry no instance number at all, which matches
            // setDeviceNumber ignoring that category. All other devices restart at -1 until a
            // number is assigned.
            if (isInCategory(134217728))
                clearAttribute(INSTANCE_NUMBER);
            else
                setIntAttribute(INSTANCE_NUMBER, -1);

            NodeTypeSort.sortMyChildren(this);
            // The new definition changes the device's contents, so a memory and parameter download
            // is marked. The equipment's assignment rules are then rerun against the new children.
            markForMemoryDownload();
            processAllAttachedEquipment();
        }
        catch(CoreNotFoundException ex)
        {
            String msg = "Cannot instantiate device: ";
            if (trace.general) trace.error(msg, ex);
            throw ex;
        }
    }

    /**
     * Maps the node type to a protocol folder and a device-type folder, then walks root, defs,
     * protocol, vendor, devicetypes, device type and definition by child name. For example, type
     * 231 with vendor "v" and definition "d" reaches defs/bacnet/v/devicetypes/router/d. Any node
     * type not in the switch throws.
     */
    private static CoreNode getDeviceDefinition(CoreDataSession session, short nodeType, String vendor, String definition) throws CoreNotFoundException
    {
        String protocolStr;
        String devTypeStr;
        switch (nodeType)
        {
            case 601:
                protocolStr = "ccn";
                devTypeStr = "device-router";
                break;
            case 231:
                protocolStr = "bacnet";
                devTypeStr = "router";
                break;
            case 602:
                protocolStr = "ccn";
                devTypeStr = "device-module";
                break;
            case 204:
                protocolStr = "bacnet";
                devTypeStr = "device-module";
                break;
            case 239:
                protocolStr = "bacnet";
                devTypeStr = "expander";
                break;
            case 305:
                protocolStr = "cmnet";
                devTypeStr = "device-router";
                break;
            case 301:
                protocolStr = "cmnet";
                devTypeStr = "device-module";
                break;
            case 235:
                protocolStr = "bacnet";
                devTypeStr="half-router";
                break;
            case 233:
                protocolStr = "bacnet";
                devTypeStr="device-router";
                break;
            case 237:
                protocolStr = "bacnet";
                devTypeStr="device-half-router";
                break;
            default:
                throw new CoreNotFoundException("getDeviceDefinition has an unhandled node type: "
                    + NodeType.toString(nodeType) + " (" + nodeType + ")");
        }
        @SuppressWarnings({"UnnecessaryLocalVariable"})
        CoreNode def = session.getRoot()
            .getChild("defs")
            .getChild(protocolStr)
            .getChild(vendor)
            .getChild("devicetypes")
            .getChild(devTypeStr)
            .getChild(definition);
        return def;
    }

    private void processAllAttachedEquipment()
    {
        // Includes the driver, because getEquipment() passes includeDriver true.
        final List myEquipment = getEquipment();
        final Iterator iter = myEquipment.iterator();
        while (iter.hasNext())
        {
            final CoreEquipmentNode equipment = (CoreEquipmentNode)iter.next();
            equipment.processAssignmentRules(this);
        }
    }

    //get the equipment attached to this device, including its driver.
    public List getEquipment()
    {
        return getEquipment(true);
    }

    public List getEquipment(boolean includeDriver)
    {
        return getEquipment(includeDriver, false);
    }

    /**
     * Walks the sorted children in order. A type-2 child with a TARGET contributes its target, and
     * so does a type-71 child with a TARGET when includeCtrlLinks is set, but only if that target
     * is in category 2105344. Any other child is added itself when includeDriver is set and it is
     * in category 3145728. A CJException on a child skips just that child.
     */
    public List getEquipment(boolean includeDriver, boolean includeCtrlLinks)
    {
        final List eqList = new ArrayList();
        final List children = getSortedChildren();
        for (int i=0; i < children.size(); i++)
        {
            try
            {
                final CoreNode child = (CoreNode)children.get(i);
                if ((child.getNodeType()==2 && child.hasAttribute(CoreNode.TARGET))
                     || (includeCtrlLinks && (child.getNodeType()==71 && child.hasAttribute(CoreNode.TARGET))))
                {
                    final CoreNode equipment = child.getCoreNodeAttribute(CoreNode.TARGET);
                    if (equipment.isInCategory(2105344))
                    {
                        eqList.add(equipment);
                    }
                }
                else
                {
                    if (includeDriver && child.isInCategory(3145728))
                    {
                        eqList.add(child);
                    }
                }
            }
            catch(CJException ex)
            {
                continue;
            }
        }
        return eqList;
    }

    /**
     * Get the next available program number for this device. Will take the equipment number if specified and it is not already in use.
     *
     * @param testEq    the CoreEquipmentNode to process
     * @param tryEqNumFirst  <b>true</b> to preferentially use the equipment number
     * @return the next available program number for this device.
     */
    public int getNextProgramNumberForEquipment(CoreEquipmentNode testEq, boolean tryEqNumFirst)
    {
        // testEq itself is skipped in the duplicate check, so its own current number never counts
        // against it.
        List eqList = getEquipment();

        if (tryEqNumFirst)
        {
            final int currNum = testEq.getProgramNumber();
            // A non-positive current number is never offered. A number that is taken or refused by
            // canUseProgramNumber falls through to the scan.
            if (currNum > 0)
            {
                if (!isDuplicateEquipProgramNumber(eqList, currNum, testEq)
                    && canUseProgramNumber(currNum)) return currNum;
            }
        }

        // Scans upward from 1 for the first number that no other equipment uses and the device
        // allows. For example, if others use 1, 2 and 4, the result is 3.
        int nextNum = 1;
        while (isDuplicateEquipProgramNumber(eqList, nextNum, testEq)
            || !canUseProgramNumber(nextNum))
        {
            nextNum++;
        }
        return nextNum;
    }

    /**
     * Whether a program number may be used on this device; subclasses may restrict it.
     * @param value the program number to check
     * @return true if the program number may be used
     */
    protected boolean canUseProgramNumber(int value)
    {
        // The base device accepts every number.
        return true;
    }

    private boolean isDuplicateEquipProgramNumber(List eqList, int testVal, CoreNode skipEq)
    {
        final int size = eqList.size();
        for (int i=0; i < size; i++)
        {
            final CoreEquipmentNode eqnode = (CoreEquipmentNode)eqList.get(i);
            // Equality is by reference, so only the exact node passed as skipEq is excluded.
            if (skipEq==eqnode) continue;
            if (eqnode.getProgramNumber()==testVal) return true;
        }
        return false;
    }

    public boolean isModeledDevice()
    {
        // Category 524288 is never modeled. Category 256 is modeled only when ACCESS_TYPE is
        // "bacnet", and the constant-first equals keeps a missing value false. Every other device
        // is modeled, and non-modeled ones get their object ids renumbered by the attach methods.
        if (isInCategory(524288))
        {
            return false;
        }
        if (isInCategory(256))
        {
            final String accessType = getAttribute(ACCESS_TYPE);
            return "bacnet".equals(accessType);
        }
        return true;
    }


    //device number handling
    public boolean setDeviceNumber(int val)
    {
        return setDeviceNumber(val, false);
    }
    public boolean setDeviceNumber(int val, boolean force)
    {
        // Devices in this category keep no instance number, so the call reports success without
        // writing anything.
        if (isInCategory(134217728))
        {
            return true;
        }
        
        int oldNum = getDeviceNumber();
        // An unchanged number is a no-op unless force is set, which avoids a needless download
        // mark.
        if (oldNum != val || force)
        {
            if (trace.verbose) trace.info("setDeviceNumber for " + toString() + " to " + val);
            try
            {
                // INSTANCE_NUMBER is written before the driver's nodes. If a later driver lookup
                // throws, the method returns false with the attribute already holding val.
                setIntAttribute(INSTANCE_NUMBER, val);
                final CoreEquipmentNode driverNode = getDriver();
                final CoreNode deviceNode = driverNode.getChild("device");
                CoreNode objId = deviceNode.getChild("object_identifier");
                objId.setAttribute(VALUE, getDeviceType(false) + ":" + CJIO.numToString(val));
                // The driver's object name follows the number. For example, val 1200 gives
                // "device1200".
                deviceNode.getChild("object_name").setValueString("device" + Integer.toString(val));
                // The hook runs after the driver nodes are updated and before the driver is marked
                // for a parameter download.
                recordDeviceNumberChange(val);
                driverNode.markForDownload(false, true, false);
            }
            catch(CJException ex)
            {
                String msg = "Can't set device number for device \"" + toString() + "\": ";
                if (trace.general) trace.error(msg, ex);
                session.logError(ErrorNumber.DEVICE_OPERATION_FAILED, msg+ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Override this method to record any changes in the device instance
     * @param val the value that the device number is being set to
     */
    void recordDeviceNumberChange(int val)
    {

    }
    
    /**
     * getDeviceNumber returns device instance number as an int
     * @return device number as int
     */
    public int getDeviceNumber()
    {
        return getIntAttribute(INSTANCE_NUMBER);
    }

    /**
     * Returns the device id in the form of <type> ':' number
     * @param forDisplay whether the device type is wanted in display form
     * @return The device id, or the empty string if the device has no definition
     */
    public String getDeviceId(boolean forDisplay)
    {
        // Without a definition there is no device type, so the id is empty. Such a device can
        // never be matched by findDevice.
        if (!hasAttribute(DEFINITION)) return "";
        return getDeviceType(forDisplay)+":"+ CJIO.numToString(getDeviceNumber());
    }
    public String getDeviceId()
    {
        return getDeviceId(true);
    }

    /**
     * Returns BACnet device type
     * @param forDisplay whether the device type is wanted in display form
     * @return String represents the device type
     */
    public abstract String getDeviceType(boolean forDisplay);

    public static CoreNode findDevice(CoreDataSession session, String devID)
    {
        // Linear scan comparing each device's non-display id, getDeviceId(false). devID.equals is
        // called on every pass, so a null devID fails as soon as any device exists. Returns null
        // when nothing matches.
        final List devices = getAllDevices(session);
        final int size = devices.size();
        for (int i=0; i < size; i++)
        {
            final CoreHWDevice dev = (CoreHWDevice)devices.get(i);
            if (devID.equals(dev.getDeviceId(false))) return dev;
        }
        if (trace.general) trace.info("Device with device id : " + devID + " NOT found in system");
        return null;
    }

    public static List getAllDevices(CoreDataSession session)
    {
        // Callers cast each result to CoreHWDevice, so category 4096 is expected to hold only such
        // devices.
        return session.selectNodesByCategory(4096);
    }

    void setObjectName(String val)
    {
        // getObjectName returns "" without a definition, so setting "" on such a device returns
        // here without touching the driver. Unlike setDeviceNumber, no download is marked.
        if (getObjectName().equals(val))
        {
            return;
        }
        else
        {
            if (trace.detail) trace.info("setObjectName for " + toString() + " to " + val);
            try
            {
                final CoreEquipmentNode driverNode = getDriver();
                final CoreNode deviceNode = driverNode.getChild("device");
                deviceNode.getChild("object_name").setValueString(val);
            }
            catch(CoreNotFoundException ex)
            {
                String msg = "Can't set object name for device \"" + toString() + "\": ";
                if (trace.general) trace.error(msg, ex);
                session.logError(ErrorNumber.DEVICE_OPERATION_FAILED, msg+ex);
            }
        }
    }
    public String getObjectName()
    {
        // Returns "" when there is no definition or when the driver, its "device" child or
        // "object_name" cannot be found; only the lookup failure is logged.
        if (!hasAttribute(DEFINITION)) return "";
        try
        {
            return getDriver()
                   .getChild("device")
                   .getChild("object_name")
                   .getValueString();
        }
        catch(CoreNotFoundException ex)
        {
            if (trace.general) trace.error("Can't get object name for device \"" + toString() + "\": ", ex);
            return "";
        }
    }

    /**
     * sorting by NODE_INSTANCE_NUMBER
     */
    static class DeviceNumberComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            // Orders ascending by INSTANCE_NUMBER through subtraction. For example, 5 against 12
            // gives -7, so 5 sorts first.
            return ((CoreNode)o1).getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER) - ((CoreNode)o2).getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
        }
    }

    public static int getSystemDeviceID(CoreDataSession session)
    {
        try
        {
            // A value that is not an integer is logged as a fault and yields -1.
            return session.getExpectedNode("/trees/config/system/device_instance").asInteger().getValue();
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Cannot get system device instance", e);
        }
        return -1;
    }

    public static int getEventRecipientDeviceID(CoreDataSession session)
    {
        try
        {
            return session.getExpectedNode("/trees/config/system/event_recipient_instance").asInteger().getValue();
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Cannot get event recipient instance", e);
        }
        return -1; 
    }
    

    /**
     * Finds next available device number, starting at the configured device instance base and skipping
     * numbers used by devices, the system device and the event recipient.
     * @param session the session to search
     * @return the device number
     */
    public static int getNextDeviceNumber(CoreDataSession session)
    {
        // The configured base is the first candidate. Every number the base class suggests is
        // greater than or equal to it.
        final CoreNode defDevInstBase = session.getExpectedNode("/trees/config/system/toolsettings/deviceinstance_base");

        final int devInst = getSystemDeviceID(session);
        final int eventInst = getEventRecipientDeviceID(session);

        int tryNum = defDevInstBase.getIntAttribute(VALUE);
        int lastNum = -1;
        final List devices = getAllDevices(session);
        // Repeats until a full pass leaves the candidate unchanged. Each pass feeds it through
        // every device's suggestFreeDeviceNumber, then steps past the system and event-recipient
        // ids. For example, with base 100 and devices numbered 101 then 100 in list order, the
        // passes yield 101, then 102, then 102 again, so the result is 102.
        while (tryNum != lastNum)
        {
            lastNum = tryNum;
            final int size = devices.size();
            for (int i=0; i < size; i++)
            {
                final CoreHWDevice dev = (CoreHWDevice)devices.get(i);
                // Unlike isUniqueDeviceNumber, discovered devices are not skipped here.
                tryNum = dev.suggestFreeDeviceNumber(tryNum);
            }
            while (tryNum == devInst || tryNum == eventInst)
            {
                tryNum++;
            }
        }
        return tryNum;
    }


    public static boolean isUniqueCcnBusAndElement(CoreDataSession session, int bus, int element,
        boolean includeGateway, boolean includeWs) throws CJException
    {
        // Each device's element comes from its MAC_ADDRESS and its bus from the network number of
        // its parent, which is cast to CoreNetwork.
        final List devices = session.selectNodesByCategory(134221824);
        final int gatewayElem = CvuUtility.getGatewayElementNumber();
        for (Iterator it = devices.iterator(); it.hasNext();)
        {
            final CoreHWDevice dev = (CoreHWDevice) it.next();
            final int deviceElem = dev.getIntAttribute(MAC_ADDRESS);
            // When includeGateway is false, a device holding the gateway element is ignored. This
            // test uses the requested bus being 0, not the device's own network number.
            if (!includeGateway && bus == 0 && deviceElem == gatewayElem)
            {
                continue;
            }
            if (deviceElem == element && ((CoreNetwork) dev.getParent()).getNetworkNumber() == bus)
            {
                return false;
            }
        }
        if (includeWs)
        {
            // With includeWs, bus 0 paired with the workstation element also counts as taken.
            int workstationNumber = CvuUtility.getWorkstationElementNumber();
            if (bus == 0 && element == workstationNumber)
            {
                return false;
            }
        }
        return true;
    }

    public boolean isIPDevice()
    {
        // Reads the boolean "ip_network_support" from the definition's info, defaulting to false.
        return getDeviceInfoBoolean("ip_network_support", false);
    }

    public boolean isCapableOfBBMD()
    {
        // Node type 233 is always BBMD capable. Other types rely on the definition's "bbmd" flag.
        return (getNodeType() == 233) || getDeviceInfoBoolean("bbmd", false);
    }

    /**
     * Resolves DEFINITION, then its "info" child, then the named field. A missing definition is
     * logged as a fault before being rethrown. A missing "info" or field is thrown without a log.
     */
    private CoreNode getDeviceInfoNode(String nodeName) throws CoreNotFoundException
    {
        CoreNode def = null;
        try
        {
            def = getCoreNodeAttribute(CoreNode.DEFINITION);
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Can't find definition for device " + toString(), e);
            throw e;
        }
        return def.getChild("info").getChild(nodeName);
    }

    /**
     * A missing node quietly yields defVal. A non-boolean value is logged and also yields defVal.
     */
    private boolean getDeviceInfoBoolean(String field, boolean defVal)
    {
        boolean rval = defVal;
        try
        {
            return getDeviceInfoNode(field).asBoolean().getValue();
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Value of \"" + field + "\" is not boolean as expected. " + toString(), e);
        }
        //not need to log fault if node is not found -- not all devices have data for this
        catch (CoreNotFoundException e)
        {
        }
        return rval;
    }

    private String getDeviceInfoString(String field, String defVal)
    {
        String rval = defVal;
        try
        {
            // Only a missing node is handled; it yields defVal.
            return getDeviceInfoNode(field).getValueString();
        }
        catch (CoreNotFoundException e)
        {
        }
        return rval;
    }

    //BACnet Only
    public int getDeviceMaxIpPackets()
    {
        // Devices in category 524288 always get 1.
        if (isInCategory(524288))
        {
            return 1;
        }
        // A positive per-device property "bacnet.ip.packets.<device number>" overrides everything
        // else.
        final int overrideSemSize = CJProduct.getIntProperty("bacnet.ip.packets." + getDeviceNumber(), -1);
        if (overrideSemSize > 0) return overrideSemSize;
        final String speed = getDeviceInfoString("packetspeed", PACKET_SPEED_UNKNOWN);
        // The definition's "packetspeed" picks a default from the table, and unlisted speeds use
        // the "unknown" entry. A per-speed property can still override it. For example, "medium"
        // with no properties gives 5, and "turbo" gives 3 unless "bacnet.ip.packets.turbo" is set.
        Integer defSpeed = PACKET_SPEEDS.get(speed);
        if (defSpeed == null) defSpeed = PACKET_SPEEDS.get(PACKET_SPEED_UNKNOWN);
        return CJProduct.getIntProperty("bacnet.ip.packets." + speed, defSpeed.intValue());
    }

    private static final String PACKET_SPEED_UNKNOWN = "unknown";
    private Map<String, Integer> PACKET_SPEEDS = new HashMap<String, Integer>();

    /**
     * Tests if a device number is unique, given the device instance and event recipient instance
     * @param session the session to test against
     * @param testNum the test value
     * @return true if unique
     */
    public static boolean isUniqueDeviceNumber(CoreDataSession session, int testNum)
    {
        // The system device id and the event-recipient id are always rejected.
        final int devInst = getSystemDeviceID(session);
        final int eventInst = getEventRecipientDeviceID(session);
        if (testNum == devInst || testNum == eventInst)
        {
            return false;
        }

        final List devices = getAllDevices(session);
        final int size = devices.size();
        for (int i=0; i < size; i++)
        {
            final CoreHWDevice dev = (CoreHWDevice)devices.get(i);
            // Discovered devices never block a number.
            if (dev.isDiscovered()) continue;
            final int devNumber = dev.getDeviceNumber();
            // A device number of 0 or less never matches directly. Base suggestFreeDeviceNumber
            // still bumps an exact match, so testing 0 fails when any undiscovered device holds 0.
            if (devNumber > 0 && devNumber == testNum) return false;
            // Any change from suggestFreeDeviceNumber counts as a conflict, so an override decides
            // which other numbers this device occupies.
            int tryNum = dev.suggestFreeDeviceNumber(testNum);
            if (tryNum != testNum)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns suggested nextNum that makes testNum is not a unique device number
     * @param testNum the number to try
     * @return if conflict is occurred, returns suggested next number
     */
    protected int suggestFreeDeviceNumber(int testNum)
    {
        // The base only collides with its own number and proposes the next one. For example, 100
        // becomes 101 when this device is 100.
        if (testNum == getDeviceNumber())
        {
            return testNum+1;
        }
        return testNum;
    }

    public void processAllObjectNodes(CoreNodeUtility.INodeTester processor)
    {
        // For a discovered device, every category-16384 descendant of the driver is visited first.
        if (isDiscovered())
        {
            final List allObjects = findDescendantsOfCategory(getDriver(), 16384, false);
            for (Iterator it=allObjects.iterator(); it.hasNext() && !processor.doneWalking();)
            {
                processor.processThisNode((CoreNode)it.next());
            }
        }
        // Then every object node of each equipment, driver included, is visited. doneWalking is
        // checked before each node so the processor can stop early. Anything processThisNode
        // returns is ignored.
        for (Iterator it = getEquipment(true).iterator(); it.hasNext() && !processor.doneWalking();)
        {
            final CoreEquipmentNode eq = (CoreEquipmentNode)it.next();
            List allObjects = eq.getAllObjectNodes();
            for (Iterator it2=allObjects.iterator(); it2.hasNext() && !processor.doneWalking();)
            {
                processor.processThisNode((CoreNode)it2.next());
            }
        }
    }

    /**
     * Maps each object node's database id to its raw object id across the whole device. The
     * TreeMap keeps keys ordered, and a later entry with the same id replaces an earlier one. The
     * keys are read back as Long in makeUniqueObjectIdsHelper.
     */
    private Map buildObjectIdsMap()
    {
        final Map objectIdsMap = new TreeMap();
        processAllObjectNodes(new CoreNodeUtility.INodeTester()
        {
            public boolean doneWalking()
            {
                return false;
            }
            public List processThisNode(CoreNode node)
            {
                final CoreObjectNode objNode = (CoreObjectNode)node;
                objectIdsMap.put(objNode.getDbidObject(), objNode.getRawObjectId());
                return null;
            }    
        });
        return objectIdsMap;
    }
    
    /**
     * Assigns the given equipment nodes to this device as controlling equipment.
     * @param eqNodes equipment nodes being attached
     */
    public void attachControllingEquipment(List eqNodes)
    {
        // Only delegates to each node's assignToControlDeviceHelper. Unlike attachEquipment, no
        // object ids are fixed and no download is marked here.
        for (final Iterator it = eqNodes.iterator(); it.hasNext();)
        {
            final CoreEquipmentNode eqNode = (CoreEquipmentNode) it.next();
            eqNode.assignToControlDeviceHelper(this);
        }
    }
    
    public void attachEquipment(List eqNodes)
    {
        attachEquipment(eqNodes, false);
    }

    /**
     * assigns a collection of equipment nodes to this device, making object ids unique on devices that are not modeled
     * @param eqNodes list of equipment nodes(Object type, not typesafe)
     * @param tryExisting passed on to each equipment node's assignment
     */
    public void attachEquipment(List eqNodes, boolean tryExisting)
    {
        final boolean isModeledDevice = isModeledDevice();
        Map nextObjectIds = null;
        Map deviceObjectIds = null; //updated after each equipment is attached
        boolean hasNonPhantom = false;
        // The id map is built once, before any equipment is attached. nextObjectIds is shared
        // across the whole list, so per-type instance counters continue from one equipment to the
        // next.
        if (!isModeledDevice)
        {
            nextObjectIds = new HashMap();
            deviceObjectIds = buildObjectIdsMap();
        }
        
        for (final Iterator it = eqNodes.iterator(); it.hasNext();)
        {
            CoreEquipmentNode eq = (CoreEquipmentNode) it.next();
            if (!eq.isPhantom()) hasNonPhantom = true;
            // Each equipment is assigned before its ids are fixed. Because the helper updates
            // deviceObjectIds, later equipment in the list avoids ids chosen for earlier ones.
            eq.assignToDeviceHelper(this, tryExisting);
            if (!isModeledDevice)
            {
                makeUniqueObjectIdsHelper(eq, nextObjectIds, deviceObjectIds);
            }
        }
        
        // A memory and parameter download is marked only on a non-modeled device that received at
        // least one non-phantom equipment.
        if (hasNonPhantom && !isModeledDevice) markForDownload(true, true, false);
    }

    public void makeUniqueObjectIds(List eqNodes)
    {
        // Same renumbering as attachEquipment, but without assigning the equipment or marking a
        // download; modeled devices are left untouched.
        if (!isModeledDevice())
        {
            final Map nextObjectIds = new HashMap();
            final Map deviceObjectIds = buildObjectIdsMap();
            for (final Iterator it = eqNodes.iterator(); it.hasNext();)
            {
                final CoreEquipmentNode equipNode = (CoreEquipmentNode) it.next();
                makeUniqueObjectIdsHelper(equipNode, nextObjectIds, deviceObjectIds);
            }
        }
    }
    public void makeUniqueObjectIds(CoreEquipmentNode eqNode)
    {
        if (!isModeledDevice())
        {
            final Map nextObjectIds = new HashMap();
            final Map deviceObjectIds = buildObjectIdsMap();
            makeUniqueObjectIdsHelper(eqNode, nextObjectIds, deviceObjectIds);
        }
    }
    
    private void makeUniqueObjectIdsHelper(CoreEquipmentNode equipNode, Map nextObjectIds, Map deviceObjectIds)
    {
        final List objNodesToFix = equipNode.getAllObjectNodes();
        final Set eqCurrentObjectIds = new TreeSet();
        // For equipment already on this device, its own objects are removed from the device map so
        // they cannot conflict with themselves. Their current ids are still kept in
        // eqCurrentObjectIds, so fresh numbers avoid them.
        if (equipNode.isAttached())
        {
            for (Iterator objIter = objNodesToFix.iterator(); objIter.hasNext();)
            {
                final CoreObjectNode objNode = (CoreObjectNode) objIter.next();
                deviceObjectIds.remove(objNode.getDbidObject());
                eqCurrentObjectIds.add(objNode.getRawObjectId());
            }
        }
        // A snapshot of every other object id on the device. Ids chosen below are added to it so
        // objects later in this equipment see them.
        final Set otherDeviceObjectIds = new TreeSet(deviceObjectIds.values());
        if (trace.detail) trace.info("makeUniqueObjectIds: " + objNodesToFix.size() + " nodes to fix, " + deviceObjectIds.size() + " total nodes ");
        
        for (Iterator objIter = objNodesToFix.iterator(); objIter.hasNext();)
        {
            final CoreObjectNode onode = (CoreObjectNode)objIter.next();
            String objId = onode.getRawObjectId();
            if (onode.isPresetObjectId())
            {
                // A preset object takes its id from its "~defnode" child, not from its current
                // value.
                final CoreObjectNode defOnode = (CoreObjectNode)onode.getExpectedChild("~defnode");
                objId = defOnode.getRawObjectId();
                if (otherDeviceObjectIds.contains(objId))
                {
                    CoreObjectNode conflictingObjNode = null;
                    // The owner of the clashing id is found by scanning the device map for that
                    // value. The throw below fires when only the set, not the map, held it.
                    for (final Iterator mapIter = deviceObjectIds.entrySet().iterator(); mapIter.hasNext();)
                    {
                        final Map.Entry entry = (Map.Entry) mapIter.next();
                        if (objId.equals(entry.getValue()))
                        {
                            conflictingObjNode = (CoreObjectNode) session.getExpectedNode(((Long)entry.getKey()).longValue());
                            break;
                        }
                    }
                    if (conflictingObjNode == null)
                    {
                        throw new CJRuntimeException(
                                "Preset objid " + objId + " appears to conflict, but cannot find the conflicting object.  " +
                                "Preset object node: " + onode + ")!");
                    }
                    // When both sides are preset neither may move, so the duplicate is kept and
                    // only reported.
                    if (conflictingObjNode.isPresetObjectId()) //two nodes conflict due to preset ids--can only log an error.
                    {
                        if (trace.detail) trace.info("Preset objid " + objId + " conflicts for object nodes " + conflictingObjNode + " and " + onode);
                        session.logError(ErrorNumber.EQUIPMENT_OPERATION_FAILED, "Duplicate object ID (" + objId + ") has been assigned for objects " + conflictingObjNode +
                               " and " + onode + ".  Device will still download but the control program(s) may not function properly.");
                    }
                    else //non-preset node conflicts with the preset node
                    { //fix the non-preset conflicting object
                        // The non-preset owner is renumbered, and both collections record its new
                        // id so later objects avoid it.
                        String nonconflictingObjId = makeObjectIdUnique(conflictingObjNode, otherDeviceObjectIds, eqCurrentObjectIds, nextObjectIds);
                        if (trace.detail) trace.info("Preset objid " + objId + " had conflict, non-preset objid changed to " + nonconflictingObjId + ".  Preset object node: " + onode + ", non-preset object node: " + conflictingObjNode);
                        deviceObjectIds.put(conflictingObjNode.getDbidObject(), nonconflictingObjId);
                        otherDeviceObjectIds.add(nonconflictingObjId);
                    }
                }
                else if (trace.detail) {
                    trace.info("Preset objid " + objId + " does not conflict.  Object node: " + onode);
                }
                // The preset id is written back whether or not there was a conflict.
                onode.getObjectIdNode().setValueString(objId);
            }
            else // non-preset object
            {
                // An instance number of 0 or less is always renumbered, even when the id is not
                // taken.
                if ((onode.getInstanceNumber() <= 0) || (otherDeviceObjectIds.contains(objId)))
                {
                    final String oldObjId = objId;
                    objId = makeObjectIdUnique(onode, otherDeviceObjectIds, eqCurrentObjectIds, nextObjectIds);
                    if (trace.detail) trace.info("Conflicting objid changed from " + oldObjId + " to " + objId + ".  Object node: " + onode);
                }
                else {
                    if (trace.detail) trace.info("Objid " + objId + " does not conflict.  Object node: " + onode);
                }
            }
            // Records the final id under this object's database id, so later equipment sees it as
            // taken.
            deviceObjectIds.put(onode.getDbidObject(), objId);
            otherDeviceObjectIds.add(objId);
        }
    }
    
    private String makeObjectIdUnique(CoreObjectNode onode, Set otherDeviceObjectIds, Set eqCurrentObjectIds, Map nextObjectIds)
    {
        // Starts one past the last instance handed out for this type, or at 1 for a type not seen
        // yet in this run. It then steps up until "<type>:<instance>" is in neither set. For
        // example, with 4 last used for type 3 and "3:5" taken, it sets instance 6 and returns
        // "3:6".
        int testInstance = 1;
        final int myType = onode.getInstanceType();
        final Integer key = new Integer(myType);
        final Integer startId = (Integer)nextObjectIds.get(key);
        if (startId != null) testInstance = startId.intValue()+1;
        while (true)
        {
            final String testId = myType + ":" + testInstance;
            if (!otherDeviceObjectIds.contains(testId) && !eqCurrentObjectIds.contains(testId))
            {
                onode.setInstanceNumber(testInstance);
                nextObjectIds.put(key, new Integer(testInstance));
                return testId;
            }
            testInstance++;
        }

    }

    /**
     * For notifying a device that an equipment has been detached, allowing the device to perform any necessary post-detachment mechanism
     */
    void notifyEquipmentDetachment ()
    {
    }
    
     /**
      * @return the screen script name that devices use (if any)
      */
     public String getScreenFileName()
     {
         // Returns "" when no screen file is set.
         return getAttribute(CoreNodeConstants.SCREENFILE, "");
     }

     /**
      * Sets the screen file name to be used by this device.  This marks the device for a memory download.
      *
      * @param screenFileName the new screen file name to use.
      */
     public void setScreenFileName(String screenFileName)
     {
         // An unchanged name returns early, so no memory download is marked for it.
         if (getScreenFileName().equals(screenFileName))
         {
         	return;
         }

         try
         {
         	// The download is marked only after the attribute is stored. A rejected value is
         	// logged and nothing is marked.
         	setAttribute(CoreNodeConstants.SCREENFILE, screenFileName);
         	markForMemoryDownload();
         }
         catch (CJDataValueException exception)
         {
         	getSession().logError(ErrorNumber.UNKNOWN, "Cannot set screen file name: " + exception);
         }
     }
     
    @Override
    public CoreNode findMyColor() throws CoreNotFoundException
    {
        // Color is taken from the driver, so a device without a driver child cannot answer.
        return getDriver().findMyColor();
    }
    
    @Override
    public CoreNode findMyPrime() throws CoreNotFoundException
    {
        // Prime is likewise taken from the driver.
        return getDriver().findMyPrime();
    }
    
	public static String getDriverDefinitionPattern(CoreNode definition)
	{
		String pattern = null;
		try
		{
			// Reads info/default_driver_name from the given definition and returns null when
			// either node is missing.
			pattern = definition
			.getChild("info")
			.getChild("default_driver_name")
			.getValueString();
		}
		catch (CoreNotFoundException ignored) {}

		return pattern;
	}
	
	public String getDefaultDriverDefinitionPattern()
	{
		String pattern = null;
		try
		{
			// A device without a definition logs an error and yields null.
			CoreNode definition = getCoreNodeAttribute(CoreNode.DEFINITION);
			pattern = getDriverDefinitionPattern(definition);
		}
		catch (CoreNotFoundException e)
		{
			if (trace.general) trace.error("Error finding default driver pattern for device: ", e);
		}

		return pattern;
	}

    public static List getAvailableDrivers(String pattern)
    {
        // The pattern is escaped by CJIO.regex, any backslash-star sequence in the result becomes
        // ".*", and "\.driver" is appended, so only .driver files match.
        final String searchPattern = CJIO.regex(pattern).replaceAll("\\\\\\*", ".*") + "\\.driver";
        Set files = new HashSet();
        File productDriversDir = new File(CJProduct.baseDir, "drivers");
        List productDrivers = FileHelper.findFiles(productDriversDir, searchPattern, true);
        for (Iterator it = productDrivers.iterator(); it.hasNext();)
        {
            File drv = (File) it.next();
            String name = drv.getName();
            // Names lose their last extension and are merged through a set, so a driver in both
            // directories is listed once. The returned order is not defined.
            name = name.substring(0, name.lastIndexOf('.'));
            files.add(name);
        }
        File systemDriversDir = new File(Core.getSystemDirectory(), "drivers");
        List systemDrivers = FileHelper.findFiles(systemDriversDir, searchPattern, false);
        for (Iterator it = systemDrivers.iterator(); it.hasNext();)
        {
            File drv = (File) it.next();
            String name = drv.getName();
            name = name.substring(0, name.lastIndexOf('.'));
            files.add(name);
        }
        return new ArrayList(files);
    }

    public static String getLatestDriverDefinition(String pattern)
    {
        final List drivers = getAvailableDrivers(pattern);
        if (drivers.isEmpty())
        {
            return null;
        }
        // Sorting uses plain String order, so "x-9" sorts after "x-10" and would be chosen as the
        // latest.
        Collections.sort(drivers);
        return (String)drivers.get(drivers.size()-1);
    }

    private static final Pattern DRIVER_PATTERN = Pattern.compile("([a-zA-Z0-9_)]+)([0-9][0-a-zA-Z]*-[0-9a-zA-Z]+-[0-9a-zA-Z]+)");
    public String getLatestDriverDefinition()
        {
        String pattern = null;
        // Only when the definition asks for it, the current driver's definition name is matched
        // against DRIVER_PATTERN. The text of the first group plus "*" becomes the search pattern.
        if (getDeviceInfoBoolean("use_existing_name_as_pattern", false))
        {
            String defName = null;
            if (hasChild(RefName.DRIVER))
            {
                final CoreEquipmentNode driver = getDriver();
                if (driver.hasAttribute(DEFINITION))
                {
                    defName = driver.getDefinitionName();
                }
            }
            if (defName != null)
            {
                final Matcher matcher = DRIVER_PATTERN.matcher(defName);
                if (matcher.matches())
                {
                    pattern = matcher.group(1) + "*";
                }
            }
        }
        // Otherwise, or when nothing matched, the definition's default driver name is used. With
        // neither there is nothing to search and the result is null.
        if (pattern == null)
        {
            pattern = getDefaultDriverDefinitionPattern();
        }
        if (pattern == null)
        {
            return null;
        }
        return getLatestDriverDefinition(pattern);
    }

    public boolean isOutOfService()
    {
        // A DISABLED device is out of service regardless of its ancestors.
        final boolean outofservice = getBooleanAttribute(CoreNode.DISABLED, false);
        if (outofservice)
        {
            return true;
        }

        // Since this device is in_service, make sure all the parents are
        // in_service also
        try
        {
            // The search starts at the parent so this device never matches itself. It recurses up
            // through enclosing devices, so any disabled enclosing device makes this one out of
            // service, and reaching the top with none found gives false.
            final CoreNode node = getParent().findAncestorOfCategory(4096);
            return ((CoreHWDevice)node).isOutOfService();
        }
        catch (CoreNotFoundException ex)
        {
            return false;
        }
    }

    public Buffer.Endian getEndian()
    {
        // The base device always reports big-endian.
        return Buffer.Endian.Big;
    }

    /**
     * One trace shared by every device.
     */
    private static final CJTrace trace = new CJTrace(CoreHWDevice.class);

}
