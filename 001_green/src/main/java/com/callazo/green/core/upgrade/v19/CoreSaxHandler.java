package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.xml.SAXParsingStopException;

import java.awt.Color;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is the code responsible for actually constructing the source tree from an
 * XML datastream.
 */
public class CoreSaxHandler extends BaseSaxHandler {
    private static final CJTrace trace = new CJTrace(CoreSaxHandler.class);

    protected static final int ROOT = 1;
    protected static final int DATABASE = 2;
    protected static final int GCP = 7;

    /**
     * Legacy element names map by index to the node types in nodeTypeAliasValue. Both arrays must
     * stay the same length and order.
     */
    static final String[] nodeTypeAlias =
            {"DEVICE-ROUTER", "DEVICE-HALF-ROUTER", "DEVICE-MODULE", "EXPANDER"};
    static final short[] nodeTypeAliasValue =
            {234, 238, 203, 240};

    // this is where the xml data is imported to
    private CoreNode useRoot = null;

    protected NewNodeSmartStack pathStack;
    protected CoreNode root = null; // where the root of the xml database is written to
    protected boolean useMainSession = false;
    private int oldContext;
    private UpgradeContext upgradeCtx;

    public CoreSaxHandler(UpgradeContext upgradeCtx) {
        // The element type map starts empty. Entries are added in initElementTypeMap.
        super(null, new HashMap<>(0));
        this.useRoot = upgradeCtx.getSession().getRoot();
        this.upgradeCtx = upgradeCtx;
    }

    protected void initElementTypeMap() {
        elementTypeMap.put("ROOT", Integer.valueOf(ROOT));
        elementTypeMap.put("DATABASE", Integer.valueOf(DATABASE));
        elementTypeMap.put("GCP", Integer.valueOf(GCP));
    }


    /**
     * Provides a centralized interface for throwing a fatal parsing error.  Assumes the
     * session is a temporary session and does not perform a commit on it.  The thrown
     * exception terminates the parsing.
     *
     * @param msg the message to display in the thrown exception
     */
    protected void throwFatalError(String msg) {
        // The session is closed without a commit, so uncommitted work in the temporary session is
        // discarded before the exception ends parsing.
        closeTemporarySession(false);
        throw new CJRuntimeException(msg);
    }

    /**
     * This relies on finalization, which may never run, so this close is not guaranteed. Without a
     * commit, any uncommitted changes are discarded.
     */
    protected void finalize() {
        // make sure temporary session is closed when object garbage collected
        closeTemporarySession(false);
    }

    /**
     * Returns the saved CoreNode from the top of the pathStack.
     *
     * @return The saved CoreNode from the top of the pathStack, translated into the current session,
     *         or <b>null</b> if the top is not a CoreNode or cannot be found in the current session.
     */
    protected CoreNode getTopOfPathStack() {
        Object top = pathStack.peek();

        if (top != null && top instanceof CoreNode) {
            CoreNode node = (CoreNode) top;
            // Nodes on the stack may belong to an earlier, already closed temporary session. They
            // must be re-fetched in the current session before use. If the lookup fails, the
            // result is null, and callers then skip creating children.
            if (node.getSession() != session) {
                try {
                    node = session.getCorrespondingCoreNode(node);
                } catch (CoreNotFoundException e) {
                    if (trace.general) trace.error("Cannot find corresponding CoreNode: ", e);
                    node = null;
                }
            }

            return node;
        }

        return null;
    }

    /**
     * Makes sure the input stream begins with a core database export before
     * accepting it as input.
     *
     * @param name The name of the start tag of the document
     * @param atts The attributes of the tag.
     * @return <b>true</b> if the document is valid.
     */
    protected boolean validateDocument(String name, Attributes atts) {

        if (currentElementType == DATABASE) {
            String type = atts.getValue("type");
            if (type == null || !type.equalsIgnoreCase("core"))
                throwFatalError("The XML document is not a core database export");

            // version check
            String xmlDbVersion = atts.getValue("release");
            // If the "release" attribute is missing, xmlDbVersion is null and this line throws a
            // NullPointerException rather than the fatal-error message. Only releases whose text
            // starts with "1.9" are accepted.
            if (!xmlDbVersion.startsWith("1.9")) {
                throwFatalError("Cannot upgrade from version " + xmlDbVersion);
            }
        }
        return true;
    }

    /**
     * Dispatches processing of current element based on the current element type.
     *
     * @param name The name of the element.
     * @param atts Attributes of the current element.
     */
    protected void processElement(String name, Attributes atts) {
        switch (currentElementType) {
            case ROOT:
                processRoot(name, atts);
                break;
            case DATABASE:
                processDatabase(name, atts);
                break;
            case GCP:
                processGCP(name, atts);
                break;
            default:   // handle it as a CoreNode
                processCoreNode(name, atts);
                break;
        }
    }

    /**
     * Initialize the structures used in SAX parsing the input.
     */
    public void startDocument() throws SAXException {
        super.startDocument();

        pathStack = new NewNodeSmartStack();

        createTemporarySession();

        // The session context is forced to 0 for the whole import. The previous value is restored
        // in endDocument.
        oldContext = session.getContext();
        session.setContext(CoreDataSession.CONTEXT_NORULE);
    }

    /**
     * Final cleanup and interpretation.
     */
    public void endDocument() throws SAXException {
        // The context is restored before the final commit-and-close. Note that this touches the
        // session open at the end, which may not be the one whose context was saved.
        session.setContext(oldContext);
        closeTemporarySession(true);
    }

    /**
     * Interprets the start of an XML element.
     */
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts)
            throws SAXException
    {
        // A cancellation is checked at every element start. Throwing stops the SAX parse
        // immediately and does not commit the current temporary session.
        if (upgradeCtx.upgradeCancelRequested()) {
            throw new SAXParsingStopException();
        }
        upgradeCtx.getReporter().reportProgress();
        super.startElement(namespaceURI, localName, qName, atts);

        // set the root node at the appropriate spot
        if (root == null && currentElementType != DATABASE && currentElementType != ROOT) {
            root = session.getRoot();
            pathStack.push(root, false);
            if (null != useRoot)
                pathStack.push(useRoot, true);                     // we use this root
        }

        processElement(localName, atts);
    }

    /**
     * Handles necessary activities at the close of an XML element.
     */
    public void endElement(String namespaceURI, String localName,
                           String qName)
            throws SAXException
    {
        super.endElement(namespaceURI, localName, qName);

        // Closing ROOT commits everything built so far. ROOT does not pop its stack entry here.
        if (currentElementType == ROOT) {
            session.commit();
        } else {
            // Every startElement path pushes exactly one entry, including null for a rejected GCP
            // and for a skipped node. This pop therefore keeps the stack in step with element
            // nesting. Skipping a push anywhere would unbalance the stack for all later elements.
            Object poppedObj = pathStack.pop();
            // if subtree is finished and is part of logical tree then open a new temporary session
            if (poppedObj instanceof CoreNode) {
                CoreNode node = (CoreNode) poppedObj;
                // 67108864 is the same category test processCoreNode uses to open a fresh
                // temporary session before a subtree. After such a subtree closes, another session
                // is opened, which commits and reopens only if the current cache has grown past
                // 15000 nodes. The null check is redundant after instanceof but harmless.
                if (node != null && node.isInCategory(67108864))
                    createTemporarySession();
            }
        }
    }

    /**
     * Processes start of a root XML element.
     *
     * @param name  The name of the element.
     * @param atts  Attributes of the current element.
     */
    public void processRoot(String name, Attributes atts) {
        upgradeCtx.getReporter().reportMessage("Importing general data");

        // When useRoot was given, the top of the stack is reused as the root. Otherwise a new root
        // node is created from the element's reference-name and display-name attributes.
        if (root == null) {
            // we get to name the root
            if (null != useRoot) {
                root = getTopOfPathStack();                        // use the existing root
            } else {
                String referenceName = atts.getValue("reference-name");
                String dispName = atts.getValue("display-name");
                root = CoreNode.createRootNode(session, referenceName, dispName);
            }
        }
        pathStack.push(root, true);
    }

    /**
     * Processes start of a database XML element.
     *
     * @param name Name of the XML element.
     * @param atts Attributes of the XML element.
     */
    public void processDatabase(String name, Attributes atts) {
        // A string marker is pushed so that the matching endElement pop stays balanced.
        // getTopOfPathStack returns null while it is on top.
        pathStack.push("Database", true);
    }

    /**
     * Processes start of an equipment definition XML element.
     *
     * @param name Name of the XML element.
     * @param atts Attributes of the XML element.
     */
    public void processGCP(String name, Attributes atts) {
        String referenceName = atts.getValue("reference-name");

        /*************
         * It is an error to import a non-conforming GCP.  Make sure the GCP is OK
         * before disturbing any system databases.
         *************/

        // Validate the reference name; all we care about here is whether or not it's fixed up
        String validRefName = validateReferenceName(getTopOfPathStack(), referenceName, (short) 200);
        // If the name had to be fixed up, the GCP is rejected without touching any database. A
        // null is pushed so that the endElement pop still balances.
        if (!referenceName.equalsIgnoreCase(validRefName)) {
            super.setParseError(true);
            pathStack.push(null, false);
            return;
        }

        String failureMsg = null;

        // Make sure GCP is the type we were expecting
        String expectedGcpType = (String) options.get("EXPECTED_GCP_TYPE");
        String gcpType = atts.getValue(CoreNodeConstants.GCP_TYPE.toString());
        if (gcpType == null)
            gcpType = "bequ";                           // default equipment type
        // Later checks overwrite failureMsg, so only the last failure found is reported. Every
        // failure still rejects the GCP.
        if (expectedGcpType != null && !expectedGcpType.equalsIgnoreCase(gcpType)) {
            failureMsg = "GCP equipment type \"" + gcpType + "\" does not match expected type \"" +
                    expectedGcpType + "\" in " + getSourceLocation();
        }

        // Make sure the GCP's revision is handled by this server
        String revision = atts.getValue(CoreNodeConstants.MIN_SERVER_REVISION.toString());
        if (revision != null) {
            // A non-numeric revision makes parseInt throw a NumberFormatException, which is not
            // caught here.
            int rev = Integer.parseInt(revision);
            if (rev > Core.getServerRevision()) {
                failureMsg = "GCP requires newer software supporting GCP revision " + revision;
            }
        }

        String expectedRefName = (String) options.get("EXPECTED_GCP_NAME");
        if (expectedRefName != null && !referenceName.equalsIgnoreCase(expectedRefName)) {
            failureMsg = "GCP tag referenceName \"" + referenceName + "\" does not match expected name \"" +
                    expectedRefName + "\"";
        }

        // reject the GCP if there's been a problem
        if (failureMsg != null) {
            if (trace.general) trace.error(failureMsg);
            session.logError(ErrorNumber.UNKNOWN, failureMsg);
            super.setParseError(true);
            pathStack.push(null, false);
            return;
        }

        /*************
         * GCP definitions are added under the GCP definition base, under /tmp for
         * transient data, or under the top of the pathStack if the
         * USE_PATHSTACK_FOR_GCP option is specified.
         *************/
        boolean transientGcpData = false;
        // The options hold Boolean objects. A non-Boolean value stored under these keys causes a
        // ClassCastException.
        if (options.containsKey("TRANSIENT_GCP_DATA")) {
            transientGcpData = (Boolean) options.get("TRANSIENT_GCP_DATA");
        }

        boolean usePathStackForGcp = false;
        if (options.containsKey("USE_PATHSTACK_FOR_GCP")) {
            usePathStackForGcp = (Boolean) options.get("USE_PATHSTACK_FOR_GCP");
        }

        CoreNode gcpBase = null;

        // usePathStackForGcp takes precedence over transientGcpData. The /tmp base is used only
        // when the path-stack option is off.
        if (usePathStackForGcp) {
            gcpBase = getTopOfPathStack();
        } else if (transientGcpData) {
            // transient definitions are kept in /tmp
            gcpBase = session.getExpectedNode("/tmp");

        } else {
            gcpBase = EquipmentDefinitionBuilder.getGcpDefinitionBase(session);
        }

        if (trace.detail) trace.info("processGCP: gcp root=" + gcpBase);

        String logicalRefName = referenceName;
        if (options.containsKey("LOGICAL_GCP_NAME")) {
            logicalRefName = (String) options.get("LOGICAL_GCP_NAME");
        }

        CoreNode gcpNode = null;
        boolean wasCreated = false;

        if (gcpBase != null) {
            // reuse an existing definition, otherwise create a new one
            if (gcpBase.hasChild(logicalRefName)) {
                try {
                    gcpNode = gcpBase.getChild(logicalRefName);
                    if (trace.general) trace.info("overwriting existing GCP definition!");
                } catch (CoreNotFoundException e) {
                    if (trace.general) trace.error("cannot get existing GCP: ", e);
                }
            } else {
                if (trace.general)
                    trace.info("Creating " + gcpBase.getFullPath() + "/" + logicalRefName);
                createTemporarySession();
                gcpBase = translateToTemporarySession(gcpBase);

                // Type 200 is the same node type used to validate the GCP reference name above.
                // transientGcpData is passed as the final flag, in the position that createChild
                // receives readOnly in processCoreNode.
                gcpNode = gcpBase.createChild((short) 200, logicalRefName, false, null, transientGcpData);
                wasCreated = true;
            }
        }

        // gcpNode may be null if the base or an existing child could not be fetched. setAttributes
        // then only reports attribute errors, and a null is pushed.
        setAttributes( gcpNode, atts );
        pathStack.push(gcpNode, wasCreated);
    }

    /**
     * Processes a core node XML element.
     *
     * @param name Name of the XML element.
     * @param atts Attributes of the XML element.
     */
    public void processCoreNode(String name, Attributes atts) {
        short nodeType = -1;
        boolean skipThisNode = false;
        try {
            nodeType = NodeType.toNodeType(name);
        } catch (NodeType.NodeTypeException nte) {
            // Older exports may use node type names that are no longer known; map them
            // to their current node types.
            for (int i = 0; i < nodeTypeAlias.length; i++) {
                if (nodeTypeAlias[i].equalsIgnoreCase(name)) {
                    nodeType = nodeTypeAliasValue[i];
                    break;
                }
            }
            // An unknown name leaves nodeType at -1. The node is skipped, but it still gets a
            // stack entry, which is null because no node is created.
            if (nodeType < 0) {
                // log error, set problems boolean and ignore node
                String msg = "Unknown Core Node Type \"" + name + "\" in " + getSourceLocation();
                if (trace.general) trace.error(msg);
                session.logError(ErrorNumber.UNKNOWN, msg);
                skipThisNode = true;
                super.setParseError(true);
            }
        }

        CoreNode parent = getTopOfPathStack();

        String referenceName = atts.getValue("reference-name");

        // ROOT_NAME renames only the first core node processed. It is removed immediately after
        // use.
        if (options.containsKey("ROOT_NAME")) {
            referenceName = (String) options.get("ROOT_NAME");
            options.remove("ROOT_NAME");        // we need this to happen only once
        }

        if (parent != null && NodeType.isInCategory(nodeType, 67108864)) {
            if (NodeType.isInCategory(nodeType, 2105344)) {
                upgradeCtx.getReporter().reportMessage("Importing equipment instance: " + parent.getFullPath() + "/" + referenceName);
            } else if (NodeType.isInCategory(nodeType, 4202496)) {
                upgradeCtx.getReporter().reportMessage("Importing equipment definition: " + referenceName);
            }
            // The parent is translated into the newly opened session. Without this, children would
            // be created on a node that belongs to the previous session, which may already have
            // been closed by createTemporarySession.
            createTemporarySession();
            parent = translateToTemporarySession(parent);
        }

        // fix up an invalid reference name or abort the import
        referenceName = validateReferenceName(parent, referenceName, nodeType);

        CoreNode coreNode = null;
        boolean isNew = true;

        try {
            // An existing child with this name is reused and marked not new, so its subtree counts
            // as old on the stack.
            if (!skipThisNode && parent != null && parent.hasChild(referenceName)) {
                coreNode = parent.getChild(referenceName);
                isNew = false;
            }
        } catch (CoreNotFoundException e) {
            coreNode = null;
        }
        if (coreNode != null) {
            // Nodes that have become mount points keep their current attributes. The whole element
            // is ignored rather than merged.
            if (coreNode.getIsMountPoint()) {
                // This node already exists, and it has become a mount point (or a
                // child of a mount point).  We can no longer modify this
                // node's attributes, so leave the node unmolested and
                // drop the coreNode reference so the imported data is ignored.
                if (trace.verbose) {
                    trace.info("Skipping node (" + coreNode.getFullPath() + ") in input XML because it is now a Mount Point or a child thereof.");
                }
                coreNode = null;
                skipThisNode = true;
            } else if (!pathStack.topIsOld() && trace.verbose) {
                trace.info("Modifying existing node: parent=" + parent.getFullPath() + " referenceName='" + referenceName + "'");
            }
        }

        if (!skipThisNode && parent != null && coreNode == null) {
            // Children inherit read-only status from an XML-only or mount-point parent.
            boolean readOnly = parent.getIsXMLOnlyNode() || parent.getIsMountPoint();

            coreNode = parent.createChild(nodeType, referenceName, doAutoSort(parent), null, readOnly);
        }

        setAttributes( coreNode, atts );

        pathStack.push(coreNode, isNew);
    }

    /**
     * Tells whether children created under the given parent are auto-sorted.
     *
     * @param parent the current parent
     * @return always <b>false</b> here
     */
    protected boolean doAutoSort(CoreNode parent) {
        // The base behaviour never auto-sorts. Subclasses may override this per parent.
        return false;
    }

    /**
     * Sets all the attributes of the coreNode from the given Attributes array.
     *
     * @param coreNode the CoreNode to set the attributes of
     * @param atts     the Attributes to set
     */
    private void setAttributes(CoreNode coreNode, Attributes atts) {
        // Set node attributes
        final int len = atts.getLength();
        for (int i = 0; i < len; i++) {

            NodeAttribute na;
            String atName = atts.getLocalName(i);

            // cloneSource is skipped entirely; it is neither set nor reported.
            if (atName.equals("cloneSource")) {
                continue;               // we don't care about this
            }

            try {
                // Flags are applied through their own XML setter, not through NodeAttribute
                // lookup.
                if (atName.equals("flags")) {
                    if (coreNode != null) {
                        coreNode.setFlagsFromXml(atts.getValue(i));
                    }
                    continue;
                }

                if (atName.equals("display-name_default")) {
                    na = CoreNode.DISPLAY_NAME_DEFAULT;
                } else {
                    na = NodeAttribute.lookup(atName, true);
                }
                if (na == null) {
                    // unknown text and template-name attributes are ignored without an error
                    if (atName.startsWith("text_")) {
                        na = CoreNode.TEXT;
                    } else if (atName.startsWith("template-name")) {
                        // Do nothing
                    } else {
                        // log error, register the fact that there are problems and ignore attribute
                        super.setParseError(true);
                        String msg = "Invalid attribute '" + atName + "' in " +
                                getSourceLocation();
                        if (trace.general) trace.error(msg);
                        session.logError(ErrorNumber.UNKNOWN, msg);
                        continue;
                    }
                } else if (na == CoreNode.REFERENCE_NAME) {
                    // do nothing
                } else if (na == CoreNode.DBID ||
                        na == CoreNode.PARENT_DBID ||
                        na == CoreNode.CHILDREN_CATS) {
                    // log error, then register the fact that there are import problems and continue
                    //   to the next attribute. 
                    super.setParseError(true);
                    String msg = "Cannot specify attribute '" + atName + "' in " +
                            getSourceLocation();
                    if (trace.general) trace.error(msg);
                    session.logError(ErrorNumber.UNKNOWN, msg);
                } else if (na.isExtensible()) {
                    super.setParseError(true);
                    String msg = "Must specify language for '" + atName + "' in " +
                            getSourceLocation();
                    if (trace.general) trace.error(msg);
                    session.logError(ErrorNumber.UNKNOWN, msg);
                } else if (coreNode != null) {
                    if (na == CoreNode.VALUE) {
                        coreNode.setRawValueString(atts.getValue(i));
                    } else if (coreNode.getNodeType() == 5 &&
                            coreNode.getTreeType() != TreeType.GEO &&
                            na.getBaseAttribute() == CoreNode.DISPLAY_NAME) {
                        // display names are not set on these nodes outside tree type 1
                    } else {
                        coreNode.setAttribute(na, atts.getValue(i));
                    }
                }
            } catch (Exception ex) {
                // log error, then register the fact that there are import problems and continue
                //   to the next attribute.
                super.setParseError(true);
                String msg = "Cannot set attribute '" + atName + "' to value '" + atts.getValue(i) +
                        "' in " + getSourceLocation();
                if (trace.general) trace.error(msg, ex);
                session.logError(ErrorNumber.UNKNOWN, msg + " " + ex);
            }
        }
    }


    private String validateReferenceName(CoreNode parent, String referenceName, short nodeType) {
        // check to see if we were given a valid reference name.
        try {
            // Invalid names are replaced with a generated one only for specific node and parent
            // combinations. Any other invalid name aborts the whole import through
            // throwFatalError. Several branches dereference parent without a null check.
            RefName.validate(referenceName);
        } catch (CJDataValueException e) {
            // the reference name wasn't valid
            if (nodeType == 38) {
                referenceName = "~dummy";
            } else if (nodeType == 18) {
                referenceName = parent.makeUniqueRefName("role");
            } else if ((nodeType == 7 || nodeType == 407) && parent != null &&
                    parent.getReferenceName().equalsIgnoreCase("avsaddress")) {
                referenceName = parent.makeUniqueRefName("string");
            } else if ((nodeType == 3) && parent != null &&
                    parent.getReferenceName().equalsIgnoreCase("members") &&
                    parent.getParent().getReferenceName().startsWith("schedulegroup")) {
                referenceName = parent.makeUniqueRefName("ignored");
            } else if (nodeType == 35 && parent.getParent().getNodeType() == 16) {
                // This derives a base of at most 40 characters from the invalid name, then makes
                // it unique under the parent.
                referenceName = parent.makeUniqueRefName(getReferenceNameBasedOnName(referenceName, "", 40));
            } else {
                // log error and abort import
                String msg = "Invalid reference name in " + getSourceLocation() +
                        e.getMessage() + " at " + parent.getFullPath();
                if (trace.general) trace.error(msg);
                upgradeCtx.getReporter().reportMessage("Invalid reference name. Contact " + CoreProduct.getVendorName("en") + " Tech Support to fix your database.", Color.RED);
                throwFatalError(msg);
            }
        }
        return referenceName;
    }

    public static String getReferenceNameBasedOnName(String name, String exceptionalCharacters, int maximumLength) {
        StringBuffer referenceNameBuffer = new StringBuffer(name.length());

        // Input is truncated to maximumLength characters before filtering, so the result can be
        // shorter than that after illegal characters are dropped. For example, "Fan Speed #2" with
        // limit 40 becomes "fan_speed__2": the space maps to "_" and the non-leading "#" also maps
        // to "_".
        for (int templateIndex = 0; templateIndex < name.length() && templateIndex < maximumLength; templateIndex++) {
            char currentCharacter = name.charAt(templateIndex);

            if (exceptionalCharacters.indexOf(currentCharacter) != -1) {
                referenceNameBuffer.append(currentCharacter);
            } else if (Character.isWhitespace(currentCharacter)) {
                referenceNameBuffer.append('_');
            } else {
                // Characters that are not ASCII letters, digits, "_", "-" or "#" are dropped
                // silently.
                if (doOnlyLegalCharactersExistInString(String.valueOf(currentCharacter), "_-#", true, true, true)) {
                    if (referenceNameBuffer.length() == 0 || "#".indexOf(currentCharacter) == -1)     // "#" is kept only as the first character
                    {
                        referenceNameBuffer.append(currentCharacter);
                    } else {
                        referenceNameBuffer.append('_');
                    }
                }
            }
        }

        // Lower-casing is done after filtering, so upper-case ASCII letters pass the filter and
        // are then lowered.
        return referenceNameBuffer.toString().toLowerCase();
    }

    /**
     * This method returns true if only legal characters are found in the source string.
     * The flags, <i>alphabeticLegal</i>, <i>numericLegal</i>, and <i>englishLettersOnly</i>,
     * determine if alphabetic, numeric, or only English alphabetic letters are the only legal
     * characters encountered in the <i>source</i> string.  The characters specified in the
     * legalCharacters string are also considered legal.  All other characters are considered
     * illegal under any circumstance.
     *
     * @param source               the source string to test for legal characters only.
     * @param legalCharacters      set of characters you want to consider 'legal', although maybe
     *                             not letters or digits which this method doesn't know about
     * @param alphabeticLegal      indicates if alphabetic letters are legal or not
     * @param numericLegal         indicates if digits are legal or not
     * @param englishLettersOnly   <b>true</b> if only legal english letters are to be allowed
     *                             when <i>alphabeticLegal</i> is set, else all valid
     *                             Unicode alphabetic characters are acceptable.
     * @return <b>true</b> if only legal characters are found, <b>false</b> otherwise
     */
    private static boolean doOnlyLegalCharactersExistInString(String source, String legalCharacters,
                                                              boolean alphabeticLegal, boolean numericLegal,
                                                              boolean englishLettersOnly) {
        boolean foundIllegalCharacter = false;

        // The loop stops at the first illegal character. An empty source returns true.
        for (int index = 0; index < source.length() && !foundIllegalCharacter; index++) {
            char currentCharacter = source.charAt(index);

            if (legalCharacters.indexOf(currentCharacter) == -1) {
                if (isLetter(currentCharacter, englishLettersOnly)) {
                    foundIllegalCharacter = !alphabeticLegal;
                } else if (Character.isDigit(currentCharacter)) {
                    foundIllegalCharacter = !numericLegal;
                } else {
                    foundIllegalCharacter = true;  // character is not one of the legal characters nor a letter or digit
                }
            }
        }

        return !foundIllegalCharacter;
    }

    /**
     * Returns <tt>true</tt> if the character is a letter.  When only English letters are
     * allowed, characters above 0x7f are never letters; otherwise
     * <tt>Character.isLetter()</tt> decides.
     *
     * @param character   the character to test
     * @param englishOnly <b>true</b> if only English letters are to be allowed,
     *                    <b>false</b> if valid Unicode letters are legal.
     * @return <b>true</b> if letter character is valid, <b>false</b> otherwise.
     */
    private static boolean isLetter(char character, boolean englishOnly)
    {
        // Characters above 0x7f are rejected before Character.isLetter, so accented letters count
        // as illegal when englishOnly is set.
        if (englishOnly && character > 0x7f) {
            return false;
        }

        return Character.isLetter(character);
    }

    protected void createTemporarySession() {
        if (!useMainSession) {
            // commit and reopen the session once its cache grows large
            if (session != null && session.countNodesInCache() > 15000)
                closeTemporarySession(true);

            if (session == null) {
                try {
                    session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
                    session.setContext(CoreDataSession.CONTEXT_NORULE);
                    if (root != null)
                        root = translateToTemporarySession(root);
                } catch (CoreDatabaseException e) {
                    String msg = "Exception while switching to temporary CoreDataSession";
                    if (trace.general) trace.error(msg, e);
                    CoreDataSession.getRootSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
                    throwFatalError(msg);
                }
            }
        }
    }

    /**
     * session is always set to null afterwards, even when the main session is used. In that case
     * it is neither committed nor closed, only released. A later createTemporarySession will not
     * reopen it while useMainSession is true.
     */
    protected void closeTemporarySession(boolean commit) {
        if (session != null) {
            if (!useMainSession) {
                if (commit)
                    session.commit();
                session.close();
            }
        }
        session = null;
    }

    protected CoreNode translateToTemporarySession(CoreNode node) {
        try {
            return session.getCorrespondingCoreNode(node);

        } catch (CoreDatabaseException e) {
            String msg = "Exception while switching to temporary CoreDataSession";
            if (trace.general) trace.error(msg, e);
            CoreDataSession.getRootSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
            throwFatalError(msg);
            // This is never reached, because throwFatalError always throws. The return exists only
            // to satisfy the compiler.
            return null;
        }
    }

    /**
     * We make a smarter pathStack here.  We need to be able to tell if the top
     * element is only being referenced, or if we actually made it.  The rule in
     * using this is that you always push elements onto the stack using push(Object item,
     * boolean isNewNode) with the boolean as to whether or not you created the new node.
     * The goal is to have topIsOld() return true when we have gone into a node that was already
     * there before this import.
     */
    protected class NewNodeSmartStack extends Stack {
        private int oldNodeDepth = 0;

        public NewNodeSmartStack() {}

        /**
         * Returns true when the top element is the deepest element pushed as not new.
         */
        public boolean topIsOld() {
            // This is true only when the top element sits exactly at the recorded old depth. An
            // empty stack with depth 0 also counts as old.
            return oldNodeDepth == size();
        }

        /**
         * By default you will want to call the push(Object item, boolean isNewNode).
         * This one treats the pushed object as not new.
         */
        public Object push(Object o) {
            if (CoreSaxHandler.trace.general) {
                CoreSaxHandler.trace.info("Hey! you should't call the old push( Object item)!");
            }
            // The one-argument push always treats the item as not new, so topIsOld() becomes true
            // right after it.
            oldNodeDepth = size() + 1;
            return super.push(o);
        }

        /**
         * Records the depth of the most recent node that existed before this import. Pushing a new
         * node leaves that depth alone, so topIsOld() turns false once anything sits above the old
         * node. For example, with an old node pushed at size 2 and then a new child pushed,
         * oldNodeDepth stays 2 while the size is 3.
         */
        public Object push(Object o, boolean isNewNode) {
            if (!isNewNode) {
                oldNodeDepth = size() + 1;
            }

            return super.push(o);
        }

        /**
         * Keeps oldNodeDepth within the size of the stack.
         */
        public Object pop() {
            // After a pop, oldNodeDepth is clamped down to the size, so it never exceeds the
            // stack. Popping back to an old node's level therefore makes topIsOld() true again
            // even if that node was pushed as new. For example, with oldNodeDepth 3 and size 3, a
            // pop leaves both at 2.
            Object rval = super.pop();
            if (size() < oldNodeDepth) {
                oldNodeDepth = size();
            }
            return rval;
        }
    }
}
