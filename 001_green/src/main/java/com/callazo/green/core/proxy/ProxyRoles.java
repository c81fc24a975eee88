/*
 * Captures a role configuration node and recreates it in another tree. The captured state is the
 * role's reference name, its display names, its domain_role value and the integer keys of its
 * privileges. copy reads this state from a CoreNode. toXmlElement and fromXmlElement carry the
 * same fields as a ROLE element with PRIVILEGE-KEY children. paste replaces any same-named role
 * under /trees/config/roles by cloning the role template. sync instead edits an existing role in
 * place, deleting privileges whose keys are absent and adding missing ones, and it overwrites the
 * shared keys array while doing so.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyRoles extends ProxyObject
{
	private static final CJTrace trace = new CJTrace(ProxyRoles.class);
	private String referenceName;
	private String domain_role;
	/**
	 * Only used inside copy, to size and fill keys from the source privilegelist.
	 */
	private List privilegesAllowed = new ArrayList();
	/**
	 * Privilege keys in the sorted order of the source list. This is null when no keys were ever
	 * read, which makes paste, sync and XML output skip privileges entirely.
	 */
	private int[] keys;
	protected DisplayNames dispNames;
	
	@Override
	public int getTreeType()
	{
		return TreeType.CFG;
	}

	@Override
	protected void copy(CopyContextImpl context, CoreNode node) throws CopyException
	{
		referenceName = node.getReferenceName();
		dispNames = DisplayNames.copy(context, node);
		try{
			domain_role = node.eval("domain_role");
			CoreNode privilegeNode = node.evalToNode("privilegelist");
			privilegesAllowed = privilegeNode.getSortedChildren();
			// Write index into keys, advanced once per privilege so keys matches the sorted child
			// order.
			int i = 0;
			keys = new int[privilegesAllowed.size()];
			if(ProxyRoles.trace.general)
				ProxyRoles.trace.info("Found " + privilegesAllowed.size() + 
						" privileges for " + referenceName);
			Iterator it = privilegesAllowed.iterator();
			while(it.hasNext()){
				CoreNode privilege = (CoreNode) it.next();
				// A privilege without a KEY attribute is stored as -1.
				keys[i++] = privilege.getIntAttribute(CoreNode.KEY, -1);
			}
		} catch (CoreExpressionException e){
			String msg = "Error getting privilegelist: ";
			if (trace.general) trace.error(msg, e);
			throw new CopyException(msg + e.getMessage());
		}
	}

	@Override
	protected void paste(PasteContextImpl contextImpl, CoreNode node)
	 throws PasteException
	{
		// The passed node only supplies the session; the role is always placed under the roles
		// container.
		node = node.getSession().getExpectedNode("/trees/config/roles");
		// A sort of -1 means there was no previous role, so createRole keeps the template's sort.
		// Otherwise a replaced role with sort 3 gives the new role sort 3.
		int oldSort = -1;
		if (node.hasChild(referenceName)){
			try{
				CoreNode old = node.getChild(referenceName);
				oldSort = old.getSort();
				old.delete();
			}
			catch (CoreDatabaseException e){
				String msg = "Paste: Exception deleting existing node: ";
				if (trace.general) trace.error(msg, e);
				throw new PasteException(msg + e.getMessage());
			}
		}
		createRole(node, oldSort, contextImpl);
		
	}	
	
	private void createRole(CoreNode node, int oldSort, PasteContextImpl contextImpl) throws PasteException{
		CoreNode master = node.getSession().getExpectedNode("/defs/core/roles/role");
		// The new role is a copy of the role template, created under the roles container with
		// referenceName as its name.
		CoreNode role = master.clone(node, referenceName);
		// Only synchronisation records an audit entry; a plain paste does not.
		if (contextImpl instanceof SyncContextImpl){
			((SyncContextImpl)contextImpl).auditChange("Added new role " + referenceName, role);
		}
		if (oldSort != -1)
			role.setSort(oldSort);
		dispNames.paste(contextImpl, role);
		try {
			role.evalAndSet("domain_role", domain_role);
			CoreNode infoNode = node.getSession().getExpectedNode("/trees/config/privileges/privilegelist");
			
			if (keys != null){
				if(ProxyRoles.trace.general)
					ProxyRoles.trace.info("Doing paste of " + keys.length  + 
							" privileges for " + referenceName);
				CoreNode privList = role.getChild("privilegelist");
				for(int i = 0 ; i < keys.length ; i++){
					// These two keys get nodes with fixed reference names instead of being looked
					// up in the privilege catalogue.
					if(keys[i] == PrivilegeSet.VIEW_ADMINISTRATOR_ONLY){
						createBooleanNode(privList, "view_administrator_only", PrivilegeSet.VIEW_ADMINISTRATOR_ONLY);
					} else if(keys[i] == PrivilegeSet.FUNC_MAINTAIN_SECURITY){
						createBooleanNode(privList, "func_maintain_security", PrivilegeSet.FUNC_MAINTAIN_SECURITY);
					} else {
						// Any other key is resolved by its KEY attribute in the catalogue. An
						// unknown key is reported as a problem and dropped, and the paste
						// continues with the next key.
						try {
							CoreNode node2 = infoNode.getChildByAttribute(CoreNode.KEY, 
									Integer.toString(keys[i]));
							String refName = node2.getReferenceName();
							createBooleanNode(privList, refName, keys[i]);
						} catch (CoreNotFoundException e){
							String msg = "Did not find key " + keys[i] + 
								" in XML, dropping this privilege for " +
								referenceName;
							if(trace.general)
								trace.error(msg, e);
							contextImpl.problemFound(ProxyConflictConstant.PRIVILEGE_KEY_NOT_FOUND,
												     privList, msg);
						}
					}
				}
			}
		}
		catch (CJDataValueException e){
			throw new PasteException("Error doing Roles paste: " + e.getMessage());
		}
		catch (CoreExpressionException e){
			throw new PasteException("Error doing Roles paste: " + e.getMessage());
		}
		catch (CoreNotFoundException e){
			throw new PasteException("Error doing Roles paste: " + e.getMessage());
		}
	}
	
	@Override
	protected CoreNode getAssociatedCoreNode(CoreDataSession session) throws CoreNotFoundException
	{
		return session.getExpectedNode("/trees/config/roles").getChild(referenceName);
	}
	
	/**
	 * Each privilege is stored as a child carrying the key as an attribute and "true" as its
	 * value.
	 */
	private void createBooleanNode(CoreNode parent, String referenceName, int key){
		CoreNode newNode = parent.createChild((short) 401, referenceName);
		newNode.setIntAttribute(CoreNode.KEY, key);
		newNode.setValueString("true");
		if(ProxyRoles.trace.general)
			ProxyRoles.trace.info("Created node " + newNode.toString());
		
	}
	
	@Override
	protected void sync(SyncContextImpl context, CoreNode node)
	throws PasteException
	{
		// As in paste, the role container is looked up from the session rather than taken from the
		// argument.
		node = node.getSession().getExpectedNode("/trees/config/roles");
		CoreNode infoNode = node.getSession().getExpectedNode("/trees/config/privileges/privilegelist");
		if (node.hasChild(referenceName)){
			updateRole(node, infoNode, context);
		} else {
			createRole(node, -1, context);
		}
	}
	
	private void updateRole(CoreNode node, CoreNode infoNode, SyncContextImpl context) throws PasteException{
		try {
			CoreNode role = node.getChild(referenceName);
			// Boolean.valueOf yields true only for "true" in any case, so a null or other
			// domain_role counts as false. A type mismatch aborts the whole sync.
			if (!isRoleOfType(role, Boolean.valueOf(domain_role))){
				throw new PasteException("Can't synchronize role " + referenceName + ": types don't match");
			}
			CoreNode privListNode = role.getChild("privilegelist");
			// The first pass deletes stale privileges and marks kept keys as -8; the second adds
			// whatever is unmarked. For example, an existing {5, 7} with keys {7, 9} deletes 5,
			// turns keys into {-8, 9} and adds 9.
			List privs = privListNode.getSortedChildren();
			Iterator it = privs.iterator();
			while(it.hasNext()){
				CoreNode privNode = (CoreNode) it.next();
				resolvePrivilege(privNode);
			}
			if (keys != null){
				for(int i = 0; i < keys.length; i++){
					int key = keys[i];
					// -8 marks keys already present on the existing role
					if (key == -8){
						continue;
					}
					addPrivilege(privListNode, key, infoNode);
				}
			}
			
			context.auditChange("Updated role " + referenceName, role);
		}
		catch(CoreNotFoundException e){
			String msg = "Error doing Roles Sync for role " + referenceName;
			trace.error(msg, e);
			throw new PasteException(msg + ": " + e.getMessage());
		}
		catch(CoreDatabaseException e){
			String msg = "Role Sync: Exception deleting existing node: ";
			trace.error(msg, e);
			throw new PasteException(msg + e.getMessage());
		}
	}
	
	private boolean isRoleOfType(CoreNode role, boolean isLocal) throws CoreNotFoundException {
		CoreNode domainRole = role.getChild("domain_role");
		return domainRole.getBooleanAttribute(CoreNode.VALUE) == isLocal;
	}
	
	/**
	 * Deletes privNode unless its key is in keys; on a match that entry is overwritten so
	 * updateRole will not add it again. With duplicate keys only the first match is marked, so the
	 * repeat is added as a new node.
	 */
	private void resolvePrivilege(CoreNode privNode) throws CoreDatabaseException{
		boolean keyFound = false;
		if (keys != null){
			int myKey = privNode.getIntAttribute(CoreNode.KEY);
			for(int i = 0 ; i < keys.length ; i++){
				if(myKey == keys[i]){
					keyFound = true;
					keys[i] = -8;
					break;
				}
			}
		}
		if (!keyFound)
			privNode.delete();
	}
	
	/**
	 * Unlike paste, an unknown key throws CoreNotFoundException, and updateRole turns that into a
	 * PasteException that ends the sync.
	 */
	private void addPrivilege(CoreNode privList, int key, CoreNode infoNode) throws CoreNotFoundException{
		if (key == PrivilegeSet.VIEW_ADMINISTRATOR_ONLY){
			createBooleanNode(privList, "view_administrator_only", PrivilegeSet.VIEW_ADMINISTRATOR_ONLY);
			return;
		} else if (key == PrivilegeSet.FUNC_MAINTAIN_SECURITY){
			createBooleanNode(privList, "func_maintain_security", PrivilegeSet.FUNC_MAINTAIN_SECURITY);
			return;
		}
		CoreNode node = infoNode.getChildByAttribute(CoreNode.KEY, String.valueOf(key));
		String refName = node.getReferenceName();
		createBooleanNode(privList, refName, key);
	}

	@Override
	public String getXmlElementName()
	{
		return xmlElementNames[0];
	}

	@Override
	protected void toXmlElement(Element baseElem)
	{
		super.toXmlElement(baseElem);
		// These attribute names must match the ones fromXmlElement reads.
		baseElem.setAttribute("reference-name", referenceName);
		dispNames.toXmlElement(baseElem);
		baseElem.setAttribute("is-domain-role", domain_role);
		// With no keys, no PRIVILEGE-KEY children are written, and reading the element back leaves
		// keys unset.
		if (keys == null)
			return;
		if(ProxyRoles.trace.general)
			ProxyRoles.trace.info("Creating XML for " + referenceName + 
					". Contains " + keys.length + " privilege keys.");
		for (int i = 0; i < keys.length; i++){
			int value = keys[i];
			JDomHelper.addChildWithText(baseElem, "PRIVILEGE-KEY", 
					Integer.toString(value));
		}
	}

	@Override
	protected void fromXmlElement(Element baseElem) throws XMLInputException
	{
		super.fromXmlElement(baseElem);
		referenceName   = baseElem.getAttributeValue("reference-name");
		dispNames = DisplayNames.fromXmlElement(baseElem);
		domain_role = baseElem.getAttributeValue("is-domain-role");		
		// Each PRIVILEGE-KEY text must be a decimal integer, or Integer.parseInt throws
		// NumberFormatException. With no such children, keys keeps whatever value it already had.
		List privKeys = baseElem.getChildren("PRIVILEGE-KEY");
		if(privKeys.size() > 0){
			if(ProxyRoles.trace.general)
				ProxyRoles.trace.info("Reading XML for " + referenceName + 
						". Contains " + privKeys.size() + " privilege keys.");
			keys = new int[privKeys.size()];
			int i = 0;
			for(Iterator it = privKeys.iterator() ; it.hasNext() ;){
				Element privilege_key = (Element) it.next();
				String keyVal = privilege_key.getTextTrim();
				keys[i++] = Integer.parseInt(keyVal.toString());
			}
		} else {
			if(ProxyRoles.trace.general)
				ProxyRoles.trace.info("Node " + referenceName + " contains no privilege keys.");
		}
	}
	
	static final String[] xmlElementNames = new String[] {"ROLE"};
}
