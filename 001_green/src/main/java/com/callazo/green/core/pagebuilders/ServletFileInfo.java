/*
 * Describes a servlet file as an ActionSetFileInfo with a list of ServletActionInfo entries. One
 * constructor builds that list from a File, and the other rebuilds it from a stored file node. The
 * file reports type TYPE_SERVLET and cannot be removed. Updating the file node, generating a
 * display and refreshing all do nothing. Its name relative to the home directory is "".
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.PlatformUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServletFileInfo extends ActionSetFileInfo{
    private static final CJTrace trace = new CJTrace(ServletFileInfo.class);

    /**
     * A single "graphics" view entry for lvl5 named "SERVLET". Its "default" instance is replaced
     * by the fixed-up file name.
     */
    ServletFileInfo(File file) {
        this.file = file;
        List actionInfoList = new ArrayList(1);
        ServletActionInfo info = new ServletActionInfo("graphics", "default", "default", "view", PlatformUtility.makePortablePath(file), false, "lvl5");
        info.setDisplayName("SERVLET");
        String referenceName = file.getName();
        info.setActionInstance(ActionInfo.fixUpReferenceName(referenceName));
        actionInfoList.add(0, info);
        setActionInfo(actionInfoList);
    }

    /**
     * The file comes from the node's portable-path value. Each child of type 48 adds one entry,
     * and every entry shares the node's value as its base URL.
     */
    ServletFileInfo(CoreNode fileNode) {
        file = PlatformUtility.getFileFromPortablePath(fileNode.getValueString());
        // Each view-info child gets its own ActionInfo, filled in from that child's attributes
        // and added to the list.
        ActionInfo actionInfo = new ServletActionInfo();
        // The list starts empty, so a node with no matching children leaves no action infos.
        setActionInfo(  new ArrayList(1) );
        List viewInfoNodes = fileNode.getChildrenByType((short) 48);
        for (Iterator iterator = viewInfoNodes.iterator(); iterator.hasNext();) {
            CoreNode viewInfoNode = (CoreNode) iterator.next();
            actionInfo = new ServletActionInfo();
            String uiTypeStr = viewInfoNode.getAttribute(CoreNode.UITYPE);
            String action = viewInfoNode.getAttribute(CoreNode.ACTION);
            actionInfo.setBaseUrl(fileNode.getValueString());
            actionInfo.addUiType(uiTypeStr);
            actionInfo.setAction(action);
            String category = viewInfoNode.getAttribute(CoreNode.ACTION_CATEGORY);
            // A missing category or instance falls back to "default".
            if (category == null) {
                category = "default";
            }
            actionInfo.setActionCategory(category);
            String instance = viewInfoNode.getAttribute(CoreNode.ACTION_INSTANCE);
            if (instance == null) {
                instance = "default";
            }
            String displayName = viewInfoNode.getDisplayName();
            // A child without its own display name borrows the one on /defs/ui/instances/default.
            // getExpectedNode is used for that lookup.
            if (displayName == null) {
                CoreNode referenceNode = viewInfoNode.getSession().getExpectedNode("/defs/ui/instances/default");
                displayName = referenceNode.getDisplayName();
            }
            actionInfo.setActionInstance(instance);
            actionInfo.setFacet(viewInfoNode.getAttribute(CoreNode.FACET));
            actionInfo.setDisabled(viewInfoNode.getBooleanAttribute(CoreNode.DISABLED));
            // Entries rebuilt from a node are never hidden. Disabled comes from the node.
            actionInfo.setHidden(false);
            actionInfo.setDisplayName(displayName);
            addActionInfoElement(actionInfo);

        }
        // Only the last entry built is logged. If there were no children, the logged entry is the
        // empty one created before the loop.
        if (trace.detail) {
            trace.info("Creating JspFileInfo with " + actionInfo.toString() + " canRemove=" + canRemove());
        }
    }

    @Override
    public ProcessType getType()
    {
        return TYPE_SERVLET;
    }


    @Override
    public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException {
    }


    @Override
    public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException {
        // The same "jsp" child is returned whatever actionInfo is given. A missing child raises
        // CoreNotFoundException to the caller.
        return fileNode.getChild("jsp");
    }



    @Override
    public void generateDisplay() throws PageNotMadeException {
    }

    @Override
    public void refresh(){
    }

    @Override
    public boolean canRemove() {
        return false;
    }

    @Override
    public String getNameRelativeToHomeDirectory()
    {
        return "";
    }


}
