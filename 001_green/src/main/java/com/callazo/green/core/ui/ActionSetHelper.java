package com.callazo.green.core.ui;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;

public class ActionSetHelper
{
    public static final String STANDARD = "action-set";
    public static final String LOGIC_POPUP = "logic-popup-set";
    public static final String INTEROP_LOGIC_POPUP_PREFIX = "interop-logic";

    public static final String CUSTOM = "custom";

    public static final String JSP_DEFAULT_ACTIONCAT = "default";    // this matches the default action category for the jsp based UI
    public static final String JSP_DEFAULT_ACTIONINST = "default";    // this matches the name of the default instance of each action category for the jsp based UI
    public static final String JSP_DEFAULT_FACET = "view";    // this matches the facet type for default jsp ui
    public static final String DEFAULT_DISPLAY_NAME_LOCATION = "/defs/ui/instances/" + JSP_DEFAULT_ACTIONINST;
    public static final String FACETTYPE_DIRECT = "direct";

    public static CoreNode getFileSetNode(CoreNode node, String actType) throws CoreNotFoundException
    {
        CoreNode fileSet = null;
        // Interop types are tested first, so an action type carrying this prefix is never read as
        // a node attribute name.
        if (actType.startsWith(INTEROP_LOGIC_POPUP_PREFIX)) {
                                // pull off "interop-logic" to leave the template type
            String templateType = actType.substring(INTEROP_LOGIC_POPUP_PREFIX.length());
            CoreNode cmnetMBs = node.getSession().getRoot().getChild("defs").getChild("cbs").getChild("cmnet");
            fileSet = cmnetMBs.getChild(templateType).getCoreNodeAttribute(CoreNode.LOGIC_POPUP_SET);
        } else if (actType.startsWith(CUSTOM)) {  // it is a path to eval to get the fileset
            // Whatever follows "custom" is evaluated as an expression against this node, so the
            // remainder must be a valid node path.
            String fileSetPath = actType.substring(CUSTOM.length());
            try {
                fileSet = node.evalToNode(fileSetPath);
            } catch (CoreExpressionException e) {
                // An expression failure is reported as not found, so callers only need to handle
                // CoreNotFoundException.
                throw new CoreNotFoundException("Could not find custom fileset", e);
            }
        } else {
            NodeAttribute actionAttr = NodeAttribute.lookup(actType);
                // Only the logic popup set falls back to the myBlock definition; a missing
                // attribute of any other kind goes straight to getCoreNodeAttribute.
                if (CoreNode.LOGIC_POPUP_SET == actionAttr && !node.hasAttribute(actionAttr)) {
                                        // No popup file on this instance: use the logic popup fileset of the definition object of myBlock.
                                        // This way, the user can logic menu on any object belonging to that myBlock type and get the
                                        // menu file specified by the definition object.
                                        CoreNode MB_definitionNode = node.findMyBlockDef();
                                        fileSet = MB_definitionNode.getCoreNodeAttribute(CoreNode.LOGIC_POPUP_SET);
                } else {
                //load the file set that defines all the files for the action
                    fileSet = node.getCoreNodeAttribute(actionAttr);
                }
        }
        // This can be null only if a lookup above returns null instead of throwing.
        return fileSet;
    }
}
