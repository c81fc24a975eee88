package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.xml.CoreSaxHandler;
import com.callazo.green.core.xml.SAXParsingStopException;

import java.awt.Color;
import java.io.File;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the upgrade file and takes the appropriate action and records any problems.
 */
public class UpgradeSaxHandler extends CoreSaxHandler {

    /**
     * Handler for the upgrade XML: each element acts on the node at the top of the path stack, and
     * failures are logged and recorded as parse errors rather than stopping the parse, except for
     * a cancel request.
     */
    private static final CJTrace trace = new CJTrace(UpgradeSaxHandler.class);

    // define internal element types to be used in switch on currentElementType.
    protected final static int UPGRADE = 100;
    protected final static int REPORT_MSG = 101;
    protected final static int DELETE = 102;
    protected final static int DELETE_ATTR = 103;
    protected final static int UPGRADE_TASK = 104;
    protected final static int UPGRADE_ATTR = 105;
    protected final static int LOCATION_IF = 106;
    protected final static int ADD_ATTR = 107;
    protected final static int PROCESS_IF = 108;

    private UpgradeContext upgradeCtx;

    public UpgradeSaxHandler(File file, UpgradeContext ctx)
    {
        // No extra element names are mapped by the superclass call beyond what initElementTypeMap
        // adds; the empty map has initial capacity zero.
        super(file, null, null, new HashMap<String, String>(0));
        upgradeCtx = ctx;
    }

    @Override
    protected void initElementTypeMap() {
        super.initElementTypeMap();

        elementTypeMap.put("UPGRADE", new Integer(UPGRADE));
        elementTypeMap.put("REPORT-MSG", new Integer(REPORT_MSG));
        elementTypeMap.put("DELETE", new Integer(DELETE));
        elementTypeMap.put("DELETE-ATTR", new Integer(DELETE_ATTR));
        elementTypeMap.put("UPGRADE-TASK", new Integer(UPGRADE_TASK));
        elementTypeMap.put("ADD-ATTR", new Integer(ADD_ATTR));
        elementTypeMap.put("UPGRADE-ATTR", new Integer(UPGRADE_ATTR));
        elementTypeMap.put("LOCATION-IF", new Integer(LOCATION_IF));
        elementTypeMap.put("PROCESS-IF", new Integer(PROCESS_IF));
    }

    // checks that the document starts with the upgrade tag
    @Override
    protected boolean validateDocument(String name, Attributes atts)
    {
        // Runs on the first element only, so any root other than UPGRADE ends the parse with a
        // fatal error.
        if (currentElementType != UPGRADE) {
            throwFatalError("The Upgrade XML document does not begin with <UPGRADE> tag");
        }
        return true;
    }

    @Override
    protected void processElement(String name, Attributes atts) {
        switch (currentElementType) {
        case UPGRADE:
            processUpgrade(atts);
            break;
        case REPORT_MSG:
            processReportMessage(atts);
            break;
        case DELETE:
            processDelete(atts);
            break;
        case DELETE_ATTR:
            processDeleteAttribute(atts);
            break;
        case UPGRADE_TASK:
            processUpgradeTask(atts);
            break;
        case UPGRADE_ATTR:
            processUpgradeAttribute(atts);
            break;
        case LOCATION_IF:
            processLocationIf(atts);
            break;
        case ADD_ATTR:
            processAddAttribute(atts);
            break;
        case PROCESS_IF:
        	processProcessIf(atts);
        	break;
        default:
            super.processElement(name, atts);
        }
    }

    /**
     * Called for every start tag, so both the cancel check and the progress tick happen once per
     * element.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Checking for a cancel request here allows for an immediate exit from processing
        // the document.
        if (upgradeCtx.upgradeCancelRequested()) {
            // Thrown before the superclass handles the element, so a cancelled upgrade applies
            // nothing from that element on.
            throw new SAXParsingStopException();
        }

        upgradeCtx.getReporter().reportProgress();
        
        super.startElement(namespaceURI, localName, qName, atts);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // Tag names are matched upper-cased, so "delete" and "DELETE" map to the same code.
        currentElementType = getElementType(localName.toUpperCase());
        switch (currentElementType) {
        case UPGRADE:
            // Sections that run inside another upgrade do not report their end.
            if (!hasParseErrors() && shouldEndSection) {
                upgradeCtx.getReporter().endVersionUpgrade();
            }
            break;
        case REPORT_MSG:
        case DELETE:
        case DELETE_ATTR:
        case UPGRADE_TASK:
        case UPGRADE_ATTR:
        case ADD_ATTR:
            // These elements push nothing onto the path stack, so their end must not reach the
            // superclass, which would pop. LOCATION-IF and PROCESS-IF do push, so they fall to the
            // default.
            break;
        default:
            super.endElement(namespaceURI, localName, qName);
        }
    }

    // save whether or not to report that upgrade is done; it is not if this upgrade section is a sub-part of a "super" version upgrade
    private boolean shouldEndSection = true; 

    private void processUpgrade(Attributes atts) {
        String fromVersion = atts.getValue("from-version");
        String toVersion = atts.getValue("to-version");

        // A version section is only announced when both bounds are given; without them
        // endVersionUpgrade can still fire at the end.
        if (fromVersion != null && toVersion != null) {
            // Once set to false by a "2.0" target, shouldEndSection stays false for the life of
            // this handler.
            upgradeCtx.getReporter().beginVersionUpgrade(false, false, fromVersion, toVersion);
        	// Some upgrades run in the context of other upgrades. End section message is inappropriate there.
        	if (toVersion.equals("2.0"))
        		shouldEndSection = false;
        }
    }

    private void processReportMessage(Attributes attrs) {
        String msg = attrs.getValue("message");
        String color = attrs.getValue("color");
        String versionTag = attrs.getValue("version");

        // Messages tagged with a version are shown only when the context allows that version to
        // run; untagged ones always show.
        if (versionTag != null && !upgradeCtx.shouldVersionedTaskExecute(versionTag)) return;

        if (color == null) {
            upgradeCtx.getReporter().reportMessage(msg);
        } else {
            // Any colour other than red or blue, in any case, falls back to black.
            Color c = Color.black;
            if (color.equalsIgnoreCase("red"))
                c = Color.RED;
            else if (color.equalsIgnoreCase("blue"))
                c = Color.BLUE;
            upgradeCtx.getReporter().reportMessage(msg, c);
        }
    }

    private void processDelete(Attributes attrs) {
        // currentNode should be corresponding node of one in trunk
        CoreNode currentNode = getTopOfPathStack();
        // A null top means an enclosing LOCATION-IF or PROCESS-IF did not match, so every node
        // action below is skipped.
        if (currentNode == null) return;

        // delete specified node
        String refName = attrs.getValue("reference-name");
        try {
            CoreNode nodeToDelete = currentNode.getChild(refName);
            if (trace.detail)
                trace.info("Deleting node " + nodeToDelete);
            // A failed delete is only traced; parsing goes on with the node left in place.
            nodeToDelete.delete();
        } catch (CoreDatabaseException e) {
            if (trace.general)
                trace.error("Node could not be deleted :", e);
        }
    }

    private void processDeleteAttribute(Attributes attrs) {
        // currentNode should be corresponding node of one in trunk
        CoreNode currentNode = getTopOfPathStack();
        if (currentNode == null) return;
        
        // delete specified attribute
        String attrName = attrs.getValue("attribute");
        if (trace.detail)
            trace.info("Deleting attribute " + attrName);
        // "flags" is not a looked-up attribute; clearing it means setting the flags from an empty
        // string.
        if (attrName.equals("flags"))
            currentNode.setFlagsFromXml("");
        else {
            // Unknown attribute names are ignored without any error.
            NodeAttribute attr = NodeAttribute.lookup(attrName);
            if (attr != null)
                currentNode.clearAttribute(attr);
        }
    }

    private void processUpgradeTask(Attributes attrs) {
        // currentNode should be corresponding node of one in trunk
        CoreNode currentNode = getTopOfPathStack();
        if (currentNode == null) return;

        String versionTag = attrs.getValue("version");
        // A version-tagged task runs only when the context allows that version.
        if (versionTag != null && !upgradeCtx.shouldVersionedTaskExecute(versionTag)) return;

        // perform specified upgrade task
        String className = attrs.getValue("class");
        UpgradeTask classInstance = null;
        try {
            Class classObject = Class.forName(className);
            classInstance = (UpgradeTask) classObject.newInstance();

            // Work so far is committed before the task runs, so the task's session sees it and a
            // task failure cannot roll it back.
            session.commit();
            UpgradeUtility.blockOnBreakpoint();
            
            // Create a new data session so that we can commit when finished and
            // safely close.
            CoreDataSession tempSession = null;
            try {
                // The task runs in its own session on the same node, so its changes are committed
                // and the session closed on its own.
                tempSession = CoreDataSession.open(session);
                CoreNode upgradeNode = tempSession.getCorrespondingCoreNode(currentNode);
                classInstance.doWork(upgradeCtx, upgradeNode, attrs);
                tempSession.commit();
            } catch (CoreDatabaseException e) {
                // On a database error the task is run a second time against the node in the parse
                // session, so a task may run twice and should be able to repeat part of its work.
                if (trace.general) {trace.error("Unexpected exception: ", e);}
                // We'll try to run it in the original context.
                classInstance.doWork(upgradeCtx, currentNode, attrs);
            } finally {
                if (tempSession != null) tempSession.close();
            }

        } catch (IllegalAccessException e) {
            String msg = "Illegal access exception: ";
            if (trace.general)
                trace.error(msg, e);
            upgradeCtx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            // Class loading problems are logged to the session and marked as parse errors, which
            // also suppresses the end-of-version report.
            setParseError(msg + e.getMessage());
        } catch (InstantiationException e) {
            String msg = "Instantiation Exceptionn: ";
            if (trace.general)
                trace.error(msg, e);
            upgradeCtx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            setParseError(msg + e.getMessage());
        } catch (ClassNotFoundException e) {
            String msg = className + " class not found: ";
            if (trace.general)
                trace.error(msg, e);
            upgradeCtx.getSession().logError(ErrorNumber.UNKNOWN, msg + e.getMessage());
            setParseError(msg + e.getMessage());
        }
    }

    /**
     * Adds an attribute if the node does not already have it, so long as the attribute still exists.
     * @param attrs The information read in from the XML file (see upgrade DTD for fields).
     */
    private void processAddAttribute(Attributes attrs) {
        // currentNode should be corresponding node of one in trunk
        CoreNode currentNode = getTopOfPathStack();
        if (currentNode == null) return;
        
        String attrName = attrs.getValue("attribute");
        String value = attrs.getValue("value");

        // Unlike DELETE-ATTR, an unknown attribute here is an error that is logged and marked on
        // the parse.
        NodeAttribute attr = NodeAttribute.lookup(attrName, true);
        if (attr == null) {
            String msg = "Attribute " + attrName + " not found";
            if (trace.general) trace.error(msg);
            upgradeCtx.getSession().logError(ErrorNumber.UNKNOWN, msg);
            setParseError(msg);
            return;
        }

        // Flags are always replaced, even when present; other attributes are only set when the
        // node lacks them.
        if (attrName.equals("flags")) {
            if (trace.detail)
                trace.info("Adding flags="+value);
            currentNode.setFlagsFromXml(value);
        } else if (!currentNode.hasAttribute(attr)) {
            if (trace.detail)
                trace.info("Adding attribute "+attrName+"="+value);
            try {
                currentNode.setAttribute(attr, value);
            } catch (CJDataValueException e) {
                if (trace.general)
                    trace.error("Updating Attribute Exception :"+e.getMessage(), e);
            }
        } else if (trace.detail)
                trace.info("Not adding existing attribute "+attrName);
    }

    private void processUpgradeAttribute(Attributes attrs) {
        // currentNode should be corresponding node of one in trunk
        CoreNode currentNode = getTopOfPathStack();
        if (currentNode == null) return;

        // change value of specified attribute
        String attrName = attrs.getValue("attribute");
        // This only traces; processing goes on and the lookup below decides what happens.
        if (attrName.equals("flags")) {
            if (trace.general)
                trace.error("Cannot upgrade flags attribute, use delete- or add-attr commands instead. ");
        }
        String oldValue = attrs.getValue("old");
        
        NodeAttribute curAttribute = NodeAttribute.lookup(attrName, true);
        String attrValue = currentNode.getAttribute(curAttribute);

        // The new value is written only when the current value exactly equals "old", so running
        // the same file again leaves upgraded nodes unchanged.
        if (curAttribute == null || attrValue == null || !attrValue.equals(oldValue)) {
            if (trace.detail)
                trace.info("Not upgrading attribute " + attrName + " in node " + currentNode.toString()
                + ": old value=" + attrValue + ", was looking for old value=" + oldValue);
            return;
        }
        try {
            currentNode.setAttribute(curAttribute, attrs.getValue("new"));
        if (trace.detail)
            trace.info("Upgrading attribute " + attrName + " in node " + currentNode.toString());
        } catch (CJDataValueException e) {
            if (trace.general)
                trace.error("Updating Attribute Exception :"+e.getMessage(), e);
        }
    }

    /**
     * Pushes the node at the given location onto the path stack for applying upgrades to
     * (null if the location cannot be found).
     * @param attrs The information read in from the XML file (see upgrade DTD for fields).
     */
    private void processLocationIf(Attributes attrs) {
        // currentNode should be corresponding node of one in trunk
        CoreNode currentNode = getTopOfPathStack();
        if (currentNode == null) {
            // A null is pushed even when nothing matches, so the matching end element still has
            // one entry to pop.
            pathStack.push(null, false);
            return;
        }

        String locationPath = attrs.getValue("location");

        CoreNode locationNode = null;
        try {
            // A path that cannot be evaluated yields null, which turns off every nested action.
            locationNode = currentNode.evalToNode(locationPath);
            if (trace.verbose) trace.info("Found location " + locationNode);
        } catch (CoreExpressionException e) {
            // Don't raise error, just complain if needed and don't include upgrades otherwise.
            // If the required location is not found, there is nothing to do.
            if (trace.verbose) trace.info("Cannot find location " + locationPath + " from location " + currentNode);
        }
        pathStack.push(locationNode, false);
    }

    /**
     * Pushes the current node back on only if the existence of the location matches the found attribute;
     * otherwise pushes null.
     * The difference between this and LOCATION_IF is that the current node stays the target rather than
     * the found location.
     * @param attrs The location attribute is the path needed, and the found attribute tells whether
     * the location must exist (true) or must not exist (false) for the current node to be processed.
     */
    private void processProcessIf(Attributes attrs) {
        // currentNode should be corresponding node of one in trunk
        CoreNode currentNode = getTopOfPathStack();
        if (currentNode == null) {
            pathStack.push(null, false);
            return;
        }

        String locationPath = attrs.getValue("location");
        // A missing or non-"true" found value is read as false, meaning the location must not
        // exist.
        boolean processIfExists = Boolean.valueOf(attrs.getValue("found"));
        CoreNode locationNode = null;
        try {
            locationNode = currentNode.evalToNode(locationPath);
            if (trace.verbose) trace.info("Found location " + locationNode);
        } catch (CoreExpressionException e) {
            // Don't raise error, just complain if needed and don't get a node
            if (trace.verbose) trace.info("Cannot find location " + locationPath + " from location " + currentNode);
        }
        // Example: found="false" with no node at the path keeps the current node; found="true"
        // with no node pushes null.
        if (locationNode == null && !processIfExists || locationNode != null && processIfExists) {
        	pathStack.push(currentNode, false);
        } else {
        	pathStack.push(null, false);
        }
    }
}
