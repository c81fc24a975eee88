/*
 * Describes a JSP page as an action file, built in one of two ways. From a File, it creates a
 * single "graphics" action named after the file and flags resources for generation. From a stored
 * file node, it rebuilds one action per view-info child and clears that flag. updateFileNode
 * writes the path, the process type and the action fields back into a "jsp" child, which the node
 * constructor reads on the next load. generateDisplay converts resources only while the flag is
 * set and the first action is "graphics"; refresh sets the flag again.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.utility.ConvertResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JspFileInfo extends ActionSetFileInfo {
	/**
	 * Starts true; only the node constructor can clear it, when a child's action is not
	 * "graphics".
	 */
	private boolean canRemove = true;
	private boolean needsResourcesGenerated = false;
	/**
	 * Records whether the file was missing at construction time; it is not rechecked later.
	 */
	private boolean phantom;
	private static final CJTrace trace = new CJTrace(JspFileInfo.class);

	
	/**
	 * Constructs a new JspFileInfo
	 * @param file - the file to create a new JspFileInfo around
	 */
	JspFileInfo(File file){
		this.file = file;
		phantom = !file.exists();

		List<ActionInfo> actionInfoList = new ArrayList<ActionInfo>(1);
		JspActionInfo info = new JspActionInfo(
				"graphics",
				"default",
				"default",
				"view",
				PlatformUtility.makePortablePath(file),
                false,
				"lvl5");
		// The name must have a dot with at least one character before it. For example, "main.jsp"
		// gives "Main", while a name with no dot or starting with "." throws.
		StringBuffer fileName = new StringBuffer(file.getName().substring(0, file.getName().lastIndexOf(".")));
		fileName.setCharAt(0, Character.toUpperCase(fileName.charAt(0)));
		info.setDisplayName(fileName.toString());
		String referenceName = file.getName().substring(0, file.getName().lastIndexOf("."));
		// Replaces the "default" instance passed to the constructor with one derived from the base
		// name, e.g. "main" for "main.jsp".
		info.setActionInstance(ActionInfo.fixUpReferenceName(referenceName));

		// The action goes at index 0 because generateDisplay inspects only the first action info.
		actionInfoList.add(0,info);
		setActionInfo(actionInfoList);
		needsResourcesGenerated = true;

	}

    public ProcessType getType(){
        return TYPE_JSP;
       }

	/**
	 * Constructor to rebuild the JspFileInfo from a node.
	 * @param fileNode The node from which to build the JspFileInfo.
	 */
	JspFileInfo(CoreNode fileNode) {

		// Reads back the portable path that updateFileNode stores as the node's value string.
		file = PlatformUtility.getFileFromPortablePath(fileNode.getValueString());
		phantom = !file.exists();
		// Each view-info child gets its own ActionInfo, filled in from that child's attributes
		// and added to the list.
		ActionInfo actionInfo = new JspActionInfo();
		setActionInfo(new ArrayList<ActionInfo>(1));
		// Each child of this type is one stored action; updateFileNode creates children of the
		// same type, named "jsp".
		Iterator iterator = fileNode.getChildrenByType((short)48).iterator();
		while (iterator.hasNext()) {
			CoreNode viewInfoNode = (CoreNode) iterator.next();
			actionInfo = new JspActionInfo();
			String uiTypeStr = viewInfoNode.getAttribute(CoreNode.UITYPE);
			String action = viewInfoNode.getAttribute(CoreNode.ACTION);
			actionInfo.setBaseUrl(fileNode.getValueString());
			actionInfo.addUiType(uiTypeStr);
			actionInfo.setAction(action);
			String category = viewInfoNode.getAttribute(CoreNode.ACTION_CATEGORY);
			if (category == null)
				category = "default";
            actionInfo.setActionCategory(category);
			String instance = viewInfoNode.getAttribute(CoreNode.ACTION_INSTANCE);
			if (instance == null)
				instance = "default";
			String displayName = viewInfoNode.getDisplayName();
			if (displayName == null)
				displayName = viewInfoNode.getSession().getExpectedNode("/defs/ui/instances/default").getDisplayName();
			actionInfo.setActionInstance(instance);
			actionInfo.setFacet(viewInfoNode.getAttribute(CoreNode.FACET));
			// The disabled flag is read from the stored node, while hidden is always reset to
			// false.
			actionInfo.setDisabled(viewInfoNode.getBooleanAttribute(CoreNode.DISABLED));
			actionInfo.setHidden(false);
			actionInfo.setDisplayName(displayName);
			addActionInfoElement(actionInfo);
			//any action other than graphics makes this file non-removable
			if (!action.equals("graphics")) {
				canRemove &= false;
			}
		}
		if (trace.detail)
			trace.info("Creating JspFileInfo with "+actionInfo.toString()+" canRemove="+canRemove());
		// Files rebuilt from a node do not regenerate resources until refresh is called.
		needsResourcesGenerated = false;
	}


	public void updateFileNode(CoreNode fileNode) throws CJInvalidFileException{
		try
		{
			// Stores the path in portable form so that the node constructor can turn it back into
			// a File.
			fileNode.setValueString(PlatformUtility.makePortablePath(getFile()));
			fileNode.setAttribute(CoreNode.PROCESS_TYPE, TYPE_JSP.toString());

			Iterator iterator = getActionInfo().iterator();
		    while (iterator.hasNext()) {
		    	ActionInfo actionInfo = (ActionInfo) iterator.next();
		    	CoreNode viewInfoNode;
		    	try {
		    		// Every action info resolves to the same child named "jsp", so each pass
		    		// writes over the values of the previous one.
		    		viewInfoNode = fileNode.getChild("jsp");
		    	} catch (CoreNotFoundException e) {
		    		// The child is created on first save when it does not exist yet.
		    		viewInfoNode = fileNode.createChild((short) 48, "jsp");
		    	}

		    	viewInfoNode.setAttribute(CoreNode.ACTION, actionInfo.getAction());
		    	viewInfoNode.setAttribute(CoreNode.ACTION_CATEGORY, actionInfo.getActionCategory());
		    	viewInfoNode.setAttribute(CoreNode.ACTION_INSTANCE, actionInfo.getActionInstance());
		    	viewInfoNode.setDisplayName(actionInfo.getDisplayName());
		    	viewInfoNode.setAttribute(CoreNode.FACET, actionInfo.getFacet());
		    	// Only the first UI type of each action is stored.
		    	viewInfoNode.setAttribute(CoreNode.UITYPE, (String)actionInfo.getUiTypes().get(0));
				if (trace.detail)
					trace.info("Added "+ getFile().getPath());
		    }
		}
		catch(CJDataValueException e){
			// A failed attribute write is reported as an invalid file, keeping the original
			// message text.
			throw new CJInvalidFileException("Failed to set a string attribute "+e.getMessage());
		}

	}

	public CoreNode getBackingCoreNodeForActionInfo(ActionInfo actionInfo, CoreNode fileNode) throws CoreNotFoundException {
		// The result is the same "jsp" child whatever actionInfo is passed.
		return fileNode.getChild("jsp");
	}

	/**
	 * Generates the resource files that are needed for a graphics action.
     * @throws PageNotMadeException Could not generate the resource files.
     */
	public void generateDisplay() throws PageNotMadeException {
		try
        {
			// The flag is not cleared here, so each call while it is set runs the conversion
			// again.
			if (needsResourcesGenerated)
            {
				ActionInfo actInfo = (ActionInfo) getActionInfo().get(0);
				// Only a "graphics" first action triggers resource conversion; other actions
				// produce nothing.
				if (actInfo.getAction().equals("graphics")) {
					String baseFileName = getFile().getName().substring(0,getFile().getName().lastIndexOf("."));
					if (baseFileName != null) {
						trace.info("Creating resource files for: \"" + getFile().getPath()+"\".");
						ConvertResources.convertResourcesForUITypes(baseFileName, true);
					}
				}
			}
		} catch (CJException e) {
            String msg = "Cannot create resource files for \""+getFile().getPath()+"\". "+e;
			trace.error(msg, e);
			// The CJException is logged with its trace, then replaced by a PageNotMadeException
			// that carries only the message text.
			throw new PageNotMadeException(msg);
		}
	}

	public void refresh() {
		needsResourcesGenerated = true;
	}

	public boolean canRemove() {
		return canRemove;
	}

    public String getNameRelativeToHomeDirectory() {
        return file.getName();
    }

	/** {@inheritDoc}
	 */
	public boolean isPhantom()
	{
		return phantom;
	}
}
