package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;

import java.util.Iterator;
import java.util.List;

/**
 * Copies a node subtree through the proxy manager: prepareCopy captures the source, and
 * executeCopy pastes it under a parent, possibly several times from the same handle.
 */
public class DuplicateNodeHelper
{
	private static final CJTrace trace = new CJTrace(DuplicateNodeHelper.class);

	private ProxyHandle copyHandle;

	/**
	 * Must be called before executeCopy, which pastes from the handle stored here; calling it
	 * again replaces the earlier handle.
	 */
	public void prepareCopy(CoreNode sourceNode) throws CJException
	{
		CopyRules rules = new CopyRules();
		rules.addGeographicTreeRule();
		rules.addHierarchicalServerRule();
		rules.addRule(CopyRules.EVENT_TEMPLATE_INST);
		rules.addReportsRule();
		rules.addRule(CopyRules.REP_ACTION_REF);
		rules.addNetworkTreeRule();
		rules.addRule(CopyRules.SCHED_GROUP_REF);
		rules.addSchedulesRule();
		rules.addNotificationsRule();
		rules.addSecurityDomainRule(); // this will copy the security objects themselves
		rules.addTopLevelNode(sourceNode, null);
		
		// create the copy context
		CopyContext copyContext = ProxyManager.createCopyContext(rules, null, null);
		
		// execute the copy, a proxy handle is returned
		copyHandle = ProxyManager.copy(copyContext);
	}

	public void executeCopy(CoreNode parentNode) throws CJException
	{
		executeCopy(parentNode,null, null, null);
	}

	/**
	 * The node name, reference name and address are each optional and left as copied when null;
	 * the address is applied only if the pasted root is in the device category.
	 */
	public void executeCopy(CoreNode parentNode, String nodeName, String referenceName, String address) throws CJException
	{
		PasteContext pasteContext = ProxyManager.createPasteContext(copyHandle, new PasteRules(), null, null);
		
		if (referenceName != null)
			pasteContext.setNewRootName(referenceName);
		
		// execute the create
		ProxyManager.create(pasteContext, parentNode);
		parentNode.getSession().commit(); // commit just to be sure (shouldn't be necessary)
		
		// The new root is found by the name the paste context reports, which is the requested
		// reference name when one was given.
		CoreNode newNode = parentNode.getChild(pasteContext.getNewRootName());
		if (nodeName != null)
			newNode.setDisplayName(nodeName);
		// if a MAC address is provided and the copy is a device, set it on the copied node
		if (address != null && NodeType.isInCategory(newNode.getNodeType(), 4096))
			newNode.setAttribute(CoreNode.MAC_ADDRESS, address);
	}

	/**
	 * True when a direct child of newParent already uses referenceName, or when the name is global
	 * and already exists anywhere in the session; referenceName must not be null.
	 */
	public static boolean duplicateReferenceNameFound(CoreNode newParent, String referenceName)
	{
		boolean duplicateReferenceFound = false;
		
		// Check for duplicate
        Iterator childIterator = newParent.getChildren().iterator();
		while (childIterator.hasNext() && !duplicateReferenceFound) {
			CoreNode node = (CoreNode) childIterator.next();
			if (referenceName.equals(node.getReferenceName())) {
				duplicateReferenceFound = true;
			}
		}

        // also check for a global reference name that already exists
        if (!isValidReferenceNameIfGlobal(newParent, referenceName))
            return true;

		return duplicateReferenceFound;
	}

    /**
     * Non-global names always pass here; a global name passes only when the session lookup returns
     * null or throws CoreNotFoundException.
     */
    private static boolean isValidReferenceNameIfGlobal(CoreNode newParent, String referenceName)
    {
        if (RefName.isGlobal(referenceName))
        {
            // if this is a global name, verify that it's not already in use
            try {
                // this performs the database query
                CoreNode globalNode = newParent.getSession().getNode(referenceName);
                if (globalNode == null)
                    return true;
                return false;
            } catch (CoreNotFoundException e) {
                return true;
            }
        }

        return true;
    }

    private void fixTreesAttribute(CoreNode node, int treeType) {
		if (node.hasAttribute(CoreNodeConstants.TREES))
			node.setTrees(treeType);
	}

	/**
	 * Networks get the next free network number for their node type so the copy does not collide
	 * with the source.
	 */
	private void makeUniqueNetworkNumbers(CoreNode node) {
		// if it's a network, make a new network number
		if (NodeType.isInCategory(node.getNodeType(), 32768)) {
			int networkNumber = CoreNetwork.getNextNetworkNumber(node.getSession(), node.getNodeType());
			((CoreNetwork)node).setNetworkNumber(networkNumber);
		}
	}

	/**
	 * Devices get the next free device number for the same reason.
	 */
	private void makeUniqueDeviceInstance(CoreNode node) {
		// if it's a device, make a new device instance
		if (NodeType.isInCategory(node.getNodeType(), 4096)) {
			int deviceInstance = CoreHWDevice.getNextDeviceNumber(node.getSession());
			((CoreHWDevice)node).setDeviceNumber(deviceInstance);
		}
	}

	private void removeClonedNodesDeviceAttribute(CoreNode node) {
		// if it has a device attribute, clear it out
		if (node.hasAttribute(CoreNodeConstants.DEVICE)) {
			try {
				node.setAttribute(CoreNodeConstants.DEVICE, null); // we don't want to know anything about these guys
			} catch (CJDataValueException e) {
				// errors while clearing the attribute are only logged and otherwise ignored
				if (trace.general) trace.error("Error setting DEVICE attribute on cloned nodes. " + e);
			}
		}
	}
	
	public class CJDuplicateReferenceNameException extends CJException {
		public CJDuplicateReferenceNameException(String msg) { super(msg); }
	}

	/**
	 * Walks the whole subtree and gives every node with a global reference name a new unique name
	 * under its parent, since global names cannot be shared with the source.
	 */
	class ChildReferenceNameTester implements CoreNodeUtility.INodeTester {

		public List processThisNode(CoreNode node)
		{
			if (RefName.isGlobal(node.getReferenceName())) {
				String newReferenceName = node.getParent().makeUniqueRefName(node.getReferenceName());
				if (trace.general) trace.info("Made a new global reference name: " + newReferenceName);
				node.setReferenceName(newReferenceName);
			}
	
			// we always return our children, because they might need to be fixed up too!
			return node.getChildren();
		}

		public boolean doneWalking() { return false;}
	}	
	
	/**
	 * Per-node cleanup for a pasted subtree: sets TREES, renumbers networks and devices, and
	 * clears the DEVICE attribute for nodes in tree 1.
	 */
	class DuplicateCleanUpTester implements CoreNodeUtility.INodeTester
	{
		private int treeType;

		public DuplicateCleanUpTester(int treeType) 
		{
			this.treeType = treeType;
		}

		public List processThisNode(CoreNode node)
		{
			// we always fix the TREES attributes
			fixTreesAttribute(node, treeType);

			// make unique network numbers
			makeUniqueNetworkNumbers(node);

			// make unique (new) device instances
			makeUniqueDeviceInstance(node);
			
			// if the node is already setup for a device (because it's a copy), remove
			// its device stuff
            if (node.isInTree(TreeType.GEO))
				removeClonedNodesDeviceAttribute(node);	

			// if we hit a strategy or device, no reason to go further
			if (NodeType.isInCategory(node.getNodeType(), 2105344) ||
					NodeType.isInCategory(node.getNodeType(), 3145728)) {
				return null;
			} else {
				return node.getChildren();
			}

		}

		public boolean doneWalking() { return false;}
	}


}
