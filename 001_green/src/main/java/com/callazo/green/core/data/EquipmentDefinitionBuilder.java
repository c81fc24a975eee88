/*
 * Turns GCP data into equipment definitions, also called control programs, and keeps existing
 * definitions and their equipment instances consistent as blocks are renamed, copied or removed.
 * Loading goes loadGcpFromXml, then parseDefinitionXml, which reads a zipped driver or equipment
 * file into the session, then createEquipmentDefinition. That method clones a master template,
 * then, for each GCP block in sorted order, clones its CBS template, fixes up definition
 * attributes, applies defaults, localizes text and sets the edit privilege, before running
 * signature, access and revision fixups. Static helpers cache root-session base nodes and map them
 * into any session by dbid. The hidden ~objnodes and ~schednodes lists hold relative paths, so
 * callers rebuild them whenever a definition's children change.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueLengthException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixup;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixupFactory;
import com.callazo.green.core.gcp.MblockClassification;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.xml.CoreXml;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Builds equipment definitions (control programs) from GCP data and keeps them
 * in sync with their equipment instances.
 */
@SuppressWarnings({"RedundantIfStatement", "MissingOverrideAnnotation"})
public class EquipmentDefinitionBuilder
{
    private static final CJTrace trace = new CJTrace(EquipmentDefinitionBuilder.class);

    public static final String equipmentPathBase = "/defs/equipment";
    // Cached node from the root session, used only for its dbid. It is looked up again whenever
    // its session reports itself unhealthy.
    private static CoreNode rootSessionEquipmentBase = null;

    public static final String gcpPathBase = "/defs/gcps";
    private static CoreNode rootSessionGcpBase = null;

    public static final String cbsPathBase = "/defs/cbs";
    private static CoreNode rootSessionCbsBase = null;

    public static final String cbsModelPathBase = "/defs/cbs/modeled/bacnet";
    // Unlike the other cached bases, this one is per builder instance, so each builder resolves
    // the modeled CBS base on its own first use.
    private CoreNode rootSessionCbsModelBase = null;

    public static final String EQU_ZIP_EXT = ".equipment";
    public static final String LOGIC_ZIP_EXT = ".logic";
    public static final String DRIVER_ZIP_EXT = ".driver";

    // Built lazily by getExpectedApplyDefaultFailures. It maps a block node type, boxed as a
    // Short, to expressions whose default-setting failures are not reported as faults.
    private static Map expectedApplyDefaultFailuresMap = null;

    private CoreDataSession session;
    private ResourceProcessor resourceProcessor;
    // Cache for getCbsDef from an absolute definition path to the resolved CBS node. It lives as
    // long as this builder, so every definition built by one builder shares the lookups.
    private Map nodeLookupMap = new HashMap();

    // All instance lookups, deletes and error logging go through this session.
    public EquipmentDefinitionBuilder(CoreDataSession session)
    {
        this.session = session;
        resourceProcessor=new ResourceProcessor();
    }

    // The path is resolved once against the root session. Later calls only fetch the same node by
    // dbid in the caller's session, which avoids a path evaluation per call.
    public static CoreNode getEquipmentDefinitionBase(CoreDataSession session)
    {
        if (rootSessionEquipmentBase == null || !rootSessionEquipmentBase.getSession().isHealthy())
            rootSessionEquipmentBase = CoreDataSession.getRootSession().getExpectedNode(equipmentPathBase);

        return session.getExpectedNode(rootSessionEquipmentBase.getDbidObject().longValue());
    }

    // Same caching scheme as getEquipmentDefinitionBase, applied to the GCP definitions path.
    public static CoreNode getGcpDefinitionBase(CoreDataSession session)
    {
        if (rootSessionGcpBase == null || !rootSessionGcpBase.getSession().isHealthy())
            rootSessionGcpBase = CoreDataSession.getRootSession().getExpectedNode(gcpPathBase);

        return session.getExpectedNode(rootSessionGcpBase.getDbidObject().longValue());
    }

    // Same caching scheme, applied to the CBS path. getCbsDef and findBlockDefinition use it to
    // look up block templates.
    public static CoreNode getCbsDefinitionBase(CoreDataSession session)
    {
        if (rootSessionCbsBase == null || !rootSessionCbsBase.getSession().isHealthy())
            rootSessionCbsBase = CoreDataSession.getRootSession().getExpectedNode(cbsPathBase);

        return session.getExpectedNode(rootSessionCbsBase.getDbidObject().longValue());
    }

    // Same caching scheme, applied to the modeled CBS path, but the cache lives in this builder
    // instance.
    private CoreNode getCbsModelDefinitionBase(CoreDataSession workSession)
    {
        if (rootSessionCbsModelBase == null || !rootSessionCbsModelBase.getSession().isHealthy())
            rootSessionCbsModelBase = CoreDataSession.getRootSession().getExpectedNode(cbsModelPathBase);

        return workSession.getExpectedNode(rootSessionCbsModelBase.getDbidObject().longValue());
    }


    // The cast assumes every child of the equipment base is a CoreEquipmentNode. A missing name
    // surfaces as CoreNotFoundException from getChild.
    public static CoreEquipmentNode findEquipmentDefinition(String name, CoreDataSession session) throws CoreNotFoundException
    {
        return (CoreEquipmentNode) getEquipmentDefinitionBase(session).getChild(name);
    }

    // The false flag selects the equipment file kind. parseDefinitionXml reports a missing file of
    // that kind with the .equipment extension.
    public static boolean isDefinitionOnDisk(String name)
    {
        return new GcpFile(name, false).isOnDisk();
    }

    // The true flag selects the driver file kind. parseDefinitionXml tries this kind first.
    public static boolean isDriverOnDisk(String name)
    {
        return new GcpFile(name, true).isOnDisk();
    }

    // Builds a definition with no file behind it. It uses the shared "phantom" GCP node as its
    // source, the current server revision for fixups, and no signature check. Because isPhantom is
    // true, updateAccess is skipped.
    public CoreNode makePhantomDefinition(String definitionName)
            throws EquipmentValidationException, CoreNodeAlreadyExistsException
    {
        CoreNode eqDefBase = getEquipmentDefinitionBase(session);
        // Without this guard, createEquipmentDefinition would silently delete the existing
        // definition of the same name before cloning.
        if (eqDefBase.hasChild(definitionName))
        {
            if (trace.on)
                trace.error("Cannot load over existing eqdef " + definitionName);
            throw new CoreNodeAlreadyExistsException("Cannot load control program \"" + definitionName + "\" it already exists");
        }

        CoreNode gcpDef = getGcpDefinitionBase(session).getExpectedChild("phantom");
        return createEquipmentDefinition(gcpDef, definitionName, definitionName, true, CJProduct.getServerRevision(), false);
    }

    // realEqDefName names the file to read and becomes the Instance_Of suffix and the fixup zip
    // name. logicalEqDefName names both the GCP node and the new definition node. The signature is
    // checked because the data came from disk.
    public CoreNode loadEquipmentDefinition(short instanceNodeType, String realEqDefName, String logicalEqDefName, int serverRevisionOfFixups)
            throws FileNotFoundException, CJException
    {
        CoreNode gcpDef = loadGcpFromXml(instanceNodeType, realEqDefName, logicalEqDefName, false);

        return createEquipmentDefinition(gcpDef, realEqDefName, logicalEqDefName, false, serverRevisionOfFixups, true);
    }


    // Rebuilds from a GCP node already in the session, looked up by the real name. No file is read
    // and no signature is checked. A missing GCP node surfaces from getChild.
    public CoreNode recreateEquipmentDefinition(String realEqDefName, String logicalEqDefName, int serverRevisionOfFixups) throws CJException
    {
        CoreNode gcpDef = getGcpDefinitionBase(session).getChild(realEqDefName);
        return createEquipmentDefinition(gcpDef, realEqDefName, logicalEqDefName, false, serverRevisionOfFixups, false);
    }

    // Only the protocol part of the two node types is compared. isCreate just chooses the verb,
    // "create" or "modify", in the error message.
    public static void validateDefinitionType(CoreNode eqDef, short instanceNodeType, boolean isCreate) throws CJException
    {
        if (NodeType.getProtocol(instanceNodeType) != NodeType.getProtocol(eqDef.getNodeType()))
        {
            throw new CJException("It appears that Control Program '" + eqDef.getReferenceName() + "' is for the wrong protocol.  You are trying to " +
                    (isCreate ? "create" : "modify") + " a " + getProtocolString(instanceNodeType) + " equipment, but the selected Control Program is for " +
                    getProtocolString(eqDef.getNodeType()) + ".");
        }
    }

    // Only the two protocol values listed get a readable name. Any other protocol reads as
    // "<other>" in messages.
    private static String getProtocolString(short nodeType)
    {
        switch(NodeType.getProtocol(nodeType))
        {
            case 256: return "BACnet";
            case 524288: return "CMnet";
            default:
                return "<other>";
        }
    }

    // Locks are taken in list order. The first CoreNodeLockedException ends the loop and
    // propagates to the caller.
    public static void lockAllEquipmentInstances(List eqList) throws CoreNodeLockedException
    {
        Iterator it = eqList.iterator();
        while (it.hasNext())
        {
            CoreEquipmentNode equipmentNode = (CoreEquipmentNode) it.next();
            equipmentNode.acquireLock();
        }
    }

    // The helper only walks the first tree and looks each node up in the second. Running it in
    // both directions also catches nodes that exist only in def2. With checkValues false, only the
    // existence of object nodes and category-64 nodes is compared.
    public static boolean definitionsDifferInObjects(final CoreNode def1, final CoreNode def2)
    {
        return definitionsDifferInObjectIdsHelper(def1, def2, false) || definitionsDifferInObjectIdsHelper(def2, def1, false);
    }

    // Also compares each object node's preset flag and object id against the node at the same
    // relative path, in both directions.
    public static boolean definitionsDifferInObjectIds(final CoreNode def1, final CoreNode def2)
    {
        return definitionsDifferInObjectIdsHelper(def1, def2, true) || definitionsDifferInObjectIdsHelper(def2, def1, true);
    }

    // Walks def1 and returns true as soon as any relevant node has no counterpart in def2, or
    // differs from it when checkValues is set.
    private static boolean definitionsDifferInObjectIdsHelper(final CoreNode def1, final CoreNode def2, final boolean checkValues)
    {
        CoreNodeUtility.INodeTester nodeTester = new CoreNodeUtility.INodeTester()
        {
            // Serves as the walk's result. doneWalking reports it both to stop the walk early and,
            // afterwards, as the return value.
            private boolean foundTrouble = false;

            public boolean doneWalking()
            {
                return foundTrouble;
            }

            public List processThisNode(CoreNode def1Node)
            {
                boolean isObject = def1Node.isInCategory(16384);
                // Category-16384 nodes are treated as objects and cast to CoreObjectNode.
                // Category-64 nodes are only checked for existence, and only when checkValues is
                // false.
                if (isObject || (!checkValues && def1Node.isInCategory(64)))
                {
                    try
                    {
                        String relativePath = def1Node.getRelativePath(def1);
                        // If no node exists at the same relative path under def2, evalToNode
                        // throws and the catch below records a difference.
                        CoreNode def2Node = def2.evalToNode(relativePath);
                        if (checkValues && isObject)
                        {
                            CoreObjectNode def1ObjNode = (CoreObjectNode) def1Node;
                            CoreObjectNode def2ObjNode = (CoreObjectNode) def2Node;
                            if (def1ObjNode.isPresetObjectId() != def2ObjNode.isPresetObjectId())
                            {
                                if (trace.general)
                                    trace.info("Found trouble: " + def1ObjNode + " (" + (def1ObjNode.isPresetObjectId() ? "" : "not ") +
                                            "preset) differs from " + def2ObjNode + " (" + (def2ObjNode.isPresetObjectId() ? "" : "not ") + "preset)");
                                foundTrouble = true;
                            }
                            if (!def1ObjNode.getObjectId().equals(def2ObjNode.getObjectId()))
                            {
                                if (trace.general)
                                    trace.info("Found trouble: " + def1ObjNode + " (" + def1ObjNode.getObjectId() + ") differs from " +
                                            def2ObjNode + " (" + def2ObjNode.getObjectId() + ")");
                                foundTrouble = true;
                            }
                        }
                    } catch (Exception e)
                    {
                        // Any exception counts as a difference, whether it is a missing
                        // counterpart or a node that is not a CoreObjectNode.
                        if (trace.general)
                            trace.info("Found trouble b/c ex: ", e);
                        foundTrouble = true;
                    }
                }

                // Returning null stops descent below this node. Once trouble is found, doneWalking
                // also ends the whole walk.
                return foundTrouble ? null : def1Node.getChildren();
            }
        };

        CoreNodeUtility.treeNodeWalker(nodeTester, def1);

        return nodeTester.doneWalking();
    }

    // Renames both the equipment definition and its GCP node to newRefName, deleting any nodes
    // that already hold that name. It then re-points the definition at the renamed GCP node,
    // rewrites each listed equipment's DEFINITION path and drops cached schedule categories for
    // the definition.
    public void updateDefinitionForEquipment(List eqList, CoreNode definition, String newRefName) throws CJDataValueException, CoreDatabaseException
    {
        // Rename the definition in the equipment and gcp roots
        String oldRefName = definition.getReferenceName();
        renameEquipmentDefinition(oldRefName, newRefName);
        renameGcpDefinition(oldRefName, newRefName);

        // Update definition to point to renamed GCP
        CoreNode gcpNode = getGcpDefinitionBase(session).getChild(newRefName);
        // This lookup by the new name relies on renameGcpDefinition having run first.
        definition.setCoreNodeAttribute(CoreNode.DEFINITION, gcpNode);

        // Tell equipment to have new definition
        String newDefPath = definition.getPath();
        // newDefPath is read after the rename, so every instance receives the path that already
        // carries newRefName.
        Iterator it = eqList.iterator();
        while (it.hasNext())
        {
            CoreEquipmentNode eqNode =  (CoreEquipmentNode) it.next();
            eqNode.setAttribute(CoreNode.DEFINITION, newDefPath);
        }

        // Clear the schedule category cache
        ScheduleUtility.SchedCatCache.clearCacheForDef(definition);
    }

    /**
     * This routine goes through the given list of equipment objects and
     * makes sure that all the object ids are unique among all equipment
     * on the same device.  Unattached equipment is skipped.
     * @param equipments list of CoreEquipmentNode objects that may
     * want new object ids
     */
    public static void updateObjectIDsForEquipments(List equipments)
    {
        // Copied because the helpers below remove entries, and the caller's list must stay
        // untouched.
        List listOfEquipments = new ArrayList(equipments);

        // Unattached equipment has no device to make ids unique on, so it is dropped before
        // grouping.
        removeUnattachedEquipment(listOfEquipments);

        // Each pass removes at least one entry, so the loop ends. For example, [A on dev1, B on
        // dev2, C on dev1] gives one pass with [A, C] and a second with [B].
        while (!listOfEquipments.isEmpty())
        {
            List eqForDevice = removeEquipmentForOneDeviceHelper(listOfEquipments);
            CoreEquipmentNode firstEq = (CoreEquipmentNode) eqForDevice.get(0);
            try
            {
                // If the device cannot be found, the group is logged as an integrity error and
                // skipped. Its members are already out of the list, so the loop still advances.
                CoreHWDevice device = (CoreHWDevice) firstEq.findMyDevice();
                device.makeUniqueObjectIds(eqForDevice);
            } catch (CoreNotFoundException ex)
            {
                String msg = "Cannot find device for equipment: " + firstEq;
                if (trace.on)
                    trace.error(msg, ex);
                firstEq.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
            }
        }
    }

    // Changes the given list in place through its iterator.
    private static void removeUnattachedEquipment(List eqList) 
    {
        Iterator iter = eqList.iterator();
        while (iter.hasNext())
        {
            CoreEquipmentNode test = (CoreEquipmentNode) iter.next();
            if (!test.isAttached())
            {
                iter.remove();
            }
        }
    }

    /**
     * Removes the first equipment from equipments, together with all other equipment
     * that references the same device, and returns them in a list.
     * @param equipments must be a modifiable list - This will be changed - removed equipment
     * from this list
     * @return list of equipments on the same device, starting with the first one removed.
     */
    private static List removeEquipmentForOneDeviceHelper(List equipments)
    {
        // Callers must pass a non-empty list. The first entry always leads the returned group.
        CoreEquipmentNode eq = (CoreEquipmentNode) equipments.remove(0);
        List results = new ArrayList();
        results.add(eq);

        String devicePath = eq.getAttribute(CoreNode.DEVICE);
        // Equipment without a DEVICE attribute forms a group of one. Other device-less entries
        // stay in the list and are handled on later passes.
        if (devicePath == null)
            return results;

        Iterator iter = equipments.iterator();
        while (iter.hasNext())
        {
            CoreEquipmentNode test = (CoreEquipmentNode) iter.next();
            // Devices are matched by exact string equality of their DEVICE path attributes.
            if (devicePath.equals(test.getAttribute(CoreNode.DEVICE)))
            {
                results.add(test);
                iter.remove();
            }
        }
        return results;
    }


    // The cast requires a CoreEquipmentNode. A definition that still has instances is left in
    // place and false is returned.
    public static boolean removeDefinitionIfUnused(CoreNode defNode) throws CoreDatabaseException
    {
        if (((CoreEquipmentNode)defNode).hasInstances())
        {
            if (trace.general)
                trace.info("definition \""+defNode+"\" is in use - not deleted");
            return false;
        }
        else
        {
            if (trace.general)
                trace.info("definition \""+defNode+"\" is NOT in use - deleting");
            removeDefinition(defNode);
            return true;
        }
    }

    // Phantom definitions all point at the single shared "phantom" GCP node made by
    // makePhantomDefinition. That node must survive, so only non-phantom definitions remove the
    // GCP node with their own name.
    static void removeDefinition(CoreNode defNode) throws CoreDatabaseException
    {
        defNode.delete();

        // only non-phantom definitions have their own GCP node to delete
        if (!defNode.getBooleanAttribute(CoreNode.PHANTOM, false))
        {
            CoreNode gcpNode = getGcpDefinitionBase(defNode.getSession()).getChild(defNode.getReferenceName());
            gcpNode.delete();
        }

        if (trace.general)
            trace.error("WARNING - JSP/resources delete not implemented when deleting definition");
    }

    // Produces a path relative to the system directory. For example, "ahu" becomes "programs" +
    // separator + "ahu.equipment", while "ahu.equipment" keeps its name.
    public static String getEquipmentFilePath(String fileName)
    {
        if (!fileName.endsWith(EQU_ZIP_EXT) || !fileName.endsWith(EQU_ZIP_EXT.toLowerCase()))
            fileName += EQU_ZIP_EXT;
        String rval = "programs" + File.separator + fileName;
        if (trace.general)
            trace.info("equipment driver file path is " + rval);
        return rval;
    }

    // The suffix test is case-sensitive. For example, "vav" becomes "drivers" + separator +
    // "vav.driver".
    public static String getDriverFilePath(String fileName)
    {
        if (!fileName.endsWith(DRIVER_ZIP_EXT))
            fileName += DRIVER_ZIP_EXT;
        return "drivers" + File.separator + fileName;
    }

    // Renames one control block in the definition and in every instance that has it. Only the
    // definition is checked for a clash with newCBName, and that check runs before anything is
    // renamed.
    public void renameCBForAllEquipmentAndDefinition(CoreNode eqDefNode, String oldCBName, String newCBName)
        throws CoreNotFoundException, CoreNodeAlreadyExistsException
    {
        if (trace.general)
        {
            trace.info("Renaming CB for all with definition \"" + eqDefNode.getReferenceName() +
            "\" from \"" + oldCBName + "\" to \"" + newCBName + "\"");
        }

        if (eqDefNode.hasChild(newCBName))
            throw new CoreNodeAlreadyExistsException("Cannot rename, control program \"" +
                    eqDefNode.getReferenceName() + "\" already has a child named \"" + newCBName + "\"");

        // If oldCBName is missing, getChild throws here, before any instance has been touched.
        eqDefNode.getChild(oldCBName).setReferenceName(newCBName);

        // Both lists store relative paths that include the block name, so they are rebuilt after
        // the rename and before the instances are updated.
        buildObjectNodesList(eqDefNode);
        buildSchedulableNodesList(eqDefNode);
        
        List allEq = CoreEquipmentNode.getEquipmentInstances(eqDefNode);

        int size = allEq.size();
        for (int i = 0; i < size; i++)
        {
            CoreEquipmentNode eqInst = (CoreEquipmentNode)allEq.get(i);
            if (eqInst.hasChild(oldCBName))
                eqInst.getChild(oldCBName).setReferenceName(newCBName);
        }
    }
    
    // The instance list is gathered while the definition still has its old name. Each instance's
    // DEFINITION attribute is then set again from the renamed node.
    public void renameAllEquipmentAndDefinition(CoreNode eqDefNode, String newRefName)
    {
        if (trace.general)
        {
            trace.info("Renaming control program \"" + eqDefNode.getReferenceName() +
                    "\" to \"" + newRefName + "\"");
        }

        List allEq = CoreEquipmentNode.getEquipmentInstances(eqDefNode);

        eqDefNode.setReferenceName(newRefName);

        int size = allEq.size();
        for (int i = 0; i < size; i++)
        {
            CoreEquipmentNode eqInst = (CoreEquipmentNode)allEq.get(i);
            eqInst.setCoreNodeAttribute(CoreNode.DEFINITION, eqDefNode);
        }       
    }

    // Any definition that already holds the new name is deleted first, so the rename cannot
    // collide. A missing old name throws CoreNotFoundException.
    private void renameEquipmentDefinition(String definitionName, String newDefinitionName) throws CoreNotFoundException, CoreDatabaseException
    {
        CoreNode eqDefBase = getEquipmentDefinitionBase(session);

        if (trace.general)
            trace.info("renaming equipment \"" + definitionName + "\" to \"" + newDefinitionName + "\"");

        // check for a definition which has the new name
        if (eqDefBase.hasChild(newDefinitionName))
            eqDefBase.getChild(newDefinitionName).delete();

        CoreNode eqDefNode = eqDefBase.getChild(definitionName);
        eqDefNode.setReferenceName(newDefinitionName);
    }

    // Returns quietly when no GCP node has the old name, and otherwise follows the same
    // delete-then-rename order as renameEquipmentDefinition.
    private void renameGcpDefinition(String definitionName, String newDefinitionName) throws CoreNotFoundException, CoreDatabaseException
    {
        CoreNode gcpDefBase = getGcpDefinitionBase(session);

        if (!gcpDefBase.hasChild(definitionName))
            return;

        if (trace.general)
            trace.info("renaming GCP \"" + definitionName + "\" to \"" + newDefinitionName + "\"");

        if (gcpDefBase.hasChild(newDefinitionName))
            gcpDefBase.getChild(newDefinitionName).delete();

        CoreNode gcpDefNode = gcpDefBase.getChild(definitionName);
        gcpDefNode.setReferenceName(newDefinitionName);
    }

    // These options steer CoreXml.readXML. The GCP node is named logicalDefinitionName, and it is
    // checked against the type expected for the instance node type and against the real name.
    // asTransient places the parsed GCP under /tmp instead of the GCP base.
    public CoreNode loadGcpFromXml(short instanceNodeType, String realDefinitionName, String logicalDefinitionName, boolean asTransient) throws FileNotFoundException, CJException
    {
        if (trace.general)
            trace.info("loading gcps for equipment " + logicalDefinitionName);
        HashMap options = new HashMap();
        options.put("LOGICAL_GCP_NAME", logicalDefinitionName);
        options.put("EXPECTED_GCP_TYPE", getExpectedGcpType(instanceNodeType));
        options.put("EXPECTED_GCP_NAME", realDefinitionName);
        options.put("IGNORE_UNKNOWN_NODETYPES", Boolean.TRUE);
        if(asTransient) {
            options.put("TRANSIENT_GCP_DATA", Boolean.TRUE);
        }
        return parseDefinitionXml(realDefinitionName, options, logicalDefinitionName, asTransient);
    }

    private CoreNode parseDefinitionXml(String defName, HashMap options, String logicalDefinitionName, boolean asTransient)
            throws FileNotFoundException, CJException
    {
        // A driver file is preferred. Only if none is on disk is the equipment file tried, and if
        // neither exists a FileNotFoundException is thrown.
        GcpFile gcpFile = new GcpFile(defName, true);
        boolean isDriver;
        if (gcpFile.isOnDisk())
             isDriver = true;
        else
        {
            gcpFile = new GcpFile(defName, false);
            if (!gcpFile.isOnDisk())
            {
                String msg = "Cannot find " + defName + ".equipment";
                throw new FileNotFoundException(msg);
            } else
                isDriver = false;
        }

        String typeName = isDriver ? "driver" : "equipment";
        try
        {
            // The file must be in the system directory before reading, because the path passed to
            // readXML is built from Core.getSystemDirectory.
            gcpFile.copyToSystemIfNecessary();
        } catch (IOException e)
        {
            throw new CJException("An error occurred while copying the " + typeName + " to the system.  Error: " + e.getMessage(), e);
        }

        try
        {
            // The path is only passed as the file's name. The content itself comes from the zip's
            // XML input stream.
            File file = new File(Core.getSystemDirectory(), gcpFile.getRelativeFilePath());
            CoreXml.readXML(file.getPath(), gcpFile.getXMLInputStream(), session, options);
        } catch (IOException e)
        {
            throw new CJException("An error occurred while reading the " + typeName + " file.  Error: " + e.getMessage(), e);
        } catch (CoreXmlParsingException e)
        {
            // A CJException wrapped as the cause is rethrown unchanged, so its own message reaches
            // the user. Any other parse failure gets a generic corrupt-data message chosen by file
            // kind.
            Throwable cause = e.getCause();
            if (cause instanceof CJException)
                throw (CJException) cause;
            else if (isDriver)
                throw new CJException("The driver data is corrupt.  Please replace the file and try again.", e);
            else
                throw new CJException("The equipment data is corrupt.  Please remake the definition file and try again.", e);
        } finally
        {
            // Closes the zip on success and on every failure path.
            gcpFile.closeZipFileQuiet();
        }

        // find gcps inserted
        CoreNode gcpNode;
        // The parsed GCP node is found by the logical name, under /tmp for transient loads and
        // under the GCP base otherwise.
        if(asTransient) {
            gcpNode = session.getExpectedNode("/tmp").getExpectedChild(logicalDefinitionName);
        }
        else {
            gcpNode = getGcpDefinitionBase(session).getExpectedChild(logicalDefinitionName);
        }
        // Classification may be rewritten before FILE_PATH records the relative zip path on the
        // node.
        ensureClassification(gcpNode);
        gcpNode.setAttribute(CoreNodeConstants.FILE_PATH, gcpFile.getRelativeFilePath());
        if (trace.general)
            trace.info("gcps for equipment " + logicalDefinitionName + " loaded");

        return gcpNode;
    }

    // Maps an equipment node type to the GCP type name expected in the file. Five types map to
    // their own name and five others to a paired type, so 205 expects the name of 207. Any other
    // type throws CoreIntegrityException.
    public static String getExpectedGcpType(short nodeType)
    {
        switch (nodeType)
        {
            case 207:
            case 253:
            case 302:
            case 306:
            case 603:
                return NodeType.toString(nodeType);
            case 205:
                return NodeType.toString((short) 207);
            case 255:
                return NodeType.toString((short) 253);
            case 303:
                return NodeType.toString((short) 302);
            case 307:
                return NodeType.toString((short) 306);
            case 605:
                return NodeType.toString((short) 603);
            default:
                throw new CoreIntegrityException("Unimplemented equipment node type " + nodeType);
        }
    }

    // Only GCPs that are not BDRV, CDRV or CEQU and whose classification is normal are
    // reclassified. Their blocks are scanned: some modeled blocks and no other kind makes the
    // classification modeled, and otherwise a carrier device block makes it carrier.
    public static void ensureClassification(CoreNode gcpNode)
    {
        // If this is driver as far as equipment.xml could tell,
        // don't do anything.
        String gcpType = gcpNode.getAttribute(CoreNode.GCP_TYPE);
        if (gcpType != null  && (gcpType.equalsIgnoreCase("BDRV") || gcpType.equalsIgnoreCase("CDRV")))
            return;

        if (gcpType != null  && gcpType.equalsIgnoreCase("CEQU"))
            return;

        List gcpsBlockChildren;
        CoreEnumeratedNode eqClass;
        CoreNode driverClasses;
        // Set once a block that is neither common, modeled nor the carrier device block is found.
        boolean foundOther;
        boolean foundModeled;
        boolean foundCarrier;
        // If blocks, equipment_info or either classification child is missing, the error is traced
        // and the classification is left unchanged.
        try
        {
            // Build a list of children
            gcpsBlockChildren = gcpNode.getChild("blocks").getSortedChildren();
            // Only equipment with the normal classification is reclassified
            eqClass = (CoreEnumeratedNode) gcpNode.getChild("equipment_info").getChild("equipment_classification");
            EquipmentClassification eqc = EquipmentClassification.findConstant(eqClass.getValue());
            if (eqc != EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL)
                return;
            driverClasses = gcpNode.getChild("equipment_info").getChild("driver_classifications");
            foundOther = false;
            foundModeled = false;
            foundCarrier = false;
        }
        catch (CJException ignored)
        {
            if (trace.on)
                trace.error("Cannot determine equipment classification for " + gcpNode, ignored);
            return;
        }
        // A block whose classification cannot be read counts toward no flag, so it can neither
        // block nor trigger reclassification.
        for (int i = 0; i < gcpsBlockChildren.size(); i++)
        {
            CoreNode block = (CoreNode) gcpsBlockChildren.get(i);

            try
            {
                MblockClassification mc = MpxDeviceUtilities.getMblockClassification(block);

                // Common blocks are ignored. An EXECB block counts as carrier only when its
                // DEFINITION equals "/defs/cbs/m$ccndev", ignoring case. Every other non-modeled
                // block sets foundOther.
                if (mc != MblockClassification.MBLOCK_COMMON)
                {
                    if (mc == MblockClassification.MBLOCK_MODELED)
                        foundModeled = true;
                        // Special case, if this is a BACnet carrier, and it is just the DevCB, set it.
                    else if (mc == MblockClassification.MBLOCK_EXECB &&
                            block.getAttribute(CoreNode.DEFINITION).equalsIgnoreCase("/defs/cbs/m$ccndev"))
                            foundCarrier = true;
                    else
                        foundOther = true;
                }
            } catch (CJException ignored)
            {
                // Ignore this
            }
        }
        // Modeled takes priority over carrier. For example, blocks [common, modeled, carrier
        // device] give foundModeled true and foundOther false, so the result is modeled. Blocks
        // [common, carrier device] give carrier.
        if (foundModeled && !foundOther)
        {
            eqClass.setValue(EquipmentClassification.EQUIPMENT_CLASSIFICATION_MODELED.intValue());
            // The driver classifications are replaced by the single modeled code, with one space
            // on each side.
            driverClasses.setValueString(" " + CJIO.numToString(DriverClassification.DRIVER_CLASSIFICATION_MODELED.intValue()) + " ");
        }
        else if (foundCarrier)
            eqClass.setValue(EquipmentClassification.EQUIPMENT_CLASSIFICATION_CARRIER.intValue());
    }

    // Removes any existing definition with this name. A database failure is logged and rethrown as
    // CJRuntimeException, which stops the definition from being created.
    private void deleteEquipmentDef(String defRefName)
    {
        try
        {
            CoreNode eqBase = getEquipmentDefinitionBase(session);
            if (eqBase.hasChild(defRefName))
                eqBase.getChild(defRefName).delete();
        } catch (CoreDatabaseException ex)
        {
            String msg = "Cannot delete control program for " + defRefName +
                                    ": " + ex.getMessage();
            session.logError(ErrorNumber.DATABASE_OPERATION_FAILED, msg);
            throw new CJRuntimeException(msg);
        }
    }

    // The numeric string for 0. It is written to PRIV_EDIT on descendants by EditPrivWalker and is
    // the block's own value when the GCP block has no editpriv child.
    private static String inheritString = CJIO.numToString(0);
    // Visits the whole subtree, since doneWalking is always false, and resets every PRIV_EDIT it
    // finds to inheritString. Attribute errors are traced and the walk continues.
    private static class EditPrivWalker implements CoreNodeUtility.INodeTester
    {
        public boolean doneWalking()
        {
            return false;
        }

        public List processThisNode(CoreNode node)
        {
            if (node.hasAttribute(CoreNode.PRIV_EDIT))
            {
                try
                {
                    node.setAttribute(CoreNode.PRIV_EDIT, inheritString);
                } catch (CJDataValueException ex)
                {
                    trace.error("Cannot set PRIV_EDIT - ", ex);
                }
            }
            // Returning null for childless nodes ends descent on that branch.
            return (node.hasChildren()) ? node.getChildren() : null;
        }
    }

    // Resolves a GCP block's DEFINITION to its CBS template node. Absolute paths under a known
    // base become a child lookup after the prefix and its slash are trimmed, so "/defs/cbs/x"
    // looks up child "x". Any other path falls back to evalToNode. Only absolute paths are cached.
    public CoreNode getCbsDef(CoreNode gcpsNode) throws CoreExpressionException
    {
        String defPath = gcpsNode.getAttribute(CoreNode.DEFINITION);
        if (CoreNode.isPathAbsolute(defPath))
        {
            CoreNode cbsNode = (CoreNode) nodeLookupMap.get(defPath);
            if (cbsNode == null)
            {
                try
                {
                    // The modeled prefix is tested first because it also starts with the plain CBS
                    // prefix. Testing in the other order would look up "modeled/bacnet/x" under
                    // the CBS base.
                    if (defPath.startsWith(EquipmentDefinitionBuilder.cbsModelPathBase))
                        cbsNode = getCbsModelDefinitionBase(session).getChild(defPath.substring(EquipmentDefinitionBuilder.cbsModelPathBase.length() + 1));
                    else if (defPath.startsWith(EquipmentDefinitionBuilder.cbsPathBase))
                        cbsNode = getCbsDefinitionBase(session).getChild(defPath.substring(EquipmentDefinitionBuilder.cbsPathBase.length() + 1));
                } catch (CoreNotFoundException ignored)
                {
                }
                // A not-found result from either base lookup was swallowed above, so a full
                // expression evaluation is tried before giving up.
                if (cbsNode == null)
                {
                    cbsNode = gcpsNode.evalToNode(defPath);
                }
                // Later blocks with the same absolute definition path reuse this node without
                // another lookup.
                nodeLookupMap.put(defPath, cbsNode);
            }
            return cbsNode;
        }
        else
            return gcpsNode.evalToNode(defPath);
    }

    // defRefName is the real name, used for Instance_Of and the fixup zip. defActualRefName names
    // the new definition node and appears in log text. Blocks that fail to resolve, clone or take
    // text are skipped with a log, so the definition is still returned without them.
    private CoreNode createEquipmentDefinition(CoreNode gcpsChild, String defRefName, String defActualRefName, boolean isPhantom, int serverRevisionOfFixups, boolean checkSig)
            throws EquipmentValidationException
    {
        if (trace.detail)
            trace.info("Creating " + (isPhantom ? "phantom" : "") + " control program for " + defActualRefName);

        // Creating always replaces any definition of the same name, which is why
        // makePhantomDefinition checks for one beforehand.
        deleteEquipmentDef(defActualRefName);

        String cloneName;
        // The template starts from whether a driver_info child exists. A recognised GCP_TYPE then
        // overrides it, and an unknown type keeps the first choice. For example, GCP_TYPE "CDRV"
        // picks "/defs/master/cmnet/drvdef".
        if (gcpsChild.hasChild("driver_info"))
            cloneName = "bacnet/drvdef";
        else
            cloneName = "bacnet/equdef";

        if (gcpsChild.hasAttribute(CoreNode.GCP_TYPE))
        {
            String type = gcpsChild.getAttribute(CoreNode.GCP_TYPE, "");
            if (type.equalsIgnoreCase("BEQU"))
                cloneName = "bacnet/equdef";
            else if (type.equalsIgnoreCase("BDRV"))
                cloneName = "bacnet/drvdef";
            else if (type.equalsIgnoreCase("CEQU"))
                cloneName = "cmnet/equdef";
            else if (type.equalsIgnoreCase("CDRV"))
                cloneName = "cmnet/drvdef";
            else if (type.equalsIgnoreCase("CRDRV"))
                cloneName = "carrier/drvdef";
        }

        CoreNode cloneSource = session.getExpectedNode("/defs/master/" + cloneName);
        // The template is cloned under the equipment definition base with the actual name, then
        // linked to its GCP node and phantom flag.
        CoreEquipmentNode eDef = (CoreEquipmentNode) cloneSource.clone(getEquipmentDefinitionBase(session), defActualRefName);

        eDef.setCoreNodeAttribute(CoreNode.DEFINITION, gcpsChild);
        eDef.setBooleanAttribute(CoreNode.PHANTOM, isPhantom);
        // The reduction-disabled mark is cleared in the finally block, even when a block or fixup
        // step throws.
        try
        {
            // This makes the def immune to compression/decompression
            ((WeakDataSession)session).sizeManager.setReductionDisabled(eDef);

            // Blocks are built in the order given by this helper, and the same helper is later
            // handed to updateAccess and to the fixups.
            MicroblockOrderHelper mbOrderHelper = new MicroblockOrderHelper(gcpsChild);
            List gcpsBlockChildren = mbOrderHelper.getMBsInSortedOrder();
            for (int n=0;n<gcpsBlockChildren.size();n++)
            {
                CoreNode blockChild = (CoreNode)gcpsBlockChildren.get(n);
                CoreNode blockChildDef;
                try
                {
                    // An unresolvable block definition is logged as a critical integrity error,
                    // and that block is left out of the definition.
                    blockChildDef = getCbsDef(blockChild);
                }
                catch (CoreExpressionException ex)
                {
                    String msg = "Cannot find definition for " + blockChild + " : " + ex.getMessage();
                    trace.error(msg, ex);
                    gcpsChild.getSession().logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                    continue;
                }
                try
                {
                    // The template is the first child, in sort order, of the CBS node's "data"
                    // child. If that is missing, the CoreNotFoundException is caught at the bottom
                    // and the block is skipped with only a verbose trace.
                    CoreNode childToClone = getCBCloneChild(blockChildDef);
                    CoreNode newBlock = replicateCBInstance(eDef, childToClone, blockChild.getReferenceName());

                    try
                    {
                        // Any CJException from reading or applying the block's defaults is only
                        // traced, so the block keeps its template values.
                        applyDefaultsToNewBlock(newBlock, blockChild.getChild("defaults").getChildren(), defActualRefName);
                    } catch (CJException e)
                    {
                        if (trace.verbose)
                            trace.info("no 'default': " + e);
                    }

                    try
                    {
                        // The GCP block's GCP_TEXT takes precedence over its display name.
                        // makeBlockTextI18n then turns the text into localized display names.
                        if (blockChild.hasAttribute(CoreNode.GCP_TEXT))
                            newBlock.setAttribute(CoreNode.GCP_TEXT, blockChild.getAttribute(CoreNode.GCP_TEXT));
                        else if (blockChild.hasAttribute(CoreNode.DISPLAY_NAME))
                            newBlock.setAttribute(CoreNode.GCP_TEXT, blockChild.getDisplayName());
                        makeBlockTextI18n(newBlock,defActualRefName);
                    } catch (CJException e)
                    {
                        String msg = "Cannot set display text entries for " + newBlock + " (" + blockChildDef.getDisplayName() + ") : " + e.getMessage();
                        if (trace.on)
                            trace.error(msg, e);
                        gcpsChild.getSession().logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                        // The cloned block stays in the definition, but its edit privilege is not
                        // set.
                        continue;
                    }

                    // Without an editpriv child, the block gets inheritString. With one, every
                    // descendant PRIV_EDIT is first reset to inheritString, so that only the block
                    // itself carries the explicit value.
                    String editPriv = inheritString;
                    if (blockChild.hasChild("editpriv"))
                    {
                        editPriv = blockChild.getChild("editpriv").getValueString();
                        if (trace.general)
                            trace.info("editPriv=" + editPriv);
                        CoreNodeUtility.treeNodeWalker(new EditPrivWalker(), newBlock);
                    }
                    try
                    {
                        newBlock.setAttribute(CoreNode.PRIV_EDIT, editPriv);
                    } catch (CJDataValueException e)
                    {
                        if (trace.on)
                            trace.error("Cannot set PRIV_EDIT for " + newBlock, e);
                    }
                } catch (CoreNotFoundException e)
                {
                    if (trace.verbose)
                        trace.info("no 'data' or 'default': ", e);
                }
            }

            // Definitions outside category 524288 get program/Instance_Of set to "PRG:" plus the
            // real name, such as "PRG:ahu". A failure is traced only for node type 205.
            if (!eDef.isInCategory(524288))
            {
                try
                {
                    CoreNode instanceOf = eDef.getChild("program").getChild("Instance_Of");
                    instanceOf.setValueString("PRG:" + defRefName);
                } catch (CJException e)
                {
                    if (eDef.getNodeType() == 205 && trace.on)
                    {
                        trace.error("Failed to set program/instance_Of for control program: " +
                                eDef, e);
                    }
                }
            }

            // Only loads from a file ask for this, through loadEquipmentDefinition.
            if (checkSig)
                eDef.checkSignature();

            // Phantom definitions skip the access update.
            if(!isPhantom)
            {
                eDef.updateAccess(mbOrderHelper);
            }

            // The fixups are chosen by the revision the caller passes. Phantoms pass the current
            // server revision. Any fixup failure aborts with CJRuntimeException, and the zip is
            // closed quietly either way.
            List<EquipmentDefinitionFixup> fixups = EquipmentDefinitionFixupFactory.collectFixupsForServerRevision(serverRevisionOfFixups);
            if (!fixups.isEmpty())
            {
                ZippedFile zfile = null;
                try
                {
                    zfile = getZippedFile(eDef, defRefName);
                    zfile.setPreserveTime(false);
                    EquipmentDefinitionFixup.Context fixupContext = new EquipmentDefinitionFixup.Context(defRefName, this, mbOrderHelper, zfile);
                    for (EquipmentDefinitionFixup fixup : fixups)
                        fixup.fixupDefinition(eDef, fixupContext);
                }
                catch (Exception e)
                {
                    throw new CJRuntimeException("Error performing fixups on control program.  Reason: " + e.getMessage(), e);
                }
                finally
                {
                    FileHelper.closeQuiet(zfile);
                }
            }

        } finally
        {
            ((WeakDataSession)session).sizeManager.clearReductionDisabled(eDef);
        }
        if (trace.detail)
            trace.info("Definition for " + (isPhantom ? "phantom" : "") + " equipment " + defActualRefName + " is complete");
        return eDef;
    }

    // Definitions in category 1048576 use the driver path and all others the equipment path, both
    // resolved under the system directory and named by the real name.
    private ZippedFile getZippedFile(CoreEquipmentNode eqDef, String equipmentName) throws IOException
    {
        String filename;
        if (eqDef.isInCategory(1048576))
            filename = getDriverFilePath(equipmentName);
        else
            filename = getEquipmentFilePath(equipmentName);
        return new ZippedFile(Core.getSystemDirectory(), filename);
    }

    /**
     * Given a just loaded or created equipment definition tree,
     * scan it and create the node "~objnodes" which has a list
     * of all the objects nodes of the equipment.
     * This function clears any previous listing in case the GCPS may have
     * changed for an existing equipment definition.
     * @param eDef the equipment definition node, scanned deep for object nodes
     */
    public static void buildObjectNodesList(CoreNode eDef)
    {
        // clear any previous list
        if (eDef.hasChild("~objnodes"))
        {
            try
            {
                eDef.getChild("~objnodes").delete();
            } catch (CJException e)
            {
                if (trace.on)
                    trace.error("Integrity Error: ", e);
                eDef.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, e.toString());
                // If the old list cannot be deleted, the error is logged and no new list is built,
                // so the old entries remain.
                return;
            }
        }

        // Entries follow the order returned here. For example, three object nodes give children
        // obj0, obj1 and obj2, each holding that node's path relative to eDef.
        List objNodes = CoreNode.findDescendantsOfCategory(eDef, 16384, true);
        // make a new list
        CoreNode tildeObjs = eDef.createChild((short) 4, "~objnodes");

        ((BaseNode)tildeObjs).setIsAbsent(true);

        for (int i = 0; i < objNodes.size(); i++)
        {
            CoreNode objItem = (CoreNode)objNodes.get(i);
            CoreNode strNode = tildeObjs.createChild((short) 407, "obj" + i);
            strNode.setValueString(objItem.getRelativePath(eDef));
        }
    }

    /**
     * Given a just loaded or created equipment definition tree,
     * scan it and create the node "~schednodes" which has a list
     * of all the schedulable nodes of the equipment, each entry
     * carrying the node's schedule category.
     * This function clears any previous listing in case the GCPS may have
     * changed for an existing equipment definition.
     * @param eDef the equipment definition node, scanned for schedulable nodes
     */
    public static void buildSchedulableNodesList(CoreNode eDef)
    {
        // clear the schedule category cache
        ScheduleUtility.SchedCatCache.clearCacheForDef(eDef);

        // clear any previous list
        if (eDef.hasChild("~schednodes"))
        {
            try
            {
                eDef.getChild("~schednodes").delete();
            } catch (CJException e)
            {
                if (trace.on)
                    trace.error("Integrity Error: ", e);
                eDef.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, e.toString());
                return;
            }
        }

        // This walk also rewrites interop occupancy categories, so it must run before SCHEDULE_CAT
        // is read for each entry below.
        List schedNodes = findSchedulableNodesAndFix(eDef);
        // make a new list
        CoreNode tildeScheds = eDef.createChild((short) 4, "~schednodes");

        ((BaseNode)tildeScheds).setIsAbsent(true);

        // Entries are named sched0, sched1 and so on in walk order. If setting SCHEDULE_CAT fails,
        // the error is logged but the entry is kept.
        for (int i = 0; i < schedNodes.size(); i++)
        {
            CoreNode node = (CoreNode)schedNodes.get(i);

            CoreNode strNode = tildeScheds.createChild((short) 407, "sched" + i);
            strNode.setValueString(node.getRelativePath(eDef));
            try
            {
                strNode.setAttribute(CoreNode.SCHEDULE_CAT, ScheduleUtility.getScheduleCategory(node));
            }
            catch (CJDataValueException e)
            {
                if (trace.on)
                    trace.error("Integrity Error: ", e);
                eDef.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, e.toString());
            }   
        }
    }

    /**
     * Collect and return a list of all schedulable nodes in the subtree
     * underneath the given node.  Also, because we have to walk the tree anyway,
     * change the interop occupancy schedule category to occupancy and log
     * categories that do not exist.
     *
     * @param node node whose subtree is scanned for schedulable nodes.  This node
     * is itself included in the search for its subtree if applicable.
     * @return list of CoreNode objects considered to be schedulable objects
     * See ScheduleUtility.isSchedulable for how this is determined.
     */
    private static List findSchedulableNodesAndFix(CoreNode node)
    {
        // Any schedulable node found with the interop occupancy category is switched to plain
        // occupancy during the walk.
        final String theFromCat = ScheduleCategory.INTEROP_OCCUPANCY.toString();
        final String theToCat = ScheduleCategory.OCCUPANCY.toString();

        final List schedNodes = new ArrayList();
        CoreNodeUtility.INodeTester tester = new CoreNodeUtility.INodeTester()
        {
            public boolean doneWalking()
            {
                return false;
            }

            public List processThisNode(CoreNode node)
            {
                if (ScheduleUtility.isSchedulable(node))
                {
                    schedNodes.add(node);
                    
                    String cat = ScheduleUtility.getScheduleCategory(node);
                    // After a rename, cat holds the new value, so the existence check below tests
                    // the category actually stored.
                    if (theFromCat != null && theFromCat.equals(cat))
                    {
                        ScheduleUtility.setScheduleCategory(node, theToCat);
                        cat = theToCat;
                    }

                    // Check to ensure that the ScheduleCategory actually exists
                    try
                    {
                        // getChild throwing means the category has no node under the schedule
                        // category base. That is logged as a control program error naming the
                        // owning equipment.
                        ScheduleCategory.getScheduleCategoryBase(node.getSession()).getChild(cat);
                    }
                    catch(CJException e)
                    {
                        try
                        {
                            CoreNode equip = node.findMyEquipment();
                            node.getSession().logError(ErrorNumber.CONTROL_PROGRAM_ERROR, "Schedule category \"" + cat +
                                    "\" does not exist for microblock \"" + node.getReferenceName() + "\" in control program \"" +
                                    equip.getReferenceName() +"\"");
                        }
                        catch(CoreNotFoundException e1)
                        {
                            // A schedulable node without an equipment ancestor aborts the whole
                            // walk with CoreIntegrityException.
                            throw new CoreIntegrityException("Can't find parent equipment for " + node + ".");
                        }
                    }
                }
                // Only children in category 16384 are visited next, so schedulable nodes reachable
                // only through other categories are never listed.
                return node.getChildrenByCategory(16384);
            }
        };

        CoreNodeUtility.treeNodeWalker(tester, node);
        return schedNodes;
    }

    // Reports true only when the expression resolves to a node from the given node.
    private static boolean testExpression(CoreNode node, String exp)
    {
        try {
            node.evalToNode(exp);
            return true;
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
    }
    // Returns the DEFINITION value a cloned node should carry. A value of "." becomes the absolute
    // path of the matching node under the master, found by the node's path relative to the
    // instance: node at instance/a/b evaluates "a/b" under the master. "state_text", in any case,
    // becomes "~parent/" plus the value. Anything else is returned unchanged if it resolves.
    public static String  getFixedUpDefinition(CoreNode cbsMbMaster, CoreNode eqMbInstance, CoreNode node)
    {
        String value=node.getAttribute(CoreNode.DEFINITION, "");
        if(value.equals("."))
        {
            if (cbsMbMaster==null || eqMbInstance==null)
                return node.getPath();
            String relPath=node.getRelativePath(eqMbInstance);
            try
            {
                CoreNode nodeUnderMbMaster=cbsMbMaster.evalToNode(relPath);
                value=nodeUnderMbMaster.getPath();
            }
            catch (CoreExpressionException e)
            {
                value=node.getPath();
            }
        }
        else if (value.equalsIgnoreCase("state_text"))
        {
            value = "~parent/" + value;
        }
        else
        {
            // If the definition can't be resolved as is, try it under the known common prefixes
            if (!testExpression (node, value))
            {
                // The prefixes are tried in this order and the first one that resolves wins. For
                // example, "foo" may become "$dbad/foo" if "#commonui/foo" does not resolve. If
                // none resolves, the original value is returned unchanged.
                String[] testvalues = {"#commonui/","$dbad/", "$dbcd/", "$drcd/", "$dcmbc/", "$dcmb/"};
                for (int i = 0; i < testvalues.length; i++)
                {
                    String testvalue = testvalues[i] + value;
                    if (testExpression (node, testvalue))
                    {
                        return testvalue;
                    }
                }
                if (trace.detail)
                    trace.info ("A definition was not fixed up because not found. " + node + " value=" + value +
                    ".  This may not be an error.");
            }
        }

        return value;
    }

    // The clone is made first, and its definition attributes are then rewritten using nodeToClone
    // as the master for "." values.
    private CoreNode replicateCBInstance(CoreNode targetParent, CoreNode nodeToClone, final String newRefName)
    {
        final CoreNode newmbInstance=nodeToClone.clone(targetParent, newRefName);
        fixupMbDefinitionAttributes(nodeToClone,newmbInstance);
        return newmbInstance;
    }

    // Walks the new instance top down, rewriting DEFINITION only where getFixedUpDefinition yields
    // a different value. A write failure is traced and rethrown, and a failed walk ends as
    // CJRuntimeException.
    public void fixupMbDefinitionAttributes(final CoreNode clonedMb, final CoreNode newmbInstance)
    {
        // Fix up all the definition attributes of the new instance, top down.
        TreeWalker myWalker = new TreeWalker()
        {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                try
                {
                    if (node.hasAttribute(CoreNode.DEFINITION))
                    {
                        String value=node.getAttribute(CoreNode.DEFINITION, "");
                        String newvalue = getFixedUpDefinition(clonedMb, newmbInstance, node);
                        if (!newvalue.equals(value))
                            node.setAttribute(CoreNode.DEFINITION, newvalue);
                    }
                } catch (CJDataValueException ex)
                {
                    String msg = "Definition of " + node + " could not be fixed up. ";
                    if (trace.on)
                        trace.error(msg, ex);
                    throw ex;
                }
                // Children are walked after the parent's own attribute is fixed, so the walk runs
                // top down.
                walkChildrenList(node.getChildren());
            }
        };
        try
        {
            myWalker.start(newmbInstance);
        } catch (TreeWalkerException e)
        {
            throw new CJRuntimeException("Fixing up definitions on the mbInstance failed. ", e);
        }
    }

    // Returns target's existing child of that name, or otherwise a clone of source's child placed
    // into target. A missing source child throws CoreNotFoundException.
    private  CoreNode replicateCBifMissing(String cbName, CoreNode source, CoreNode target) throws CoreNotFoundException
    {
        if (target.hasChild(cbName))
            return target.getChild(cbName);

        return source.getChild(cbName).clone(target);
    }

    // Makes the definition's copy of a control block the one shared by all instances. When
    // eqInstance's parent is the definition base, it is itself the definition. Otherwise its block
    // is copied into the definition if the definition lacks one.
    public void replicateCBtoSame(String cbName, CoreNode eqInstance) throws CoreNotFoundException
    {
        CoreNode eqDef;
        {
            if (getEquipmentDefinitionBase(session).getDbid() == eqInstance.getParent().getDbid())
                eqDef=eqInstance;
            else
            {
                eqDef = eqInstance.getCoreNodeAttribute(CoreNode.DEFINITION);
                replicateCBifMissing(cbName, eqInstance, eqDef);
            }
        }
        
        try
        {
            // The given node's own copy is removed, so that if it is among the definition's
            // instances, the loop below gives it a fresh copy from the definition.
            eqInstance.getChild(cbName).delete();
        }
        catch (CoreDatabaseException e)
        {
            String msg = "Error removing the CB from the equipment instance :";
            if (trace.on)
                trace.error(msg, e);
            // A failed delete is only logged, and replication to the instances continues.
            session.logError(ErrorNumber.DATABASE_OPERATION_FAILED, msg +e.getMessage());
        }

        List allEq = CoreEquipmentNode.getEquipmentInstances(eqDef);

        int size = allEq.size();
        for (int i = 0; i < size; i++)
        {
            BaseNode anEqNode = (BaseNode)allEq.get(i);
            // Instances that already have the block keep their copy. Each instance then refreshes
            // its child categories and sends a child-changed notification.
            replicateCBifMissing(cbName, eqDef, anEqNode);
            anEqNode.refreshChildrenCats();
            anEqNode.createChildChangedNotification();
        }

        // Rebuilt because the definition's set of blocks may have changed.
        buildObjectNodesList(eqDef);
        buildSchedulableNodesList(eqDef);
    }

    // Allowed only for phantom definitions and throws IllegalArgumentException otherwise. It
    // deletes the listed direct children by reference name, rebuilds both lists, and resets each
    // instance's cached children.
    public void removeFromEquipment(CoreNode eqDefinition, List refNameList) throws CoreDatabaseException
    {
        if (!(((CoreEquipmentNode)eqDefinition).isPhantom()))
            throw new IllegalArgumentException("removeFromEquipment is only allowed for phantom equipment");
        Iterator it2 = eqDefinition.getChildren().iterator();

        while (it2.hasNext())
        {
            CoreNode child = (CoreNode) it2.next();
            if (refNameList.contains(child.getReferenceName()))
                    child.delete();
        }
        buildObjectNodesList(eqDefinition);
        buildSchedulableNodesList(eqDefinition);
        List allEq = CoreEquipmentNode.getEquipmentInstances(eqDefinition);

        for (Iterator it = allEq.iterator(); it.hasNext();)
        {
            CoreEquipmentNode eqInst = (CoreEquipmentNode)it.next();            
            // Each instance is marked as changed in its children, and its in-memory child list is
            // dropped and flagged incomplete, so the next access cannot use the stale list.
            session.modifyCoreNode(eqInst, CoreNode.CHILD);
            eqInst.setHasAllChildren(false);
            eqInst.children = null;
            eqInst.refreshChildrenCats(false);
        }
    }

    // The plain CBS base is tried first and the modeled base second. A miss in both throws the
    // second CoreNotFoundException.
    private  CoreNode findBlockDefinition(String cbsEntry) throws CoreNotFoundException
    {
        try
        {
            return getCbsDefinitionBase(session).getChild(cbsEntry);
        }
        catch (CoreNotFoundException e)
        {
            return getCbsModelDefinitionBase(session).getChild(cbsEntry);
        }
    }

    // Looks up a CBS block by entry name, clones its template child under targetParent with
    // fixed-up definitions, then sets the given display name.
    public CoreNode replicatedCBInstance(CoreNode targetParent, String cbsEntry, final String newRefName,
                                       final String newDisplayName) throws CoreNotFoundException
    {
        CoreNode newNode = replicateCBInstance(targetParent, getCBCloneChild(findBlockDefinition(cbsEntry)), newRefName);
        newNode.setDisplayName(newDisplayName);
        return newNode;
    }

    // Requires a "data" child with at least one child, and returns the first one in sort order.
    private static CoreNode getCBCloneChild(CoreNode cbBlockNode) throws CoreNotFoundException
    {
        return cbBlockNode.getChild("data").getChildBySort(0);
    }
    
    // Each default child gives a lowercased EXPRESSION and a value to set on the new block.
    // Failures are logged per default, and later defaults are still applied.
    private void applyDefaultsToNewBlock(CoreNode newBlock, List defaults, String defActualRefName)
    {
        for (int v = 0; v < defaults.size(); v++)
        {
            CoreNode defChild = (CoreNode)defaults.get(v);
            String expr = defChild.getAttribute(CoreNode.EXPRESSION).toLowerCase();
            String value = defChild.getValueString();
            try
            {
                try
                {
                    newBlock.evalAndSet(expr, value);
                } catch (CJDataValueLengthException e)
                {
                    // A value that is too long is logged, cut to the reported maximum and set once
                    // more. For example, "ABCDEFGHIJ" with a maximum of 8 becomes "ABCDEFGH". A
                    // failure on the retry falls through to the outer catches.
                    String msg = "Truncating default value - attempted to set: \"" + expr + "\" to \"" + value + "\"" +
                            " in block \"" + newBlock.getReferenceName() + "\" for control program \"" + defActualRefName + "\"";
                    if (trace.on)
                        trace.error(msg, e);
                    session.logError(ErrorNumber.CONTROL_PROGRAM_ERROR, msg + " - " + e.getMessage());

                    // If we have a length problem - truncate the value and retry
                    String retryVal = value.substring(0, e.getMaxLen());
                    newBlock.evalAndSet(expr, retryVal);
                }
            }
            catch (CoreExpressionException e)
            {
                String msg = "Invalid expression \"" + expr + "\" in block \"" + newBlock.getReferenceName() + "\"" +
                        " (" + NodeType.toString(newBlock.getNodeType()) + ") for control program \"" + defActualRefName + "\"";
                if (trace.on)
                    trace.error(msg, e);
                // Bad expressions are raised as faults only in developer builds, and only when not
                // listed as expected for the block's node type.
                if (CJProduct.isDeveloper() && shouldComplainOnApplyDefaultsFailure(newBlock, expr))
                {
                    CJProduct.logFault(msg, e);
                }
            }
            catch (CJDataValueException e)
            {
                String msg = "Problem setting \"" + expr + "\" to \"" + value + "\" in block \"" + newBlock.getReferenceName() + "\" for control program \"" + defActualRefName + "\"";
                if (trace.on)
                    trace.error(msg, e);
                session.logError(ErrorNumber.CONTROL_PROGRAM_ERROR, msg + " - " + e.getMessage());
            }
        }
    }

    // Built on first use and then reused. The same eventFields array is shared by four node types.
    private static final Map getExpectedApplyDefaultFailures()
    {
        if (expectedApplyDefaultFailuresMap == null)
        {
            Map map = new HashMap();
            {
                map.put(new Short((short) 309),
                        new String[] {"object_name"});
                String[] eventFields = new String[] {"~event_template", "~event_category"};
                map.put(new Short((short) 257),
                        eventFields);
                map.put(new Short((short) 265),
                        eventFields);
                map.put(new Short((short) 266),
                        eventFields);
                map.put(new Short((short) 264),
                        eventFields);
                map.put(new Short((short) 252),
                        new String[] {"~event_template", "~event_category", "", "~event_alarm_acked", "~event_return_acked",
                                "~event_is_critical", "~event_is_alarm_source", "~event_alarm_text", "~event_return_text",
                                "previous_notify_time", "current_notify_time"});
                map.put(new Short((short) 259),
                        new String[] {"~event_template", "~event_category", "protocol_conformance_class"});
                map.put(new Short((short) 269),
                        new String[] {"~event_alarm_acked", "~event_return_acked",
                                "~event_is_critical", "~event_is_alarm_source", "~event_alarm_text", "~event_return_text"});
                expectedApplyDefaultFailuresMap = map;
            }
        }
        return expectedApplyDefaultFailuresMap;
    }

    // Returns false when the expression, or its part before the first dot, is listed for the
    // block's node type. For example, for type 252, "~event_alarm_text.x" is cut to
    // "~event_alarm_text", which is listed, so no complaint is made. Unlisted node types always
    // return true.
    private boolean shouldComplainOnApplyDefaultsFailure(CoreNode mblock, String expr)
    {
        Map expectedFailuresMap = getExpectedApplyDefaultFailures();

        String[] values = (String[]) expectedFailuresMap.get(new Short(mblock.getNodeType()));
        if (values != null)
        {
            List valuesList = Arrays.asList(values);
            if (valuesList.contains(expr))
                return false;
            int dotIdx = expr.indexOf('.');
            if (dotIdx != -1)
            {
                String baseExpr = expr.substring(0, dotIdx);
                if (valuesList.contains(baseExpr))
                    return false;
            }
        }
        return true;
    }

    // A leading "%" is dropped from the equipment name, so "%ahu" becomes "ahu". The block's
    // GCP_TEXT, and the texts of its state text nodes, are turned into DISPLAY_NAME through the
    // resource processor.
    private void makeBlockTextI18n(CoreNode blockNode, String equipmentName) throws CoreNotFoundException, CoreXmlParsingException, CJDataValueException
    {
        equipmentName = (equipmentName.startsWith("%")?equipmentName.substring(1, equipmentName.length()):equipmentName);

        if(blockNode.hasAttribute(CoreNode.GCP_TEXT))
          resourceProcessor.convertKeyToAttribute(blockNode, blockNode.getAttribute(CoreNode.GCP_TEXT), equipmentName, CoreNode.DISPLAY_NAME);

        if(checkForStateText(blockNode))
        {
            for(Iterator iter=getStateTextNodes(blockNode).iterator(); iter.hasNext(); )
            {
                CoreNode stateTextNode=(CoreNode)iter.next();

                // State text nodes that already have entries only get each entry's GCP_TEXT
                // converted. New entries are created only for state text nodes without children.
                if(stateTextNode.hasChildren())
                {
                    for(Iterator iter2=stateTextNode.getSortedChildren().iterator(); iter2.hasNext(); )
                    {
                        CoreNode textEntryNode=(CoreNode)iter2.next();

                        if(textEntryNode.hasAttribute(CoreNode.GCP_TEXT))
                          resourceProcessor.convertKeyToAttribute(textEntryNode, textEntryNode.getAttribute(CoreNode.GCP_TEXT), equipmentName, CoreNode.DISPLAY_NAME);
                    }
                }
                else
                {
                    int numberOfStates=0;
                    if(stateTextNode.hasAttribute(CoreNode.GCP_TEXT))
                    {
                        // Each newline-separated line becomes one state entry. StringTokenizer
                        // skips empty lines, so "Off\n\nOn" yields two entries with keys "1" and
                        // "2".
                        StringTokenizer tokenizer=new StringTokenizer(stateTextNode.getAttribute(CoreNode.GCP_TEXT), "\n");
                        while(tokenizer.hasMoreTokens())
                        {
                            numberOfStates++;
                            String stateValueString=tokenizer.nextToken();

                            String newStateRef=stateTextNode.makeUniqueRefName("state");
                            CoreNode newEntry=stateTextNode.createNewChild(newStateRef);

                            newEntry.setAttribute(CoreNode.DISPLAY_NAME_POST_WRITE, "state");
                            newEntry.setAttribute(CoreNode.KEY, Integer.toString(numberOfStates));
                            newEntry.setAttribute(CoreNode.GCP_TEXT, stateValueString);

                            resourceProcessor.convertKeyToAttribute(newEntry,newEntry.getAttribute(CoreNode.GCP_TEXT),equipmentName, CoreNode.DISPLAY_NAME);
                        }

                        // The count is written to the block's own Number_Of_States child, and the
                        // state text's value is then cleared.
                        blockNode.getChild("Number_Of_States").setValueString(Integer.toString(numberOfStates));
                        stateTextNode.setValueString(null);
                    }
                }
            }
        }
    }

    // Looks for State_Text directly on the block or on a direct category-64 child, with no deeper
    // search.
    private boolean checkForStateText(CoreNode block)
    {
        boolean retVal = block.hasChild("State_Text");

        if(!retVal)
        {
            for(Iterator iter=block.getChildrenByCategory(64).iterator(); iter.hasNext(); )
            {
                CoreNode child=(CoreNode)iter.next();
                if(child.hasChild("State_Text"))
                {
                    retVal=true;
                    break;
                }
            }
        }

        return retVal;
    }

    // Collects the block's own State_Text first, then recurses depth first through category-64
    // children at every level.
    private List getStateTextNodes(CoreNode block)
    {
        List list=new ArrayList();
        if(block.hasChild("State_Text"))
        {
            try
            {
                list.add(block.getChild("State_Text"));
            } catch (CoreNotFoundException ignored)
            {
            }
        }
        
        for(Iterator iter=block.getChildrenByCategory(64).iterator(); iter.hasNext(); )
        {
            CoreNode child=(CoreNode)iter.next();

            list.addAll(getStateTextNodes(child));
        }

        return list;
    }
}
