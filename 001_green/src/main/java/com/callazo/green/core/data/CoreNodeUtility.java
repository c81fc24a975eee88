package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.hierserv.HSUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *	Statics which support node creation/manipulation.
 */
public abstract class CoreNodeUtility
	implements CoreNodeConstants
	{
	private static final CJTrace trace = new CJTrace(CoreNodeUtility.class);


	/**
	 * Sort a list of nodes into ascending sort order.
	 * Results returned in original list object
	 *
	 * @param	nodes - - List of CoreNode objects.
	 * @return	List - sorted node list returned in original list object
	 */
	public static List<CoreNode> sort(List<CoreNode> nodes)
		{
		// All sort helpers sort the given list in place and return the same object.
		Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("int", CoreNodeConstants.SORT));
		return nodes;
		}

	/**
	 * Sort a list of nodes according to presentation requirements.
	 * Results returned in original list object
	 *
	 * @param	nodes - - List of CoreNode objects.
	 * @return	List - sorted node list returned in original list object
	 */
	public static List<CoreNode> sortForPresentation(List<CoreNode> nodes)
		{
		Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("PRESENTATION"));
		return nodes;
		}

	/**
	 * Sort a list of nodes into ascending order based on attribute value.
	 * Results returned in original list object.
	 *
	 * @param	nodes - - List of CoreNode objects.
	 * @param	attr	- attribute to sort on.
	 * @return	List - sorted node list returned in original list object
	 */
	public static List<CoreNode> sortByAttribute(List<CoreNode> nodes, NodeAttribute attr)
		{
		Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("string", attr));
		return nodes;
		}

	/**
	 * Sort a list of nodes into ascending order based on expression value.
	 * Results returned in original list object.
	 *
	 * @param	nodes - - List of CoreNode objects.
	 * @param	expression	- expression to sort on.
	 * @return	List - sorted node list returned in original list object
	 */
	public static List<CoreNode> sortByExpression(List<CoreNode> nodes, String expression)
		{
		Collections.sort(nodes, ComparatorFactory.getInstance().getComparator("expression", expression));
		return nodes;
		}


	/**
	 * Remove any nodes in a list which do not have the specified attribute.
	 *
	 * @param   list - -list of CoreNodes
	 * @param   attr	- attribute to test on
	 * @return	List - List(CoreNode) of nodes with specified attribute.
	 */
	public static List<CoreNode> filterByHasAttribute(List<CoreNode> list, NodeAttribute attr)
		{
		// The list is changed in place; nodes lacking attr are removed.
		if (list.size() == 0)
			return list;

		Iterator<CoreNode> iter = list.iterator();
		while (iter.hasNext())
			{
			CoreNode node = iter.next();
			if (node.getAttribute(attr) == null)
				{
				iter.remove();
				}
			}
		return list;
		}

	/**
	 * Remove any nodes in a list which do not have the specified attribute value.
	 *
	 * @param   list - -list of CoreNodes
	 * @param   attr	- attribute to test on
	 * @param	testVal - value to test for, null is allowed
	 * @param	ignoreCase - true if case should be ignored
	 * @return	List - List(CoreNode) of nodes with specified attribute.
	 */
	public static List<CoreNode> filterByAttribute(List<CoreNode> list, NodeAttribute attr, String testVal, boolean ignoreCase)
		{
		if (list.size() == 0)
			return list;

		Iterator<CoreNode> iter = list.iterator();
		while (iter.hasNext())
			{
			CoreNode node = iter.next();
			String attrVal = node.getAttribute(attr);
			boolean match;
			// A null attribute matches only a null testVal, and a non-null value never matches
			// null; matching nodes stay in the list in place.
			if (attrVal == null)
				match = testVal == null;
			else
				{
				if (ignoreCase)
					match = attrVal.equalsIgnoreCase(testVal);
				else
					match = attrVal.equals(testVal);
				}
			if (!match)
				{
				iter.remove();
				}
			}
		return list;
		}

	/**
	 * Determine the hierarchical level of a branch leaf from the root node.
	 * Also take into account hank model tree structure.
	 *
	 *
	 * @param	locationDbid	- the dbid for the location of the lead node.
	 * @return int - location level.
	 */
	public static int getLevelFromTreeRoot(long locationDbid)
		{
		// Falls back to 1 when the node cannot be loaded; the temporary session is closed on every
		// path.
		int level = 1;
		CoreDataSession tmpSession = null;
		try
			{
			tmpSession = CoreDataSession.open();
			CoreNode node = tmpSession.getNode(Long.valueOf(locationDbid));
			level = getLevelFromTreeRoot(node);
			}
		catch (CoreDatabaseException e)
			{
			if (trace.general)
				trace.error("getLevelFromTreeRoot: Unable to find level :", e);
			}
		finally
			{
			if (tmpSession != null)
				tmpSession.close();
			}
		return level;
		}

	/**
	 * Determine the hierarchical level of a branch leaf from the root node.
	 * Also take into account hank model tree structure.
	 *
	 * @param	node - - the lead node.
	 * @return int - location level.
	 */
	public static int getLevelFromTreeRoot(CoreNode node)
		{
		int level = 1;
		while (!TreeType.isTreeRoot(node))
			{
			level++;
			node = node.getParent();
			if (node.isRootNode())
				{
				level = 1;
				break;
				}
			}
		return level;
		}

	/**
	 * Determine the real geo root from any node.
	 * We can do this using the dbid for the root.
	 *
	 * @param	locationDbid	- the dbid for the location of the lead node.
	 * @return boolean - true if the dbid is a real geo root
	 */
	public static boolean isGeoRoot(long locationDbid)
		{
		return locationDbid == HSUtil.getRealRootDbid();
		}

	/**
	 * Copy a CoreNode, creating a new CoreNode of the same nodeType,
	 * and having the same attributes as the source, but with a different
	 * sort number.
	 *
	 * @param	cloneSrc - - source node to be copied
	 * @param	parent - - node to which resulting copy will be added as a child
	 * @return CoreNode - resulting copy
	 */
	public static CoreNode cloneCoreNode(CoreNode cloneSrc, CoreNode parent)
		{
		return cloneWorker(cloneSrc, parent, null, true, null, false);
		}

	/**
	 * Copy a CoreNode, creating a new CoreNode of the same nodeType,
	 * and having the same attributes as the source, but with a different
	 * sort number and the supplied reference name.
	 *
	 * @param	cloneSrc - - source node to be copied
	 * @param	parent - - node to which resulting copy will be added as a child
	 * @param	newRefName - the reference name given to the resulting copy
	 * @return CoreNode - resulting copy
	 */
	public static CoreNode cloneCoreNode(CoreNode cloneSrc, CoreNode parent, String newRefName)
		{
		return cloneWorker(cloneSrc, parent, newRefName, true, null, false);
		}

	/**
	 * Copy a CoreNode, creating a new CoreNode of the same nodeType,
	 * and having the same attributes as the source, but with a different
	 * sort number.
	 *
	 * @param	cloneSrc - - source node to be copied
	 * @param	parent - - node to which resulting copy will be added as a child
	 * @param	isTempNotification - causes return of notification for new node if true
	 * @return CoreNode - resulting copy
	 */
	public static CoreNode cloneCoreNode(CoreNode cloneSrc, CoreNode parent, boolean isTempNotification)
		{
		return cloneWorker(cloneSrc, parent, null, true, null, isTempNotification);
		}

	private final static class CloneTreeWalker extends TwoTreeWalker
		{
		public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
			{
			// Absent nodes in the link tree are neither added nor merged.
			if (!node.getIsAbsent())
				{
				CoreNode newNode = cloneCoreNode(node, targetParent);
				if (newNode != null)
					newNode.setSort(targetParent.getNextSortNumber(newNode));
				}
			}

		public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
			{
			if (!sourceNode.getIsAbsent())
				{
				mergeNodeData(targetNode, null, sourceNode, null, null);
				return targetNode;
				}
			return null;
			}
		}

	private static CoreNode findCorrespondingDefChild(CoreNode defNode, CoreNode instChild) throws CoreNotFoundException
		{
		return defNode.getChild(instChild.getReferenceName());
		}

	/**
	 * Returns null when the definition master, definition parent or matching child cannot be
	 * found; the caller then treats the new node as a delta blob child. It must not be called with
	 * a parent that is not a delta master, delta child or delta blob child.
	 */
	private static CoreNode getDeltaDefChild(CoreNode parent, CoreNode newDeltaNode, CoreNode deltaMaster)
		{
		if ((!parent.getIsDeltaMaster()) && (!parent.getIsDeltaChild()) && (!parent.getIsDeltaBlobChild()))
			throw new IllegalArgumentException("Cannot call method with a non-delta parent.");

		try
			{
			CoreNode defMaster = parent.getSession().findDefNodeForDeltaMaster(deltaMaster);	// master def child of parent def
			CoreNode defParent;
			if (parent.getIsDeltaMaster())
				defParent = defMaster;
			else
				defParent = parent.getSession().findDefNodeForDeltaNode(parent, defMaster);
			return findCorrespondingDefChild(defParent, newDeltaNode);
			}
		catch(CoreNotFoundException e)
			{
			return null;
			}
		}

	/**
	 * Create the root node for a geo or hank tree.
	 *
	 * @param   session - - the session to bind resulting node to.
	 * @param	referenceName - reference name of root node, may be null
	 * @param	displayName - display name of root node, may be null
	 * @return	CoreNode
	 */
	public static CoreNode createRootNode(CoreDataSession session, String referenceName, String displayName)
		{
		session.checkHealth();					// verify requesting session is healthy
		session.checkNotReadOnly();
		DbNodeData dnd = new DbNodeData();
		// root node type
		dnd.setShort(CoreNodeConstants.NODE_TYPE, (short) 1);

		BaseNode rootNode = session.getNodeFactory().createNode(dnd);
		rootNode.setNewlyCreated(true);
		rootNode.getDbNodeData().setLong(CoreNodeConstants.DBID, 1L);
		if (referenceName != null)
			rootNode.getDbNodeData().setString(CoreNodeConstants.REFERENCE_NAME, referenceName);
		if (displayName != null)
			rootNode.getDbNodeData().setString(CoreNodeConstants.DISPLAY_NAME, displayName);

		rootNode.session = session;
		session.registerNewRoot(rootNode);
		return rootNode;
		}

	/**
	 * Create the skeletal structure for a child node.
	 * Note: Root-level children must have sort parent dbid set appropriately before calling this method.
	 *
	 * @param	parent - the new node's parent.
	 * @param	data - the DbNodeData to attach to resulting node
	 * @param	sort - sort number for the node or -1 for standard 'top of list' sort.
	 * @param	xmlOnly - true if resulting node is xml only (may have no children)
	 * @param	isTempNotification - return notification set for new node if true
	 * @return CoreNode - the newly created nodev.
	 */
	static BaseNode createCoreNode(CoreNode parent, DbNodeData data, int sort, boolean xmlOnly, boolean isTempNotification)
		{
		// The lock is taken before the sort number is computed, so two children added under the
		// same parent cannot be given the same next sort number.
		BaseNode baseParent = (BaseNode) parent;
		baseParent.lockNodeForCreateChild();						// serialize adding of children under a node

		BaseNode newNode = baseParent.session.getNodeFactory().createNode(data);
		data.setLong(CoreNode.PARENT_DBID, parent.getDbid());
		newNode.parent = baseParent;
		// A sort of -1 asks the parent for the next free number; any other value is used as is.
		data.setInt(CoreNode.SORT, (sort == -1 ? parent.getNextSortNumber(newNode) : sort));
		setDbidAndFlags(newNode, parent, xmlOnly);

		baseParent.addToListOfChildren(newNode);

		// Keeps the parent's CHILDREN_CATS as the OR of its children's categories, but only on
		// parents that maintain it.
		if (baseParent.hasChildrenCats())	// only if maintaining category info on parent node
			baseParent.setChildrenCats(parent.getChildrenCats() | newNode.getCategories());// update parent's CHILDREN_CATS attribute
		newNode.setHasUserChangedValue(true);			// make sure creation text flags as changed

		baseParent.session.registerNewCoreNode(newNode, isTempNotification); // do creation operations & add to affected nodes table

		return newNode;
		}

	/*
	 *	Set the dbid and category flags for a newly created node.
	 *	The changes to be made depend on the status of the node
	 *	and its destination parent.  The new node
	 *	may be a blob/delta master or a blob/delta child.
	 */
	private static void setDbidAndFlags(CoreNode newNode, CoreNode parent, boolean xmlOnly)
		{
		BaseNode baseNewNode = (BaseNode) newNode;
		DbNodeData newDBD = baseNewNode.getDbNodeData();

		baseNewNode.setNewlyCreated(true);
		baseNewNode.setIsXMLOnlyNode(false);
		// propogate IS_NOT_AUDITED down tree
		if (parent.getFlag(CoreNode.IS_NOT_AUDITED))
			newDBD.setFlag(CoreNode.IS_NOT_AUDITED, true);
		if (parent.getFlag(CoreNode.IS_TREE_CHANGE_OBSERVER))	// inherits observers of parent
			newDBD.setFlag(CoreNode.IS_TREE_CHANGE_OBSERVER, true);

		// set dbid stuff
		if (xmlOnly)
			{
			baseNewNode.setIsXMLOnlyNode(true);								// xml only is anything created under an xml only location
			newDBD.setLong(CoreNodeConstants.DBID, CoreDbid.getNewTransientDbid());
			}
		else if (parent.getHasTempChildrenOnly())
			{
			newDBD.setFlag(CoreNode.HAS_TEMP_CHILDREN_ONLY, true);	// children of temp parent must also be temp
			newDBD.setLong(CoreNodeConstants.DBID, CoreDbid.getNewTransientDbid());
			}
		else if (parent.getIsDeltaMaster() || parent.getIsDeltaChild())
			{
			// Under a delta parent, a child that matches a definition node by reference name gets
			// a dbid computed from that definition and the delta master; a child with no
			// definition counterpart is stored as a delta blob child.
			CoreNode deltaMaster = ((BaseNode)parent).getDeltaMaster();	// get delta master for new child node and
			CoreNode defChild = getDeltaDefChild(parent, baseNewNode, deltaMaster);// definition node which corresponds to newNode ...
			if (defChild != null)																// def node found
				{
				newDBD.setFlag(CoreNode.IS_DELTA_CHILD, true);
				newDBD.setLong(CoreNodeConstants.DBID, CoreDbid.getComputedDbidForNewMaster(defChild, deltaMaster));
				}
			else																	// definition node not found
				{
				newDBD.setFlag(CoreNode.IS_DELTA_BLOB_CHILD, true);
				newDBD.setLong(CoreNodeConstants.DBID, CoreDbid.getNewBlobDbid(deltaMaster));
				}
			}
		else if (parent.getIsBlobMaster() || parent.getIsBlobChild())
			{
			newDBD.setFlag(CoreNode.IS_BLOB_CHILD, true);
			CoreNode blobMaster = ((BaseNode)parent).getBlobMaster();
			newDBD.setLong(CoreNodeConstants.DBID, CoreDbid.getNewBlobDbid(blobMaster));
			}
		else if (parent.getIsDeltaBlobChild())
			{
			newDBD.setFlag(CoreNode.IS_DELTA_BLOB_CHILD, true);
			CoreNode deltaMaster = ((BaseNode)parent).getDeltaMaster();
			newDBD.setLong(CoreNodeConstants.DBID, CoreDbid.getNewBlobDbid(deltaMaster));
			}
		else
			{
			newDBD.setLong(CoreNodeConstants.DBID, CoreDbid.getNewDbid());
			}

		// calculate flags for new child node
		if (newDBD.getFlag(CoreNode.IS_BLOB_CHILD) || newDBD.getFlag(CoreNode.IS_DELTA_BLOB_CHILD)
									|| newDBD.getFlag(CoreNode.IS_DELTA_CHILD))				// blob/delta child?
			{
			newDBD.setFlag(CoreNode.IS_BLOB_MASTER, false);									// yes, not master
			newDBD.setFlag(CoreNode.IS_DELTA_MASTER, false);
			}
		else if (!baseNewNode.getIsXMLOnlyNode())
			{
			if (baseNewNode.isInCategory(131072))							// no, is it blob master?
				newDBD.setFlag(CoreNode.IS_BLOB_MASTER, true);
			else if (baseNewNode.isInCategory(262144))				// no, is it delta master?
				newDBD.setFlag(CoreNode.IS_DELTA_MASTER, true);
			}

		// Only delta masters keep HAS_CHILDREN as set; every other new node starts childless, and
		// a persistent one is marked as already holding all its children so that nothing is
		// fetched from the store.
		if (baseNewNode.getIsDeltaMaster() == false)
			{
			newDBD.setFlag(CoreNode.HAS_CHILDREN, false);
			if (xmlOnly == false)						// if not xml tree, new node has all children (none so far)
				baseNewNode.setHasAllChildren(true);
			}
		}

	/**
	 * Clones a list of nodes, adding them each as a child of parent.
	 * Each sort value will be incremented with first remaining unused.
	 * The new nodes will occur after pre-existing children of parent.
	 *
	 * @param	parent - - parent node for clones
	 * @param	cloneSrces - list containing nodes to be cloned.
	 */
	public static void cloneListAsChildren(CoreNode parent, List<CoreNode> cloneSrces)
		{
		Iterator<CoreNode> it = cloneSrces.iterator();
		while (it.hasNext())
			{
			CoreNode cloneChild = it.next();
			cloneChild.clone(parent);
			}
		}

	/**
	 * Make a deep clone of the supplied node, parenting it to the supplied
	 * parent node.  The supplied node may have a tree hierarchy of xml only
	 * nodes hung below it and the clone should match the original.
	 *
	 * @param	cloneSrc - - node to be cloned
	 * @param   parent - - parent for the deep clone of cloneSrc
	 */
	public static CoreNode cloneTempTree(CoreNode cloneSrc, CoreNode parent)
		{
		return cloneTempTreeHelper(cloneSrc, parent, -1);
		}


	private static CoreNode cloneTempTreeHelper(CoreNode cloneSrc, CoreNode parent, int nextSort)
		{
		if (trace.detail) trace.info("cloning " + cloneSrc.toString() + " under " + parent.toString());

		DbNodeData cloneSrcDBD = cloneSrc.getDbNodeData();
		DbNodeData cloneDBD = (DbNodeData) cloneSrcDBD.clone();
		boolean readOnly = parent.getIsXMLOnlyNode();
		BaseNode cloneNode = createCoreNode(parent, cloneDBD, nextSort, readOnly, false);	// sort value updated for new child node
		cloneNode.cloned();

		if (cloneSrc.hasChildren())
			{
			List<CoreNode> cloneSrcChildren = cloneSrc.getChildren();
			cloneNode.children = cloneNode.createNodeList(cloneSrcChildren.size());
			cloneNode.setHasAllChildren(true);	//no need to go to session to load children
			int sort = 0;
			Iterator<CoreNode> it = cloneSrcChildren.iterator();
			while (it.hasNext())
				{
				CoreNode child = it.next();
				cloneTempTreeHelper(child, cloneNode, sort++);
				}
			}
		return cloneNode;
		}

	// simple sort counter, to add a counter to a parameter passed by reference
	private static class SortCounter
		{
		private int nextSortVal = 0;
		SortCounter(int initVal)
			{
			this.nextSortVal = initVal;
			}
		int nextSort()
			{
			return this.nextSortVal++;
			}
		}

	private static CoreNode cloneWorker(CoreNode cloneSrc, CoreNode parent, String newRefName, boolean ignoreAbsentNodes, NodeSelector selector, boolean isTempNotification)
		{
		// Clones are numbered from the parent's next free sort number, and the shared counter
		// keeps siblings produced by a CLONEC expansion in consecutive order.
		SortCounter counter = new SortCounter(parent.getNextSortNumber(null));
		return cloneHelper(cloneSrc, parent, newRefName, counter, ignoreAbsentNodes, selector, isTempNotification);
		}

	// Clones cloneSrc under parent.  CLONE nodes are followed to their target,
	// CLONEC nodes cause the children of their target to be cloned instead.
	private static CoreNode cloneHelper(CoreNode cloneSrc, CoreNode parent, String newRefName, SortCounter sortCounter, boolean ignoreAbsentNodes, NodeSelector selector, boolean isTempNotification)
		{
		if (trace.detail) trace.info("cloning " + cloneSrc.toString() + " under " + parent.toString());

		List<CoreNode> cloneNodes = null;
		// An absent source is skipped only when ignoreAbsentNodes is false; the public clone entry
		// points pass true, so a top-level absent node is still cloned with its absence cleared,
		// while absent descendants are dropped.
		if (cloneSrc.getIsAbsent() && ignoreAbsentNodes == false)
			{
			if (trace.verbose)
				trace.info("skipping 'absent' clone source " + cloneSrc.toString());

			return null;	// signal caller to ignore this clone
			}
		if (newRefName == null)
			newRefName = cloneSrc.getReferenceName();					// take default from clone source

		// verify new reference name is valid
		try
			{
			RefName.validate(newRefName);
			}
		catch(CJDataValueException ex)
			{
			String msg = "Failed to clone node with reference name " + newRefName + " for parent " + parent + "Reason: " + ex.getMessage();
			if (trace.general)
				trace.error(msg, ex);
			throw new CJRuntimeException(msg);
			}

		// now try to clone it
		if (cloneSrc.getNodeType() == 38)							// if clone source is link to children, we are really cloning children's target
			{
			if (trace.verbose)
				trace.info("cloning children of CLONEC " + cloneSrc.toString());
			CoreNode target;	// lint
			try
				{
				// determine where on earth we're cloning from
				target = cloneSrc.getCoreNodeAttribute(CoreNode.TARGET);				// src is a clone, find target of clone
				}
			catch(CJException ex)
				{
				if (trace.general)
					trace.error("TARGET for " + cloneSrc.toString() + " not found: ", ex);
				parent.getSession().logError(ErrorNumber.INTERNAL_ERROR, "Cannot find clone target for \"" + cloneSrc.toString() + "\": " + ex);
				return null;
				}

			List<CoreNode> kids = target.getSortedChildren();
			Iterator<CoreNode> it = kids.iterator();
			while (it.hasNext())
				{
				CoreNode kid = it.next();
				if (selector != null && selector.processThisNode(kid) == false)
					continue;		// skip this one
				cloneHelper(kid, parent, null, sortCounter, false, selector, isTempNotification);		// each child gets next available sort
				}

			return null;														// there is no single node to return in this case
			}
		CoreNode useSrc;
		if (trace.verbose)
			trace.info("cloning " + cloneSrc.toString());
		useSrc = cloneSrc;
		CoreNode cloneTemp = cloneSrc;
		// Follows a chain of type 36 nodes to the final target. Each link that has children of its
		// own is put at the front of cloneNodes, so the outermost link ends up last and its
		// children are merged last. If a target is missing, the last node reached is cloned.
		while (cloneTemp.getNodeType() == 36)
			{
			if (cloneTemp.hasChildren())
				{
				if (cloneNodes == null)
					cloneNodes = new ArrayList<CoreNode>();
				cloneNodes.add(0, cloneTemp);
				}
			try
				{
				useSrc = cloneTemp = cloneTemp.getCoreNodeAttribute(CoreNode.TARGET);	// src is a clone, find target of clone
				if (trace.verbose)
					trace.info("traversing CLONE node " + cloneSrc.toString() + " to " + useSrc.toString());
				}
			catch(CJException ex)
				{
				if (trace.general)
					trace.error("TARGET for " + cloneSrc.toString() + " not found: ", ex);
				parent.getSession().logError(ErrorNumber.INTERNAL_ERROR, "Cannot find clone target for \"" + cloneSrc.toString() + "\": " + ex);
				break;
				}
			}
		BaseNode cloneNode;																			// Node created by singular clone effect
		DbNodeData cloneSrcDBD = cloneSrc.getDbNodeData();
		DbNodeData useSrcDBD = useSrc.getDbNodeData();
		DbNodeData cloneDBD = (DbNodeData) useSrcDBD.clone();
		// Absence and the child flags are cleared because the copy is a new standalone node,
		// whatever role the source played; CHILDREN_CATS restarts at 0 and is rebuilt as children
		// are added.
		cloneDBD.setFlag(CoreNode.IS_ABSENT, false);			// absence cannot be cloned
		cloneDBD.setInt(CoreNode.CHILDREN_CATS, 0);			// in case we are cloning a delta master, blob master or link node
		cloneDBD.setFlag(CoreNode.IS_BLOB_CHILD, false);		// No live children of clone meaning if src is child or master, clone is not
		cloneDBD.setFlag(CoreNode.IS_DELTA_CHILD, false);
		cloneDBD.setFlag(CoreNode.IS_DELTA_BLOB_CHILD, false);

		// When a link was followed, the copy keeps the link's own reference name, and every
		// non-db, non-primary, non-flag attribute set on the link except TARGET overrides the
		// target's value.
		if (useSrc != cloneSrc)
			{
			cloneDBD.setString(CoreNodeConstants.REFERENCE_NAME, cloneSrcDBD.getString(CoreNodeConstants.REFERENCE_NAME, null));	// clone nearly target clone!

			// try transferring attributes from clone to node created by clone
			List<NodeAttribute> srcAttrs = cloneSrcDBD.getNodeAttributes();
			Iterator<NodeAttribute> it = srcAttrs.iterator();
			while (it.hasNext())
				{
				NodeAttribute attr = it.next();
				if (!attr.isDb() && !attr.isPrimary() && !attr.isFlag() && attr != TARGET)
					{
					String val = cloneSrcDBD.getString(attr, null);
					if (val != null)
						cloneDBD.setString(attr, val);
					}
				}
			}
		if (newRefName != null)
			cloneDBD.setString(CoreNodeConstants.REFERENCE_NAME, newRefName.toLowerCase());
		boolean useSrcHasChildren = useSrc.hasChildren();
		int newSort = sortCounter.nextSort();
		// Under an XML-only node or a mount point, the copy is created XML-only and receives a
		// transient dbid.
		boolean readOnly = (parent.getIsXMLOnlyNode() || parent.getIsMountPoint());	// no clones in a read only tree, read only tree cannot be cloned
		cloneNode = createCoreNode(parent, cloneDBD, newSort, readOnly, isTempNotification);					// sort value updated for new child node
		cloneNode.cloned();

		List<CoreNode> useSrcChildrenList = null;
		int useSrcNumKids = 0;
		if (useSrcHasChildren == true)
			{
			// get list of useSrc children
			useSrcChildrenList = sort(useSrc.getSession().loadChildren(useSrc));						// get children
			useSrcNumKids = useSrcChildrenList.size();
			}
		int cloneNodeNumKids = ((cloneNodes != null) ? cloneNodes.size() : 0);
		if (useSrcNumKids + cloneNodeNumKids > 0)
			{
			//create new node list with capacity to hold all nodes
			cloneNode.children = cloneNode.createNodeList(useSrcNumKids + cloneNodeNumKids);
			cloneNode.setHasAllChildren(true);						// used to avoid unnecessary retrieval of children from persistent store
			if (useSrcNumKids > 0)
				{
				boolean useSrcChildrenDeleted = useSrc.getChildDeleted();
				// Children of the copy are numbered from 0 in the source's sort order,
				// independently of the parent's counter.
				SortCounter childCounter = new SortCounter(0);
				for (int i = 0; i < useSrcNumKids; i++)
					{
					CoreNode child = useSrcChildrenList.get(i);
					// Children pending deletion are skipped; copying them would bring them back
					// out of the deleted state.
					if (useSrcChildrenDeleted == true && child.getMarkedForDelete())	// skip pending deletion children,
						continue;															// otherwise cloning the source moves them from deletion state.
					if (selector == null || selector.processThisNode(child) == true)
						cloneHelper(child, cloneNode, null, childCounter, false, selector, isTempNotification); // sort counts from 0 to calc's sort for each child added
					}
				}
			// The children of each covering link are merged over the copied target children. Names
			// found only in the link are cloned after the existing children, and names found in
			// both have the link's data merged onto them.
			if (cloneNodeNumKids > 0)		// walkTwoTrees ensures that cloneNodes' children appear after any 'local' children
				{
				CloneTreeWalker walker = new CloneTreeWalker();	// onlyInSource clones node, nodeInBoth merges node data
				for (int i = 0; i < cloneNodeNumKids; i++)
					{
					CoreNode origCLONEnode = cloneNodes.get(i);										// clone node which immediately 'covers' this point
					walkTwoTrees(walker, origCLONEnode, cloneNode);		// merge the trees with origCLONEnode treated as different version of cloneNode
					}
				}
			}
		cloneNode.treeCloned();

		return cloneNode;												// return new node created for cloneSrc
		}

	/**
	 *	Gets the version number from the
	 *	gcp properties with the default
	 *	being the old version.
	 *	If either new or old version is not present, false is returned.
	 *
	 * @param	oldDef - old equipment definition
	 * @param	newDef - new equipment definition
	 */
	public static boolean areDefinitionsSameVersion(CoreNode oldDef, CoreNode newDef)
		{
		try
			{
			CoreNode oldGcp = oldDef.getCoreNodeAttribute(DEFINITION);
			CoreNode newGcp = newDef.getCoreNodeAttribute(DEFINITION);

			String oldVer = oldGcp.getAttribute(VERSION);
			String newVer = newGcp.getAttribute(VERSION);
			if (oldVer == null || newVer == null)
				return false;
			String oldPrefix = extractDriverPrefix(oldGcp.getReferenceName(), oldVer);
			String newPrefix = extractDriverPrefix(newGcp.getReferenceName(), newVer);
			if (trace.general)
				trace.info("old GCP version="+oldVer+" new GCP version="+newVer);
			// A definition in category 524288 never counts as the same version. The driver
			// prefixes must also match, measured as the new prefix containing the old one; the
			// version strings are then compared ignoring case.
			if (newDef.isInCategory(524288) || newPrefix.indexOf(oldPrefix) < 0)
				return false;
			return oldVer.equalsIgnoreCase(newVer);
			}
		catch (CoreNotFoundException ex)
			{
			String msg = "Gcp not found for equipment definition: ";
			CJProduct.logFault(msg, ex);
			throw new CoreIntegrityException(msg + ex.getMessage());
			}
		}

	/**
	 * Returns the part of name before the first occurrence of ver; for example, "drv12" with "12"
	 * gives "drv". If ver is absent or at position 0, the whole name is returned.
	 */
	private static String extractDriverPrefix(String name, String ver)
		{
		int verPos = name.indexOf(ver);
		if (verPos > 0)
			return name.substring(0, verPos);
		return name;
		}

	/**
	 * Override this class and pass it to walkTwoTrees.  onlyInSource,
	 * onlyInTarget, nodeInBoth, push and pop will be called by
	 * walkTwoTrees.  onlyInSource and onlyInTarget are called
	 * when the walker finds a node which is 'only in source'
	 * or 'only in target'.
	 * nodeInBoth is called when it finds nodes with the same
	 * name and same family in both source and target.
	 * nodeInBothDiffFamily is called when it finds nodes with the
	 * same name but with different families in source and target.
	 * push is called when it is about to walk a src node
	 * whose target has children and vice versa.
	 * pop is called when walking node children is done.
	 */
	public static class TwoTreeWalker
		{
		public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode sourceNode)
			{
			// do nothing
			}

		public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode targetNode)
			{
			// do nothing
			}

		public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
			{
			// do nothing
			return targetNode;
			}

		public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
			{
			// do nothing
			return null;
			}

		public void push(String refName)
			{
			// do nothing
			}

		public void pop(String refName)
			{
			// do nothing
			}
		}

	/**
	 * Walks the children of source and target together, matching them
	 * by reference name, and calls the supplied walker for each node
	 * found only in source, only in target, or in both.  Matching nodes
	 * are descended into recursively.
	 *
	 * @param	walker - callbacks invoked during the walk
	 * @param	source - root of the source tree
	 * @param	target - root of the target tree
	 */
	public static void walkTwoTrees(TwoTreeWalker walker, CoreNode source, CoreNode target)
		{
		// Both child lists are sorted by reference name in place, and the walk then works like a
		// merge join: the smaller name is reported as only in its own tree, and equal names are
		// paired.
		if (source.hasChildren() == false && target.hasChildren() == false)
			return;
		Iterator sourceIter = sortByAttribute(source.getChildren(), REFERENCE_NAME).iterator();
		Iterator targetIter = sortByAttribute(target.getChildren(), REFERENCE_NAME).iterator();
		BaseNode sourceNode = getNext(sourceIter);
		BaseNode targetNode = getNext(targetIter);

		while (targetNode != null || sourceNode != null)				// as long as all nodes on both iterators not processed
			{
			if (sourceNode == null)										// if we have processed all the source nodes
				{
				if (trace.verbose) trace.info("walkTwoTrees: found only target " + targetNode.toString());
				walker.onlyInTarget(source, target, targetNode);			// only target nodes remain
				targetNode = getNext(targetIter);							// advance down the chain of target nodes
				continue;
				}
			if (targetNode == null)										// if we have processed all the target nodes
				{
				if (trace.verbose) trace.info("walkTwoTrees: found only source " + sourceNode.toString());
				walker.onlyInSource(source, target, sourceNode);
				sourceNode = getNext(sourceIter);							// advance down the chain of source nodes
				continue;
				}

			// so we have both source and target nodes
			String sourceRef = sourceNode.getReferenceName();
			String targetRef = targetNode.getReferenceName();
			int sourceType = sourceNode.getNodeType();
			// CLONE and CLONEC nodes cannot be matched. Both checks test the source node's tree
			// type, so tree type 0 is exempt on both sides.
			if (sourceNode.getTreeType() != 0 && (sourceType == 36 || sourceType == 38))
				{
				throw new CJRuntimeException("walkTwoTrees: cannot handle CLONEs - " + sourceNode.toString());
				}
			int targetType = targetNode.getNodeType();
			if (sourceNode.getTreeType() != 0 && (targetType == 36 || targetType == 38))
				{
				throw new CJRuntimeException("walkTwoTrees: cannot handle CLONEs - " + targetNode.toString());
				}

			int strTest = sourceRef.compareTo(targetRef);								//compare reference names of source and target nodes
			if (strTest == 0)															//if reference names match, check types
				{
				CoreNode walkerResult;
				if ((sourceNode.getMergeFamily() == targetNode.getMergeFamily()))		//both same type, process as match
					{
					if (trace.verbose) trace.info("walkTwoTrees: found family match " + sourceNode.toString() + " and " + targetNode.toString());
					walkerResult = walker.nodeInBoth(source, sourceNode, target, targetNode);
					}
				else																	//different types, process as mismatch
					{
					if (trace.verbose) trace.info("walkTwoTrees: found family mismatch " + sourceNode.toString() + " and " + targetNode.toString());
					walkerResult = walker.nodeInBothDiffFamily(source, sourceNode, target, targetNode);
					}
				// A pair is descended into only when the walker returns a node and either side has
				// children; returning null prunes the branch. push and pop bracket the recursion
				// so that walker state can follow the depth.
				if (walkerResult != null && (walkerResult.hasChildren() || sourceNode.hasChildren()) )	// walk down this branch if needed
					{
					walker.push(sourceRef);
					walkTwoTrees(walker, sourceNode, walkerResult);
					walker.pop(sourceRef);
					}
				// now iterate next node on both source and target
				sourceNode = getNext(sourceIter);
				targetNode = getNext(targetIter);
				}
			else if (strTest < 0)														// so sourceNode is not in target, is it going to be in target?
				{
				if (trace.verbose) trace.info("walkTwoTrees: found only source " + sourceNode.toString());
				walker.onlyInSource(source, target, sourceNode);
				sourceNode = getNext(sourceIter);
				}
			else // strTest > 0															// so targetNode is not in source, is it going to be in source?
				{
				if (trace.verbose) trace.info("walkTwoTrees: found only target" + targetNode.toString());
				walker.onlyInTarget(source, target, targetNode);
				targetNode = getNext(targetIter);
				}
			}
		}


	private static BaseNode getNext(Iterator iter)
		{
		return iter.hasNext() ? (BaseNode) iter.next() : null;
		}

	private static final class MergeTreeWalker extends TwoTreeWalker
		{
		private CoreNode oldParent;										// may be null
		private CoreDataSession session;								//used for logging merge problems
		private boolean keepTildeNodes;									// true if we are allowing nodes with ~ prefix to be kept
		private NodeAttribute[] skipAttrs;								// list of attributes not to overwrite in destination
		private NodeAttribute[] testAttrs;								// list of attributes to test before overwrite in destination

		MergeTreeWalker(CoreDataSession session, CoreNode oldParent, boolean keepTildeNodes, NodeAttribute[] skipAttrs, NodeAttribute[] testAttrs)
			{
			this.oldParent = oldParent;
			this.session = session;
			this.keepTildeNodes = keepTildeNodes;
			this.skipAttrs = skipAttrs;
			this.testAttrs = testAttrs;
			}

		public void onlyInTarget(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
			{
			try
				{
				// Array elements have no reference name, so their sort number is used as the key
				// into the old tree.
				String refName = node.getReferenceName();				// empty if node is array element
				if (refName.length() == 0)
					refName = node.getAttribute(CoreNode.SORT);
				// A target-only node is kept when the old definition did not have it, meaning it
				// was added locally rather than dropped from the driver, or when it is a "~" node
				// and those are being kept. Only when there is no old tree and tildes are not kept
				// is every target-only node deleted.
				if ((oldParent != null && !oldParent.hasChild(refName)) || (keepTildeNodes && refName.startsWith("~")) )
					{
					if (trace.verbose)
						trace.info("leave alone: " + node.toString());
					}
				else
					{
					if (trace.verbose)
						trace.info("deleting " + node.toString());
					node.delete();
					}
				}
			catch (CoreDatabaseException ex)
				{
				String msg = "Cannot delete node tree: " + node.toString();
				if (trace.general)
					trace.error(msg, ex);
				session.logError(ErrorNumber.DATABASE_OPERATION_FAILED, msg + ex);
				}
			}

		public void onlyInSource(CoreNode sourceParent, CoreNode targetParent, CoreNode node)
			{
			if (!node.getIsAbsent())								// skip absent nodes
				{
				CoreNode newNode = cloneCoreNode(node, targetParent);
				// The copy takes the source's sort number, not the next free one, so the merged
				// order follows the new definition.
				if (newNode != null)
					newNode.setSort(node.getSort());
				}
			}

		public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
			{
			if (targetNode.getIsAbsent())
				{
				onlyInSource(srcParent, targetParent, sourceNode);
				return null;
				}
			if (sourceNode.getIsAbsent())
				{
				onlyInTarget(srcParent, targetParent, targetNode);
				return null;
				}
			// For a family mismatch, the target is deleted or kept by the rules above, then the
			// source is cloned in. The node under that name is looked up again to take the
			// source's sort. Returning null stops descent, because the subtree was just rebuilt.
			onlyInTarget(srcParent, targetParent, targetNode);
			onlyInSource(srcParent, targetParent, sourceNode);
			try
				{
				targetNode = targetParent.getChild(targetNode.getReferenceName());
				targetNode.setSort(sourceNode.getSort());
				return null;
				}
			catch (CoreNotFoundException ex)
				{
				String msg = "MergeTreeWalker - cannot find 'new' child: " + ex;
				if (trace.general)
					trace.error(msg, ex);
				session.logError(ErrorNumber.INTERNAL_ERROR, msg + ex);
				throw new CoreIntegrityException(msg);
				}
			}

		public CoreNode nodeInBoth(CoreNode srcParent, CoreNode sourceNode, CoreNode targetParent, CoreNode targetNode)
			{
			if (targetNode.getIsAbsent())
				{
				onlyInSource(srcParent, targetParent, sourceNode);
				return null;
				}
			if (sourceNode.getIsAbsent())
				{
				onlyInTarget(srcParent, targetParent, targetNode);
				return null;
				}
			CoreNode oldNode = null;
			if (oldParent != null)
				{
				try
					{
					String refName = targetNode.getReferenceName();							// empty if node is array element
					if (refName.length() == 0)
						refName = targetNode.getAttribute(CoreNode.SORT);
					// A missing counterpart in the old tree is only logged; merging continues
					// without the test attributes.
					oldNode = oldParent.getChild(refName);
					}
				catch (CoreNotFoundException ex)
					{
					if (trace.general)
						trace.error("MergeTreeWalker ", ex);
					oldNode = null;
					}
				}
			mergeNodeData(targetNode, oldNode, sourceNode, skipAttrs, testAttrs);
			targetNode.setSort(sourceNode.getSort());
			return targetNode;
			}

		/**
		 * Moves the old-tree cursor down in step with the walk. A missing old child is an
		 * integrity error, because later lookups would be made against the wrong level.
		 */
		public void push(String refName)
			{
			// get matching node from old tree
			if (oldParent != null)
				{
				try
					{
					oldParent = oldParent.getChild(refName);
					}
				catch (CoreNotFoundException ex)
					{
					String msg = "MergeTreeWalker - cannot find 'old' child: " + ex;
					if (trace.general)
						trace.error(msg, ex);
					session.logError(ErrorNumber.INTERNAL_ERROR, msg + ex);
					throw new CoreIntegrityException(msg);
					}
				}
			}
		public void pop(String refName)
			{
			if (oldParent != null)
				oldParent = oldParent.getParent();		// after processing children, go back up through old tree
			}
		}

	/**
	 * This method will first merge node data between destTree and
	 * newTree.  Then it will merge the child nodes using the algorithm:
	 * onlyInTarget -  cannot tell whether this is pre-existing node (which
	 * may be pending ADD) or is node not present in a new 'leaner' version
	 * of driver.  Reconcile by reaching down into oldTree to see whether
	 * node came from old version of driver before clearing it.
	 * onlyInSource -  replace node into dest.
	 * nodeInBoth(SameType) -  merge node data taking into account that they
	 * may be pending changes on dest node.
	 * nodeInBothDiffType -  delete old (destination node - potentially
	 * dangerous behaviour), replace new.
	 * node not present in a new 'leaner' version of driver.
	 * Note: all computations are done against the destination under
	 * the assumption that the source tree copy is most likely to be
	 * stale between equipment copy & RMafter definition save has taken
	 * place.
	 *
	 * @param   destTree - destination (merged) tree
	 * @param	oldTree - previous definition (used to determine when destTree
	 * children have come from earlier defn.)
	 * @param	newTree - source node tree
	 * @param	skipAttrs - attributes NOT to overwrite in destNode
	 * @param	testAttrs - attributes to compare to copy in oldNode, if different they will not
	 *				be overwritten in destNode.
	 */
	public static void mergeNodeTree(CoreNode destTree, CoreNode oldTree, CoreNode newTree, boolean keepTildeNodes, NodeAttribute[] skipRootAttrs, NodeAttribute[] testRootAttrs, NodeAttribute[] skipAttrs, NodeAttribute[] testAttrs)					// handles data merge as well
		throws CoreIntegrityException
		{
		MergeTreeWalker walker = new MergeTreeWalker(destTree.getSession(), oldTree,
					keepTildeNodes, skipAttrs, testAttrs);
		// Children are merged before the root's own data; walkTwoTrees is given newTree as source
		// and destTree as target.
		walkTwoTrees(walker, newTree, destTree);
		mergeNodeData(destTree, oldTree, newTree, skipRootAttrs, testRootAttrs);
		}

	/**
	 * Merge source node data onto target node.
	 *
	 * @param   destNode - destination (merged) node
	 * @param	oldNode - previous definition (used to determine when destNode
	 * data has come from source)
	 * @param	newNode - source node
	 * @param	skipAttrs - attributes NOT to overwrite in destNode
	 * @param	testAttrs - attributes to compare to copy in oldNode, if different they will not
	 *				be overwritten in destNode.
	 */
	public static void mergeNodeData(CoreNode destNode, CoreNode oldNode, CoreNode newNode, NodeAttribute[] skipAttrs, NodeAttribute[] testAttrs)
		throws CoreIntegrityException									// handles data merge as well
		{
		// switch session context until all changes complete
		int origState = destNode.getSession().getContext();
		try
			{
			// Edits are made in context 0, and the caller's context is restored in finally even
			// when the merge throws.
			destNode.getSession().setContext(CoreDataSession.CONTEXT_NORULE);

			List<NodeAttribute> copyAttrs = newNode.getAttributes();
			// Only nodes of the same merge family can be merged; a mismatch is an integrity error,
			// not a silent skip.
			if (((BaseNode) newNode).getMergeFamily() != ((BaseNode) destNode).getMergeFamily())
				{
				String msg = "Merge error - node families different, dest = (" + NodeType.toString(destNode.getNodeType()) + ") " +
								destNode.toString() + "  new = (" + NodeType.toString(newNode.getNodeType()) + ") " + newNode.toString();
				if (trace.general)
					trace.error(msg);
				throw new CoreIntegrityException(msg);
				}
			// merge node attributes
			nextAttr:
			for (int i = 0, size = copyAttrs.size(); i < size; i++)
				{
				NodeAttribute na = copyAttrs.get(i);
				// Db attributes, the reference name and the sort are never copied, so identity and
				// order stay with the destination.
				if (na.isDb() || na == REFERENCE_NAME || na == SORT)
					continue;
				if (skipAttrs != null) for (int j = 0; j < skipAttrs.length; j++)
					if (na == skipAttrs[j] || na.getBaseAttribute() == skipAttrs[j])
						continue nextAttr;
				boolean test = false;
				if (testAttrs != null && oldNode != null) for (int j = 0; j < testAttrs.length; j++)
					{
					if (na == testAttrs[j] || na.getBaseAttribute() == testAttrs[j])
						{
						test = true;
						break;
						}
					}
				// A test attribute is left alone when the destination value differs from the old
				// definition's value, which means the user changed it. The exception is VALUE on a
				// momentary new node, which is always overwritten.
				if (test && oldNode != null && oldNode.hasAttribute(na) && destNode.hasAttribute(na))			// do oldNode and destNode have this attribute?
					{
					boolean overWrite = false;
					if (na == VALUE && newNode.getIsMomentary())
						overWrite = true;
					if (!overWrite && !oldNode.getAttribute(na).equals(destNode.getAttribute(na)))
						continue;
					}
				String destVal = destNode.getAttribute(na);
				String newVal = newNode.getAttribute(na);
				// Writes only when the value changes, so unchanged attributes are not flagged as
				// edited.
				if (!newVal.equals(destVal))	// save ourselves the time chucking tgt when no source change made
					{
					try
						{
						destNode.setAttribute(na, newVal);
						}
					catch (CJDataValueException ex)
						{
						throw new CoreIntegrityException("Cannot set attribute \"" + na
								+ "\" to value \"" + newVal + "\": " + ex.getMessage());
						}
					}
				}

			// if the old node had attrs the new did not, clear these
			if (oldNode != null)
				{
				List<NodeAttribute> oldAttrs = oldNode.getAttributes();
				for (int i = 0, oldSize = oldAttrs.size(); i < oldSize; i++)
					{
					NodeAttribute na = oldAttrs.get(i);
					if (!copyAttrs.contains(na))
						destNode.clearAttribute(na);
					}
				}
			}
		finally
			{
			destNode.getSession().setContext(origState);
			}
		}

	/**
	 * Walks the tree, calling processThisNode for each node until
	 * doneWalking returns true.
	 * By default depth first order is used.
	 *
	 * @param	tester - the tester to run on each node
	 * @param	root - the node on which to start the search
	 */
	public static void treeNodeWalker(INodeTester tester, CoreNode root)
		{
		// doneWalking is checked before the root and after every node, so a tester can stop the
		// walk at once. A null child list prunes that subtree.
		if (tester.doneWalking() == true)
			return;
		List testChildren = tester.processThisNode(root);
		// if subtree all processed, caller returns null
		if (testChildren != null)			// null signals no children to process
			treeNodeListWalker(tester, testChildren);
		}
	private static void treeNodeListWalker(INodeTester tester, List nodesToScan)
		{
		if (tester.doneWalking() == true)
			return;
		Iterator iter = nodesToScan.iterator();
		while (iter.hasNext())
			{
			CoreNode child = (CoreNode) iter.next();
			List testChildren = tester.processThisNode(child);
			if (tester.doneWalking() == true)
				return;
			if (testChildren != null)		// null signals no children to process
				treeNodeListWalker(tester, testChildren);
			}
		}

	public interface INodeTester
		{
		/**
		 * 	For each node visited in the walk, Process the node as required for
		 *	implementation specific purpose.  Return list containing nodes to
		 *	be processed next, or null if child nodes need not be examined.
		 *
		 *	param	node - the node to process
		 *	return List of nodes or null
		 */
		public List processThisNode(CoreNode node);

		/**
		 * 	Called before every call to processThisNode.  This allows the
		 *	tester to immediately return control to tree walker when enough
		 *	nodes have been processed.
		 *
		 *	return boolean - true if tree walker to complete without processing further nodes.
		 */
		public boolean doneWalking();
		}

	private static final class NodeCatTester implements INodeTester
		{
		private List<CoreNode> nodesFound;	// field used to accumulate found nodes
		private boolean followLinks;		// true if linked node targets to be tested
		private int category;				// category to test
		private boolean stopAtMatchingType;	// true if search to stop when matching type is found
		NodeCatTester(int category, boolean followLinks, boolean stopAtMatchingType)
			{
			this.category = category;
			this.followLinks = followLinks;
			this.stopAtMatchingType = stopAtMatchingType;
			this.nodesFound = new ArrayList<CoreNode>();
			}

		public boolean doneWalking()
			{
			return false;
			}

		public List processThisNode(CoreNode node)
			{
			boolean match = false;
			if (node.isInCategory(category))
				{
				match = true;
				nodesFound.add(node);
				}
			// see whether link target is required node type
			if (followLinks && (node.getNodeType() == 2 || node.getNodeType() == 71) && node.hasAttribute(CoreNodeConstants.TARGET))
				{
				try
					{
					node = node.getCoreNodeAttribute(CoreNodeConstants.TARGET);
					// do not match links to matching nodes, caller can follow target if interested
					}
				catch(CJException ex)
					{
					;
					}
				}
			// When stopAtMatchingType is set, descendants of a matching node are not searched.
			if (match && stopAtMatchingType == true)
				return null;
			return  (node.hasChildren() ? node.getSortedChildren() : null);
			}
		}

	/**
	 * Finds all descendents of a particular category and returns a list.
	 *
	 * @param   node - - node used as the root of the tree.
	 * @param	category - - category (node classification) to be found.
	 * @param	followLinks - true if link target is to be tested.
	 * Root node rules since it has no parent to consider
	 * @return	List(CoreNode)
	 */
	public static List<CoreNode> findDescendantsOfCategory(CoreNode root, int category, boolean followLinks)
		{
		NodeCatTester tester = new NodeCatTester(category, followLinks, false);
		treeNodeWalker(tester, root);
		return tester.nodesFound;
		}

	/**
	 * Determine whether a path to a node is absolute or relative.
	 *
	 * @param	path - path using advanced path syntax.
	 * @return boolean - true if path is absolute.
	 */
	public static boolean isPathAbsolute(String path)
		{
		// An empty path is relative; a leading '/', '$' or '#' makes a path absolute.
		if (path.length() > 0)
			{
			char firstChar = path.charAt(0);
			return (firstChar == '/' || firstChar == '$' || firstChar == '#');
			}
		return false;
		}

	/**
	 * Verifies that a reference name has not been previously used
	 * by a sibling of a new node (or, for a global name, by any node).
	 *
	 * @param   refName - the name to be tested
	 * @param	session - core data session we are editing (required if returning list of children)
	 * @param   children - list of sibling nodes
	 * @param	excludeNames - Collection of names to be excluded from test, may be null
	 * @return	true if the name is unique.
	 */
	public static boolean isUniqueRefName(String refName, CoreDataSession session, List children, Collection excludeNames)
		{
		// A global name must be unused in the whole session; a local name only has to avoid its
		// siblings. Either way, a name in excludeNames counts as taken.
		if (RefName.isGlobal(refName))
			{
			try
				{
				session.getNode(refName);						// invalid if true
				return false;
				}
			catch (CoreNotFoundException exception)
				{
				// fall through
				}
			return excludeNames == null ? true : !excludeNames.contains(refName);
			}
		return !isRefNameInList(refName, children) && (excludeNames == null ? true : !excludeNames.contains(refName));
		}
	private static boolean isRefNameInList(String refName, List nodeList)
		{
		if (nodeList != null)
			{
			Iterator it = nodeList.iterator();
			while (it.hasNext())
				{
				CoreNode node = (CoreNode) it.next();
				if (refName.equals(node.getReferenceName()))
					return true;
				}
			}
		return false;
		}

	/**
	 * Locate the target of the logical source of the supplied equipment
	 * within the supplied tree.
	 * Links are checked to see if they correspond to required child names.
	 * If they do, the node at the source of the link is returned.
	 * Otherwise the source nodes of the links are checked for a parent
	 * equipment of a required definition.  If a match is found, the
	 * corresponding node is located in the session of the equipment
	 * and returned.
	 * NOTE: this method may have integrity problems in a multi-session
	 * context.  It is possible that a node may be appropriate or
	 * inappropriate for a given tree based on a link from ANOTHER
	 * editing session.  In this event we have no way of discovering
	 * this state of the integrity, since the session is closed as
	 * soon as we are done with it.
	 *
	 * @param   node - node to be checked for logical target
	 * @param	treeName - name of tree to which logical target should
	 *				belong.  May be input tree, output tree or occurrence tree.
	 * @result	CoreNode - node which is logical target of supplied node in
	 *				the tree specified, or null if no such node can be determined
	 * @throws	CoreIllegalOperationException if no entries for treeName
	 *				are found in the properties
	 * @throws	CoreIntegrityException if integrity problem found
	 */
	public static CoreNode findLogicalSourceTreeParent(CoreEquipmentNode node, String treeName)
		throws CoreIllegalOperationException, CoreIntegrityException
		{
		// find out what names and parent types to match for this kind of tree
		String[] childNames = CJIO.splitIntoArray(CJProduct.getProperty(treeName + ".child.names"), ",", true);
		String[] parentDefs = CJIO.splitIntoArray(CJProduct.getProperty(treeName + ".parent.defs"), ",", true);
		if (childNames == null && parentDefs == null)
			throw new CoreIllegalOperationException("required entries not found in properties file");

		CoreDataSession cds = null;
		try
			{
			cds = CoreDataSession.open();
			// find links to children
			// note - this list is in random order
			List links = new ArrayList(cds.linkTable.findLinksToStartsWith(node.getPath(), (short) 7));
			// Only links of kind 7 whose source starts with this node's path are considered; with
			// none, there is no logical source.
			if (links.isEmpty())				// empty property - source attribute not set
				return null;
			// check if tree edit needed
			if (childNames != null)
				{
				// check if any children match one of logical child specifications
				String[] linkChildren = new String[links.size()];
				for (int i = 0; i < linkChildren.length; i++)
					{
					String toLink = ((LinkTable.LinkData) links.get(i)).getTo();
					// The last path segment of each link destination is matched against the child
					// names; a destination with no '/' or ending in '/' is matched whole.
					int lastSlash = toLink.lastIndexOf('/');
					if (lastSlash == -1 || lastSlash == toLink.length() - 1)
						linkChildren[i] = toLink;
					else
						linkChildren[i] = toLink.substring(lastSlash + 1);
					}
				// Child-name matches take priority and are tried in property order; the first hit
				// is resolved relative to node. Parent definitions are checked only if no child
				// name matched.
				for (int i = 0; i < childNames.length; i++)
					{
					String searchName = childNames[i];
					for (int j = 0; j < linkChildren.length; j++)
						{
						if (searchName.equals(linkChildren[j]))
							{
							// then kick search down the tree
							LinkTable.LinkData linkData = (LinkTable.LinkData) links.get(j);
							String fromLink = linkData.getFrom();
							CoreNode fromLinkNode;
							try
								{
								fromLinkNode = node.evalToNode(fromLink);
								}
							catch(CoreExpressionException e)
								{
								if (trace.general)
									trace.error("Unexpected error: ", e);
								throw new CoreIntegrityException("Cannot find node in database.  Reason: " + e.getMessage());
								}
							return fromLinkNode;
							}
						}
					}
				}
			// if links not found, check parents
			if (parentDefs != null)
				{
				// check if any parent matches one of logical parent specifications
				CoreNode[] fromLinkNodes = new CoreNode[links.size()];
				String[] fromLinkDefs = new String[links.size()];
				for (int i = 0; i < fromLinkNodes.length; i++)
					{
					LinkTable.LinkData linkData = (LinkTable.LinkData) links.get(i);
					String fromLink = linkData.getFrom();
					CoreNode fromLinkNode;
					try
						{
						fromLinkNode = cds.getRoot().evalToNode(fromLink);
						}
					catch(CoreExpressionException e)
						{
						if (trace.general)
							trace.error("Unexpected error: ", e);
						throw new CoreIntegrityException("Cannot find node in database.  Reason: " + e.getMessage());
						}
					fromLinkNodes[i] = fromLinkNode;
					// Link sources with no enclosing equipment leave a null definition and are
					// never matched.
					try
						{
						// Some corealarms links may point to nodes which don't belong to a parent equipument of the alarm
						CoreEquipmentNode fromEquipment = (CoreEquipmentNode) fromLinkNode.findMyEquipment();
						fromLinkDefs[i] = fromEquipment.getDefinitionName();
						}
					catch(CoreNotFoundException e)
						{
						// no equipment for this link source, ignore it
						}
					}
				for (int i = 0; i < parentDefs.length; i++)
					{
					String searchDef = parentDefs[i];
					for (int j = 0; j < fromLinkDefs.length; j++)
						{
						if (searchDef.equals(fromLinkDefs[j]))
							{
							// then kick search in the client session
							try
								{
								// The match is found in the temporary session and translated into
								// node's own session before being returned, because the temporary
								// session is closed in finally.
								return node.getSession().getCorrespondingCoreNode(fromLinkNodes[j]);
								}
							catch(CoreNotFoundException e)
								{
								if (trace.general)
									trace.error("Unexpected error: ", e);
								throw new CoreIntegrityException("Cannot translate node in client session.  Reason: " + e.getMessage());
								}
							}
						}
					}
				}
			}
		catch(CoreDatabaseException e)
			{
			if (trace.general)
				trace.error("Unexpected error: ", e);
			throw new CoreIntegrityException("Cannot allocate a data session.  Reason: " + e.getMessage());
			}
		finally
			{
			if (cds != null)
				cds.close();
			}
		return null;
		}

	/**
	 * Remove any nodes in a list that the current user does not
	 * have view priviledge for.
	 * The results are returned in the source list.
	 *
	 * @param   nodes - list of CoreNodes
	 * @return	List - List(CoreNode objects for which current user has view priv.)
	 */
	public static List accessibleNodes(List nodes)
		{
		// walk nodes, removing all which lack view priv
		Iterator it = nodes.iterator();
		while (it.hasNext())
			{
			CoreNode node = (CoreNode) it.next();
			if (!node.hasViewPriv())
				it.remove();
			}
		return nodes;
		}


		/**
		 * Evaluates the supplied expression info.
		 * If a method is given, the value of the method is returned.
		 * If the attribute is the value attribute (the default), the
		 * value string (or display value string) of the node is returned.
		 * Otherwise the value of the attribute is returned.
		 *
		 * @param   expInfo - ExpInfo structure which includes the node, attribute and/or method through
		 *								which the expression is to be evaluated.
		 * @param	wait - true if the method should wait for any associated value point to be fresh.
		 * @param	displayString	- flag set to get display string of value
		 * @exception CoreExpressionException if there is a problem with the expression
		 * @return	String - value ultimately selected from the path.
		 */
	public static String eval(CoreNode.ExpInfo expInfo, boolean wait, boolean displayString)
		throws CoreExpressionException, CJException
		{
		String exprValue;
		// A missing attribute defaults to VALUE, and this write changes the caller's expInfo. A
		// method takes precedence over the attribute.
		if (expInfo.attribute == null)
			expInfo.attribute = BaseNode.VALUE;
		if (expInfo.method != null)
			{
			exprValue = expInfo.node.getMethod(expInfo.method);
			}
		else if (expInfo.attribute == BaseNode.VALUE)
			{
			// Only a VALUE lookup without a method waits for freshness.
			if (wait)
				expInfo.node.makeFresh(MakeFreshConstants.WAIT);			// wait for ONLY value attribute when no method is specified.
			if (displayString)
				exprValue = expInfo.node.getDisplayValueString();
			else
				exprValue = expInfo.node.getValueString();
			}
		else
			{
			exprValue = expInfo.node.getAttribute(expInfo.attribute);
			}
		return exprValue;
		}
	}
