/*
 * Builds one JspActionInfo per facet of each instance under a file node; the object has no real
 * file on disk. Instance children and, within each, facet children are sorted before iteration, so
 * the action order follows the sort and not storage order. Every action shares the file node's
 * action and category. Instance and display name come from the instance node, with defaults when
 * they are missing. The facet name and base URL come from the facet node.
 * getBackingCoreNodeForActionInfo walks the same instance-then-facet path back, and fileNodePath
 * lets getInstanceDefNode re-resolve an instance through any session.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FacetFileInfo extends ActionSetFileInfo {

    private static final CJTrace trace = new CJTrace(FacetFileInfo.class);
    /**
     * Stored as a path string rather than a node so that getInstanceDefNode can look the node up
     * again from another session's root.
     */
    String fileNodePath;

    /**
	 * Constructs a new FacetFileInfo 
	 * @param fileNode - the node to create a new FacetFileInfo with
	 */
	FacetFileInfo(CoreNode fileNode) {
		// The empty path is a placeholder; getNameRelativeToHomeDirectory returns "" and does not
		// read this file.
		file = new File("");
		fileNodePath = fileNode.getPath();

		setActionInfo(new ArrayList<ActionInfo>());

		// get info about the file node
		String action = fileNode.getAttribute(CoreNode.ACTION);
		String category = fileNode.getAttribute(CoreNode.ACTION_CATEGORY);
		if (category == null) {
			// A missing category falls back to "default", which matches the instance fallback
			// below.
			category = "default";
		}

		// for each instance fill array with actioninfos
		List instNodes = fileNode.getChildrenByType((short) 49);
		CoreNode.sort(instNodes);
		for (Iterator iterator = instNodes.iterator(); iterator.hasNext();) {
			CoreNode instNode = (CoreNode) iterator.next();
			List facetNodes = instNode.getChildrenByType((short) 45);
			CoreNode.sort(facetNodes);
			for (Iterator iterator2 = facetNodes.iterator(); iterator2.hasNext();) {
				CoreNode facetNode = (CoreNode) iterator2.next();
				// Computed inside the facet loop, but it depends only on instNode, so all facets
				// of one instance share the same instance name.
				String instance = instNode.getReferenceName();
				if (instance == null) {
					instance = "default";
				}
				// disp name
				String displayName = instNode.getDisplayName();
				if (displayName == null) {
					displayName = fileNode.getSession().getExpectedNode("/defs/ui/instances/default").getDisplayName();
				}
				// add it
				ActionInfo actionInfo = new JspActionInfo();
				actionInfo.addUiType("lvl5");
				actionInfo.setAction(action);
				actionInfo.setActionCategory(category);
				actionInfo.setActionInstance(instance);
				actionInfo.setDisplayName(displayName);
				actionInfo.setFacet(facetNode.getReferenceName());
				actionInfo.setDisabled(false);
				actionInfo.setHidden(false);
				// The facet node's value string becomes the URL the action opens.
				actionInfo.setBaseUrl(facetNode.getValueString());

				addActionInfoElement(actionInfo);
				if (trace.detail)
					trace.info("Creating FacetFileInfo with " + actionInfo.toString() + " canRemove=" + canRemove());
			}
		}


	}

	public ProcessType getType(){
       	return TYPE_ACTION;
	}

	public void updateFileNode(CoreNode fileNode) {
	}

	public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException {
		// Reverses the construction mapping: the instance reference name selects the child of
		// fileNode, and the facet name selects that child's child.
		return fileNode.getChild(actionInfo.getActionInstance()).getChild(actionInfo.getFacet());
	}

	public CoreNode getInstanceDefNode(CoreDataSession session, String instanceName)
		throws CoreNotFoundException
	{
		try {
			CoreNode root = session.getRoot();
			// For example, fileNodePath "/a/b" with instanceName "x" evaluates "/a/b/x"; an
			// expression failure is rethrown as CoreNotFoundException.
			return root.evalToNode(fileNodePath+"/"+instanceName);
		} catch (CoreExpressionException e) {
			throw new CoreNotFoundException("Could not find the instance "+instanceName+" under file node at "+fileNodePath);
		}
	}

	public void generateDisplay() throws PageNotMadeException {
		// do nothing
	}

	public void refresh(){
		// do nothing
	}

	public boolean canRemove(){
		return false;
	}

    public String getNameRelativeToHomeDirectory() {
        return "";
    }
}
