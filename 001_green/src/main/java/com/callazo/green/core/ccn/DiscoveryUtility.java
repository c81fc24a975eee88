/*
 * Supports CCN device discovery against a stored node tree. getDeviceList scans one bus through a
 * discovery helper and compares each answer with the stored devices that CrDeviceFinder collects,
 * then reports a DiscoveredDevice bean with a state to an observer. Other public methods act on
 * such beans: findOrCreateDiscoveredDevice and createDevice build router, network and device nodes
 * by cloning prototypes from fixed definition paths, while createAndAttachEquipment and
 * changeExistingDevice create, move, re-attach or redefine equipment, and deleteExistingDevice
 * removes a device with its equipment. Each change is recorded in the AuditLog the caller passes
 * in, and all methods are static.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility methods for use in device discovery processes.
 */
public class DiscoveryUtility
{
    /**
     * Trace channel; its on and detail flags gate the optional info messages in getDeviceList and
     * CrDeviceFinder, and its error output records failures that the code swallows.
     */
    private static final CJTrace trace = new CJTrace(DiscoveryUtility.class);

    /**
     * Prototype paths that makeNode resolves relative to the new node's parent and then clones;
     * networks, plain devices, routers and equipment each have their own prototype.
     */
    private final static String CCN_NET_CLONE_PATH = "/defs/master/carrier/new_network";
    private final static String CCN_DEVICE_CLONE_PATH = "/defs/master/carrier/new_device";
    private final static String CCN_ROUTER_CLONE_PATH = "/defs/master/carrier/new_device_router";
    private final static String BACNET_EQ_CLONE_PATH = "/defs/master/bacnet/new_equipment";
    /**
     * Definition reference names for instantiateDevice; createDevice switches to the router name
     * when isRouter is true.
     */
    private final static String CCN_DEVICE_DEF_REF_NAME = "ccndevice";
    private final static String CCN_ROUTER_DEF_REF_NAME = "ccnrouter";

    /**
     * Placement categories returned by getType; findOrCreateDiscoveredDevice branches on them to
     * decide at which level of the tree the device belongs.
     */
    private static final short GATEWAY             = 0;
    private static final short ROUTER_ETHERNET     = 1;
    private static final short ROUTER_CCN          = 2;
    private static final short DEVICE_ETHERNET     = 3;
    private static final short DEVICE_CCN          = 4;
    private static final short DEVICE_CCN_ON_BUS_ZERO   = 5;

    /**
     * Gateway wins over every other flag, then router, then Ethernet, and the bus is consulted
     * only for a non-router, non-Ethernet device. Example: all flags false with bus 0 gives
     * DEVICE_CCN_ON_BUS_ZERO, while bus 3 gives DEVICE_CCN.
     */
    private static short getType(boolean isGateway, boolean isRouter, boolean isEthernet, int bus) {
        if(isGateway) return GATEWAY;
        if(isRouter)
            return isEthernet ? ROUTER_ETHERNET : ROUTER_CCN;
        
        if(isEthernet)
            return DEVICE_ETHERNET;
        else
            return bus == 0 ? DEVICE_CCN_ON_BUS_ZERO : DEVICE_CCN;
    }

    /**
     * Finds or creates the specified device using parameters in the discovered device bean.
     *
     * @param deviceBean named DiscoveredDevice bean with all details of the device to find or create 
     * @param conn        Ccn IP connection
     * @param networkUnderGateway CCN network parent to find or create device 
     * @param auditLog    audit log to track audit details
     * @return discovered/existing device
     * @throws CJException if unable to either find or create
     */
    public static CoreHWDevice findOrCreateDiscoveredDevice(DiscoveredDevice deviceBean, CcnIPConnection conn, CoreNode networkUnderGateway, AuditLog auditLog) throws CJException
    {
        // A gateway bean gets GATEWAY, which no branch below handles, so it ends in the
        // IllegalStateException at the end.
        final short type = getType(deviceBean.getIsGateway(), deviceBean.getIsRouter(), deviceBean.getIsEthernetType(), deviceBean.getBus());
        int bus = deviceBean.getBus();
        int elem = deviceBean.getElement();

        CoreHWDevice discoveredDevice = null;

        // for a CCN router, networkUnderGateway is the network where it resides in the tree.
        if(type == ROUTER_CCN) {
            // Existing devices are matched by element number, stored as MAC_ADDRESS text among the
            // network's children, so a repeated run reuses the node instead of cloning a
            // duplicate.
            discoveredDevice = getExistingDevice(elem, networkUnderGateway);
            if(discoveredDevice == null)
                discoveredDevice = createDevice(true, elem, deviceBean.getDeviceName(), deviceBean.getModel(), networkUnderGateway, auditLog);
        // for Ethernet type router
        } else if (type == ROUTER_ETHERNET ) {
            // Walk two levels up from networkUnderGateway and find or create the router there.
            CoreNode network = networkUnderGateway.getParent().getParent();
            discoveredDevice = getExistingDevice(elem, network);
            if(discoveredDevice == null)
                discoveredDevice = createDevice(true, elem, deviceBean.getDeviceName(), deviceBean.getModel(), network, auditLog);
        } else if(type == DEVICE_ETHERNET) {
            // Ethernet devices go to the same node two levels above networkUnderGateway as
            // Ethernet routers, so both getParent steps must yield a node.
            CoreNode network = networkUnderGateway.getParent().getParent();

            discoveredDevice = getExistingDevice(elem, network);
            if(discoveredDevice == null)
                discoveredDevice = createDevice(false, elem, deviceBean.getDeviceName(), deviceBean.getModel(), network, auditLog);

        } else if(type == DEVICE_CCN_ON_BUS_ZERO) {
            // On bus 0 no router is involved: the device is found or created directly in
            // networkUnderGateway.
            CoreNode network = networkUnderGateway;

            discoveredDevice = getExistingDevice(elem, network);
            if(discoveredDevice == null)
                discoveredDevice = createDevice(false, elem, deviceBean.getDeviceName(), deviceBean.getModel(), network, auditLog);

        } else if(type == DEVICE_CCN) { 
            
            // Use the Ccn helper to read the router for the given bus (localaddress and devicetype).
            // Create (or get existing) the router using the above information, find or create
            // the network using the given bus number. Find (or create if necessary) the device using the element
            final CcnDeviceTable devTable = readDeviceTable(0, bus, conn);
            CoreHWDevice router = null;
            final short routerType;
            // The router for a bus is read at bus 0 with the bus number as element, and its
            // reported local address becomes the router's element; the router's type comes from
            // this table, not from the bean.
            final int routerElem = devTable.getLocalAddress();

            routerType = getType(devTable.isGateway(), devTable.isRouter(), devTable.isEthernetType(), devTable.getBusNumber()); 
            if(routerType == ROUTER_CCN) {
                // An existing router is cross-checked against the field table, and a router/device
                // disagreement throws DeviceTypeMismatchException before anything below it is
                // created.
                router = getExistingDevice(routerElem, networkUnderGateway);
                if(router == null)
                    router = createDevice(true, routerElem, devTable.getDeviceName(), devTable.getModelNumber(), networkUnderGateway, auditLog);
                else
                    assertDiscoveredAndDbTypesMatch(router, devTable);
            } else if(routerType == ROUTER_ETHERNET) {
                final CoreNode network = networkUnderGateway.getParent().getParent();
                router = getExistingDevice(routerElem, network);
                if(router == null)
                    router = createDevice(true, routerElem, devTable.getDeviceName(), devTable.getModelNumber(), network, auditLog);
                else
                    assertDiscoveredAndDbTypesMatch(router, devTable);
            }
            // Only the two router types assign router, so a gateway or plain device answering at
            // (0, bus) stops the creation here.
            if(router == null)
                throw new CJException("Device at (0," + bus + ") is not a router.");

            // Example: a bean at bus 3, element 12 reads the table at (0,3), finds or creates that
            // router, then finds or creates network bus3 with NETWORK_NUMBER 3 under it, and
            // finally element 12 inside that network.
            final CoreNode network = findOrCreateDiscoveredNetwork(bus, router, auditLog);
            discoveredDevice = getExistingDevice(elem, network);
            if(discoveredDevice == null)
                discoveredDevice = createDevice(false, elem, deviceBean.getDeviceName(), deviceBean.getModel(), network, auditLog);
        } else {
            // Reached only for GATEWAY, since getType yields just six values and the other five
            // have branches above.
            throw new IllegalStateException("Unexpected device type at "+deviceBean.addressToString());
        }
        return discoveredDevice;
    }

    /**
     * Returns the router's child whose NETWORK_NUMBER equals bus, or clones the network prototype
     * under the router with a reference name derived from ccnnet and the display name "bus" plus
     * the number, e.g. bus 4 gives bus4.
     */
    public static CoreNode findOrCreateDiscoveredNetwork(int bus, CoreNode router, AuditLog auditLog) throws CJException
    {
        CoreNode network = getExistingNetwork(bus, router);
        if(network == null)
        {
            // Passing true lets makeUniqueRefName on the router keep the new reference name from
            // clashing with its existing children.
            network = makeNode(router, CCN_NET_CLONE_PATH, "ccnnet", "bus"+bus, true);
            // Without this attribute getExistingNetwork could not find the network again, and
            // every call would clone another one.
            network.setIntAttribute(CoreNode.NETWORK_NUMBER, bus);
            auditLog.addDetail("Created new network "+ network.getDisplayPath());
        }
        return network;
    }

    /**
     * Builds a fresh CcnDiscoveryHelper on the connection's client service for each call and reads
     * the device table at (bus, elem); a missing service throws a CJException before the helper is
     * built.
     */
    private static CcnDeviceTable readDeviceTable(int bus, int elem, CcnIPConnection conn) throws CJException
    {
        // uses the service of the given connection
        final CcnClientService service = (CcnClientService)conn.getClientService();
        if(service == null)
            throw new CJException("Service for Ccn IP connection is not found");

        CcnDiscoveryHelper helper = new CcnDiscoveryHelper(service);
        return helper.readDeviceTable(bus, elem);
    }

    /**
     * Clones the router or device prototype into network, instantiates the chosen definition,
     * stores the element as MAC_ADDRESS text and the model, then points the driver at the newest
     * matching driver definition and logs the creation. network must be a CoreNetwork, because its
     * number is read for the display name.
     */
    public static CoreHWDevice createDevice(boolean isRouter, int element, String displayName, String model, CoreNode network, AuditLog auditLog) throws CJException
    {
        String clonePath = CCN_DEVICE_CLONE_PATH;
        String defRefName = CCN_DEVICE_DEF_REF_NAME;

        if(isRouter)
        {
            clonePath = CCN_ROUTER_CLONE_PATH;
            defRefName = CCN_ROUTER_DEF_REF_NAME;
        }

        // Example: name "AHU" in network 2 at element 15 gives "AHU (2,15)"; trim strips only
        // leading blanks from the name, since the string always ends with the closing parenthesis.
        displayName = (displayName + " (" + ((CoreNetwork)network).getNetworkNumber() + "," + element + ")").trim();
        CoreHWDevice device = (CoreHWDevice) makeNode(network, clonePath, CCN_DEVICE_DEF_REF_NAME, displayName, true);
        // The definition reference chosen above decides whether the node is set up as a router or
        // as a plain device.
        device.instantiateDevice(CJProduct.getVendorKey(), defRefName, false);
        // Stored as decimal text, the same form getExistingDevice compares against, so a later
        // lookup finds this node.
        device.setAttribute(CoreNode.MAC_ADDRESS, Integer.toString(element));
        device.setAttribute(CoreNode.MODEL_NUMBER, model);

        // The driver is used without a null check, so instantiateDevice must have created it.
        final CoreEquipmentNode driver = device.getDriver();

        // use the latest Carrier driver definition
        String realDriverName = CoreHWDevice.getLatestDriverDefinition("drv_carrier_*");
        driver.setDefinition(realDriverName);

        auditLog.addDetail("Created new device " + device.getDisplayPath());

        return device;
    }
    /**
     * Resolves prototypePath relative to parent, clones that prototype under parent with the
     * reference name, which is first made unique among parent's children when asked, and sets the
     * display name only when one is given. Every node this class creates goes through here.
     */
    private static CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName, String displayName, boolean makeUniqueRefName) throws CJException
    {
        if(makeUniqueRefName)
            referenceName = parent.makeUniqueRefName(referenceName);
        final CoreNode prototype = parent.evalToNode(prototypePath);
        final CoreNode child = prototype.clone(parent, referenceName);
        if(displayName != null)
            child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
        return child;
    }

    /**
     * Returns the child of network whose MAC_ADDRESS equals the element as text, or null when none
     * matches; the not-found exception is swallowed so that callers can read null as "create it".
     */
    private static CoreHWDevice getExistingDevice(int elem, CoreNode network)
    {
        CoreHWDevice device = null;
        try {
            device = (CoreHWDevice)network.getChildByAttribute(CoreNode.MAC_ADDRESS, String.valueOf(elem));
        } catch (CoreNotFoundException e) {/* nothing */}

        return device;
    }

    /**
     * Same lookup by NETWORK_NUMBER among the given node's children; returns null when none is
     * found, which findOrCreateDiscoveredNetwork and getDevicesBelowRouter both rely on.
     */
    private static CoreNode getExistingNetwork(int bus, CoreNode device)
    {
        CoreNode network = null;
        try{
            network = device.getChildByAttribute(CoreNode.NETWORK_NUMBER, String.valueOf(bus));
        } catch (CoreNotFoundException e) {/* nothing */}

        return network;
    }

    /**
     * Either creates new equipment at the bean's location or reuses the location itself as phantom
     * equipment. It then makes device the equipment's controlling device and the bean's integrator
     * its device, detaching any different earlier ones first. Views are replaced only when the
     * bean flags a view change.
     */
    public static void createAndAttachEquipment(DiscoveredDevice deviceBean, CoreHWDevice device, AuditLog auditLog) throws CJException
    {
        // The location path is evaluated relative to device; it names either a container for new
        // equipment or an existing equipment node.
        final CoreNode geoLocation = device.evalToNode(deviceBean.getGeoGqlLoc());

        String eqDefName = deviceBean.getEquDef();

        CoreEquipmentNode equipment;
        // Nodes of types 9 and 5 receive a cloned equipment; a location of any other type is cast
        // to CoreEquipmentNode and must already be one.
        if(geoLocation.getNodeType() == 9 || geoLocation.getNodeType() == 5)
        {
            // Checked before cloning, so a missing control program leaves no half-made equipment
            // behind.
            if(!EquipmentDefinitionBuilder.isDefinitionOnDisk(eqDefName))
                throw new CJException("Control program "+eqDefName+" doesn't exist on disc.");

            // Example: bus 2, element 15 gives #eq_2_15, made unique if already taken; the display
            // name is copied from the device.
            final String refName = "#eq_" + deviceBean.getBus()+"_"+deviceBean.getElement();
            equipment = (CoreEquipmentNode)makeNode(geoLocation, BACNET_EQ_CLONE_PATH, refName, device.getDisplayName(), true);
            equipment.setDefinition(eqDefName);
            auditLog.addDetail("Created new equipment "+equipment.getDisplayPath()+ " with definition "+eqDefName);
        }
        else
        {
            final CoreNode node = geoLocation;
            equipment = (CoreEquipmentNode)node;

            // Only phantom equipment may take the discovered definition; non-phantom equipment is
            // refused.
            if(!equipment.isPhantom())
                throw new CJException("The specified equipment should be a phantom equipment");

            equipment.changeDefinition(eqDefName, null, true);
        }

        // Attaches when no controller exists, or detaches a different controller first, so the
        // equipment is never left with two; the dbid comparison makes a rerun with the same device
        // a no-op.
        if(!equipment.isAttachedToControlDevice())
        {
            device.attachControllingEquipment(Collections.singletonList(equipment));
            auditLog.addDetail("Attached equipment "+equipment.getDisplayPath()+" to the device "+device.getDisplayPath());
        }
        else
        {
            CoreHWDevice currentCtrlDevice = ((CoreHWDevice)equipment.getCoreNodeAttribute(CoreNode.CONTROL_DEVICE));
            if(currentCtrlDevice.getDbid() != device.getDbid())
            {
                equipment.detachFromControlDevice(currentCtrlDevice, true);
                device.attachControllingEquipment(Collections.singletonList(equipment));
                auditLog.addDetail("Attached equipment "+equipment.getDisplayPath()+" to the device "+device.getDisplayPath());
            }
        }

        // The integrator path, also resolved relative to device, is handled like the controller
        // above, but through the DEVICE attribute and attachEquipment.
        String ivuIntegrator = deviceBean.getIvuIntegrator();
        final CoreHWDevice  iVuIntegrator = (CoreHWDevice)device.evalToNode(ivuIntegrator);
        if(!equipment.isAttachedToDevice())
        {
            iVuIntegrator.attachEquipment(Collections.singletonList(equipment));
            auditLog.addDetail ("Attached equipment "+equipment.getDisplayPath()+" to the IvuIntegrator "+iVuIntegrator.getDisplayPath());
        }
        else
        {
            CoreHWDevice currentIvu = ((CoreHWDevice)equipment.getCoreNodeAttribute(CoreNode.DEVICE));
            if(currentIvu.getDbid() != iVuIntegrator.getDbid())
            {
                equipment.detachFromDevice(currentIvu, true);
                iVuIntegrator.attachEquipment(Collections.singletonList(equipment));
                auditLog.addDetail ("Attached equipment "+equipment.getDisplayPath()+" to the IvuIntegrator "+iVuIntegrator.getDisplayPath());
            }
        }

        // Views are touched only when flagged, because changeViewsForEquipment removes every
        // existing view first.
        if(deviceBean.getHasViewChanged())
            changeViewsForEquipment(equipment, auditLog, deviceBean.getViewList());
    }

    /**
     * Returns the type-601 child of the connection-point network whose MAC_ADDRESS equals the
     * connection's gateway element. For a location of type 105 that network is its type-600 child;
     * otherwise findMyConnectionPoint supplies it.
     */
    public static CoreNode getGateway(CcnIPConnection conn, CoreNode loc) throws CJException
    {
        int gatewayAddress = conn.getGatewayElement();
        final CoreNode crNet;
        if(loc.getNodeType() == 105)
            crNet = loc.getChildByType((short) 600); 
        else
            crNet = loc.findMyConnectionPoint();

        List devices = crNet.getChildrenByType((short) 601);
        // Stays -1 only when the network has no type-601 children, which selects the generic
        // message; otherwise the numbered error text with the gateway address and network path is
        // used.
        int dbGatewayElement = -1;
        for(Iterator it = devices.iterator(); it.hasNext(); )
        {
            final CoreNode router = (CoreNode) it.next();
            dbGatewayElement = router.getIntAttribute(CoreNode.MAC_ADDRESS);
            if(dbGatewayElement == gatewayAddress) 
                return router;
        }

        String msg = "Cannot find gateway for network \""+ crNet.getDisplayPath() +"\" in the database";
        if(dbGatewayElement > -1)
        {
            Object args[] = { String.valueOf(gatewayAddress), crNet.getDisplayPath()};
            msg = ErrorNumber.numberToText(9003, false, args);
        }
        throw new CJException(ErrorNumber.AUTO_DISCOVERY_ERROR, msg);
    }

    /**
     * True only for a type-601 node whose MAC_ADDRESS equals the connection's gateway element. The
     * type test comes first, so other nodes never need the gateway element, and a failure to
     * obtain that element is rethrown as CJException.
     */
    public static boolean isGateway(CcnIPConnection conn, CoreHWDevice device) throws CJException
    {
        try {
            if(device.getNodeType() != 601) return false;
            int element = device.getIntAttribute(CoreNode.MAC_ADDRESS);
            if(conn.getGatewayElement() != element) return false;

            return true;
        } catch (ConnectionInitializationException e) {
            throw new CJException("Cannot find gateway element number for " + conn, e);
        }
    }

    /**
     * Deletes the stored device named by the bean's dbid after deleting equipment: for a router,
     * the equipment of every type-602 device in the network found below it; otherwise the device's
     * own. Gateways are refused before any lookup.
     */
    public static void deleteExistingDevice(DiscoveredDevice deviceBean, CoreNode ccnNetwork, AuditLog auditLog) throws CoreDatabaseException
    {
        if (deviceBean.getIsGateway()) throw new IllegalArgumentException("Cannot delete gateway");

        CoreHWDevice device = getExistingDeviceNode(deviceBean, ccnNetwork);
        if(deviceBean.getIsRouter())
        {
            for(Iterator it = getDevicesBelowRouter(device).iterator(); it.hasNext();)
            {
                CoreNode devNode = (CoreNode)it.next();
                deleteEquipmentsForDevice(devNode, auditLog);
            }
        }
        else
            deleteEquipmentsForDevice(device, auditLog);

        auditLog.addDetail("Deleting device " + device.getDisplayPath());

        // Equipment is deleted and logged one by one first, and the device itself last.
        device.delete();
    }


    /**
     * Applies the bean's flagged changes to a stored plain device; a router bean passes through
     * without any effect and a gateway bean throws.
     */
    public static void changeExistingDevice(DiscoveredDevice deviceBean, CoreNode ccnNetwork, AuditLog auditLog) throws CJException
    {
        if (deviceBean.getIsGateway()) throw new IllegalArgumentException("Cannot modify gateway");

        if (!deviceBean.getIsRouter())
        {
            final CoreHWDevice device = getExistingDeviceNode(deviceBean, ccnNetwork);
            // An existing model number is kept, and only a missing one is filled from the bean.
            if(!device.hasAttribute(CoreNode.MODEL_NUMBER))
                device.setAttribute(CoreNode.MODEL_NUMBER, deviceBean.getModel());

            final List eqs = device.getEquipment(false);
            // With no equipment yet, createAndAttachEquipment does the whole setup, and the
            // per-equipment change flags below are not applied.
            if(eqs.isEmpty())
            {
                DiscoveryUtility.createAndAttachEquipment(deviceBean, device, auditLog);
                return;
            }

            // Each piece of equipment gets the flagged changes in a fixed order: location,
            // integrator, definition, then views.
            for (Iterator it = eqs.iterator(); it.hasNext();)
            {
                CoreEquipmentNode eq = (CoreEquipmentNode) it.next();

                if (deviceBean.getHasLocChanged())
                {
                    // The new location is resolved relative to the equipment, and only nodes of
                    // types 9 and 5 accept the move; any other type throws.
                    CoreNode newLocation = eq.evalToNode(deviceBean.getGeoGqlLoc());
                    if(newLocation.getNodeType() == 9 || newLocation.getNodeType() == 5)
                    {
                        // A reference name that clashes in the new parent is made unique before
                        // reparenting, so the move cannot collide.
                        if(newLocation.hasChild(eq.getReferenceName()))
                            eq.setReferenceName(newLocation.makeUniqueRefName(eq.getReferenceName()));

                        eq.setParent(newLocation);
                        // Either the whole parent is re-sorted by its own rule or the moved node
                        // alone gets the next sort number.
                        if(NodeTypeSort.parentHasSorting(newLocation))
                            NodeTypeSort.sortMyChildren(newLocation);
                        else
                            eq.setSort(newLocation.getNextSortNumber(eq));

                        auditLog.addDetail("Moved equipment "+eq.getDisplayPath()+" to new location "+ newLocation.getDisplayPath());
                    }
                    else
                        throw new CJException("An existing equipment cannot be moved to another equipment");
                }

                if (deviceBean.getHasIntegratorChanged())
                {
                    // The current device comes from the equipment itself and is detached before
                    // the new one is attached, so the equipment is never on both.
                    CoreHWDevice integrator = (CoreHWDevice)eq.findMyDevice();
                    eq.detachFromDevice(integrator, true);
                    auditLog.addDetail("Detached eq "+eq.getDisplayPath()+" from device "+integrator.getDisplayPath());
                    String newIntegratorPath = deviceBean.getIvuIntegrator();
                    CoreHWDevice newIntegrator = (CoreHWDevice)eq.evalToNode(newIntegratorPath);
                    newIntegrator.attachEquipment(Collections.singletonList(eq));
                    auditLog.addDetail("Attached eq "+eq.getDisplayPath()+" to device "+newIntegrator.getDisplayPath());
                }

                if (deviceBean.getHasEquDefChanged())
                {
                    String newEqDef = deviceBean.getEquDef();
                    // An empty definition name deletes the equipment instead of changing its
                    // definition.
                    if(newEqDef.equals(""))
                    {
                        auditLog.addDetail("Deleted equipment "+eq.getDisplayPath());
                        eq.delete();
                    }
                    else
                    {
                        if(! EquipmentDefinitionBuilder.isDefinitionOnDisk(newEqDef))
                            throw new CJException("Control program "+newEqDef+" doesn't exist on disc.");

                        eq.changeDefinition(newEqDef, null, true);
                        auditLog.addDetail("Changed equipment definition to " + eq.getDefinitionName());
                    }
                }

                if(deviceBean.getHasViewChanged())
                    changeViewsForEquipment(eq, auditLog, deviceBean.getViewList());
            }
        }
    }

    /**
     * Replaces every view of the equipment with the given list. A single-entry list is first
     * rebuilt from the system graphics folder; then all views are removed and logged, the list is
     * added if non-empty, and the manager saves. An empty list clears all views, and a single null
     * entry returns without any change.
     */
    private static void changeViewsForEquipment(CoreEquipmentNode eq, AuditLog auditLog, List views) throws CJException {
        if(views.size() == 1)
        {
            final ActionSetFileInfo fileInfo = (ActionSetFileInfo)views.get(0);
            if(fileInfo == null) return;
            File viewFile = fileInfo.getFile();
            // The list passed in is cleared and refilled in place, so the caller's list now holds
            // the system copy.
            views = ensureDefaultViewFileOnDisk(viewFile, views);
        }

        final ActionSetFileManager fileManager = new ActionSetFileManager(eq);
        fileManager.removeAll();
        String dispPath = eq.getDisplayPath();
        auditLog.addDetail("Deleted views assigned to equipment "+dispPath);

        if (!views.isEmpty())
        {
            fileManager.addAll(views);
            auditLog.addDetail("Added views assigned to equipment "+dispPath);
        }
        fileManager.save();
    }

    /**
     * Throws unless a file with the view's name exists under views/graphics in the system
     * directory; then replaces the list contents with file info for that system copy, so only the
     * name of the given view matters.
     */
    private static List ensureDefaultViewFileOnDisk(File viewFile, List views) throws CJException
    {
        if(!isViewOnDisc(viewFile.getName()))
            throw new CJException("File " + viewFile.getName() + " is not on disc");

        viewFile = getViewFileFromSystemFolder(viewFile.getName());
        final ActionSetFileInfo newFileInfo = ActionSetFileInfo.getFileInfo(viewFile);
        views.clear();
        views.add(newFileInfo);
        return views;
    }

    /**
     * Deletes each equipment returned by getEquipment(false), logging its display path before the
     * delete.
     */
    private static void deleteEquipmentsForDevice(CoreNode device, AuditLog auditLog) throws CoreDatabaseException
    {
        List equipments = ((CoreHWDevice)device).getEquipment(false);
        for (Iterator iterator = equipments.iterator(); iterator.hasNext();)
        {
            CoreNode eq = (CoreNode) iterator.next();
            auditLog.addDetail("Deleting equipment " + eq.getDisplayPath());
            eq.delete();
        }
    }

    /**
     * Uses the router's MAC_ADDRESS, narrowed to short, as the number of the network below it, and
     * returns that network's type-602 children, or an empty list when no such network exists.
     */
    private static List getDevicesBelowRouter(CoreNode router)
    {
        final short bus = (short)router.getIntAttribute(CoreNode.MAC_ADDRESS);
        CoreNode network = getExistingNetwork(bus, router);
        if(network != null)
            return network.getChildrenByType((short) 602);
        else
            return Collections.EMPTY_LIST;
    }

    // deletes the equipments of the specified device; routers are left untouched
    static void deleteEquipmentsForDevice(DiscoveredDevice devBean, CoreNode ccnNetwork, AuditLog auditLog) throws CJException
    {
        if(!devBean.getIsRouter())
        {
            CoreNode device = getExistingDeviceNode(devBean, ccnNetwork);
            deleteEquipmentsForDevice(device, auditLog);
        }
    }

    /**
     * Overwrites the stored model with the bean's, unlike changeExistingDevice, which only fills a
     * missing one, and logs the change.
     */
    static void setModelNumber(DiscoveredDevice devBean, CoreNode ccnNetwork, AuditLog auditLog) throws CJException
    {
        CoreNode device = getExistingDeviceNode(devBean, ccnNetwork);
        device.setAttribute(CoreNode.MODEL_NUMBER, devBean.getModel());
        auditLog.addDetail("Changed model number to "+devBean.getModel()+" for device " + device.getDisplayPath());
    }

    /**
     * Looks up the node by the bean's dbid in the network's session; a bean without a dbid throws
     * CoreDatabaseException before the lookup.
     */
    private static CoreHWDevice getExistingDeviceNode(DiscoveredDevice deviceBean, CoreNode ccnNetwork) throws CoreDatabaseException
    {
        if (deviceBean.getDbid() == null)
            throw new CoreDatabaseException("Dbid is not specified in the given device bean");

        // it is a CCN coreDevice.
        return (CoreHWDevice)ccnNetwork.getSession().getNode(deviceBean.getDbid().longValue());
    }


    /**
     * Scans startAddr through endAddr on bus and reports one bean per answering address to the
     * observer. Stored devices for the range are gathered once, in a session opened here and
     * closed in finally. A failed read gives NO_COMM if the device is stored, otherwise
     * observer.failed. An answer with no stored device gives NEW; with one, the state is EXISTING,
     * EQ_DEF_MISMATCH or MISMATCH.
     */
    static void getDeviceList(CcnDiscoveryHelper helper, int bus, int startAddr, int endAddr, DiscoveryObserver observer, CcnIPConnection ccnIP, EquipmentBuilderDelegate ebDelegate, CoreNode loc, boolean shouldRescan) throws CJException
    {
        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open();
            // loc is re-fetched in the temporary session, so the database reads in this scan go
            // through it.
            CoreNode myLoc = tmpSession.getCorrespondingCoreNode(loc);

            Map devicesInDB = getDevicesFromDb(ccnIP, bus, startAddr, endAddr, myLoc);

            // endAddr + 1 makes the range inclusive: 1 to 3 reads addresses 1, 2 and 3.
            for (int i = startAddr; i < endAddr + 1; i++)
            {
                // notify the observer which address we're on
                observer.attempt(bus+","+i);

                // Checked after announcing the address but before reading it, so a cancel skips
                // that read and ends the scan without a report for that address.
                if (observer.hasCancelled())
                {
                    observer.operationHasBeenCanceled();
                    return;
                }

                CcnDeviceTable deviceTable;

                DiscoveredDevice deviceBean = new DiscoveredDevice();
                // Map keys are Integer element numbers, and i is autoboxed to match the keys that
                // CrDeviceFinder puts.
                CoreHWDevice dbDevice = (CoreHWDevice) devicesInDB.get(i);

                try
                {
                    deviceTable = helper.readDeviceTable(bus, i);
                }
                catch (CJException e)
                {
                    // A lost connection aborts the whole scan, while an unreadable address on a
                    // live connection affects only that address.
                    if(ccnIP.getState() != Connection.CONNECTED)
                    throw new CJException("Could not communicate to the gateway "+ccnIP.getGatewayAddress(), e);

                    if (dbDevice != null)
                    {
                        // The device exists in the database but fails to be discovered
                        deviceBean.setState((short) DiscoveredDevice.NO_COMM);
                        populateBeanFromDb(deviceBean, dbDevice, ccnIP);

                        observer.update(deviceBean);
                        if(trace.detail)
                            trace.info("Read deviceBean table failed for "+deviceBean.addressToString(), e);
                        continue; // to next address in range
                    }
                    else
                        observer.failed(new CcnAddress(bus, i), e.getMessage());

                    continue;
                }
                // Nothing is reported for an address whose table gives a local address of zero or
                // less.
                if (deviceTable.getLocalAddress() > 0)
                {
                    // a device exists at this address but is not in the database
                    if (dbDevice == null)
                    {
                        populateBeanFromField(deviceBean, deviceTable, ccnIP, observer, ebDelegate);
                        deviceBean.setState((short) DiscoveredDevice.NEW);
                        // New devices start with USE_DELETE usage, and the defaults proposed by
                        // the field read become their current model, definition and views.
                        deviceBean.setUsageInternal(DiscoveredDevice.USE_DELETE);
                        deviceBean.setModelInternal(deviceBean.getDefaultModel());
                        deviceBean.setEquDefInternal(deviceBean.getDefaultEquDef());
                        setViews(deviceBean);
                    }
                    else
                    {
                        // A router/device disagreement throws out of the whole scan instead of
                        // being reported for this address alone.
                        assertDiscoveredAndDbTypesMatch(dbDevice, deviceTable);

                        populateBeanFromDb(deviceBean, dbDevice, ccnIP);

                        // The field model is placed in the default slot so that
                        // fieldModelMatchesDbModel can compare it with the stored model.
                        deviceBean.setDefaultModel(deviceTable.getModelNumber());
                        if(mustGenerateEquipment(deviceBean, shouldRescan))
                        {
                            try {
                                // A generation failure is shown to the user and traced, and the
                                // scan goes on with the bean's earlier values.
                                ebDelegate.generateEquipment(bus, i, deviceTable.getUniqueId());
                                suggestDefaultEquipment(ebDelegate, deviceBean);
                            } catch (CJException e) {
                                String msg = "set_default_equipment_and_default_view_failed";
                                observer.notifyUser(msg, new String[]{deviceBean.addressToString()}, true);
                                trace.error(msg, e);
                            }
                        }

                        // Computed before the model check, which can still set MISMATCH instead.
                        boolean foundFreshEq = foundNewerControlProgram(deviceBean);

                        // A model mismatch outranks a newer control program: stored model A
                        // against field model B gives MISMATCH whatever the definitions are.
                        if(fieldModelMatchesDbModel(deviceBean, dbDevice))
                            if(foundFreshEq)
                                deviceBean.setState((short) DiscoveredDevice.EQ_DEF_MISMATCH);
                            else
                                deviceBean.setState((short) DiscoveredDevice.EXISTING);
                        else
                            deviceBean.setState((short) DiscoveredDevice.MISMATCH);
                    }
                    observer.update(deviceBean);
                }
            }
        }
        finally 
        {
            if(tmpSession != null)
                tmpSession.close();
        }
    }

    /**
     * True when a non-empty suggested definition differs, ignoring case, from the current one; an
     * empty suggestion never counts, and both getters must return non-null strings.
     */
    private static boolean foundNewerControlProgram(DiscoveredDevice deviceBean)
    {
        String currentEq = deviceBean.getEquDef();
        String newEq     = deviceBean.getDefaultEquDef();
        if(!currentEq.equalsIgnoreCase(newEq) && !newEq.equals(""))
            return true;
        else
            return false;
    }
    /**
     * Routers never generate equipment; a table-usage device always does, and an integrator-usage
     * device only when rescanning was requested and it does not have multiple equipments.
     */
    private static boolean mustGenerateEquipment(DiscoveredDevice deviceBean, boolean shouldGenerate)
    {
        int usage = deviceBean.getUsage();
        if(!deviceBean.getIsRouter())
        {
            if(usage == DiscoveredDevice.USE_FOR_TABLES)
                return true;
            if(usage == DiscoveredDevice.USE_FOR_INTEGRATOR)
            {
                if(shouldGenerate && !deviceBean.getHasMultipleEquipments())
                    return true;
            }
        }
        return false;
    }

    /**
     * Stores the delegate's suggested definition and view as defaults; they become the current
     * values only when usage is not USE_FOR_INTEGRATOR, so an integrator setup is not overwritten
     * here.
     */
    private static void suggestDefaultEquipment(EquipmentBuilderDelegate ebDelegate, DiscoveredDevice deviceBean) throws CJException
    {
        String eqName = ebDelegate.getEquipmentDefinition(null);
        deviceBean.setDefaultEquDef(eqName);

        ActionSetFileInfo fileInfo = ebDelegate.getDefaultView();
        if (fileInfo != null)
            deviceBean.setDefaultView(fileInfo);

        if(deviceBean.getUsage() != DiscoveredDevice.USE_FOR_INTEGRATOR)
        {
            deviceBean.setEquDefInternal(deviceBean.getDefaultEquDef());
            setViews(deviceBean);
        }
    }

    /**
     * Replaces the view list with the default view alone; without a default view, the existing
     * list is left as it is.
     */
    private static void setViews(DiscoveredDevice deviceBean)
    {
        ActionSetFileInfo defaultView = deviceBean.getDefaultView();
        if (defaultView != null)
        {
            List viewList = new ArrayList();
            viewList.add(defaultView);
            deviceBean.setViewList(viewList);
        }
    }

    /**
     * Throws when the field reports a gateway or router but the stored node is not a router, or
     * when the field reports a plain device but the stored node is a router. dbDevice must be a
     * CoreCcnHWDevice.
     */
    private static void assertDiscoveredAndDbTypesMatch(CoreHWDevice dbDevice, CcnDeviceTable deviceTable) throws DeviceTypeMismatchException
    {
        CoreCcnHWDevice device = (CoreCcnHWDevice) dbDevice;
        if (deviceTable.isGateway() || deviceTable.isRouter())
        {
            if(!device.isRouter())
            {
                throw new DeviceTypeMismatchException(ErrorNumber.TYPE_DEVICE_IN_DATABASE_TYPE_ROUTER_IN_FIELD_ERROR,
                                                       getCcnDeviceAddress(device));
            }
        }
        else if (device.isRouter())
            throw new DeviceTypeMismatchException(ErrorNumber.TYPE_ROUTER_IN_DATABASE_TYPE_DEVICE_IN_FIELD_ERROR,
                                                  getCcnDeviceAddress(device));
    }

    /**
     * Formats the stored address as (bus,element), e.g. (2,15), for the mismatch error.
     */
    private static String getCcnDeviceAddress(CoreCcnHWDevice device)
    {
        StringBuffer sb = new StringBuffer(100);
        sb.append("(");
        sb.append(device.getBusNumber());
        sb.append(",");
        sb.append(device.getMacAddress());
        sb.append(")");

        return sb.toString();
    }

    /**
     * With no stored model, the field model is adopted: it is written to the stored device in its
     * own committed session if the attribute is missing, copied into the bean and counted as a
     * match. Otherwise the two models are compared exactly, case included.
     */
    private static boolean fieldModelMatchesDbModel(DiscoveredDevice deviceBean, CoreHWDevice device)
    {
        final String model = deviceBean.getModel();
        final String defaultModel = deviceBean.getDefaultModel();
        if(model == null)
        {
            if(!device.hasAttribute(CoreNode.MODEL_NUMBER))
                setModelNumberOnDevice(device, defaultModel);

            deviceBean.setModel(defaultModel);
            return true;
        }
        else
            return defaultModel.equals(model);
    }

    /**
     * Opens a separate session, sets the model on the matching node and commits; a failure is only
     * traced, so the calling scan continues.
     */
    private static void setModelNumberOnDevice(CoreHWDevice device, String defaultModel)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(5);
            CoreNode corDevice = session.getCorrespondingCoreNode(device);
            corDevice.setAttribute(CoreNode.MODEL_NUMBER, defaultModel);
            session.commit();
        }
        catch (CJException e)
        {
            trace.error("Failed to set model-number attribute on device " + device.getPath(), e);
        }
        finally
        {
            if(session != null)
                session.close();
        }
    }

    /**
     * Populate the discovered device bean from database. 
     * This will call <code>isGateway</code> method.
     */
    private static void populateBeanFromDb(DiscoveredDevice deviceBean, CoreHWDevice dbDevice, CcnIPConnection conn) throws CJException
    {
        deviceBean.setDeviceName(dbDevice.getDisplayName());
        // Bus is read from the parent's NETWORK_NUMBER, so the device must sit directly under its
        // network.
        deviceBean.setBus(dbDevice.getParent().getIntAttribute(CoreNode.NETWORK_NUMBER));
        deviceBean.setElement(dbDevice.getIntAttribute(CoreNode.MAC_ADDRESS));
        // Router status comes from node type 601, the same test isGateway applies.
        deviceBean.setIsRouter(dbDevice.getNodeType() == 601);
        deviceBean.setIsGateway(isGateway(conn, dbDevice));
        deviceBean.setModelInternal(dbDevice.getAttribute(CoreNode.MODEL_NUMBER));
        deviceBean.setGatewayIp(conn.getGatewayAddress());
        deviceBean.setRefPath(dbDevice.getPath());
        deviceBean.setDbid(dbDevice.getDbidObject());

        if(!deviceBean.getIsRouter() && !deviceBean.getIsGateway())
        {
            // Only plain devices get equipment details; with more than one type-71 child the bean
            // only flags multiple equipments and leaves definition, location and integrator unset.
            if (dbDevice.hasChildrenOfType((short) 71))
            {
                List links = dbDevice.getChildrenByType((short) 71);
                if(links.size() > 1)
                {
                    deviceBean.setHasMultipleEquipments(true);
                }
                else
                {
                    // With exactly one link, its TARGET equipment supplies the views, definition,
                    // location path and, when attached, the integrator path.
                    CoreNode linkNode = (CoreNode)links.get(0);
                    CoreEquipmentNode eqNode = (CoreEquipmentNode)linkNode.getCoreNodeAttribute(CoreNode.TARGET);

                    ActionSetFileManager fileManager = new ActionSetFileManager(eqNode);
                    deviceBean.setViewListInternal(fileManager.getAttachedViews(ActionSetFileInfo.TYPE_VIEW));

                    deviceBean.setEquDefInternal(eqNode.getDefinitionName());
                    deviceBean.setGeoGqlLocInternal(eqNode.getParent().getPath());
                    if(eqNode.isAttached())
                        deviceBean.setIvuIntegratorInternal(eqNode.getCoreNodeAttribute(CoreNode.DEVICE).getPath());
                }
            }
        }

        if(!deviceBean.getIsRouter() && !deviceBean.getIsGateway())
        {
            // && binds tighter than ||: integrator usage needs definition, integrator and location
            // all non-empty, or multiple equipments. A definition with no integrator gives
            // USE_FOR_TABLES, and routers and gateways get table usage as well.
            if(deviceBean.getEquDef().length() > 0 && deviceBean.getIvuIntegrator().length() > 0 && deviceBean.getGeoGqlLoc().length() > 0 || deviceBean.getHasMultipleEquipments())
                deviceBean.setUsageInternal(DiscoveredDevice.USE_FOR_INTEGRATOR);
            else
                deviceBean.setUsageInternal(DiscoveredDevice.USE_FOR_TABLES);
        }
        else
            deviceBean.setUsageInternal(DiscoveredDevice.USE_FOR_TABLES);
    }

    /**
     * Fills the bean from the field table alone, setting no dbid or ref path. For a plain device
     * it asks the delegate for equipment, a default definition and a view; a failure is shown to
     * the user and traced, leaving those defaults unset.
     */
    private static void populateBeanFromField(DiscoveredDevice deviceBean, CcnDeviceTable deviceTable, CcnIPConnection conn, DiscoveryObserver observer, EquipmentBuilderDelegate ebDelegate)
    {
        int bus = deviceTable.getBusNumber();
        int address = deviceTable.getLocalAddress();

        deviceBean.setDeviceName(deviceTable.getDeviceName());
        deviceBean.setBus(bus);
        deviceBean.setElement(address);
        deviceBean.setDriverType(deviceTable.getDriverType());
        deviceBean.setIsRouter(deviceTable.isRouter());
        deviceBean.setIsGateway(deviceTable.isGateway());
        deviceBean.setIsEthernetType(deviceTable.isEthernetType());
        deviceBean.setDefaultModel(deviceTable.getModelNumber());

        deviceBean.setGatewayIp(conn.getGatewayAddress());

        if(!deviceBean.getIsRouter() && !deviceBean.getIsGateway())
        {
            try {
                ebDelegate.generateEquipment(bus, address, deviceTable.getUniqueId());
                deviceBean.setDefaultEquDef(ebDelegate.getEquipmentDefinition(null));
                ActionSetFileInfo fileInfo= ebDelegate.getDefaultView();
                if(fileInfo!=null)
                    deviceBean.setDefaultView(fileInfo);
            } catch (CJException e) {
                String msg = "set_default_equipment_and_default_view_failed";

                observer.notifyUser(msg, new String[]{deviceBean.addressToString()}, true);
                trace.error("Failed to find control program and default view for device " +
                                      deviceBean.addressToString());
            }
        }
    }

    /**
     * Returns stored devices in the range keyed by element, sorted by TreeMap. With no connection
     * the map is empty, so every answering address looks new. The walk starts at the gateway's
     * parent and runs only when the gateway has type-600 children.
     */
    private static Map getDevicesFromDb(CcnIPConnection ccnIP, int bus, int startAddr, int endAddr, CoreNode loc) throws CJException
    {
        // devicesInDB map will contain the devices existing in database keyed with their element numbers.
        Map devicesInDB = new TreeMap();

        if (ccnIP == null)
            // no connection, nothing to look up
            return devicesInDB;

        CoreNode gateway = getGateway(ccnIP, loc);
        if(gateway.hasChildrenOfType((short) 600))
        {
            final TreeWalker deviceFinder = new CrDeviceFinder(bus, startAddr, endAddr, devicesInDB);
            // walk the tree below the network that contains the gateway.
            deviceFinder.start(gateway.getParent());
        }

        return devicesInDB;
    }

    /**
     * Tree walker that puts stored nodes with an element in [startAddr, endAddr] into results:
     * type-601 nodes only when bus is 0, and type-602 nodes whenever their parent's NETWORK_NUMBER
     * equals bus.
     */
    private static class CrDeviceFinder extends TreeWalker
    {
        int bus, startAddr, endAddr;
        Map results;

        public CrDeviceFinder(int bus, int startAddr, int endAddr, Map results)
        {
            super(true);
            this.bus = bus;
            this.startAddr = startAddr;
            this.endAddr = endAddr;
            this.results = results;
        }

        /**
         * Walks the tree from the specified node
         * @param node specified node to start walking
         * @throws TreeWalkerException if anything went wrong while walking the tree
         */
        public void start(CoreNode node) throws TreeWalkerException
        {
            walkChildrenList(node.getChildrenByType(new short[]{602, 601}));
        }

        /**
         * This is called by the Tree Walker on <code>TreeWalker.start()</code>
         *
         */
        protected void process(CoreNode node) throws Exception
        {
            short nodeType = node.getNodeType();

            if(nodeType == 601)
            {
                if(bus == 0)
                {
                    int macAddress = node.getIntAttribute(CoreNode.MAC_ADDRESS);
                    if(macAddress >= startAddr && macAddress <= endAddr)
                    {
                        // A later node with the same element replaces the earlier entry in
                        // results.
                        results.put(macAddress, node);
                        if(trace.on)
                            trace.info("Adding to tree walker results: " + node.getParent().getIntAttribute(CoreNode.NETWORK_NUMBER) + ","+ macAddress);
                    }
                }
                // Networks below every type-601 node are walked whatever the bus, so devices
                // behind routers are reached.
                walkChildrenList(node.getChildrenByType((short) 600));
            }
            else if(nodeType == 602)
            {
                int netNumber = node.getParent().getIntAttribute(CoreNode.NETWORK_NUMBER);
                if(netNumber == bus)
                {
                    int macAddress = node.getIntAttribute(CoreNode.MAC_ADDRESS);
                    if(macAddress >= startAddr && macAddress <= endAddr)
                    {
                        results.put(macAddress, node);
                        if(trace.on)
                            trace.info("Adding to tree walker results: " + netNumber + ","+ macAddress);
                    }
                }
            }
            else if(nodeType == 600) // this is a network node
            {
                // For bus 0 only network 0 is entered; for any other bus every network is entered,
                // and the filtering happens at the type-602 level.
                if (bus != 0 || ((CoreNetwork)node).getNetworkNumber() == 0)
                    walkChildrenList(node.getChildrenByType(new short[]{602, 601}));
            }
        }
    }

    /**
     * Returns the connection registered for the first type-600 child of the device's site.
     */
    public static Connection getConnectionForDevice(CoreHWDevice device) throws CJException
    {
        CoreNode site = device.findMySite();
        CoreNode crNetwork = site.getChildByType((short) 600);
        return ConnectionManager.getConnection(crNetwork);
    }


    /**
     * Checks for the name under views/graphics in the system directory, building the same relative
     * path that getViewFilePath returns.
     */
    private static boolean isViewOnDisc(String name)
    {
        final String viewFilePath = "views" + File.separator + "graphics" + File.separator + name;
        return new File(Core.getSystemDirectory(), viewFilePath).exists();
    }

    private static File getViewFileFromSystemFolder(String name)
    {
        return new File(Core.getSystemDirectory(), getViewFilePath(name));
    }

    private static String getViewFilePath(String name)
    {
        return "views" + File.separator + "graphics" + File.separator + name;
    }

    /**
     * Move the device from the old bus/element address to the new bus/element address.
     * 
     * @param conn connection to move devices under.
     * @param old_bus address of device being moved
     * @param old_address address of device being moved
     * @param new_bus new address of moved device
     * @param new_address new address of moved device
     * @throws CJException if unable to move device
     */
    public static void moveDevice(Connection conn, int old_bus, int old_address, int new_bus, int new_address) throws CJException
    {
        // Rejects a null or non-CCN connection before building a helper on that connection's
        // client service.
        if (conn == null)
            throw new CJException("Connection is null");
        if (!(conn instanceof CcnIPConnection))
            throw new CJException("Connection must be a valid CCN connection.");
        CcnIPConnection cc = (CcnIPConnection)conn;
        CcnDiscoveryHelper helper = new CcnDiscoveryHelper((CcnClientService)cc.getClientService());
        helper.moveDevice(old_bus, old_address, new_bus, new_address);
    }
    
    /**
     * Move the device from the old bus/element address to the new bus/element address.
     * 
     * @param serv service to move devices under.
     * @param old_bus address of device being moved
     * @param old_address address of device being moved
     * @param new_bus new address of moved device
     * @param new_address new address of moved device
     * @throws CJException if unable to move device
     */
    public static void moveDevice(CcnClientService serv, int old_bus, int old_address, int new_bus, int new_address) throws CJException
    {
        // Same move as above, but through a service the caller already holds, so no connection
        // lookup is needed.
        if (serv == null)
            throw new CJException("Service is null");
        CcnDiscoveryHelper helper = new CcnDiscoveryHelper(serv);
        helper.moveDevice(old_bus, old_address, new_bus, new_address);
    }
}
