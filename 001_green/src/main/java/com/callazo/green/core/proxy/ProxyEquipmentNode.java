/*
 * Turns one equipment or driver node into a portable proxy that can be copied out of a node tree,
 * written to and read from XML, and pasted or merged back onto a tree. copyFrom records the
 * definition name and views, and walks the instance alongside its definition to store each
 * difference as an expression/value override. For equipment types only, it also records the
 * program number, schedule associations and source-tree associations. toXmlElement and
 * fromXmlElement carry the same fields, and merge and applyValues replay the overrides and fields
 * onto a target node. The type code fixed by either constructor selects the clone template and the
 * XML element name.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Element;

public class ProxyEquipmentNode extends ProxyBaseNode {
    private static final CJTrace trace = new CJTrace(ProxyEquipmentNode.class);

    /**
     * Type codes keep the kind in the 0x0f00 nibble and the variant in the low bits. For example,
     * TYPE_CMNET_DRIVER is 0x0200 + 4 = 0x0204, and 0x0204 & TYPE_EQUDRV_MASK gives 0x0200 =
     * TYPE_DRIVER. copyFrom and applyValues use this test to tell drivers from equipment.
     */
    private static final short TYPE_EQUDRV_MASK = 0x0f00;
    private static final short TYPE_EQUIPMENT   = 0x0100;
    private static final short TYPE_DRIVER      = 0x0200;

    private static final short TYPE_MPX_EQUIPMENT     = TYPE_EQUIPMENT + 1;
    private static final short TYPE_MPX_DRIVER        = TYPE_DRIVER + 1;
    private static final short TYPE_BACNET_EQUIPMENT  = TYPE_EQUIPMENT + 2;
    private static final short TYPE_BACNET_DRIVER     = TYPE_DRIVER + 2;
    private static final short TYPE_CMNET_EQUIPMENT   = TYPE_EQUIPMENT + 4;
    private static final short TYPE_CMNET_DRIVER      = TYPE_DRIVER + 4;
    private static final short TYPE_CARRIER_DRIVER    = TYPE_DRIVER + 8;

    /**
     * Holds the reference name of the definition node, or "<not_allowed>" when only trend data is
     * copied. It is always written as the required "definition" attribute.
     */
    private String definition;
    private short type;
    /**
     * Set from the program number only for equipment types. A zero value is not written to XML, so
     * a missing tag and a zero value read back the same.
     */
    private int instanceNumber;   //optional
    private boolean requiresChangeReason;   //if change reason is required for equipment
    /**
     * Stays null unless copyFrom fills it for equipment or SCHEDULE-REFERENCE elements are read.
     * applyValues skips the schedule step when it is null.
     */
    private java.util.List scheduleAssociations;
    private boolean ignoreSchedulesAbove;
    /**
     * Holds (tree, source, target) ProxyAssociation edges that chain into a hierarchy per tree. It
     * stays null unless the SOURCE_TREE_REF rule or SOURCE-TREE-REFERENCE elements fill it.
     */
    private List sourceAssociations;
    /**
     * Flat list of alternating expression and value entries. Pairs are only ever appended two at a
     * time, so element i is an expression and i+1 its value, which may be null.
     */
    private List overrides = new ArrayList();
    private List viewFiles;
    private List defaultViews;

    /**
     * Sentinel source values written in place of a path. They are used when the referencing node
     * sits directly under a tree root, or when its logical parent has node type 105.
     */
    static final String SOURCETREE_TREE_REFERENCE = "~sourcetree_treeref";
    static final String SOURCETREE_SITE_REFERENCE = "~sourcetree_siteref";

    /**
     * Derives the type code from the node type. For 207 and 253, isModeled picks the BACnet
     * variant over the MPX one. Any other node type fails at construction, so a proxy never holds
     * an unmapped type.
     */
    public ProxyEquipmentNode(CoreEquipmentNode node) {
        switch(node.getNodeType()) {
            case 207:
                type = node.isModeled() ? TYPE_BACNET_EQUIPMENT : TYPE_MPX_EQUIPMENT;
                break;

            case 253:
                type = node.isModeled() ? TYPE_BACNET_DRIVER : TYPE_MPX_DRIVER;
                break;

            case 302:
                type = TYPE_CMNET_EQUIPMENT;
                break;

            case 306:
                type = TYPE_CMNET_DRIVER;
                break;

            case 603:
                type = TYPE_CARRIER_DRIVER;
                break;

            default:
                throw new CJRuntimeException("Unexpected node type (" + NodeType.toString(node.getNodeType()) + ") for equipment/driver: " + node);
        }
    }

    /**
     * Matches the element name case-insensitively against xmlElementNames. Each index maps to the
     * same type that getXmlElementName maps back, so written names read back to the same type.
     */
    public ProxyEquipmentNode(String xmlElementName) {
        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0]))
            type = TYPE_MPX_EQUIPMENT;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1]))
            type = TYPE_BACNET_EQUIPMENT;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[2]))
            type = TYPE_CMNET_EQUIPMENT;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[3]))
            type = TYPE_MPX_DRIVER;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[4]))
            type = TYPE_BACNET_DRIVER;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[5]))
            type = TYPE_CMNET_DRIVER;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[6]))
            type = TYPE_CARRIER_DRIVER;
        else
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }

    public int getTreeType() {
        return TreeType.GEO;
    }

    /**
     * Captures a single trend graph as overrides relative to eqNode, with no parameter or
     * definition data. Any failure during the walk, whatever its type, is rethrown as a
     * CopyException that carries only the message.
     */
    void copySingleTrendGraph(final CopyContextImpl context, CoreNode eqNode, CoreNode trendGraph) throws CopyException{
        refName = eqNode.getReferenceName();
        definition = "<not_allowed>";

        try {
            TrendWalker walker = new TrendWalker(context, eqNode);
            walker.start(trendGraph);
        } catch (Exception ex) {
            throw new CopyException("Cannot copy trend graph for \"" + trendGraph + "\": " + ex.getMessage());
        }
    }

    /**
     * Fills the proxy from a live node and ends with context.stepComplete on both return paths.
     * The normal path is super.copyFrom, then the definition and overrides, then views, then
     * equipment-only associations.
     */
    protected void copyFrom(final CopyContextImpl context, CoreNode targetNode) throws CopyException {
        // Under a special merge rule, only the reference name and an optional trend capture are
        // kept. super.copyFrom and every later step are skipped.
        if (context.hasSpecialMergeRule()) {
            refName = targetNode.getReferenceName();
            definition = "<not_allowed>";

            if (context.rules.hasSpecialTrendsRule()) {
                try {
                    EquipmentTrendWalker walker = new EquipmentTrendWalker(context);
                    walker.start(targetNode);
                } catch (Exception ex) {
                    throw new CopyException("Failed to copy embedded trend_log: " + ex.getMessage()); //unexpected
                }
            }

            context.stepComplete();
            return;
        }

        super.copyFrom(context, targetNode);

        CoreEquipmentNode eqNode = (CoreEquipmentNode)targetNode;
        requiresChangeReason = eqNode.getRequiresChangeReason();

        try {
            // The equipment's DEFINITION attribute gives the definition node. The GcpFile comes
            // from that definition node's own DEFINITION attribute, one level further.
            final CoreNode definitionNode = targetNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            definition = definitionNode.getReferenceName();

            final GcpFile gcpFile = new GcpFile(definitionNode.getCoreNodeAttribute(CoreNode.DEFINITION));

            // Membership in category 4202496 decides whether the definition is registered as an
            // EQUIPMENT or a DRIVER component.
            if (definitionNode.isInCategory(4202496))
                context.insertComponent(ComponentType.EQUIPMENT, gcpFile, this);
            else
                context.insertComponent(ComponentType.DRIVER, gcpFile, this);

            // A null prefix makes override expressions relative to the equipment node itself.
            // walkTwoTrees pairs the definition tree with the instance so that only differences
            // become overrides.
            final AttrWalker walker = new AttrWalker(context, targetNode, definitionNode, null);
            CoreNodeUtility.walkTwoTrees(walker, definitionNode, targetNode);
        } catch (CJException ex) {
            throw new CopyException("Failed to copy parameters: " + ex.getMessage());
        }

        viewFiles = ViewFile.copyList(context, this, eqNode);
        defaultViews = DefaultViewStruct.copyList(context, this, eqNode);

        // Drivers stop here, so their instanceNumber stays 0 and both association lists stay null.
        if ((type & TYPE_EQUDRV_MASK) != TYPE_DRIVER) {
            instanceNumber = eqNode.getProgramNumber();

            scheduleAssociations = ProxyScheduleGroup.getScheduleAssociations(context, this, targetNode);

            // Without the SCHEDULES_RULE, ignoreSchedulesAbove keeps its default of false.
            if (context.hasAssociationRule(CopyRules.SCHEDULES_RULE))
                ignoreSchedulesAbove = ScheduleUtility.isMarkedForIgnore(targetNode);

            if (context.hasAssociationRule(CopyRules.SOURCE_TREE_REF)) {
                sourceAssociations = new ArrayList();
                int trees = eqNode.getTrees();

                // Each set bit is one tree to look up. For example, masked trees = 0x30 skips bits
                // 1 to 8, handles 0x10 (leaving 0x20), then handles 0x20, leaving 0 and ending the
                // loop.
                trees &= 0xffc70;               // only the trees in this mask get source associations
                int treeBit = 1;
                while(trees != 0) {
                    if ((trees & treeBit) != 0) {
                        try {
                            CoreNode ref = eqNode.findInTree(treeBit);
                            String assocType = TreeType.getTree(ref).getReferenceName();

                            String assocSource;
                            CoreNode refParent = ref.getParent();
                            // The source is the tree sentinel when the reference is top-level in
                            // its tree, and the site sentinel when the logical parent has node
                            // type 105. Otherwise it is the logical parent's relocatable path.
                            if (TreeType.isTreeRoot(refParent)) {
                                assocSource = SOURCETREE_TREE_REFERENCE;
                            } else {
                                CoreNode logicalParent = ref.getParent().getCoreNodeAttribute(CoreNode.TARGET);
                                if (logicalParent.getNodeType() == 105) {
                                    assocSource = SOURCETREE_SITE_REFERENCE;
                                } else
                                    assocSource = context.makeRelocatablePath(logicalParent, logicalParent.getPath());
                            }

                            String assocTarget = context.makeRelocatablePath(eqNode, eqNode.getPath());
                            sourceAssociations.add(new ProxyAssociation(assocType, assocSource, assocTarget));
                            // Adds edges for everything below the reference in that tree, starting
                            // from the equipment's own path as the source.
                            addSubtreeSourceAssociations(context, assocType, ref, assocTarget);

                            if (context.hasAssociationRule(CopyRules.SOURCE_TREE_INST))
                            {
                                try {
                                    CoreNode treeNode = TreeType.getTree(ref);
                                    context.ensure(this, treeNode, "sourcetree", treeNode.getReferenceName());
                                } catch (CoreNotFoundException ex) {
                                    throw new CopyException("Failed to copy source tree: " + ex.getMessage(), ex);
                                }
                            }

                        } catch (CoreNotFoundException ex) {
                            throw new CopyException("Failed to copy source tree association: " + ex.getMessage(), ex);
                        }


                        // Clearing the handled bit lets the loop stop as soon as no set bits
                        // remain, instead of shifting through all 32.
                        trees -= treeBit;
                    }
                    treeBit <<= 1;
                }
            }
        }

        context.stepComplete();
    }

    /**
     * Recursively adds one edge per child of sourceTreeNode. Each edge runs from assocSource to
     * the child's TARGET path, and that path becomes the source for the child's own children. For
     * example, a reference with child C and grandchild G yields edges eq→C and C→G.
     */
    private void addSubtreeSourceAssociations(CopyContextImpl context, String assocType, CoreNode sourceTreeNode, String assocSource)
            throws CoreNotFoundException {
        for (Iterator it = sourceTreeNode.getChildren().iterator(); it.hasNext();) {
            CoreNode child = (CoreNode)it.next();
            CoreNode logicalChild = child.getCoreNodeAttribute(CoreNode.TARGET);
            String assocTarget = context.makeRelocatablePath(logicalChild, logicalChild.getPath());
            sourceAssociations.add(new ProxyAssociation(assocType, assocSource, assocTarget));
            addSubtreeSourceAssociations(context, assocType, child, assocTarget);
        }
    }

    /**
     * Applies the stored overrides to the target before the base merge. A bad expression or value
     * is reported through problemFound for that pair and the loop goes on, so one bad override
     * does not stop the others.
     */
    protected void merge(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        for (int i = 0; i < overrides.size(); i+=2) {
            String expr = (String)overrides.get(i);
            String value = (String)overrides.get(i+1);

            try {
                CoreNode.ExpInfo expInfo = targetNode.evalToExpInfo(expr);
                NodeAttribute na = expInfo.attribute;
                // An expression with no attribute part addresses the node's VALUE, so the link
                // check below uses VALUE.
                if (na == null)
                    na = CoreNode.VALUE;
                // Link values were stored as relocatable paths, so they are resolved back against
                // the target before being set.
                if (LinkTable.hasLinkAttribute(expInfo.node, na))
                    value = context.resolvePath(expInfo.node, value);
                expInfo.set(value);
            } catch (CoreExpressionException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "Invalid parameter expression \"" + expr + "\": " + ex.getMessage());
            } catch (CJDataValueException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "Invalid value \"" + value + "\" for expression \"" + expr + "\": " + ex.getMessage());
            }
        }

        super.merge(context, targetNode);
    }

    /**
     * Writes the proxy onto a newly created target. The steps are: base values, definition, views,
     * then overrides, program number, change reason, associations, and stepComplete.
     */
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        super.applyValues(context, targetNode);

        CoreEquipmentNode eqNode = (CoreEquipmentNode)targetNode;
        try {
            String latestDefinition = null;
            // Only drivers pasted under the USE_LATEST_DRIVER rule take the parent device's latest
            // driver definition. A null result falls back to the stored definition.
            if ((type & TYPE_EQUDRV_MASK) == TYPE_DRIVER &&
                context.getRules().hasRule(PasteRules.USE_LATEST_DRIVER))
            {
                // Assumes the driver's parent is a CoreHWDevice. Any failure here, a cast error
                // included, becomes a PasteException.
                latestDefinition = ((CoreHWDevice)targetNode.getParent()).getLatestDriverDefinition();
            }

            if (latestDefinition != null)
                eqNode.setDefinition(latestDefinition);
            else
                eqNode.setDefinition(definition);
        } catch (Exception ex) {
            throw new PasteException("Cannot set control program to \"" + definition + "\" for \"" + targetNode + "\": " + ex.getMessage(), ex);
        }

        ViewFile.pasteList(context, eqNode, viewFiles);
        DefaultViewStruct.pasteList(context, eqNode, defaultViews);

        // Overrides are set after setDefinition and the view lists, so they evaluate against the
        // node as those calls left it. Failures are reported per pair, as in merge.
        for (int i = 0; i < overrides.size(); i+=2) {
            String expr = (String)overrides.get(i);
            String value = (String)overrides.get(i+1);

            try {
                CoreNode.ExpInfo expInfo = targetNode.evalToExpInfo(expr);
                NodeAttribute na = expInfo.attribute;
                if (na == null)
                    na = CoreNode.VALUE;
                if (LinkTable.hasLinkAttribute(expInfo.node, na))
                    value = context.resolvePath(expInfo.node, value);
                expInfo.set(value);
            } catch (CoreExpressionException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "parameter \"" + expr + "\" not found in instance: " + ex.getMessage());
            } catch (CJDataValueException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "parameter value \"" + expr + "\" is invalid: " + ex.getMessage());
            }
        }

        // For drivers copied by copyFrom, instanceNumber is 0, so 0 is written unless the XML
        // supplied a value.
        eqNode.setProgramNumber(instanceNumber);
        eqNode.setRequiresChangeReason(requiresChangeReason);

        if (null != scheduleAssociations ) {
            ProxyScheduleGroup.applyScheduleAssociations(context, targetNode, scheduleAssociations);
        }

        // Called even when the flag is false, so the target always ends with the proxy's value.
        ScheduleUtility.setIgnoreTree(targetNode, ignoreSchedulesAbove);

        if (null != sourceAssociations) {
            // Source associations are handed to the context rather than applied here.
            context.addSourceAssociations(sourceAssociations);
        }
        context.stepComplete();
    }

    /**
     * MPX equipment is cloned from the BACnet template, as is the MPX driver. TYPE_BACNET_DRIVER
     * shares the BACnet driver template.
     */
    protected String getCloneSource() {
        switch (type) {
            case TYPE_MPX_EQUIPMENT:
            case TYPE_BACNET_EQUIPMENT:
                return "/defs/master/bacnet/new_equipment";
            case TYPE_CMNET_EQUIPMENT:
                return "/defs/master/cmnet/new_equipment";

            case TYPE_MPX_DRIVER:
            case TYPE_BACNET_DRIVER:
                return "/defs/master/bacnet/new_driver";
            case TYPE_CMNET_DRIVER:
                return "/defs/master/cmnet/new_driver";
            case TYPE_CARRIER_DRIVER:
                return "/defs/master/carrier/new_driver";
            default:
                throw new IllegalStateException("Equipment type " + type + " not handled");
        }
    }

    /**
     * Always appends expression and value together, which keeps the overrides list in even-sized
     * pairs.
     */
    private void addOverride(String expr, String value) {
        overrides.add(expr);
        overrides.add(value);
    }

    /**
     * Walks a definition tree and an instance tree together and records instance differences as
     * overrides. The prefix, when set, is prepended to each expression so nested walks address
     * nodes under a "~last/" path.
     */
    private class AttrWalker extends CoreNodeUtility.TwoTreeWalker {
        CoreNode equipmentNode;
        CoreNode definitionNode;
        String prefix;
        CopyContextImpl context;

        AttrWalker(CopyContextImpl context, CoreNode equipmentNode, CoreNode definitionNode, String prefix) {
            this.context = context;
            this.equipmentNode = equipmentNode;
            this.definitionNode = definitionNode;
            this.prefix = prefix;
        }

        /**
         * The prefix already ends in "/" (see onlyInTarget), so plain concatenation yields a valid
         * path.
         */
        private void addOverrideHelper(String expr, String value) {
            if (prefix != null && prefix.length() > 0)
                addOverride(prefix + expr, value);
            else
                addOverride(expr, value);
        }

        /**
         * Cached on first use, so each walker looks up the event template root at most once.
         */
        CoreNode eventTemplateBase = null;

        /**
         * Registers a shared event template with the context when a child of that name exists. An
         * empty or null name does nothing, and a missing template is silently skipped.
         */
        private void ensureEventTemplateHelper(String templateName)
        {
            if(templateName == null || templateName.length() == 0){
                return;
            }
            if(eventTemplateBase == null)
                eventTemplateBase = equipmentNode.getSession().getExpectedNode("#eventtemplates/bacnet");
            try
            {
                CoreNode foundEventTemplate = eventTemplateBase.getChild(templateName);
                context.ensure(ProxyEquipmentNode.this, foundEventTemplate, "evtemp", templateName);
            }
            catch(CoreNotFoundException ignore){
                // not a shared event template, nothing to ensure
            }
            catch(CopyException e)
            {
                throw new CJRuntimeException("Exception copying event template: " + e.getMessage());
            }
        }

        /**
         * Cached on first use, like eventTemplateBase.
         */
        CoreNode eventCategoryBase = null;

        /**
         * Same pattern as the template helper, against the event categories root.
         */
        private void ensureEventCategoryHelper(String catName)
        {
            if(catName == null || catName.length() == 0){
                return;
            }
            if(eventCategoryBase == null)
                eventCategoryBase = equipmentNode.getSession().getExpectedNode("#eventcategories");
            try
            {
                CoreNode foundEventCategory = eventCategoryBase.getChild(catName);
                context.ensure(ProxyEquipmentNode.this, foundEventCategory, "evcat", catName);
            }
            catch(CoreNotFoundException ignore){
                // not a shared event category, nothing to ensure
            }
            catch(CopyException e)
            {
                throw new CJRuntimeException("Exception copying event category: " + e.getMessage());
            }
        }

        public void onlyInSource(CoreNode defParent, CoreNode instParent, CoreNode defNode) {
            // nodes only in the definition produce no overrides
        }

        /**
         * A node present only in the instance is recorded as two overrides: one that creates a new
         * child, and one that sets its value. For example, a parent at "a/b" gives "a/b/~new"=""
         * and "a/b/~last.value"=value.
         */
        public void onlyInTarget(CoreNode defParent, CoreNode instParent, CoreNode instNode) {
            if (!shouldCopyOverrides(instParent, instNode, true)) {
                if (trace.general)
                    trace.info("Not copying overrides for " + instNode);
                return;
            }

            String eqVal = instNode.getValueString();
            if (LinkTable.hasLinkAttribute(instNode, CoreNode.VALUE))
                eqVal = context.makeRelocatablePath(instNode, eqVal);

            // When the parent is the equipment node itself, its reference name is used, because a
            // relative path to itself would not name it.
            String relativePath = (instParent == equipmentNode) ? instParent.getReferenceName() : instParent.getRelativePath(equipmentNode);
            addOverrideHelper(relativePath + "/~new", "");
            addOverrideHelper(relativePath + "/~last.value", eqVal);

            // Then do that again for all the children of this new node (using the prototype)
            if (instNode.hasChildren()) {
                try {
                    // New children are compared against the parent definition's single prototype
                    // child, so any grandchildren become overrides under the prefix "a/b/~last/".
                    // An outer prefix "p/" makes that "p/a/b/~last/".
                    CoreNode prototype = instParent.getCoreNodeAttribute(CoreNode.DEFINITION).getOnlyChild();
                    String usePrefix = relativePath + "/~last/";
                    if (prefix != null)
                        usePrefix = prefix + usePrefix;

                    AttrWalker walker = new AttrWalker(context, instNode, prototype, usePrefix);
                    CoreNodeUtility.walkTwoTrees(walker, prototype, instNode);
                } catch (CoreNotFoundException ex) {
                    throw new CJRuntimeException("Cannot find prototype child for \"" + instNode + "\"");
                }                
            }
        }

        /**
         * For a node in both trees, each differing non-db attribute becomes one override. The
         * walker returns instNode when it records differences and null when overrides are skipped.
         */
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode) {
            if (!shouldCopyOverrides(instParent, instNode, false)) {
                if (trace.general)
                    trace.info("Not copying overrides for " + instNode);
                return null;
            }

            // Only nodes named "~event_template" or "~event_category" under a category 1024 parent
            // pull in the shared template or category, and only under their rules.
            if(context.hasAssociationRule(CopyRules.EVENT_TEMPLATE_INST) && instParent.isInCategory(1024)){
                    String refName = instNode.getReferenceName();
                    if(refName.equals("~event_template")){
                        ensureEventTemplateHelper(instNode.getValueString());
                    }
            }
            if(context.hasAssociationRule(CopyRules.EVENT_CATEGORY_INST) && instParent.isInCategory(1024) ){
                String refName = instNode.getReferenceName();
                if(refName.equals("~event_category")){
                    ensureEventCategoryHelper(instNode.getValueString());
                }
            }

            // Taking the union catches attributes present on only one side. Such an attribute
            // compares as null against a value, so it still yields an override.
            Set attrs = new HashSet();
            attrs.addAll(defNode.getAttributes());
            attrs.addAll(instNode.getAttributes());

            Iterator it = attrs.iterator();
            while (it.hasNext()) {
                NodeAttribute na = (NodeAttribute)it.next();
                if (na.isDb())
                    continue;

                String defVal = defNode.getAttribute(na);
                String eqVal = instNode.getAttribute(na);

                // Null-safe equality: two nulls match, and a null against a value counts as a
                // difference.
                if (!(defVal == null ? eqVal == null : defVal.equals(eqVal))) {
                    // The expression is the node's path relative to the equipment, plus "." and
                    // the attribute name unless the attribute is VALUE, for example "x/y.<attr>".
                    String gqlExpr = (instNode == equipmentNode) ? instNode.getReferenceName() : instNode.getRelativePath(equipmentNode);
                    if (na != CoreNode.VALUE)
                        gqlExpr += "." + na;

                    if (LinkTable.hasLinkAttribute(instNode, na) && eqVal != null)
                        eqVal = context.makeRelocatablePath(instNode, eqVal);

                    addOverrideHelper(gqlExpr, eqVal);
                }
            }

            return instNode;
        }

        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode) {
            return null;
        }

        /**
         * Returns false for tools-locked nodes, for nodes whose VALUE_POST_WRITE is "exec6_objid",
         * for node type 46, and for the type 4 node named DEFAULT_ACTIONS_VIEWS. Parents in
         * categories 8192 or 1048576 also block overrides, but only for instance-only nodes.
         */
        private boolean shouldCopyOverrides(CoreNode instParent, CoreNode instNode, boolean onlyInTarget) {
            // nodes added under parents in these categories get no overrides
            if (onlyInTarget &&
                (instParent.isInCategory(8192) ||
                 instParent.isInCategory(1048576)))
                return false;

            if (instNode.hasAttribute(CoreNodeConstants.TOOLS_LOCKED))
                return false;

            if("exec6_objid".equals(instNode.getAttribute(CoreNode.VALUE_POST_WRITE)))
                return false;

            if (instNode.getNodeType() == 46)
                return false;

            if(instNode.getNodeType() == 4 &&
               instNode.getReferenceName().equals(RefName.DEFAULT_ACTIONS_VIEWS.toString()))
                return false;

            return true;
        }
    }

    /**
     * Searches the equipment subtree for embedded trend logs and hands each "trend_log/~trend"
     * graph to one shared TrendWalker. All trend overrides are therefore made relative to the same
     * equipment node.
     */
    private class EquipmentTrendWalker extends TreeWalker {
        CopyContextImpl context;
        CoreNode equipmentNode;
        TrendWalker innerWalker;

        EquipmentTrendWalker(CopyContextImpl context) {
            this.context = context;
        }

        public void start(CoreNode node) throws TreeWalkerException {
            equipmentNode = node;
            // The inner walker is created per start, bound to the node being walked as its base
            // for relative paths.
            innerWalker = new TrendWalker(context, node);
            super.start(node);
        }

        /**
         * Category 8192 nodes are walked through all their children. Other nodes have their trend
         * graph copied if they are in category 16384, and the descent continues only into their
         * category 16384 children.
         */
        protected void process(CoreNode node) throws Exception {
            if (node.isInCategory(8192))
                walkChildrenList(node.getChildren());
            else {
                if (node.isInCategory(16384)) {
                    try {
                        // A node in the category but without "trend_log" or "~trend" is skipped
                        // without error.
                        CoreNode trendGraph = node.getChild("trend_log").getChild("~trend");
                        innerWalker.start(trendGraph);
                    }
                    catch (CoreNotFoundException ignored) {
                        // no trend log here, skip it
                    }
                }
                walkChildrenList(node.getChildrenByCategory(16384));
            }
        }
    }

    /**
     * Turns every attribute of every node in a trend graph into an override relative to the
     * equipment node. Each node is processed before its children, so overrides appear in
     * pre-order.
     */
    private class TrendWalker extends TreeWalker {
        CopyContextImpl context;
        CoreNode equipmentNode;

        TrendWalker(CopyContextImpl context, CoreNode eqNode) {
            this.context = context;
            equipmentNode = eqNode;
        }
        
        protected void process(CoreNode node) throws Exception {
            List nodeAttrs = node.getAttributes();

            for (int i = 0; i < nodeAttrs.size(); i++) {
                NodeAttribute na = (NodeAttribute)nodeAttrs.get(i);
                // Database attributes, the node type and the reference name are not turned into
                // overrides.
                if (na.isDb() || na == CoreNode.NODE_TYPE || na == CoreNode.REFERENCE_NAME)
                    continue;

                String naVal = node.getAttribute(na);
                if (naVal != null && LinkTable.hasLinkAttribute(node, na))
                    naVal = context.makeRelocatablePath(node, naVal);

                // A null attribute value is stored as is; toXmlElement writes it as value-is-null.
                addOverride(node.getRelativePath(equipmentNode) + "." + na, naVal);
            }

            walkChildrenList(node.getChildren());
        }
    }

    /**
     * The order of these names is shared by both the XML constructor and getXmlElementName, so the
     * two mappings must change together.
     */
    final static String[] xmlElementNames = {
            "MPX-EQUIPMENT", "BACNET-EQUIPMENT", "CMNET-EQUIPMENT",
            "MPX-DRIVER", "BACNET-DRIVER", "CMNET-DRIVER", "CARRIER-DRIVER"
    };

    public String getXmlElementName() {
        switch(type) {
            case TYPE_MPX_EQUIPMENT:        return xmlElementNames[0];
            case TYPE_BACNET_EQUIPMENT:     return xmlElementNames[1];
            case TYPE_CMNET_EQUIPMENT:      return xmlElementNames[2];

            case TYPE_MPX_DRIVER:           return xmlElementNames[3];
            case TYPE_BACNET_DRIVER:        return xmlElementNames[4];
            case TYPE_CMNET_DRIVER:         return xmlElementNames[5];
            case TYPE_CARRIER_DRIVER:       return xmlElementNames[6];

            default:
                throw new IllegalStateException("Type " + type + " is unexpected for a ProxyEquipmentNode");
        }
    }

    /**
     * Writes the definition on the base element and everything else under paramElem.
     * INSTANCE-NUMBER is written only when nonzero, and REQUIRES-CHANGE-REASON only when true.
     */
    public void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, paramElem);

        baseElem.setAttribute("definition", definition);

        if(instanceNumber !=0)
            JDomHelper.addChildWithText(paramElem, "INSTANCE-NUMBER", String.valueOf(instanceNumber));

        if(requiresChangeReason)
            JDomHelper.addChildWithText(paramElem, "REQUIRES-CHANGE-REASON", String.valueOf(requiresChangeReason));

        ViewFile.toXmlElement(paramElem, viewFiles);
        DefaultViewStruct.toXmlElement(paramElem, defaultViews);

        if (overrides != null) {
            for (int i = 0; i < overrides.size(); i+=2) {
                String expr = (String)overrides.get(i);
                String value = (String)overrides.get(i+1);

                Element overrideElem = JDomHelper.addChild(paramElem, "OVERRIDE");
                overrideElem.setAttribute("expression", expr);

                // A "~new" override with value "" is written as empty text. It reads back as ""
                // rather than null, because value-is-null is absent.
                if (value != null)
                    overrideElem.setText(value);
                else
                    overrideElem.setAttribute("value-is-null", "true");
            }
        }

        if (scheduleAssociations != null) {
            for (Iterator it = scheduleAssociations.iterator(); it.hasNext();) {
                ProxyAssociation proxyAssociation = (ProxyAssociation)it.next();
                // Only the target of each schedule association is written; fromXmlElement rebuilds
                // the association from that text alone.
                JDomHelper.addChildWithText(paramElem, "SCHEDULE-REFERENCE", proxyAssociation.getTarget());
            }
        }

        if(ignoreSchedulesAbove) {
            JDomHelper.addChild(paramElem, "IGNORE-SCHEDULES-ABOVE");
        }

        if(sourceAssociations != null) {
            sourceTreesToXmlHelper(paramElem);
        }

    }


    /**
     * Rebuilds the nested SOURCE hierarchy from flat edges. One map per tree holds the element for
     * each path, serving as both a source and a target, so edge S→A then A→B nests into S/A/B.
     * Trees are emitted in sorted name order, because the outer map is a TreeMap.
     */
    private void sourceTreesToXmlHelper(Element paramElem) {
        Map sourceTreeMapOfMaps = new TreeMap();

        for (Iterator it = sourceAssociations.iterator(); it.hasNext();) {
            ProxyAssociation proxyAssociation = (ProxyAssociation)it.next();
            String tree = proxyAssociation.getType();
            Map elemMap = (Map)sourceTreeMapOfMaps.get(tree);
            if (elemMap == null) {
                elemMap = new HashMap();
                sourceTreeMapOfMaps.put(tree, elemMap);
            }
            String source = proxyAssociation.getSource();
            // Sources and targets share one map, so a path first created as a target is reused
            // when it later appears as a source. That reuse is what links the levels.
            Element sourceElem = (Element)elemMap.get(source);
            if(sourceElem == null) {
                sourceElem = new Element("SOURCE");
                sourceElem.setText(source);
                elemMap.put(source, sourceElem);
            }
            String target = proxyAssociation.getTarget();
            Element targetElem = (Element)elemMap.get(target);
            if(targetElem == null){
                targetElem = new Element("SOURCE");
                targetElem.setText(target);
                elemMap.put(target, targetElem);
            }
            sourceElem.addContent(targetElem);
        }

        for (Iterator it = sourceTreeMapOfMaps.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String tree = (String)entry.getKey();
            Element sourceTreeElem = JDomHelper.addChild(paramElem,"SOURCE-TREE-REFERENCE");
            sourceTreeElem.setAttribute("tree", tree);
            Map elemMap = (Map)entry.getValue();
            Iterator valueIter = elemMap.values().iterator();
            // any element leads up to the root of this tree's SOURCE hierarchy
            if (valueIter.hasNext()) {
                Element el = (Element)valueIter.next();
                // HashMap order makes the starting element arbitrary, but climbing parents from
                // any element reaches the same top SOURCE element.
                for ( ; JDomHelper.getParentElement(el)!=null; el = JDomHelper.getParentElement(el) );
                sourceTreeElem.addContent(el);
            }
        }
    }

    /**
     * Reads the fields toXmlElement writes; "definition" is mandatory. When paramElem is null, no
     * other field is read, and overrides stays the empty list it was initialised with.
     */
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
        super.fromXmlElement(baseElem, paramElem);

        definition = baseElem.getAttributeValue("definition");
        if (definition == null)
            throw new XMLInputException("\"definition\" is a required attribute");

        if(paramElem != null){
            String instanceNumberText = paramElem.getChildTextTrim("INSTANCE-NUMBER");
            if(instanceNumberText != null){
                try
                {
                    // A non-integer INSTANCE-NUMBER fails the whole read with XMLInputException.
                    instanceNumber = Integer.parseInt(instanceNumberText);
                } catch (NumberFormatException e){
                    throw new XMLInputException("body of INSTANCE-NUMBER tag must be an integer, was: " + instanceNumberText);
                }
            }

            String reqChangeText = paramElem.getChildTextTrim("REQUIRES-CHANGE-REASON");
            if(reqChangeText != null){
                // Boolean.valueOf is case-insensitive, and any text other than "true" gives false.
                requiresChangeReason = Boolean.valueOf(reqChangeText);
            }

            List schedAssocList = paramElem.getChildren("SCHEDULE-REFERENCE");
            if (!schedAssocList.isEmpty()){
                scheduleAssociations = new ArrayList(schedAssocList.size() );
                for (Iterator it = schedAssocList.iterator(); it.hasNext();) {
                    Element el = (Element)it.next();
                    scheduleAssociations.add(new ProxyAssociation(el.getTextTrim()));
                }
            }

            // Only the presence of the element matters, so an absent element resets the flag to
            // false.
            ignoreSchedulesAbove =  paramElem.getChild("IGNORE-SCHEDULES-ABOVE") != null;

            sourceTreesFromXmlHelper(paramElem);

            viewFiles = ViewFile.fromXmlElement(paramElem);
            defaultViews = DefaultViewStruct.fromXmlElement(paramElem);

            List overridesList = paramElem.getChildren("OVERRIDE");
            if (!overridesList.isEmpty()) {
                // Overrides from XML replace the list wholesale, sized for two entries per
                // element.
                overrides = new ArrayList(overridesList.size() * 2);
                for (Iterator it = overridesList.iterator(); it.hasNext();) {
                    Element el = (Element)it.next();
                    String expr = el.getAttributeValue("expression");

                    String value = null;
                    // Text is trimmed, so surrounding whitespace in a stored value is not
                    // preserved.
                    if (!"true".equals(el.getAttributeValue("value-is-null")))
                        value = el.getTextTrim();

                    overrides.add(expr);
                    overrides.add(value);
                }
            }
        }
    }

    /**
     * Each SOURCE-TREE-REFERENCE is read from its first SOURCE child only, which is the single
     * root that sourceTreesToXmlHelper writes.
     */
    private void sourceTreesFromXmlHelper(Element paramElem) {
        List sourceTreeList = paramElem.getChildren("SOURCE-TREE-REFERENCE");
        if(!sourceTreeList.isEmpty()){

            sourceAssociations = new ArrayList();
            for (Iterator it = sourceTreeList.iterator(); it.hasNext();) {
                Element treeEl = (Element)it.next();
                String tree = treeEl.getAttributeValue("tree");
                Element child = treeEl.getChild("SOURCE");
                processSourceTree(child, tree);
            }
        }
    }

    /**
     * Inverts the nesting: each child SOURCE yields an edge from the parent's text to the child's
     * text, then recurses. The S/A/B example above reads back as S→A and A→B.
     */
    private void processSourceTree(Element sourceElem, String tree) {
        String source = sourceElem.getTextTrim();
        for (Iterator it = sourceElem.getChildren("SOURCE").iterator(); it.hasNext();) {
            Element targetEl = (Element)it.next();
            sourceAssociations.add(new ProxyAssociation(tree, source, targetEl.getTextTrim()));
            processSourceTree(targetEl, tree);
        }
    }

}
