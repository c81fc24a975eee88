package com.callazo.green.core.xml;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** CoreSaxHandler - Provides necessary content handlers for SAX parser
 * The CoreSaxHandler class is created and handed as a content handler
 * to a SAX parser. The parser will use the methods of this class 
 * as callback for different parser events. CoreSaxHandler constucts
 * new core nodes and sets them with the appropiate CoreDataSession.
 * It builts the model up state by state.
 * It emits errors about semantic problems of the input, such as
 * unknown node types, invalid attributes or invalid paths.
 *
 * An important note to CoreSaxHandler: it's not thread safe, 
 * so CoreSaxHandler shouldn't be used from different threads or used concurrently.<br>
 *
 */
public class CoreSaxHandler extends BaseSaxHandler
{
    private static final CJTrace trace = new CJTrace(CoreSaxHandler.class);

    static private Map keys = new HashMap();

    /* define types of tags */
    protected static final int ROOT = 1;
    protected static final int DATABASE = 2;
    protected static final int INCLUDE = 3;
    protected static final int MOUNTDATA = 4;
    protected static final int LOCATION = 5;
    protected static final int EVAL = 6;
    protected static final int GCP = 7;
    protected static final int XMLCLONE = 8;
    protected static final int XMLCLONEC = 9;

    protected File location = null;

    private CoreNode useRoot = null;

    protected NewNodeSmartStack pathStack;

    protected CoreNode root = null;

    protected boolean useMainSession;

    private int oldContext;
    private boolean oldAuditState;

    // Maps display-name ids to their default display names
    static
    {
        keys.put("$dbc/driver_info/io_names/universal_input", "Universal_Input");
        keys.put("$dbc/driver_info/io_names/pneumatic_input", "Pneumatic_0_64_PSI");
        keys.put("$dbc/driver_info/io_names/rtd_input", "RTD_Input");
        keys.put("$dbc/driver_info/io_names/flow_input", "Flow_Input");
        keys.put("$dbc/driver_info/io_names/binary_input", "Binary_Input");
        keys.put("$dbc/driver_info/io_names/hoa_status_feedback", "H_O_A_Status_Feedback");
        keys.put("$dbc/driver_info/io_names/special", "Special");
        keys.put("$dbc/driver_info/io_names/electrical_output", "Electrical_0_10_Volt");
        keys.put("$dbc/driver_info/io_names/pneumatic_output", "Pneumatic_0_64_PSI");
        keys.put("$dbc/driver_info/io_names/relay_triac_output", "Relay_Triac_Output");
        keys.put("$dbc/driver_info/io_names/volts_0_5", "_0_5_volts");
        keys.put("$dbc/driver_info/io_names/volts_0_10", "_0_10_volts");
        keys.put("$dbc/driver_info/io_names/dry_contact", "Dry_Contact");
        keys.put("$dbc/driver_info/io_names/thermistor", "Thermistor");
        keys.put("$dbc/driver_info/io_names/ma_0_20", "_0_20_ma");
        keys.put("$dbc/driver_info/io_names/counter_input_50", "_50_hz_counter_input");
        keys.put("$dbc/driver_info/io_names/counter_input", "_counter_input");
        keys.put("$dbc/driver_info/io_names/electrical_ma_0_20", "Electrical_0_20_mA");
        keys.put("$dbc/driver_info/scaling_names/no_translation", "No_Translation");
        keys.put("$dbc/driver_info/scaling_names/linear", "Linear_Full_Range");
        keys.put("$dbc/driver_info/scaling_names/linear_offset", "Linear_w_offset_4_20_mA");
        keys.put("$dbc/driver_info/scaling_names/thermistor_f", "Thermistor_Precon_Type_II_10k_77_deg_F");
        keys.put("$dbc/driver_info/scaling_names/thermistor_c", "Thermistor_Precon_Type_II_10k_25_deg_C");
        keys.put("$dbc/driver_info/scaling_names/rtd_ni_f", "RTD_1k_Ohm_Nickel_Iron_50_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/rtd_ni_c", "RTD_1k_Ohm_Nickel_Iron_46_to_121_deg_C");
        keys.put("$dbc/driver_info/scaling_names/rtd_p_f", "RTD_1k_Ohm_Platinum_50_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/rtd_p_c", "RTD_1k_Ohm_Platinum_46_to_121_deg_C");
        keys.put("$dbc/driver_info/scaling_names/custom_1", "Non_Linear_Custom_Table_1");
        keys.put("$dbc/driver_info/scaling_names/custom_2", "Non_Linear_Custom_Table_2");
        keys.put("$dbc/driver_info/scaling_names/custom_3", "Non_Linear_Custom_Table_3");
        keys.put("$dbc/driver_info/scaling_names/setpt_slide", "Setpoint_adjust_slide_pot_1_to_1");
        keys.put("$dbc/driver_info/scaling_names/setpt_switch", "Setpoint_adjust_switch_1_0_1");
        keys.put("$dbc/driver_info/scaling_names/linear_offset_2_10", "Linear_w_offset_2_10_Volts");
        keys.put("$dbc/driver_info/scaling_names/linear_3_15_psi", "Linear_3_15_PSI");
        keys.put("$dbc/driver_info/scaling_names/rtd_ts_8000_b", "RTD_TS_8000_Balco_50_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/rtd_ts_8000_p", "RTD_TS_8000_Platinum_40_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/therm_ts_5700_850",
                "Thermistor_TS_5700_850_10KOhm_with_11K_Shunt_5238_77_deg_F");
        keys.put("$dbc/driver_info/scaling_names/linear_0_20_psi", "Linear_0_20_PSI");
    }

    /** CoreSaxHandler - constructor - Sets up basic data structures, and puts the later needed handles in place.
     * accepts a file which describes the start of relative paths * e.g. of INCLUDEs <br>
     * accepts a session or creates a temporary session if session is null <br>
     * accepts a node that might be a root
     * @param location - the place nested XML data can be found
     */
    public CoreSaxHandler(File location, CoreDataSession session, CoreNode useRoot, HashMap options)
    {
        super(session, options);

        // A caller-supplied session is used directly and never closed or swapped. A null session
        // means temporary sessions are opened and replaced as needed.
        this.useMainSession = (session == null)?false:true;

        this.location = location;
        this.useRoot = useRoot;
    } // end of CoreSaxnode handler

    // --------------------------------------------------------------------
    protected void initElementTypeMap()
    {
        elementTypeMap.put("ROOT", new Integer(ROOT));
        elementTypeMap.put("DATABASE", new Integer(DATABASE));
        elementTypeMap.put("INCLUDE", new Integer(INCLUDE));
        elementTypeMap.put("MOUNTDATA", new Integer(MOUNTDATA));
        elementTypeMap.put("LOCATION", new Integer(LOCATION));
        elementTypeMap.put("EVAL", new Integer(EVAL));
        elementTypeMap.put("GCP", new Integer(GCP));
        elementTypeMap.put("XMLCLONE", new Integer(XMLCLONE));
        elementTypeMap.put("XMLCLONEC", new Integer(XMLCLONEC));
    }

    // end initElementMap
// --------------------------------------------------------------------
    protected void throwFatalError(String msg)
    {
        // The temporary session is closed without committing before the exception leaves, so
        // partial data is dropped. With the main session, its context and audit flag are restored
        // and the reference is cleared.
        if (useMainSession && session != null)
        {
            session.setContext(oldContext);
            session.setAuditEnabled(oldAuditState);
        }
        closeTemporarySession(false);
        throw new CJRuntimeException(msg);
    }
// --------------------------------------------------------------------
    /** Called when parsing is finished. */
    public void parsingFinshed()
    {
        closeTemporarySession(false);
    }
// --------------------------------------------------------------------
    /** Get node which is at the top of the stack
     */
    protected CoreNode getTopOfPathStack()
    {
        /* retrieve top of stack and translate it into the current session
        */
        Object top = pathStack.peek();

        // Stack entries may be null (skipped nodes) or the "Database" marker string; both yield
        // null here. A CoreNode from an older temporary session is translated into the current
        // one.
        if (top != null && top instanceof CoreNode)
        {
            CoreNode node = (CoreNode) top;
            // After createTemporarySession() has replaced the session, nodes pushed earlier still
            // belong to the old one. Each lookup maps them across, and the result is null if no
            // match exists.
            if (node.getSession() != session)
            {
                try
                {
                    node = session.getCorrespondingCoreNode(node);
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general)
                        trace.error("Cannot find corresponding CoreNode: ", e);
                    node = null;
                }
            }
            return node;
        }
        return null;
    }
 // --------------------------------------------------------------------
    /**
     * Called by the super class to validate the document before anything
     * is processed. This is the ideal spot to verify things like the product
     * and revision.
     * @param name the name of the root node of the document
     * @param atts the attributes on the requested root node.
     */
    protected boolean validateDocument(String name, Attributes atts)
    {
        if (currentElementType == DATABASE)
        {
            // The database type must be "core"
            String type = atts.getValue("type");
            if ((type == null) || !type.equalsIgnoreCase("core"))
                throwFatalError("The XML document is not a core database export");

            try
            {
                validateProductAndVersion(name, atts);
            }
            catch (RuntimeException e)
            {
                // Closes the session here because a failed validation stops processing, so
                // processElement and endDocument are not reached for cleanup.
                closeTemporarySession(false);   // because processElement won't be called
                throw e;
            }
        }
        return true;
    }

    // --------------------------------------------------------------------
    protected void processElement(String name, Attributes atts)
    {
        switch (currentElementType)
        {
            case ROOT:
                processRoot(name, atts);
                break;
            case DATABASE:
                processDatabase(name, atts);
                break;
            case INCLUDE:
                processInclude(name, atts);
                break;
            case MOUNTDATA:
                processMountData(name, atts);
                break;
            case LOCATION:
                processLocation(name, atts);
                break;
            case EVAL:
                processEval(name, atts);
                break;
            case GCP:
                // Only a GCP directly under a root node is treated as a definition; anywhere else
                // the tag is handled as an ordinary core node named GCP.
                if (getTopOfPathStack().isRootNode())
                    processGCP(name, atts);
                else
                    processCoreNode(name, atts);
                break;
                
            case XMLCLONE:
                processXmlClone(name, atts);
                break;

            case XMLCLONEC:
                processXmlCloneC(name, atts);
                break;

            default:
                processCoreNode(name, atts);
                break;
        }
    }

    public void startDocument()
            throws org.xml.sax.SAXException
    {
        super.startDocument();

        pathStack = new NewNodeSmartStack();

		createTemporarySession();

        // The context and audit flag are saved before changing them and restored in endDocument.
        // An import therefore runs with context 0 and auditing off.
        oldContext = session.getContext();
        oldAuditState = session.isAuditEnabled();

        session.setContext(CoreDataSession.CONTEXT_NORULE);
        session.setAuditEnabled(false);
    }

    public void endDocument()
            throws org.xml.sax.SAXException
    {
        // The originals are restored before closing; if the temporary session was replaced during
        // parsing, they are applied to the replacement.
        session.setContext(oldContext);
        session.setAuditEnabled(oldAuditState);

        closeTemporarySession(true);
    }
    // --------------------------------------------------------------------

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts)
            throws SAXException
    {
        super.startElement(namespaceURI, localName, qName, atts);

        // Establish the correct root node at the beginning.
        if ((root == null) &&
                (currentElementType != DATABASE) &&
                (currentElementType != ROOT) &&
                (currentElementType != INCLUDE))
        {
            root = session.getRoot();

            pathStack.push(root, false);

            if (useRoot != null)
                pathStack.push(useRoot, true);
        }

        processElement(localName, atts);
    }

    // --------------------------------------------------------------------
    // End of Element stuff
// ----------------------------------------------------------------------

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException
    {
        super.endElement(namespaceURI, localName, qName);

        // ROOT pushes an entry in processRoot but it is not popped here; ROOT's end commits the
        // session instead.
        if (currentElementType == ROOT)
            session.commit();
        else if (!(currentElementType == INCLUDE || currentElementType == XMLCLONEC))
        {
            // Every other element pushed exactly one entry onto the stack
            Object poppedObj = pathStack.pop();
            if (poppedObj instanceof CoreNode)
            {
                CoreNode node = (CoreNode) poppedObj;

                // Leaving a node of this category gives the temporary session a chance
                // to be committed and replaced if it has grown too large.
                if (node.isInCategory(67108864))
                    createTemporarySession();
            }
        }
    }

    // --------------------------------------------------------------------

    public void processRoot(String name, Attributes atts)
    {
        // Get the root node if it's not already defined (created by the useRoot parameter)
        if (root == null)
        {
            if (useRoot != null)
            {
                root = getTopOfPathStack();
            } else
            {
                String referenceName = atts.getValue("reference-name");
                String dispName = atts.getValue("display-name");

                root = CoreNode.createRootNode(session, referenceName, dispName);
            }
        }

        pathStack.push(root, true);
    }

    public void processXmlClone(String name, Attributes atts)
    {
        CoreNode parent = getTopOfPathStack();
        
        // Check input
        String cloneSource = atts.getValue("cloneSource");
        if (cloneSource == null)
            throwFatalError("XMLCLONE node does not have a cloneSource");

        try
        {
            CoreNode clone = null;
            if (parent != null)
            {
                CoreNode cloneFrom = parent.evalToNode(cloneSource);
                // The reference-name attribute is required here; without it toLowerCase throws a
                // NullPointerException.
                String referenceName = atts.getValue("reference-name").toLowerCase();

                short nodeType = cloneFrom.getNodeType();

                // Node type 38 with an invalid name gets "~dummy", and type 18 gets a unique name
                // derived from "role". Other types keep the given name even when it is invalid.
                if (nodeType == 38 && !isValidReferenceName(referenceName))
                    referenceName = "~dummy";
                else if (nodeType == 18 && !isValidReferenceName(referenceName))
                    referenceName = parent.makeUniqueRefName("role");

                clone = CoreNode.cloneCoreNode(cloneFrom, parent, referenceName);

                if (cloneFrom.getIsAbsent())
                    clone.setFlag(CoreNode.IS_ABSENT, true);

                // Set the attributes of this newly cloned node; these will over-write any
                // values copied from the clone source
                setAttributes(clone, atts);
            }

            // Push this clone onto the stack
            pathStack.push(clone, true);
        }
        catch (CoreExpressionException ex)
        {
            throwFatalError("Cannot find XMLCLONE cloneSource \"" + cloneSource + ":" + ex);
        }
    }

    public void processXmlCloneC(String name, Attributes atts)
    {
        CoreNode parent = getTopOfPathStack();
        
        // Check input
        String cloneSource = atts.getValue("cloneSource");
        if (cloneSource == null)
            throwFatalError("XMLCLONEC node does not have a cloneSource");

        try
        {
            if (parent != null)
            {
                CoreNode cloneCFrom = parent.evalToNode(cloneSource);

                /* Clone all the children of this element */
                Iterator it = cloneCFrom.getChildren().iterator();
                while (it.hasNext())
                {
                    CoreNode cloneChild = (CoreNode) it.next();

                    CoreNode clone = CoreNode.cloneCoreNode(cloneChild, parent);
                    if (cloneChild.getIsAbsent())
                        clone.setFlag(CoreNode.IS_ABSENT, true);
                }
            }
        }
        catch (CoreExpressionException ex)
        {
            throwFatalError("Cannot find XMLCLONE cloneSource \"" + cloneSource + ":" + ex);
        }
    }


    public void processDatabase(String name, Attributes atts)
    {
        // Push a marker on the stack
        // This will let us find out when we are exiting
        // the top-level node.
        pathStack.push("Database", true);
    }
// --------------------------------------------------------------------
    public void processMountData(String name, Attributes atts)
    {
        // MOUNTDATA tags need a logical root to mount onto;
        // the logical root is pushed so endElement has one entry to pop.

        if (useRoot == null)
            throwFatalError("No logical root defined - cannot mount data");
        pathStack.push(useRoot, false);
    }

// --------------------------------------------------------------------
    private String getProtocolString(String nodeString)
    {
        int protocol = 0;
        try
        {
            protocol = com.callazo.green.core.data.NodeType.getProtocol(NodeType.toNodeType(nodeString));
        }
        catch (com.callazo.green.core.data.NodeType.NodeTypeException e)
        {
            if (trace.on)
                trace.error("Error: ", e);
        }

        // Only BACnet and CMnet have names so far
        switch (protocol)
        {
            // Only protocol values 256 and 524288 have names; anything else, including a type that
            // fails to parse, reads "Unknown".
            case 256:
                return "BACnet";
            case 524288:
                return "CMnet";
        }
        return "Unknown";
    }   //end of getProtocolString

// --------------------------------------------------------------------
    public void processGCP(String name, Attributes atts)
    {
        String failureMsg = null;

        // Any of three checks may set failureMsg, and a later one overwrites an earlier message.
        // The reported failure is therefore the last one found: name mismatch, then revision, then
        // protocol.
        String expectedGcpType = (String) options.get("EXPECTED_GCP_TYPE");
        String gcpType = atts.getValue(CoreNodeConstants.GCP_TYPE.toString());

        if (gcpType == null)
            gcpType = "BEQU";

        boolean isEqDef = false;
        try
        {
            short nodeType = NodeType.toNodeType(gcpType);
            // Category 8192 marks equipment definitions and changes only the wording of messages.
            // An unknown type falls back to "driver".
            if (NodeType.isInCategory(nodeType, 8192))
            {
                isEqDef = true;
            }
        }
        catch (NodeType.NodeTypeException e)
        {
            if (trace.on)
                trace.error("Error: ", e);
        }

        String typeName = (isEqDef) ? "equipment" : "driver";

        if (expectedGcpType != null && !expectedGcpType.equalsIgnoreCase(gcpType))
        {
            if (trace.on)
                trace.error("GCP type (" + gcpType + ") not the expected type (" + expectedGcpType + ")");

            failureMsg = "It appears that this " + typeName + " is for the wrong protocol. You are trying to create a"
                    + " " + getProtocolString(expectedGcpType) + " " + typeName + ", but the definition is for "
                    + getProtocolString(gcpType) + ".";
        }

        String revision = atts.getValue(CoreNodeConstants.MIN_SERVER_REVISION.toString());
        if (revision != null)
        {
            // min-server-revision must be an integer; other text throws NumberFormatException out
            // of the handler.
            int rev = Integer.parseInt(revision);

            if (rev > CJProduct.getServerRevision())
            {
                if (trace.on)
                    trace.error("GCP requires minimum server revision "
                            + revision + ".  This version is revision "
                            + CJProduct.getServerRevision());
                failureMsg = "This " + typeName + " requires a newer version of this product."
                        + " Please use a different definition.";

            }
        }

        // Validate the Reference Name
        String referenceName = atts.getValue("reference-name");

        // test if reference name of this gcp is the name, expected by the file
        String expectedRefName = (String) options.get("EXPECTED_GCP_NAME");

        // With no reference-name, the expected name is used, so the mismatch check passes. If both
        // are null, referenceName stays null.
        if (referenceName == null) referenceName = expectedRefName;

        if (expectedRefName != null && !referenceName.equalsIgnoreCase(expectedRefName))
        {
            if (trace.on)
                trace.error("GCP tag referenceName \"" + referenceName + "\" does not match expected name \"" + expectedRefName + "\"");

            failureMsg = "This file may have been renamed. You cannot rename " + typeName
                    + " files. This file was most likely originally named " + referenceName + "." + typeName + ".";
        }

        if (failureMsg != null)
        {
            if (trace.general)
                trace.error(failureMsg);
            setParseError(new CJException(failureMsg));
            // Pushes null so that the matching endElement still has one entry to pop. Nodes nested
            // inside this GCP then see a null parent and are not created.
            pathStack.push(null, false);  //this is so endElement can pop safely
            return;
        }


        // Check to see if we should use a transient node for the GCP data
        boolean transientGcpData = false;
        if (options.containsKey("TRANSIENT_GCP_DATA"))
            transientGcpData = (Boolean) options.get("TRANSIENT_GCP_DATA");

        boolean usePathStackForGcp = false;
        if (options.containsKey("USE_PATHSTACK_FOR_GCP"))
            usePathStackForGcp = (Boolean) options.get("USE_PATHSTACK_FOR_GCP");

        CoreNode gcpBase;
        if (usePathStackForGcp)
            gcpBase = getTopOfPathStack();
        else if (transientGcpData)
            gcpBase = session.getExpectedNode("/tmp");

        else
            gcpBase = EquipmentDefinitionBuilder.getGcpDefinitionBase(session);

        if (trace.detail)
            trace.info("processGCP: gcp root=" + gcpBase);

        String logicalRefName = referenceName;
        if (options.containsKey("LOGICAL_GCP_NAME"))
            logicalRefName = (String) options.get("LOGICAL_GCP_NAME");

        // <GCP reference-name="foo"
        //    min-server-revision="queryrev1"
        //    gcp-type="queryid1"
        //	/>

        CoreNode gcpNode = null;
        // Reuse an existing definition or create a new one
        boolean wasCreated = false;
        if (gcpBase != null)
        {
            // An existing child of the same logical name is reused and overwritten in place. It is
            // pushed as old, so later nodes see a non-new parent.
            if (gcpBase.hasChild(logicalRefName))
            {
                gcpNode = gcpBase.getExpectedChild(logicalRefName);
                if (trace.general)
                    trace.info("overwriting existing GCP definition!");
            } else
            {
                if (trace.general)
                    trace.info("Creating " + gcpBase.toString() + "/" + logicalRefName);

                /* Switch to the temporary session */
                createTemporarySession();
                gcpBase = translateToTemporarySession(gcpBase);

                // 200 is the node type given to new definition nodes. The last argument makes the
                // node transient when TRANSIENT_GCP_DATA is set.
                gcpNode = gcpBase.createChild((short) 200, logicalRefName, false, null /*name*/, transientGcpData);
                wasCreated = true;
            }
        }

        // Set the attributes of the GCP node
        setAttributes(gcpNode, atts);

        // We must set things up such that when endtag comes, "GCP" on the top of the stack gets popped
        pathStack.push(gcpNode, wasCreated);
    }


// --------------------------------------------------------------------
    public void processInclude(String name, Attributes atts)
    {
        // Commit what we have so far before parsing the included file
        session.commit();

        String filePath = atts.getValue("file-path");

        if (filePath != null)
        {
            File includeFile = new File(location, filePath);
            // Resolved relative to location, and must stay inside it after canonicalization. This
            // blocks paths that climb out with "..".
            if (!isInsideLocation(includeFile))
            {
                String msg = "**** ERROR: file \"" + filePath + "\" is not within the include location! *****";
                if (trace.general)
                    trace.error(msg);

                session.logError(ErrorNumber.UNKNOWN, msg);

                throwFatalError(msg);
            } else if (!includeFile.exists())
            {
                String msg = "**** ERROR: file \"" + filePath + "\" not found! *****";
                if (trace.general)
                    trace.error(msg);

                session.logError(ErrorNumber.UNKNOWN, msg);

                throwFatalError(msg);
            } else
            {

                try
                {
                    // Parse an alternate installation file.
                    CoreXml.readXMLAlternateRoot(includeFile, (useMainSession) ? session : null, useRoot, options);
                }
                catch (Exception ex)
                {
                    if (trace.general)
                        trace.error("Exception: ", ex);

                    session.logError(ErrorNumber.UNKNOWN, ex.toString());

                    throwFatalError("Cannot parse include \"" + filePath + "\" " + ex);
                }
            }
        }
    }

// --------------------------------------------------------------------

    private boolean isInsideLocation(File file)
    {
        try
        {
            // A null location means the current working directory. Any component of the canonical
            // path equal to the base counts as inside, including the base itself.
            File base = ((location != null) ? location : new File("")).getCanonicalFile();
            for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile())
            {
                if (f.equals(base))
                    return true;
            }
            return false;
        }
        catch (IOException e)
        {
            // Canonicalization failure is treated as outside, so the include is refused.
            return false;
        }
    }

// --------------------------------------------------------------------

    /**
     * Process LOCATION tags, which allow one potentially large tree to be broken up
     * into smaller, more manageable trees.
     *
     * @param ignoredName ignored
     * @param attrs       the set of attributes for this tag.
     */
    private void processLocation(String ignoredName, Attributes attrs)
    {
        String locationPath = attrs.getValue("location");
        CoreNode locationNode;
        try
        {
            // A missing location attribute or a null top of stack is not checked here; the
            // evaluation failure is rethrown without closing the session.
            locationNode = getTopOfPathStack().evalToNode(locationPath);
        }
        catch (CoreExpressionException e)
        {
            String msg = "Exception evaluating expression \""
                    + locationPath + "\".  Reason: ";
            if (trace.general)
                trace.error(msg, e);
            throw new CJRuntimeException(msg + e);
        }

        // Now: set the location node as the current node. When the "LOCATION" tag encloses
        // some other tags, they will be made relative to this new location.
        pathStack.push(locationNode, false);
    }

// --------------------------------------------------------------------
    private void processEval(String name, Attributes atts)
    {
        String absolutePath = atts.getValue("absolute-path");
        String pathToNode = (absolutePath != null) ? absolutePath : atts.getValue("node");

        if (pathToNode == null)
        {
            String errorMsg = "There was an \"EVAL\" tag with no \"absolute-path\", or \"node\" attribute in "
                    + getSourceLocation();

            if (trace.general)
                trace.error(errorMsg);

            session.logError(ErrorNumber.UNKNOWN, errorMsg);
        }

        CoreNode evalNode = null;
        if (pathToNode != null)
        {

            try
            {
                evalNode = getTopOfPathStack().evalToNode(pathToNode);
            }
            catch (CoreExpressionException e)
            {
                if (trace.general)
                    trace.error("Can't find node \"" + pathToNode + "\".", e);
            }
        }

        // Pushed even when null, so the element stays balanced. Nested nodes then have no parent
        // and are skipped.
        pathStack.push(evalNode, false);

        if (evalNode == null)
        {
            String msg = "The path for \"EVAL\" , \"" + pathToNode + "\" is not valid in " + getSourceLocation();
            if (trace.general)
                trace.error(msg);

            session.logError(ErrorNumber.UNKNOWN, msg);
        }
    }

// --------------------------------------------------------------------
    static final String nodeTypeAlias[] = {
            "DEVICE-ROUTER", "DEVICE-HALF-ROUTER", "DEVICE-MODULE", "EXPANDER"};
    static final short nodeTypeAliasValue[] = {
            234, 238, 203, 240};


    public void processCoreNode(String name, Attributes atts)
    {
        short nodeType = -1;
        boolean skipThisNode = false;

        // try, that the name from nested xml is a nodetype
        try
        {
            nodeType = NodeType.toNodeType(name);
        }
        catch (NodeType.NodeTypeException nte)
        {
            // is not a nodetype, try alias
            for (int i = 0; i < nodeTypeAlias.length; i++)
            {
                if (nodeTypeAlias[i].equalsIgnoreCase(name))
                {
                    nodeType = nodeTypeAliasValue[i];
                    break;
                }
            }

            // no alias has been found either
            if (nodeType < 0)
            {
                boolean ignoreUnknown = false;
                if (options.containsKey("IGNORE_UNKNOWN_NODETYPES"))
                    ignoreUnknown = (Boolean) options.get("IGNORE_UNKNOWN_NODETYPES");

                if (ignoreUnknown)
                {
                    if (trace.on)
                        trace.error("Ignoring unknown node type \"" + name + "\" and all children");

                    // Put null on the stack -- so it can be popped when we get out!
                    pathStack.push(null, true);
                    return;
                } else
                {
                    String msg = "Unknown Node Type \"" + name + "\"";
                    if (trace.general)
                        trace.error(msg);

                    session.logError(ErrorNumber.UNKNOWN, msg);
                    // Without the option the error is recorded but parsing goes on. skipThisNode
                    // stops creation, and a null entry is still pushed further down.
                    skipThisNode = true;
                    setParseError(msg);
                }
            }
        }


        // Get the top node on the stack; this should be the "parent" we need to use
        CoreNode parent = getTopOfPathStack();

        String referenceName = atts.getValue("reference-name");

        if (options.containsKey("ROOT_NAME"))
        {
            referenceName = (String) options.get("ROOT_NAME");
            // ROOT_NAME is removed from the shared options map once used, so it renames only the
            // first core node. Because options is shared, nested includes see the removal as well.
            options.remove("ROOT_NAME");    // root_name only applies to the first node
        }

        // Check to see if we should create a temporary session here
        if ((parent != null)
                && (!skipThisNode) // stop processing this if I just found it was bad.
                && NodeType.isInCategory(nodeType, 67108864))
        {
            createTemporarySession();
            parent = translateToTemporarySession(parent);
        }

        if (nodeType == 38 && !isValidReferenceName(referenceName))
            referenceName = "~dummy";
        else if (nodeType == 18 && !isValidReferenceName(referenceName) && parent != null)
            referenceName = parent.makeUniqueRefName("role");

        // Now -- check to see if we need to modify this node -- or
        // even if we can create it....
        CoreNode coreNode = null;
        boolean isNew = true;

        try
        {
            if (!skipThisNode &&
                    (parent != null) &&
                    parent.hasChild(referenceName))
            {
                coreNode = parent.getChild(referenceName);
                isNew = false;
            }
        }
        catch (CoreNotFoundException e)
        {
            coreNode = null;
        }

        if (coreNode != null)
        {
            // Existing mount points are left alone and the tag is skipped; its subtree then hits a
            // null parent.
            if (coreNode.getIsMountPoint())
            {
                if (trace.verbose)
                    trace.info("Skipping node (" + coreNode.toString() + ") in input XML "
                            + "because it is now a Mount Point or a child thereof.");
                coreNode = null;
                skipThisNode = true;
            } else if (!pathStack.topIsOld())
            {
                if (trace.verbose)
                    trace.info("Modifying existing node: parent=" + parent.toString() + " referenceName='" + referenceName + "'");
            }
        }

        // So long as we are not supposed to skip,
        // and we don't have a coreNode already...
        if (!skipThisNode && (parent != null) && (coreNode == null))
        {
            // Children of XML-only nodes or mount points are created read-only.
            boolean readOnly = (parent.getIsXMLOnlyNode() || parent.getIsMountPoint());
            coreNode = parent.createChild(nodeType,
                    referenceName,
                    doAutoSort(parent),
                    null /*name*/,
                    readOnly);
        }

        // Now -- assuming we have a new CoreNode, let's set the attributes on it
        // note that we have to do this EVEN IF this is read-only XML
        setAttributes(coreNode, atts);

        // We must push this node on the stack regardless of whether or not it's new
        pathStack.push(coreNode, isNew);
    }

    /**
     * Determines if nodes created by this parser will be automatically
     * sorted by reference-name or will be left in insert order.
     *
     * @param parent the parent to which a child is being added
     * @return true to cause the node to be auto-sorted; false to use the order in
     *         which nodes are added.
     */
    protected boolean doAutoSort(CoreNode parent)
    {
        // Overridable hook; this class always keeps insertion order.
        return false;
    }

    //----------------------------------------------------------------------
    private void setAttributes(CoreNode coreNode, Attributes atts)
    {
		// iterate over all attributes and apply them to the node
        int len = atts.getLength();
        for (int i = 0; i < len; i++)
        {
            String atName = atts.getLocalName(i);

            // cloneSource is consumed by the clone handlers
            if (atName.equals("cloneSource"))
                continue;

            try
            {
                // Flags are handled specially
                if (atName.equals("flags"))
                {
                    if (coreNode != null)
                        coreNode.setFlagsFromXml(atts.getValue(i));
                }
                else if (atName.equals("display-name_default")) //special treatment for converting from IDs
                {
                    if (coreNode != null)
                        coreNode.setAttribute(CoreNode.DISPLAY_NAME_KEY, (String) keys.get(atts.getValue(i)));
                }

                // Normal attribute handling
                else
                {
                    NodeAttribute na = NodeAttribute.lookup(atName, true);

                    // Attributes named text_* map to the TEXT attribute
                    if (na == null && atName.startsWith("text_"))
                        na = CoreNode.TEXT;

                    if (na == null)
                    {
                        // Unresolved names starting with "template-name" are silently ignored; all
                        // others are errors.
                        if (!atName.startsWith("template-name"))
                        {
                            String msg = "Invalid attribute '" + atName + "'";
                            if (trace.on)
                                trace.error(msg);

                            session.logError(ErrorNumber.UNKNOWN, msg);
                            setParseError(msg);
                        }
                    }

                    // We only allow it to be set if it's not the magic reference name
                    else if (na == CoreNode.REFERENCE_NAME)
                        ;

                    // Certain attributes can NOT be set
                    else if (na == CoreNode.DBID ||
                            na == CoreNode.PARENT_DBID ||
                            na == CoreNode.CHILDREN_CATS
                            )
                    {
                        String msg = "Cannot specify attribute '" + atName + "'";
                        if (trace.general)
                            trace.error(msg);

                        session.logError(ErrorNumber.UNKNOWN, msg);
                        setParseError(msg);
                    }

                    // NEXT_BLOB_DBID is ignored
                    else if (na == CoreNode.NEXT_BLOB_DBID)
                        ;

                    // Extensible attributes must have a language
                    else if (na.isExtensible())
                    {
                        String msg = "Must specify language for '" + atName + "'";
                        if (trace.general)
                            trace.error(msg);

                        session.logError(ErrorNumber.UNKNOWN, msg);
                        setParseError(msg);
                    }

                    else if (coreNode != null)
                    {
                        // One more -- a special case -- if it's a "value" we must use the "raw"
                        // value because the value may not match the defined type of the point
                        if (na == CoreNode.VALUE)
                            coreNode.setRawValueString(atts.getValue(i));
                        else
                            coreNode.setAttribute(na, atts.getValue(i));
                    }
                }
            }
            catch (Exception ex)
            {
                String msg = "Cannot set attribute '" + atName + "' to value '" + atts.getValue(i) + "'";
                if (trace.general)
                    trace.error(msg, ex);

                session.logError(ErrorNumber.UNKNOWN, msg + " " + ex);
                setParseError(msg);
            }
        }
    }

// --------------------------------------------------------------------

    private boolean isValidReferenceName(String referenceName)
    {
        try
        {
            // Names that fail validation fall back to the substitutes chosen by the callers.
            RefName.validate(referenceName);
        }
        catch (CJDataValueException e)
        {
            return false;
        }
        return true;
    }

// --------------------------------------------------------------------
    protected void createTemporarySession()
    {

        // With a caller-supplied session nothing happens here, so all work runs in the main
        // session and is never swapped.
        if (!useMainSession)
        {
            if (session != null)
            {
                // Once the session caches too many nodes, commit and throw
                // away this session. It is reopened below.

                final int MaxNodesInSession = 15000;

                // Once the cache holds more than 15000 nodes, the session is committed and closed.
                // It is reopened just below, and callers must re-translate any node they hold by
                // calling translateToTemporarySession.
                if (session.countNodesInCache() > MaxNodesInSession)
                    closeTemporarySession(true);
            }

            if (session == null)
            {
                try
                {
                    // Switch to the transient session
                    session = CoreDataSession.open(5);
                    session.setContext(CoreDataSession.CONTEXT_NORULE);

                    // And translate the root into the session
                    if (root != null)
                        root = translateToTemporarySession(root);
                }
                catch (CoreDatabaseException e)
                {
                    String msg = "Exception while switching to temporary CoreDataSession: " + e;
                    if (trace.general)
                        trace.error(msg, e);

                    CoreDataSession.getRootSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                    throwFatalError(msg);
                }
            }
        }
    }

// --------------------------------------------------------------------

    protected void closeTemporarySession(boolean commit)
    {
        // If we had a temporary session AND it's not the main one,
        // then close it.
        if (session != null && !useMainSession)
        {
            if (commit)
                session.commit();
            session.close();
        }

        // Just in case is hadn't been closed.
        session = null;
    }

// --------------------------------------------------------------------

    protected CoreNode translateToTemporarySession(CoreNode node)
    {
        try
        {
            // Gives the node in the current session that matches the given one. On failure the
            // error is logged to the root session and parsing stops.
            return session.getCorrespondingCoreNode(node);
        }
        catch (CoreDatabaseException e)
        {
            String msg = "Exception while switching to temporary CoreDataSession: " + e;
            if (trace.general)
                trace.error(msg, e);

            CoreDataSession.getRootSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
            throwFatalError(msg);
            return null;
        }
    }

    /**
     * Stack of the current path while parsing; oldNodeDepth is the size the stack had when its
     * most recent pre-existing entry was pushed, so entries above it are new. Example:
     * push(a,false) at size 0 sets depth 1; push(b,true) leaves it 1 and topIsOld() turns false;
     * pop() brings size back to 1 and topIsOld() is true again.
     */
    protected class NewNodeSmartStack extends Stack
    {
        private int oldNodeDepth = 0;

        NewNodeSmartStack()
        {
        }

        public boolean topIsOld()
        {
            // True only when the top entry is the most recently pushed old entry, meaning no new
            // entry sits above it.
            return (oldNodeDepth == size()) ? true : false;
        }

        /**
         * Normally, all the nodes pushed onto the stack are new.  However...
         * some are not.  The plain push inherited from java.util.Stack marks the
         * item as old; use the push( Object, boolean ) signature instead.
         */

        public Object push(Object o)
        {
            if (trace.general)
                trace.info("Hey! you should't call the old push( Object item)!");

            // The one-argument push always marks the entry as old, because it cannot say whether
            // the node is new.
            oldNodeDepth = size() + 1;
            return super.push(o);
        }

        public Object push(Object o, boolean isNewNode)
        {
            if (!isNewNode)
                oldNodeDepth = size() + 1;
            return super.push(o);
        }

        public Object pop()
        {
            Object rval = super.pop();
            // After popping below the recorded depth, that old entry is gone, so the depth drops
            // to the new size. Each pop moves it down by at most one, tracking the next older
            // level.
            if (size() < oldNodeDepth)
                oldNodeDepth = size();
            return rval;
        }
    }
}
