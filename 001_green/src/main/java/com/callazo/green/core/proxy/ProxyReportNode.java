/*
 * Copies a report node into a portable form and rebuilds it on paste, merge or XML load. copyFrom
 * picks one of two formats. Version 1 keeps the definition's reference name, a flat list of
 * expression/value overrides and a list of ParamInfo records. The overrides come from walking the
 * definition tree against the instance. Version 2 keeps the whole node subtree as a JDOM element
 * tree, and is used when the parameter list has children of type 4. create, applyValues and
 * toXmlElement all branch on the same version field, so copyFrom or fromXmlElement must run first.
 * Link-valued attributes become relocatable paths on copy and are resolved back through the paste
 * context.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * @exclude
 */
public class ProxyReportNode extends ProxyBaseNode {
    /**
     * Starts at 1, is raised to 2 by copyFrom, and is read from the "version" attribute by
     * fromXmlElement. Every branch tests only for 1, so any other value takes the element-tree
     * path.
     */
    private int version = 1;
    /**
     * Reference name of the report definition node; fromXmlElement rejects input without it.
     */
    private String definition;

    // version 1
    private List parameters;
    /**
     * Flat list of pairs: even indexes hold expressions and odd indexes hold their values, which
     * may be null. Every reader steps by two, so entries must only be added through addOverride or
     * in pairs.
     */
    private List overrides = new ArrayList();

    // > version 1
    private Element tree;

    /**
     * Always 0 for reports.
     */
    public int getTreeType() {
        return 0;
    }

    /**
     * Runs super first, then fills this proxy's fields from the source report, choosing the
     * version before anything version-specific is captured.
     */
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        super.copyFrom(context, targetNode);

        try {
            // The version test runs before the definition is read, because the version decides
            // below whether overrides or a category and element tree are recorded.
            if (targetNode.hasChild("parameter_list")) {
                if (!targetNode.getExpectedChild("parameter_list").getChildrenByType((short) 4).isEmpty())
                    version = 2; // reports with parameters of type 4 are captured as an element tree
            }

            CoreNode definitionNode = targetNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            definition = definitionNode.getReferenceName();

            // System report definitions are not passed to context.ensure; all others are, under
            // the "reportdef" kind with the definition's reference name.
            if (!ProxyReportDefinition.isSystemReport(definitionNode))
                context.ensure(this, definitionNode, "reportdef", definition);

            if (version == 1) {
                // The dynamically-created flag is recorded as an override on the root, e.g. "." +
                // flag name with value "true", because the walk below compares only node values
                // and display names.
                if (targetNode.getBooleanAttribute(CoreNode.IS_DYNAMICALLY_CREATED))
                    addOverride("." + CoreNode.IS_DYNAMICALLY_CREATED.toString(), "true");

                // record the differences between the definition and this instance
                OverridesWalker walker = new OverridesWalker(context, targetNode, null);
                // The definition is the source tree and the instance is the target tree, so the
                // walker's callbacks see only-in-definition, only-in-instance and shared nodes in
                // that sense.
                CoreNodeUtility.walkTwoTrees(walker, definitionNode, targetNode);
            }
        } catch (CJException ex) {
            // A CopyException raised inside a CJException is unwrapped and rethrown as-is; any
            // other failure is wrapped with a "Failed to copy parameters" message.
            if (ex.getCause() instanceof CopyException)
                throw (CopyException) ex.getCause();
            else
                throw new CopyException("Failed to copy parameters: " + ex.getMessage(), ex);
        }


        if (version == 1) {
            // get parameter list now
            try {
                // Parameters are captured in sorted order, and applyValues recreates them in this
                // order. If there is no parameter_list, parameters stays null, so later paste and
                // XML output skip parameters. An unknown parameter type throws CopyException from
                // the ParamInfo constructor.
                List params = targetNode.getChild("parameter_list").getSortedChildren();
                parameters = new ArrayList(params.size());
                for (Object param : params)
                    parameters.add(new ParamInfo((CoreNode) param));
            }
            catch (CoreNotFoundException e) {
                //  no parameter list
            }
        } else {
            try {
                // The category node is passed to context.ensure, with its parent's reference name
                // as the kind. A report without a category skips this step.
                CoreNode catNode = ((CoreReportNode) targetNode).getCategoryNode();
                context.ensure(this, catNode, catNode.getParent().getReferenceName(), catNode.getReferenceName());
            }
            catch (CoreNotFoundException e) {
                //  no category
            }

            tree = convertToElementTree(context, targetNode);
        }
    }

    /**
     * Both versions build under the target's reports directory. Version 2 takes the new node's
     * reference name from the tree's "reference-name" attribute, so newRef is used only by version
     * 1.
     */
    protected CoreNode create(PasteContextImpl context, CoreNode parentNode, String newRef) throws PasteException {
        CoreNode baseNode = getOrCreateReportsDir(parentNode);

        if (version == 1) {
            // Version 1 creates an empty child of type 35 and then replays the saved definition,
            // overrides and parameters onto it.
            CoreNode newNode = baseNode.createChild((short) 35, newRef);

            applyValues(context, newNode);

            return newNode;
        } else {
            try {
                // Any exception from the recursive rebuild is wrapped as a PasteException.
                return convertToCoreNodeTree(context, baseNode, tree);
            } catch (Exception e) {
                throw new PasteException("Error recreating report: ", e);
            }
        }
    }

    /**
     * Returns the existing reports child. If there is none, it clones the template node at
     * "/defs/core/~reports" under the given node and returns the clone. It is static so create and
     * merge can share it.
     */
    public static CoreNode getOrCreateReportsDir(CoreNode node) {
        try {
            return node.getChild(RefName.REPORTS);
        }
        catch (CoreNotFoundException e) {
            CoreNode reportsClone = node.getSession().getExpectedNode("/defs/core/~reports");
            return reportsClone.clone(node);
        }
    }

    /**
     * Runs after super.applyValues in three steps: set the definition, replay the overrides
     * against the new node, then add the saved parameters.
     */
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        super.applyValues(context, targetNode);

        CoreReportNode reportNode = (CoreReportNode) targetNode;

        try {
            // The definition is set before any override expression is evaluated, so the
            // expressions run against the node after its definition is in place.
            reportNode.setDefinition(definition);
        } catch (Exception ex) {
            throw new PasteException("Cannot set report definition to \"" + definition + "\" for \"" + targetNode + "\": " + ex.getMessage(), ex);
        }

        for (int i = 0; i < overrides.size(); i += 2) {
            String expr = (String) overrides.get(i);
            String value = (String) overrides.get(i + 1);

            try {
                // An expression resolves to a node and an optional attribute; with no attribute,
                // VALUE is the one checked for link handling. A link value is turned from its
                // relocatable form back into a path under the paste target.
                CoreNode.ExpInfo expInfo = targetNode.evalToExpInfo(expr);
                NodeAttribute na = expInfo.attribute != null ? expInfo.attribute : CoreNode.VALUE;
                if (LinkTable.hasLinkAttribute(expInfo.node, na))
                    value = context.resolvePath(expInfo.node, value);

                expInfo.set(value);
            } catch (CoreExpressionException ex) {
                // Bad or missing override targets are reported to the context rather than thrown,
                // so the remaining pairs are still applied.
                context.problemFound(ProxyConflictConstant.REPORT_PARAMETER, targetNode, "parameter \"" + expr + "\" not found in instance: " + ex.getMessage());
            } catch (CJDataValueException ex) {
                context.problemFound(ProxyConflictConstant.REPORT_PARAMETER, targetNode, "parameter value \"" + expr + "\" is invalid: " + ex.getMessage());
            }
        }

        // Each saved parameter is cloned from a template into the report's existing
        // parameter_list. A missing list is fatal here, unlike during copy.
        if (parameters != null) {
            try {
                CoreNode paramList = targetNode.getChild("parameter_list");
                for (Object parameter : parameters) {
                    ParamInfo info = (ParamInfo) parameter;
                    info.createNode(targetNode, paramList);
                }
            }
            catch (CoreNotFoundException e) {
                throw new PasteException("Missing required data in newly created report.", e);
            }
        }
    }

    /**
     * Only targets in category 2105344 accept a merge. Any report under the same reference name is
     * deleted first, so create does not collide with it.
     */
    protected void merge(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException {
        if (!targetNode.isInCategory(2105344))
            throw new PasteException("Can only merge reports into equipment instances");

        // delete report before creating new one
        CoreNode reportsDir = getOrCreateReportsDir(targetNode);
        try {
            // If there is no report with this name, there is nothing to replace. A database
            // failure while deleting aborts the merge.
            CoreNode oldReport = reportsDir.getChild(refName);
            oldReport.delete();
        } catch (CoreNotFoundException e) {
            // nothing to do, no conflict
        } catch (CoreDatabaseException e) {
            throw new PasteException("Error removing old report instance \"" + refName + "\" during merge: " + e.getMessage(), e);
        }

        // This runs after the deletion and before super.merge, so the base merge sees the newly
        // created report.
        create(contextImpl, targetNode, refName);

        super.merge(contextImpl, targetNode);
    }

    /**
     * Returns null when either the reports directory or the named report is absent, meaning there
     * is nothing to merge into.
     */
    protected CoreNode findMergeTarget(PasteContextImpl contextImpl, CoreNode parent) {
        try {
            return parent.getChild(RefName.REPORTS).getChild(getRefName());
        }
        catch (CoreNotFoundException e) {
            return null;
        }
    }

    protected String getCloneSource() {
        return "/defs/core/reportclones/report";
    }

    /**
     * Appends the expression and its value together to keep the pair layout of overrides.
     */
    private void addOverride(String expr, String value) {
        overrides.add(expr);
        overrides.add(value);
    }

    /**
     * Records differences between a definition tree and an instance tree as override pairs on the
     * outer proxy. Paths are relative to reportNode. A nested walker started for a newly added
     * node puts prefix in front of each path, so its paths still start from the report root.
     */
    private class OverridesWalker extends CoreNodeUtility.TwoTreeWalker {
        CoreNode reportNode;
        String prefix;
        CopyContextImpl context;

        OverridesWalker(CopyContextImpl context, CoreNode reportNode, String prefix) {
            this.context = context;
            this.reportNode = reportNode;
            this.prefix = prefix;
        }

        /**
         * A null or empty prefix leaves the expression unchanged. For example, prefix
         * "list/~last/" and expression "name" give "list/~last/name".
         */
        private void addOverrideHelper(String expr, String value) {
            if (prefix != null && prefix.length() > 0)
                addOverride(prefix + expr, value);
            else
                addOverride(expr, value);
        }

        /**
         * Checks every registered extension of DISPLAY_NAME that the instance node has. Each one
         * is recorded as "path.attr" when there is no definition node or when the values differ.
         */
        private void addDisplayNameOverrides(CoreNode instNode, CoreNode defNode, String relativePath) {
            List dispAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
            for (int i = 0; i < dispAttrs.size(); i++) {
                NodeAttribute attr = (NodeAttribute) dispAttrs.get(i);
                if (instNode.hasAttribute(attr)) {
                    String instValue = instNode.getAttribute(attr);
                    if (defNode == null || !(instValue.equals(defNode.getAttribute(attr)))) {
                        addOverrideHelper(relativePath + "." + attr.toString(), instValue);
                    }
                }
            }
        }

        /**
         * Nodes present only in the definition produce no override, so instance deletions are not
         * replayed on paste.
         */
        public void onlyInSource(CoreNode defParent, CoreNode instParent, CoreNode defNode) {
        }

        /**
         * A node added in the instance is replayed as two steps: "<parent>/~new" creates a child,
         * and "<parent>/~last.value" sets its value. For example, a node added under "items" gives
         * "items/~new" then "items/~last.value". The path uses the parent's reference name when
         * the parent is the report root.
         */
        public void onlyInTarget(CoreNode defParent, CoreNode instParent, CoreNode instNode) {
            String defVal = instNode.getValueString();
            if (LinkTable.hasLinkAttribute(instNode, CoreNode.VALUE))
                defVal = context.makeRelocatablePath(instNode, defVal);

            String relativePath = (instParent == reportNode) ? instParent.getReferenceName() : instParent.getRelativePath(reportNode);
            addOverrideHelper(relativePath + "/~new", "");
            addOverrideHelper(relativePath + "/~last.value", defVal);

            addDisplayNameOverrides(instNode, null, relativePath + "/~last");

            //add children
            if (instNode.hasChildren()) {
                try {
                    // The new node's own children are compared against the sole child of the
                    // parent's definition. A nested walker rooted at the new node is used, and its
                    // prefix ends in "/~last/" so that its paths address the node just created. A
                    // missing prototype is rethrown unchecked, because the walker callbacks
                    // declare no checked exceptions.
                    CoreNode prototype = instParent.getCoreNodeAttribute(CoreNode.DEFINITION).getOnlyChild();
                    String usePrefix = relativePath + "/~last/";
                    if (prefix != null) {
                        usePrefix = prefix + usePrefix;
                    }
                    OverridesWalker walker = new OverridesWalker(context, instNode, usePrefix);
                    CoreNodeUtility.walkTwoTrees(walker, prototype, instNode);
                }
                catch (CoreNotFoundException ex){
                   throw new CJRuntimeException("Cannot find prototype child for \"" + instNode + "\"", ex);

                }
            }

        }

        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode) {
            // Returning null stops the walk from descending, so tools-locked subtrees are neither
            // compared nor recorded.
            if (instNode.hasAttribute(CoreNodeConstants.TOOLS_LOCKED))
                return null;  // ignore children


            // The parameter list is captured separately as ParamInfo records, so it is excluded
            // from the overrides.
            if (instNode.getReferenceName().equals("parameter_list"))
                return null;  // saved parameter list

            String defVal = defNode.getValueString();
            String instVal = instNode.getValueString();
            String relativePath = (instNode == reportNode) ? instNode.getReferenceName() : instNode.getRelativePath(reportNode);
            // Null-aware comparison: two nulls count as equal, while null against a non-null value
            // counts as a change and records the instance value, which may be null.
            if (defVal == null ? instVal != null : !defVal.equals(instVal)) {
                if (LinkTable.hasLinkAttribute(instNode, CoreNode.VALUE) && instVal != null)
                    instVal = context.makeRelocatablePath(instNode, instVal);

                addOverrideHelper(relativePath, instVal);
            }

            addDisplayNameOverrides(instNode, defNode, relativePath);

            // continue into children
            return instNode;
        }

        /**
         * Returning null skips the whole subtree when definition and instance nodes are of
         * different families.
         */
        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode) {
            return null;  // ignore differing families
        }
    }

    static final String xmlElementNames[] = {"REPORT"};

    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    /**
     * Writes the version and definition as attributes. Version 1 writes each override pair as an
     * OVERRIDE element and the parameters as typed elements on baseElem. Version 2 puts the
     * element tree under paramElem instead.
     */
    public void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, baseElem);

        baseElem.setAttribute("version",  String.valueOf(version));
        baseElem.setAttribute("definition", definition);

        if (version == 1) {
            if (overrides != null) {
                for (int i = 0; i < overrides.size(); i += 2) {
                    String expr = (String) overrides.get(i);
                    String value = (String) overrides.get(i + 1);

                    Element overrideElem = JDomHelper.addChild(baseElem, "OVERRIDE");
                    overrideElem.setAttribute("expression", expr);
                    // Null values are marked with "value-is-null" so fromXmlElement can tell them
                    // apart from empty text.
                    if (value != null)
                        overrideElem.setText(value);
                    else
                        overrideElem.setAttribute("value-is-null", "true");
                }
            }
            ParamInfo.toXmlElement(baseElem, parameters);
        } else
            paramElem.addContent(tree);
    }

    /**
     * The inverse of toXmlElement. A missing "version" attribute is read as 1.
     */
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
        super.fromXmlElement(baseElem, baseElem);

        String verStr = baseElem.getAttributeValue("version", "1");
        version = Integer.parseInt(verStr);

        definition = baseElem.getAttributeValue("definition");
        if (definition == null) {
            throw new XMLInputException("\"definition\" is a required attribute");
        }

        if (version == 1) {
            List overridesList = baseElem.getChildren("OVERRIDE");
            // The list is replaced only when OVERRIDE elements exist; otherwise the existing list
            // is kept. Values are trimmed, and an element marked "value-is-null" restores a null
            // value.
            if (!overridesList.isEmpty()) {
                overrides = new ArrayList(overridesList.size() * 2);

                for (Object anOverridesList : overridesList) {
                    Element el = (Element) anOverridesList;

                    String expr = el.getAttributeValue("expression");
                    String value = null;
                    if (!"true".equals(el.getAttributeValue("value-is-null")))
                        value = el.getTextTrim();

                    overrides.add(expr);
                    overrides.add(value);
                }
            }
            // Returns null when baseElem has no parameter elements, which matches an uncaptured
            // parameter list.
            parameters = ParamInfo.fromXmlElement(baseElem);
        } else {
            // Takes the first child of paramElem, which is where toXmlElement adds the tree.
            tree = (Element) paramElem.getChildren().get(0);
        }

        // All child content of baseElem is removed once it has been read.
        baseElem.removeContent();
    }

    /**
     * One saved report parameter: its type code, its key, and value1. value2 is used only by
     * timestamp parameters, which store the date in value1 and the time in value2.
     */
    private static class ParamInfo {
        public int type;
        public String key;
        public String value1;
        public String value2;    // ONLY NEEDED for timestamp

        private ParamInfo() {
        }

        /**
         * Node types map as follows: 401 to boolean, 404 to number, 407 to string and 500 to
         * timestamp. Any other type throws CopyException. A timestamp's missing date or time child
         * leaves that value null.
         */
        public ParamInfo(CoreNode node) throws CopyException {
            key = node.getAttribute(CoreNode.KEY);

            switch (node.getNodeType()) {
                case 401:
                    type = BOOLEAN_TYPE_PI;
                    value1 = node.getValueString();
                    break;
                case 404:
                    type = NUMBER_TYPE_PI;
                    value1 = node.getValueString();
                    break;
                case 407:
                    type = STRING_TYPE_PI;
                    value1 = node.getValueString();
                    break;
                case 500:
                    type = TIMESTAMP_TYPE_PI;
                    try {
                        value1 = node.getChild("date").getValueString();
                    }
                    catch (CoreNotFoundException e) {
                        // no date child
                    }
                    try {
                        value2 = node.getChild("time").getValueString();
                    }
                    catch (CoreNotFoundException e) {
                        // no time child
                    }
                    break;
                default:
                    throw new CopyException("Unknown type (" + NodeType.toString(node.getNodeType()) + ") of parameter (" + node.getFullPath() + ") for report.");
            }
        }

        /**
         * The template is looked up by type name, e.g. "param_number", among the children of the
         * parent's DEFINITION node. It is cloned under a unique name built from "param", and the
         * key becomes both the display name and the key. The clone's date and time children must
         * exist for timestamps.
         */
        public void createNode(CoreNode definition, CoreNode parent) throws PasteException {
            String cloneSrc;

            switch (type) {
                case STRING_TYPE_PI:
                    cloneSrc = "param_string";
                    break;
                case NUMBER_TYPE_PI:
                    cloneSrc = "param_number";
                    break;
                case BOOLEAN_TYPE_PI:
                    cloneSrc = "param_boolean";
                    break;
                case TIMESTAMP_TYPE_PI:
                    cloneSrc = "param_timestamp";
                    break;
                default:
                    throw new PasteException("Unknown type of parameter for report.");
            }

            CoreNode cloneNode;

            try {
                cloneNode = parent.getCoreNodeAttribute(CoreNode.DEFINITION).getChild(cloneSrc);
            }
            catch (CoreNotFoundException e) {
                throw new PasteException("Missing required data for report.", e);
            }

            String newRef = parent.makeUniqueRefName("param");
            CoreNode paramNode = cloneNode.clone(parent, newRef);
            try {
                paramNode.setAttribute(CoreNode.DISPLAY_NAME, key);
                paramNode.setAttribute(CoreNode.KEY, key);
                if (type != TIMESTAMP_TYPE_PI) {
                    paramNode.setValueString(value1);
                } else {
                    CoreNode dateNode = paramNode.getChild("date");
                    dateNode.setValueString(value1);

                    CoreNode timeNode = paramNode.getChild("time");
                    timeNode.setValueString(value2);
                }
            }
            catch (CJDataValueException e) {
                throw new PasteException("Error setting data on newly created report.", e);
            }
            catch (CoreNotFoundException e) {
                throw new PasteException("Error setting data on newly created report.", e);
            }
        }

        /**
         * Any type not matched by the cases is written as a timestamp; ParamInfo only ever holds
         * the four known codes.
         */
        public static void toXmlElement(Element elem, List params) {
            if (params != null) {
                for (Object param1 : params) {
                    ParamInfo info = (ParamInfo) param1;
                    String elementName;

                    switch (info.type) {
                        case STRING_TYPE_PI:
                            elementName = "STRING-PARAMETER";
                            break;
                        case NUMBER_TYPE_PI:
                            elementName = "NUMBER-PARAMETER";
                            break;
                        case BOOLEAN_TYPE_PI:
                            elementName = "BOOLEAN-PARAMETER";
                            break;
                        default:
                            // timestamp
                            elementName = "TIMESTAMP-PARAMETER";
                    }

                    Element paramEl = JDomHelper.addChild(elem, elementName);
                    paramEl.setAttribute("name", info.key);

                    if (info.type != TIMESTAMP_TYPE_PI)
                        paramEl.setText(info.value1);
                    else {
                        JDomHelper.addChildWithText(paramEl, "DATE", info.value1);
                        JDomHelper.addChildWithText(paramEl, "TIME", info.value2);
                    }
                }
            }
        }

        /**
         * Scans every child of elem and skips names that are not parameters, such as OVERRIDE
         * elements sharing the same parent.
         */
        public static List fromXmlElement(Element elem) {
            List infoList = new ArrayList();

            List childrenEls = elem.getChildren();
            for (Object aChildrenEls : childrenEls) {
                Element childEl = (Element) aChildrenEls;
                int elType;


                if (childEl.getName().equals("STRING-PARAMETER"))
                    elType = STRING_TYPE_PI;
                else if (childEl.getName().equals("NUMBER-PARAMETER"))
                    elType = NUMBER_TYPE_PI;
                else if (childEl.getName().equals("BOOLEAN-PARAMETER"))
                    elType = BOOLEAN_TYPE_PI;
                else if (childEl.getName().equals("TIMESTAMP-PARAMETER"))
                    elType = TIMESTAMP_TYPE_PI;
                else
                    continue;  // unknown parameter type found

                ParamInfo info = new ParamInfo();

                info.type = elType;
                info.key = childEl.getAttributeValue("name");
                if (info.type != TIMESTAMP_TYPE_PI)
                    info.value1 = childEl.getTextTrim();
                else {
                    info.value1 = childEl.getChildTextTrim("DATE");
                    info.value2 = childEl.getChildTextTrim("TIME");
                }

                infoList.add(info);
            }

            return infoList.isEmpty() ? null : infoList;
        }

        /**
         * Internal type codes, used only within this file to select templates and XML element
         * names.
         */
        private static final int STRING_TYPE_PI = 0;
        private static final int NUMBER_TYPE_PI = 1;
        private static final int BOOLEAN_TYPE_PI = 2;
        private static final int TIMESTAMP_TYPE_PI = 3;
    }

    /**
     * Builds an element named after the node type, with attributes for each attribute that passes
     * the filter. Database attributes, the not-audited flag and the node type are left out; the
     * type is already carried by the element name. Flags are written as "true" only when set.
     * Children are added recursively in sorted order.
     */
    private Element convertToElementTree(CopyContextImpl context, CoreNode node) {
        Element elem = new Element(NodeType.toString(node.getNodeType()));

        for (Object o : node.getAttributes()) {
            NodeAttribute na = (NodeAttribute) o;
            if (!na.isDb()
                    && na != CoreNode.IS_NOT_AUDITED
                    && na != CoreNode.NODE_TYPE) {
                String value;

                if (na.isFlag()) {
                    if (!node.getBooleanAttribute(na))
                        // skip flags that are not set
                        continue;

                    value = "true";
                } else {
                    value = node.getAttribute(na);
                }

                // Link attributes are stored as relocatable paths, and convertToCoreNodeTree
                // resolves them again on paste.
                if (LinkTable.hasLinkAttribute(node, na))
                    value = context.makeRelocatablePath(node, value);

                elem.setAttribute(na.toString(), value);
            }
        }

        for (Object o1 : node.getSortedChildren()) {
            CoreNode child = (CoreNode) o1;
            Element childElem = convertToElementTree(context, child);
            elem.addContent(childElem);
        }

        return elem;
    }

    /**
     * The inverse of convertToElementTree. The element name gives the node type and
     * "reference-name" gives the child's name at creation. Every other XML attribute is looked up
     * as a node attribute and set, with link values resolved. Child elements are rebuilt
     * recursively beneath the new node.
     */
    private CoreNode convertToCoreNodeTree(PasteContextImpl context, CoreNode parent, Element elem) throws Exception {
        short nodeType = NodeType.toNodeType(elem.getName());
        String refName = elem.getAttributeValue("reference-name");

        CoreNode node = parent.createChild(nodeType, refName);

        for (Object o : elem.getAttributes()) {
            Attribute attr = (Attribute) o;

            NodeAttribute na = NodeAttribute.lookup(attr.getName());

            // The reference name was already applied by createChild, so it is skipped here.
            if (na == CoreNode.REFERENCE_NAME) continue;  // already done

            String value = attr.getValue();
            if (LinkTable.hasLinkAttribute(node, na))
                value = context.resolvePath(node, value);

            node.setAttribute(na, value);
        }

        for (Object o1 : elem.getChildren()) {
            Element childElem = (Element) o1;
            convertToCoreNodeTree(context, node, childElem);
        }

        return node;
    }
}
