package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class that contains the methods for creating and modifying CCN networks, devices and equipment in the database
 */
public class DatabaseDelegate {

    private static final String CCN_NET_CLONE_PATH = "/defs/master/carrier/new_network";
    private static final String CCN_DEVICE_CLONE_PATH = "/defs/master/carrier/new_device";
    private static final String CCN_ROUTER_CLONE_PATH = "/defs/master/carrier/new_device_router";
    public static final String BACNET_EQ_CLONE_PATH = "/defs/master/bacnet/new_equipment";
    private static final String CCN_DEVICE_DEF_REF_NAME = "ccndevice";
    private static final String CCN_ROUTER_DEF_REF_NAME = "ccnrouter";

    private static final Object lock = new Object();
    private AuditLog audit;
    private TraceDelegate tracer;

    DatabaseDelegate(AuditLog audit, final TraceDelegate tracer) {
        this.audit = audit;
        this.tracer = tracer;
    }

    /**
     * Finds device with given bus and element numbers.
     * Throws an exception if the device is not found or there are multiple devices with the same bus and element numbers
     *
     * @param bus     the bus number of the device to find
     * @param element the element number of the device ot find
     * @param session the {@link com.callazo.green.core.data.CoreDataSession} for accessing the database
     * @return the {@link com.callazo.green.core.data.CoreHWDevice} with the given bus and element
     * @throws com.callazo.green.core.data.CoreNotFoundException
     */
    public CoreHWDevice findDevice(int bus, int element, CoreDataSession session) throws CoreNotFoundException {
        List<CoreNode> devices = new ArrayList<CoreNode>();
        // The finder walks the whole tree below "$net" and collects every device whose address is
        // (bus, element) into the devices list.
        final CvuDiscoveryUtility.SingleDeviceFinder finder = new CvuDiscoveryUtility.SingleDeviceFinder(bus, element, devices);
        try {
            finder.start(session.getExpectedNode("$net"));
        } catch (TreeWalkerException e) {
            CJProduct.logFault("Error finding device (" + bus + "," + element + ")", e);
            tracer.traceError("Error finding device (" + bus + "," + element + ")", e);
            throw new CoreIntegrityException("Error finding device (" + bus + "," + element + ")", e);
        }
        if (devices.isEmpty()) {
            throw new CoreNotFoundException("Device not found");
        }
        // Duplicate addresses are treated as database corruption rather than resolved by picking
        // one of them.
        if (devices.size() > 1) {
            throw new CoreIntegrityException("There are " + devices.size() + " devices with address (" + bus + "," + element + ")");
        }
        return (CoreHWDevice) devices.get(0);
    }

    /**
     * Finds the device with given dbid
     *
     * @param dbid    the dbid of the device to be found
     * @param session the {@link com.callazo.green.core.data.CoreDataSession} for accessing the database
     * @return the {@link com.callazo.green.core.data.CoreHWDevice} with the given dbid
     * @throws com.callazo.green.core.data.CoreNotFoundException
     */
    public CoreHWDevice findDevice(Long dbid, CoreDataSession session) throws CoreNotFoundException {
        return (CoreHWDevice) session.getNode(dbid.longValue());
    }

    /**
     * Finds the network with the given bus number under the given router, creating it if it does not exist yet.
     *
     * @param bus    the bus number of the network
     * @param router the {@link com.callazo.green.core.data.CoreNode} under which the network should exist
     * @return the found or created {@link com.callazo.green.core.data.CoreNode}
     * @throws com.callazo.green.common.CJException if there is an error while creating a node
     */
    private CoreNode findOrCreateDiscoveredNetwork(int bus, CoreNode router) throws CJException {
        CoreNode network = getExistingNetwork(bus, router);
        if (network == null) {
            network = makeNode(router, CCN_NET_CLONE_PATH, "ccnnet", "bus" + bus, true);
            network.setIntAttribute(CoreNode.NETWORK_NUMBER, bus);
            audit.addDetail("Created network # " + bus);
        }
        return network;
    }

    /**
     * Returns the network for the given bus number if it exists under the given parent node
     *
     * @param bus    the bus number of the network to be found
     * @param device the {@link CoreNode} under which the network should exist
     * @return the {@link CoreNode} with the given bus number, or null if there is none
     */
    private CoreNode getExistingNetwork(int bus, CoreNode device) {
        CoreNode network = null;
        try {
            // The bus number is compared as a string attribute value. A missing child is signalled
            // by an exception, which is turned into null here.
            network = device.getChildByAttribute(CoreNode.NETWORK_NUMBER, String.valueOf(bus));
        } catch (CoreNotFoundException e) {
            // Network not found
        }
        return network;
    }

    /**
     * Creates a device for the given {@link CcnDevice} under the given network
     *
     * @param isRouter     a boolean value indicating whether the device is a router or not
     * @param element      the element number  of the device to be created
     * @param ccnDevice    a {@link CcnDevice} corresponding to the device to be found in the field
     * @param network      the {@link CoreNode} under which the device should be created
     * @return {@link CoreHWDevice} which was created
     * @throws com.callazo.green.common.CJException
     */
    private CoreHWDevice createDevice(boolean isRouter, int element, CcnDevice ccnDevice, CoreNode network)
            throws CJException {
        String clonePath = CCN_DEVICE_CLONE_PATH;
        String defRefName = CCN_DEVICE_DEF_REF_NAME;
        if (isRouter) {
            clonePath = CCN_ROUTER_CLONE_PATH;
            defRefName = CCN_ROUTER_DEF_REF_NAME;
        }
        // Trimming only strips outer whitespace. For example, a device named "AHU" on bus 3 at
        // element 12 becomes "AHU (3,12)".
        String displayName = (ccnDevice.deviceName + " (" + ((CoreNetwork) network).getNetworkNumber()
                + "," + element + ")").trim();
        // The ref name is always CCN_DEVICE_DEF_REF_NAME, even for routers. Only the definition
        // passed to instantiateDevice uses the router name.
        final CoreHWDevice device = (CoreHWDevice) makeNode(network, clonePath, CCN_DEVICE_DEF_REF_NAME, displayName, true);
        // The device must be instantiated before its attributes and driver are set, because
        // getDriver reads the driver created by this step.
        device.instantiateDevice(CJProduct.getVendorKey(), defRefName, false);
        device.setAttribute(CoreNode.MAC_ADDRESS, Integer.toString(element));
        device.setAttribute(CoreNode.MODEL_NUMBER, ccnDevice.modelInField);
        device.setAttribute(CoreNode.MODEL_NAME, ccnDevice.modelName);
        device.setAttribute(CoreNode.DESCRIPTION, ccnDevice.description);
        CoreEquipmentNode driver = device.getDriver();
        // The wildcard picks the newest carrier driver definition at creation time, so devices
        // created at different times may end up with different drivers.
        String realDriverName = CoreHWDevice.getLatestDriverDefinition("drv_carrier_*");
        driver.setDefinition(realDriverName);
        audit.addDetail("Created new device " + device.getDisplayPath());
        return device;
    }

    /**
     * Finds the device if it already exists in the database
     *
     * @param elem  the element number of the device
     * @param network   the {@link CoreNetwork} under which the device should exist
     * @return the {@link CoreHWDevice} if it exists in the database and null otherwise
     */
    CoreHWDevice getExistingDevice(int elem, CoreNode network) {
        CoreHWDevice device = null;
        try {
            // The bus comes from the network node, but findDevice searches the whole tree, so a
            // device with the same address under another network is still found. If duplicates
            // exist, a CoreIntegrityException escapes because only CoreNotFoundException is
            // caught.
            int bus = ((CoreNetwork) network).getNetworkNumber();
            device = findDevice(bus, elem, network.getSession());
        } catch (CoreNotFoundException e) {
            // not found
        }
        return device;
    }

    /**
     * Creates a node by cloning the specified node from the path specified
     *
     * @param parent      the {@link CoreNode} under which the new node should be created
     * @param clonePath   the path of the cloned node
     * @param refName     the reference name for the new node
     * @param displayName the new node's name
     * @param makeRef     whether the reference name should be made unique under the parent
     * @return a {@link CoreNode} whos name is displayName
     * @throws com.callazo.green.common.CJException
     */
    public static CoreNode makeNode(CoreNode parent, String clonePath, String refName, String displayName,
                                    boolean makeRef)
            throws CJException {
        if (makeRef) {
            // The unique name is chosen before cloning so that the clone never collides with an
            // existing sibling reference name.
            refName = parent.makeUniqueRefName(refName);
        }
        final CoreNode cloneNode = parent.evalToNode(clonePath);
        final CoreNode child = cloneNode.clone(parent, refName);
        // New BACnet equipment keeps the display name of its clone here. createEquipment sets that
        // name itself after it changes the definition.
        if (!clonePath.equals(BACNET_EQ_CLONE_PATH) && (displayName != null)) {
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        }
        return child;
    }


    /**
     * Deletes an existing device including its children.
     *
     * @param ccnDevice    {@link CcnDevice} representing the device to be deleted
     * @param session      the {@link com.callazo.green.core.data.CoreDataSession} for accessing the node
     * @throws CoreDatabaseException throws an exception if an error has occured while deleting a device
     */
    void deleteExistingDevice(CcnDevice ccnDevice, CoreDataSession session) throws CoreDatabaseException {
        if (ccnDevice.isGateway) {
            throw new IllegalArgumentException("Cannot delete gateway");
        }
        final CoreHWDevice devNode = getExistingDeviceNode(ccnDevice.dbid, session);
        // For a router, equipment on the devices in its downstream network is deleted first,
        // presumably before the router node and its children are removed by delete().
        if (ccnDevice.isRouterInDb) {
            for (final CoreNode childDevNode : getDevicesBelowRouter(devNode)) {
                // Delete all equipments associated with it first
                deleteEquipmentsForDevice(childDevNode);
            }
        }
        // And then delete the device
        deleteEquipmentsForDevice(devNode);
        // A non-null errorMsg marks a temporary device that is being removed after a failure, so
        // it is audited differently from a user deletion.
        if (ccnDevice.errorMsg == null) {
            audit.addDetail("Deleting device " + devNode.getDisplayPath());
        } else {
            audit.addDetail("Cleaning up temporary device. Reason: " + ccnDevice.errorMsg);
        }
        devNode.delete();
    }

    /**
     * Returns the {@link CoreHWDevice} node with the given dbid
     *
     * @param dbid    the dbid of the device node that we want
     * @param session the {@link com.callazo.green.core.data.CoreDataSession} for accessing the node
     * @return the {@link CoreHWDevice} with the given dbid
     * @throws CoreDatabaseException if there is an error while accessing the device node
     */
    CoreHWDevice getExistingDeviceNode(Long dbid, CoreDataSession session) throws CoreDatabaseException {
        if (dbid == null) {
            throw new CoreDatabaseException("Dbid is not specified in the bean for device ");
        }
        return (CoreHWDevice) session.getNode(dbid.longValue());
    }

    /**
     * Returns all the devices under the given router node
     *
     * @param router the {@link CoreNode} whose children we want to access
     * @return a List containing all the devices on the network below the given router {@link CoreNode}
     */
    private List<? extends CoreNode> getDevicesBelowRouter(CoreNode router) {
        // The downstream network of a router is looked up by the router's own MAC address used as
        // the bus number, so a router at element N is expected to own network N.
        short bus = (short) router.getIntAttribute(CoreNode.MAC_ADDRESS);
        CoreNode network = getExistingNetwork(bus, router);
        if (network != null)
            return network.getChildrenByType((short) 602);
        return Collections.emptyList();
    }

    /**
     * Deletes all the equipment attached to the given device
     *
     * @param device the {@link CoreNode} of the device whose equipment needs to be deleted
     * @throws CoreDatabaseException
     */
    void deleteEquipmentsForDevice(CoreNode device) throws CoreDatabaseException {
        final List<CoreEquipmentNode> equipments = ((CoreHWDevice) device).getEquipment(false);
        for (CoreNode eq : equipments) {
            audit.addDetail("Deleting equipment " + eq.getDisplayPath());
            eq.delete();
        }
    }


    /**
     * Creates and attaches an equipment node to the device and it also adds it to the geolocation specified in the {@link CcnDevice}
     *
     * @param devNode    the {@link CoreHWDevice} under which the equipment should be created
     * @param device     a {@link CcnDevice} for the device
     * @throws CJException throws an exception if it finds an error while creating/attaching an equipment
     */
    public CoreEquipmentNode createAndAttachEquipment(CoreHWDevice devNode, CcnDevice device) throws CJException {
        final CoreNode geoLocation = devNode.evalToNode(device.geoLocation);
        final String eqDefName = device.old_eq_def;
        long startTime = System.currentTimeMillis();
        // Each step is timed separately and traced, so slow creation, device assignment,
        // integrator assignment and view assignment can be told apart.
        CoreEquipmentNode equipment = createEquipment(geoLocation, eqDefName, device.bus, device.elem, devNode.getDisplayName());
        tracer.traceInfo(System.currentTimeMillis() - startTime + "ms to create equipment", true);
        startTime = System.currentTimeMillis();
        assignToCcnDevice(equipment, devNode);
        tracer.traceInfo(System.currentTimeMillis() - startTime + "ms to assign equipment to Ccn device", true);
        startTime = System.currentTimeMillis();
        assignToIVuIntegrator(devNode, device.iVuIntegrator, equipment);
        // Attach equipment to a particular IVUintegrator
        tracer.traceInfo(System.currentTimeMillis() - startTime + "ms to assign equipment to Integrator", true);
        // Assign views by removing the current views and setting the default view
        startTime = System.currentTimeMillis();
        // The default view is appended to the bean's own viewList, so calling this twice with the
        // same bean adds it twice.
        if (device.defaultView != null) {
            device.viewList.add(device.defaultView);
            changeViewsForEquipment(equipment, device.viewList);
        }
        tracer.traceInfo(System.currentTimeMillis() - startTime + "ms to assign view", true);
        return equipment;
    }

    /**
     * Assigns an equipment to a new ivuintegrator
     *
     * @param devNode       the device under which the Integrator should be found
     * @param ivuIntegrator a String value representing the path to ivuintegrator
     * @param equipment     a {@link CoreEquipmentNode} to which the IVU Integrator should be assigned
     * @throws com.callazo.green.core.data.CoreExpressionException
     *
     * @throws com.callazo.green.core.data.CoreNotFoundException
     *
     */
    void assignToIVuIntegrator(CoreHWDevice devNode, String ivuIntegrator, CoreEquipmentNode equipment)
            throws CoreExpressionException, CoreNotFoundException {
        CoreHWDevice iVuIntegrator = (CoreHWDevice) devNode.evalToNode(ivuIntegrator);
        if (!equipment.isAttachedToDevice()) {
            iVuIntegrator.attachEquipment(Collections.singletonList(equipment));
            audit.addDetail("Attached equipment " + equipment.getDisplayPath() + " to the IvuIntegrator " + iVuIntegrator.getDisplayPath());
        } else {
            final CoreHWDevice currentIvu = (CoreHWDevice) equipment.getCoreNodeAttribute(CoreNode.DEVICE);
            // Reattaching only happens when the dbid differs. Attaching again to the same
            // integrator is a no-op and writes no audit entry.
            if (currentIvu.getDbid() != iVuIntegrator.getDbid()) {
                // Move the equipment from the current device to the new one
                equipment.detachFromDevice(currentIvu, true);
                iVuIntegrator.attachEquipment(Collections.singletonList(equipment));
                audit.addDetail("Attached equipment " + equipment.getDisplayPath() + " to the IvuIntegrator " + iVuIntegrator.getDisplayPath());
            }
        }
    }

    /**
     * Changes the Integrator to which the equipment is attached
     *
     * @param ivuIntegrator a String value representing the path to ivuintegrator
     * @param eq            a {@link CoreEquipmentNode} to which the IVU Integrator should be assigned
     * @throws CJException
     */
    void changeIntegrator(String ivuIntegrator, CoreEquipmentNode eq) throws CJException {
        CoreHWDevice integrator = (CoreHWDevice) eq.findMyDevice();
        eq.detachFromDevice(integrator, true);
        audit.addDetail("Detached eq " + eq.getDisplayPath() + " from device " + integrator.getDisplayPath());
        CoreHWDevice newIntegrator = (CoreHWDevice) eq.evalToNode(ivuIntegrator);
        newIntegrator.attachEquipment(Collections.singletonList(eq));
        audit.addDetail("Attached eq " + eq.getDisplayPath() + " to device " + newIntegrator.getDisplayPath());
    }

    /**
     * Changes an equipment to a different GeoLocation
     *
     * @param geoLocation a String value representaing the new geoLocation
     * @param eq          a {@link CoreEquipmentNode} that is being moved to a new location
     * @throws CJException
     */
    void changeGeoLocation(String geoLocation, CoreEquipmentNode eq) throws CJException {
        CoreNode newLocation = eq.evalToNode(geoLocation);
        // Only node types 9 and 5 are accepted as locations. Any other type is taken to be an
        // equipment, and nesting equipment under equipment is refused.
        if (newLocation.getNodeType() != 9 && newLocation.getNodeType() != 5)
            throw new CJException("An existing equipment cannot be moved to another equipment");
        // make sure the reference name still works
        if (newLocation.hasChild(eq.getReferenceName()))
            eq.setReferenceName(newLocation.makeUniqueRefName(eq.getReferenceName()));
        // Move node
        eq.setParent(newLocation);
        // Always sort at the end
        if (NodeTypeSort.parentHasSorting(newLocation))
            NodeTypeSort.sortMyChildren(newLocation);
        else
            eq.setSort(newLocation.getNextSortNumber(eq));
        audit.addDetail("Moved equipment " + eq.getDisplayPath() + " to new location " + newLocation.getDisplayPath());
    }

    /**
     * Assigns an equipment to a ccn device
     *
     * @param equipment the {@link CoreEquipmentNode} that needs to be assigned to the device
     * @param devNode   the device to which the equipment is to be assigned
     * @throws com.callazo.green.core.data.CoreNotFoundException
     *
     */
    void assignToCcnDevice(CoreEquipmentNode equipment, CoreHWDevice devNode)
            throws CoreNotFoundException {
        if (!equipment.isAttachedToControlDevice()) {
            devNode.attachControllingEquipment(Collections.singletonList(equipment));
            audit.addDetail("Attached equipment " + equipment.getDisplayPath() + " to the device " + devNode.getDisplayPath());
        } else {
            final CoreHWDevice currentCtrlDevice = (CoreHWDevice) equipment.getCoreNodeAttribute(CoreNode.CONTROL_DEVICE);
            // Same pattern as the integrator: equipment already on this control device is left
            // untouched.
            if (currentCtrlDevice.getDbid() != devNode.getDbid()) {
                // Move the equipment from the current control device to the new one
                equipment.detachFromControlDevice(currentCtrlDevice, true);
                devNode.attachControllingEquipment(Collections.singletonList(equipment));
                audit.addDetail("Attached equipment " + equipment.getDisplayPath() + " to the device " + devNode.getDisplayPath());
            }
        }
    }

    /**
     * Creates an equipment node under geoLocation specified
     *
     * @param geoLocation a existing {@link CoreNode} under which the equipment is created
     * @param eqDefName   a String value representing the equipment definition
     * @param bus         A integer value  for bus number
     * @param element     An integer value for element number
     * @param displayName the display name for a newly created equipment
     * @return the phantom {@link CoreEquipmentNode} if geoLocation is one, otherwise a newly created equipment
     * @throws CJException
     */
    static CoreEquipmentNode createEquipment(CoreNode geoLocation, String eqDefName, int bus, int element,
                                              String displayName) throws CJException {
        CoreEquipmentNode equipment;
        // A target that is not a location (types 9 or 5) must be a phantom equipment, which is
        // converted in place by changing its definition instead of creating a new node.
        if (geoLocation.getNodeType() != 9 && geoLocation.getNodeType() != 5) {
            equipment = (CoreEquipmentNode) geoLocation;
            if (!equipment.isPhantom())
                throw new CJException("The specified equipment should be a phantom equipment");
            equipment.changeDefinition(eqDefName, null, true);
        } else {
            // The ref name encodes the address, for example bus 3, element 12 gives "#eq_3_12".
            // makeNode makes it unique if that name is already taken.
            String refName = "#eq_" + bus + "_" + element;
            equipment = (CoreEquipmentNode) DatabaseDelegate.makeNode(geoLocation,
                    DatabaseDelegate.BACNET_EQ_CLONE_PATH, refName, displayName, true);
            // Change definition to devDef
            equipment.setDefinition(eqDefName);
            if (displayName != null) {
                equipment.setAttribute(CoreNode.DISPLAY_NAME, displayName);
            }
            // sort the children of the location including the new equipment
            NodeTypeSort.sortMyChildren(geoLocation);
        }
        return equipment;
    }

    public void changeViewsForEquipment(CoreEquipmentNode eq, List<ActionSetFileInfo> views) throws CJException {
        // Only a single-view list gets its file checked on disk. A lone null entry leaves the
        // existing views unchanged.
        if (views.size() == 1) {
            ActionSetFileInfo fileInfo = views.get(0);
            if (fileInfo == null) {
                return;
            }
            File viewFile = fileInfo.getFile();
            views = EquipmentBuilderDelegate.ensureViewFileOnDisk(viewFile, views); //Make sure the generic view exists if it is the only one
        }
        ActionSetFileManager fileManager = new ActionSetFileManager(eq);
        // All existing views are removed and audited even when the new list is empty, which leaves
        // the equipment with no views.
        fileManager.removeAll();
        //Provide details about view changes to the audit log
        final String dispPath = eq.getDisplayPath();
        audit.addDetail("Deleted views assigned to equipment " + dispPath);
        if (!views.isEmpty()) {
            fileManager.addAll(views);
            audit.addDetail("Added views assigned to equipment " + dispPath);
        }
        fileManager.save();
    }

    /**
     * Assigns the generic view to the equipment
     *
     * @param genericView N String value representing the path to generic view
     * @param eq          the {@link CoreEquipmentNode} to which the genric view has been assigned
     * @throws CJException
     */
    static void assignView(String genericView, CoreEquipmentNode eq) throws CJException {
        File viewFile = new File(genericView);
        ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(viewFile);
        ActionSetFileManager fileManager = new ActionSetFileManager(eq);
        fileManager.add(fileInfo);
        fileManager.save();
    }


    /**
     * Finds the router under the given location that has the given gateway address
     *
     * @param gatewayAddress the address of the gateway to be found
     * @param loc            a {@link CoreNode} that is the root node for the tree within which the gateway needs to be found
     * @return {@link CoreNode} representing the gateway that was found
     * @throws CcnDiscoveryException
     */
    private CoreNode getGateway(int gatewayAddress, CoreNode loc) throws CcnDiscoveryException {
        try {
            CoreNode crNet;
            // At a location of type 105 the CCN network (type 600) is a direct child. Otherwise it
            // is the node's connection point.
            if (loc.getNodeType() == 105) {
                crNet = loc.getChildByType((short) 600);
            } else {
                crNet = loc.findMyConnectionPoint();
            }
            List<? extends CoreNode> devices = crNet.getChildrenByType((short) 601);
            // The value stays -1 only when there are no routers (type 601). It then selects the
            // generic message; otherwise the numbered error 9003 is used with the address and
            // network path.
            int dbGatewayElement = -1;

            for (CoreNode router : devices) {
                dbGatewayElement = router.getIntAttribute(CoreNode.MAC_ADDRESS);
                if (dbGatewayElement == gatewayAddress)
                    return router;
            }

            String msg = "Cannot find gateway for network \"" + crNet.getDisplayPath() + "\" in the database";
            if (dbGatewayElement > -1) {
                final Object[] args = new Object[]{String.valueOf(gatewayAddress), crNet.getDisplayPath()};
                msg = ErrorNumber.numberToText(ErrorNumber.GATEWAY_ELEM_IN_DB_GATEWAY_ELEM_IN_FIELD_ERROR, false, args);
            }
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.ERROR_NOT_DEFINED, msg);
        } catch (CoreNotFoundException e) {
            throw new CcnDiscoveryException(CcnDiscoveryException.MSG.NO_GATEWAY_IN_DB, e);
        }
    }

    /**
     * Changes the model number for the device
     *
     * @param dbid the dbid of the device for which the model number should be changed
     * @param modelNumber the new modelNumber for the device
     * @param modelName the new modelName for the device
     * @param deviceDescription the new description for the device
     * @param session the {@link com.callazo.green.core.data.CoreDataSession} used for accessing the data
     * @throws CJException throws an exception if an error has occurred while accessing the device
     */
    void setModelNumber(Long dbid, String modelNumber, String modelName, String deviceDescription, CoreDataSession session) throws CJException {
        CoreHWDevice device = findDevice(dbid, session);
        device.setAttribute(CoreNode.MODEL_NUMBER, modelNumber);
        device.setAttribute(CoreNode.MODEL_NAME, modelName);
        device.setAttribute(CoreNode.DESCRIPTION, deviceDescription);
        audit.addDetail("Changed model number to "+modelNumber+" for device "+ device.getDisplayPath());
        audit.addDetail("Changed model name to "+modelName+" for device "+ device.getDisplayPath());
    }

    /**
     * Finds the gatway under the site and then finds the network bus zero node under that gateway
     *
     * @param gatewayAddress the address of the gateway to be found
     * @param session the {@link com.callazo.green.core.data.CoreDataSession} to be used for accessing data
     * @return {@link CoreNode} representing the network bus zero for the given gateway
     * @throws CJException throws an exception if an error has occurred while accessing the gateway
     */
    private CoreNode getNetworkUnderGateway(int gatewayAddress, CoreDataSession session)
            throws CJException {
        CoreNode site = CVuDiscovery.getSite(session);
        CoreNode gateway = getGateway( gatewayAddress, site);
        // A gateway needs a bus zero network, so one is created on first use before it is read
        // back.
        if (!gateway.hasChildrenOfType((short) 600))  // Gateway always has bus zero
            findOrCreateDiscoveredNetwork( 0,  gateway);
        return gateway.getChildByType((short) 600);
    }


    CoreHWDevice findOrCreateDiscoveredDevice(CcnDevice device, CvuDiscoveryContext context)
            throws CJException {
        // The discovery path passes the field helper so routers can be probed in the field.
        // findOrCreateDevice passes null and relies on database defaults.
        return getDeviceHelper(device, device.getType(), context.getSession(), context.helper, context.getGatewayElement());
    }

    CoreHWDevice findOrCreateDevice(CcnDevice.Type type, CcnDevice device, CoreDataSession session, int gatewayElem)
            throws CJException {
        return getDeviceHelper(device, type, session, null, gatewayElem);
    }

    private CoreHWDevice getDeviceHelper(CcnDevice device, CcnDevice.Type type, CoreDataSession session,
                                         final CcnDiscoveryHelper helper, int gatewayElem)
            throws CJException {
        final CoreHWDevice devNode;
        // The static lock serialises find-or-create across all instances and threads, so two
        // discoveries of the same address cannot both miss the lookup and create duplicate
        // networks or devices. The commit stays inside the lock so the next caller sees the new
        // nodes.
        synchronized (lock) {
            CoreNode networkUnderGateway = getNetworkUnderGateway(gatewayElem, session);
            devNode = findOrCreateDevice(type, device, networkUnderGateway, helper);
            session.commit();
        }
        return devNode;
    }

    private CoreHWDevice findOrCreateDevice(CcnDevice.Type type, CcnDevice device, CoreNode serialBusZero,
                                            final CcnDiscoveryHelper helper)
            throws CJException {
        int bus = device.bus;
        int elem = device.elem;
        boolean isRouter = false;
        // Ethernet bus zero is taken as the grandparent of the serial bus zero network (the
        // gateway's parent), which assumes the gateway sits directly under the ethernet network
        // node.
        final CoreNode ethernetBusZero = serialBusZero.getParent().getParent();
        final CoreNode busNode;
        switch (type) {
            case ROUTER_CCN:
                busNode = serialBusZero;
                isRouter = true;
                break;
            case ROUTER_ETHERNET:
                busNode = ethernetBusZero;
                isRouter = true;
                break;
            case DEVICE_ETHERNET:
                busNode = ethernetBusZero;
                break;
            case DEVICE_CCN_ON_BUS_ZERO:
                busNode = serialBusZero;
                break;
            case DEVICE_CCN:
                CoreHWDevice router = findRouterToBus(bus, helper, serialBusZero, ethernetBusZero);
                busNode = findOrCreateDiscoveredNetwork(bus, router);
                break;
            default:
                throw new IllegalStateException("Unexpected device type at " + device.getAddress());
        }
        return findDeviceHelper(elem, busNode, device, isRouter);
    }

    private CoreHWDevice findRouterToBus(int bus, CcnDiscoveryHelper helper, CoreNode serialBusZero,
                                         CoreNode ethernetBusZero) throws CJException {
        // The holder uses element 0 on the target bus, so the router to a bus is always looked for
        // at address (bus, 0).
        final CcnDevice routerHolder = new CcnDevice(0, bus, audit, tracer);
        // Without a helper there is no field access, so the router is assumed to be a CCN router
        // on serial bus zero.
        CcnDevice.Type routerType = CcnDevice.Type.ROUTER_CCN;
        if (helper != null) {
            routerHolder.findInField(helper);  // work out type and model for this device
            routerType = routerHolder.getType();
        }
        // If the field reports any type other than ROUTER_CCN or ROUTER_ETHERNET, there is no
        // router at that address and an exception is thrown.
        CoreHWDevice router = null;
        if (routerType == CcnDevice.Type.ROUTER_CCN) {
            router = ensureRouterInDatabase(routerHolder, serialBusZero.getSession(), serialBusZero);
        } else if (routerType == CcnDevice.Type.ROUTER_ETHERNET) {
            router = ensureRouterInDatabase(routerHolder, ethernetBusZero.getSession(), ethernetBusZero);
        }
        if (router == null) {
            throw new CJException("Device at " + routerHolder.getAddress() + " is not a router.");
        }
        return router;
    }

    private CoreHWDevice findDeviceHelper(int elem, CoreNode busNode, CcnDevice device, boolean isRouter)
            throws CJException {
        CoreHWDevice discoveredDevice = getExistingDevice(elem, busNode);
        if (discoveredDevice == null) {
            discoveredDevice = createDevice(isRouter, elem, device, busNode);
        }
        return discoveredDevice;
    }

    private CoreHWDevice ensureRouterInDatabase(CcnDevice ccnRouter, final CoreDataSession session,
                                                final CoreNode busNode) throws CJException {
        try {
            CoreHWDevice routerNode = ccnRouter.findInDatabase(session);
            if (ccnRouter.inField) {
                // need to ensure it is the correct type of router or bridge
                if (ccnRouter.hasDifferentType()) {
                    ccnRouter.deleteDevice(session);
                    // This commit persists the delete of the wrongly typed router before
                    // findDeviceHelper runs, so the lookup there misses the old node and creates a
                    // router of the correct type.
                    session.commit();
                }
            } else if (routerNode.getNodeType() != 601) {
                throw new CJException("Device at " + ccnRouter.getAddress() + " is not a bridge.");
            }
        } catch (CoreNotFoundException e) {/* cool, just go ahead and create a new router */}
        return findDeviceHelper(ccnRouter.elem, busNode, ccnRouter, true);  // creates the router if necessary
    }
}
