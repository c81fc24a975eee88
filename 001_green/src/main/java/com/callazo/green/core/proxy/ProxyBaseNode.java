/*
 * Base for proxies of tree nodes. It captures a core node and its filtered subtree into an
 * in-memory proxy tree, and recreates that tree under a new parent by cloning a template node per
 * proxy. It can also merge into existing nodes and write or read the tree as XML. Copy, paste and
 * XML all recurse through children, and subclasses add their own fields via copyFrom, applyValues
 * and the two-argument XML methods.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeTypeSort;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class ProxyBaseNode extends ProxyObject
{
	protected ProxyBaseNode parent;
	protected List children = new ArrayList(0);
	protected String refName;
	private DisplayNames dispNames;
	private String notations;

	void addChild(ProxyObject child)
	{
		children.add(child);
		if (child instanceof ProxyBaseNode)
			((ProxyBaseNode) child).parent = this;
	}

	public List getChildren()
	{
		return children;
	}

	public String getBaseNodePath()
	{
		// Joins reference names from the root down: a root "site" with child "floor1" gives
		// "site/floor1".
		if (parent != null)
			return parent.getBaseNodePath() + "/" + refName;
		else
			return refName;
	}

	public String getRefName()
	{
		return refName;
	}

	public String getDisplayName(String locale)
	{
		return (dispNames == null) ? null : dispNames.findValue(locale);
	}

	List getAllGlobalRefNames()
	{
		List list = new ArrayList();
		getAllGlobalRefNamesHelper(list);
		return list;
	}

	private void getAllGlobalRefNamesHelper(List list)
	{
		if (RefName.isGlobal(refName))
			list.add(refName);

		// Assumes every child is a ProxyBaseNode; any other child type makes the cast throw.
		for (int i=0 ; i < children.size() ; i++)
		{
			ProxyBaseNode child = (ProxyBaseNode) children.get(i);
			child.getAllGlobalRefNamesHelper(list);
		}
	}

	protected final void copy(CopyContextImpl context, CoreNode target) throws CopyException
	{
		context.checkCancelled();
		// Own fields are copied before the children. Only children the context's filter lets
		// through are copied, each into a proxy of the type the factory picks.
		copyFrom(context, target);
		Iterator iter = context.filterCoreNodes(target).iterator();
		while (iter.hasNext())
		{
			CoreNode childNode = (CoreNode) iter.next();
			ProxyObject child = ProxyFactory.createProxy(childNode);
			child.copy(context, childNode);
			addChild(child);
		}
	}

	protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
	{
		refName = targetNode.getReferenceName();
		notations = targetNode.getAttribute(CoreNode.NOTATIONS);
		dispNames = DisplayNames.copy(context, targetNode);
	}

	protected final void paste(PasteContextImpl context, CoreNode parent) throws PasteException
	{
		context.checkCancelled();
		String oldRef = getRefName();
		// A null answer from the context means the original reference name is kept; oldRef itself
		// must be non-null for the comparison below.
		String useRef = context.getNewRefName(this, oldRef);
		if (useRef == null)
			useRef = oldRef;
		CoreNode newNode = create(context, parent, useRef);
		// A null node from create skips this proxy and its whole subtree.
		if (newNode == null)
			return;
		// Reported against the new node, so a renaming conflict is only raised once the node
		// exists.
		if (!oldRef.equals(useRef))
			context.conflictFound(ProxyConflictConstant.REFERENCE_NAME, newNode, oldRef, useRef);
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			ProxyObject childProxy = (ProxyObject) iter.next();
			childProxy.paste(context, newNode);
		}
		// Runs after all children are pasted, so sorting sees the full child list.
		createComplete(context, newNode);
	}

	protected CoreNode create(PasteContextImpl context, CoreNode parentNode, String newRef)
		throws PasteException
	{
		// The template path comes from the subclass, and values are applied to the fresh clone
		// before any child is pasted under it.
		CoreNode master = parentNode.getSession().getExpectedNode(getCloneSource());
		CoreNode newNode = master.clone(parentNode, newRef);
		applyValues(context, newNode);
		return newNode;
	}

	protected abstract String getCloneSource();

	protected void merge(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException
	{
		Iterator iter = getChildren().iterator();
		while (iter.hasNext())
		{
			ProxyBaseNode child = (ProxyBaseNode) iter.next();
			// With the default findMergeTarget returning null, every child is pasted as new;
			// subclasses that find a matching node recurse into it instead.
			CoreNode nextTarget = child.findMergeTarget(contextImpl, targetNode);
			if (nextTarget == null)
			{
				child.paste(contextImpl, targetNode);
			}
			else
			{
				child.merge(contextImpl, nextTarget);
			}
		}
	}

	protected CoreNode findMergeTarget(PasteContextImpl contextImpl, CoreNode parent)
	{
		return null;
	}

	protected void applyValues(PasteContextImpl contextImpl, CoreNode targetNode) throws PasteException
	{
		if (dispNames != null)
			dispNames.paste(contextImpl, targetNode);
		try
		{
			if (notations != null)
				targetNode.setAttribute(CoreNode.NOTATIONS, notations);
		}
		catch (CJDataValueException e)
		{
			// Only the message is carried over to the PasteException, not the cause.
			throw new PasteException(e.getMessage());
		}
	}

	protected void createComplete(PasteContextImpl context, CoreNode targetNode) throws PasteException
	{
		if (NodeTypeSort.parentHasSorting(targetNode))
			NodeTypeSort.sortMyChildren(targetNode);
	}
	// XML methods

	protected final void toXmlElement(Element elem)
	{
		super.toXmlElement(elem);
		// Parameters go into a child named after the element plus "-PARAMETERS", such as
		// "AREA-PARAMETERS"; it is dropped when the subclass writes nothing into it.
		Element paramElem = JDomHelper.addChild(elem, elem.getName() + "-PARAMETERS");
		toXmlElement(elem, paramElem);
		if (paramElem.getContent().isEmpty())
			paramElem.detach();
		Iterator it = children.iterator();
		while (it.hasNext())
		{
			ProxyObject proxyChild = (ProxyObject) it.next();
			Element elemChild = createToXmlElement(proxyChild);
			elem.addContent(elemChild);
		}
	}

	protected final void fromXmlElement(Element elem) throws XMLInputException
	{
		super.fromXmlElement(elem);
		Element paramElem = elem.getChild(elem.getName() + "-PARAMETERS");
		fromXmlElement(elem, paramElem);
		// Every child element other than the parameters one is read as a child proxy, in document
		// order.
		Iterator it = elem.getChildren().iterator();
		while (it.hasNext())
		{
			Element elemChild = (Element) it.next();
			if (elemChild != paramElem)
			{
				ProxyObject proxy = createFromXmlElement(elemChild);
				addChild(proxy);
			}
		}
	}

	protected void toXmlElement(Element baseElem, Element paramElem)
	{
		baseElem.setAttribute("reference-name", refName);
		if (notations != null)
			JDomHelper.addChildWithText(paramElem, "NOTATIONS", notations);
		if (dispNames != null)
			dispNames.toXmlElement(paramElem);
	}

	protected void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
	{
		refName = baseElem.getAttributeValue("reference-name");
		if (paramElem != null)
		{
			notations = paramElem.getChildTextTrim("NOTATIONS");
			dispNames = DisplayNames.fromXmlElement(paramElem);
		}
	}
}
