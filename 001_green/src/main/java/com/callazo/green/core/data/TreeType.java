package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The <code>TreeType</code> class provides the bit settings associated with each of the Trees, and
 * services that can be used to format those bit settings in appropriate ways for display or retrieval.
 *
 */
public class TreeType
{
	/**
	 * Trace output below is only written when the general trace flag is set, so failures logged
	 * here can pass silently.
	 */
	private static final CJTrace trace = new CJTrace(TreeType.class);

	// node types of the tree root nodes
	private static short[] TREE_NODE_TYPES = new short[] {5, 66};

    /**
     * Bit setting for a geographic Tree.
     *
     */
    public static final int GEO = 1;
    /**
     * Bit setting for a subnet Tree.
     *
     */
    public static final int NET = 2;
    /**
     * Bit setting for a group structured Tree.
     *
     */
    public static final int GRP = 4;
    /**
     * Bit setting for a configuration Tree.
     *
     */
    public static final int CFG = 8;

    /**
     * Bit setting for a reserved Core Tree.
     *
     */
    public static final int CORE_RESERVED_1 = 128;
    /**
     * Bit setting for a reserved Core Tree.
     *
     */
    public static final int CORE_RESERVED_2 = 256;
    /**
     * Bit setting for a reserved Core Tree.
     *
     */
    public static final int CORE_RESERVED_3 = 512;

    /**
     * Bit setting for a Cool Tree.
     *
     */
    public static final int COOL = 16;
    /**
     * Bit setting for a Heat Tree.
     *
     */
    public static final int HEAT = 32;
    /**
     * Bit setting for a Dem Tree.
     *
     */
    public static final int DEM = 64;

    /**
     * Bit setting for the first user-defined Tree.
     *
     */
    public static final int USER_DEFINED_1 = 1024;
    /**
     * Bit setting for the second user-defined Tree.
     *
     */
    public static final int USER_DEFINED_2 = 2048;
    /**
     * Bit setting for the third user-defined Tree.
     *
     */
    public static final int USER_DEFINED_3 = 4096;
    /**
     * Bit setting for the fourth user-defined Tree.
     *
     */
    public static final int USER_DEFINED_4 = 8192;
    /**
     * Bit setting for the fifth user-defined Tree.
     *
     */
    public static final int USER_DEFINED_5 = 16384;
    /**
     * Bit setting for the sixth user-defined Tree.
     *
     */
    public static final int USER_DEFINED_6 = 32768;
    /**
     * Bit setting for the seventh user-defined Tree.
     *
     */
    public static final int USER_DEFINED_7 = 65536;
    /**
     * Bit setting for the eighth user-defined Tree.
     *
     */
    public static final int USER_DEFINED_8 = 131072;
    /**
     * Bit setting for the ninth user-defined Tree.
     *
     */
    public static final int USER_DEFINED_9 = 262144;
    /**
     * Bit setting for the tenth user-defined Tree.
     *
     */
    public static final int USER_DEFINED_10 = 524288;


    /**
     * Bit setting combining all user-defined Trees.
     *
     */
    public static final int ALL_USER_DEFINED_SOURCE_TREE_TYPES = USER_DEFINED_1 | USER_DEFINED_2 | USER_DEFINED_3 | USER_DEFINED_4 | USER_DEFINED_5 | USER_DEFINED_6 | USER_DEFINED_7 | USER_DEFINED_8 | USER_DEFINED_9 | USER_DEFINED_10;

    /**
     * Bit setting combining all source Tree types.
     *
     */
    public static final int ALL_SOURCE_TREE_TYPES = COOL | HEAT | DEM | ALL_USER_DEFINED_SOURCE_TREE_TYPES;

    /**
     * Bit setting combining the core Trees, the reserved core Trees and all user-defined Trees.
     *
     */
    public static final int ALL_TREES = CFG | NET | GRP | GEO | CORE_RESERVED_1 | CORE_RESERVED_2 | CORE_RESERVED_3 | ALL_USER_DEFINED_SOURCE_TREE_TYPES;

    /**
     * Holds one name-to-bit pairing. Each instance registers itself in allMap under both its
     * lower-cased name and its boxed value, so names and bits share one map without colliding,
     * since the keys are String and Integer.
     */
    private static class TreeTypeNameAssociation implements Comparable
    {
        /**
         * Filled only by the static block below. Lookups are plain HashMap reads with no locking,
         * which relies on the map never changing after class initialisation.
         */
        static HashMap allMap = new HashMap(50);
        Integer value;
        String  name;

        TreeTypeNameAssociation(int value, String name)
        {
            this.value = new Integer(value);
            this.name = name;
            allMap.put(this.name.toLowerCase(), this);
            allMap.put(this.value, this);

        }

        /**
         * Orders by name, compared case-sensitively. Nothing in this class sorts these entries.
         */
        public int compareTo(Object o)
        {
            return name.compareTo(((TreeTypeNameAssociation)o).name);
        }

        public static TreeTypeNameAssociation lookup(int i)
        {
            return (TreeTypeNameAssociation) allMap.get(new Integer(i));
        }

        public static TreeTypeNameAssociation lookup(String str)
        {
            // Name lookup ignores case, so "geo", "GEO" and "Geo" all resolve to GEO. A null str
            // throws NullPointerException.
            return (TreeTypeNameAssociation) allMap.get(str.toLowerCase());
        }
    }


    /**
     * Each constructor call registers itself as a side effect. Removing a line here makes toString
     * and toTreeType reject that tree type.
     */
    static
    {
        new TreeTypeNameAssociation(GEO, "Geo");
        new TreeTypeNameAssociation(NET, "Net");
        new TreeTypeNameAssociation(GRP, "Grp");
        new TreeTypeNameAssociation(CFG, "Cfg");

        new TreeTypeNameAssociation(CORE_RESERVED_1, "CR1");
        new TreeTypeNameAssociation(CORE_RESERVED_2, "CR2");
        new TreeTypeNameAssociation(CORE_RESERVED_3, "CR3");

        new TreeTypeNameAssociation(COOL, "Cool");
        new TreeTypeNameAssociation(HEAT, "Heat");
        new TreeTypeNameAssociation(DEM, "Dem");

        new TreeTypeNameAssociation(USER_DEFINED_1, "User 1");
        new TreeTypeNameAssociation(USER_DEFINED_2, "User 2");
        new TreeTypeNameAssociation(USER_DEFINED_3, "User 3");
        new TreeTypeNameAssociation(USER_DEFINED_4, "User 4");
        new TreeTypeNameAssociation(USER_DEFINED_5, "User 5");
        new TreeTypeNameAssociation(USER_DEFINED_6, "User 6");
        new TreeTypeNameAssociation(USER_DEFINED_7, "User 7");
        new TreeTypeNameAssociation(USER_DEFINED_8, "User 8");
        new TreeTypeNameAssociation(USER_DEFINED_9, "User 9");
        new TreeTypeNameAssociation(USER_DEFINED_10, "User 10");
    }

    /**
     * Determines if the specified Tree is a <em>source Tree</em>.
     *
     * @precondition <ul>
     *
     * <li>Valid Tree settings should be present.
     * </ul>
     * @param treeType An integer containing bit setting(s) for one or more Trees.
     * @return <code>true</code>if the Tree set includes a source Tree; <code>false</code> otherwise.
     * @see #whichSourceTrees(int)
     */
    public static boolean isSourceTree(int treeType)
    {
        // Zero and negative values return false without masking. A set with bit 31 set is negative
        // and is therefore never a source tree, even when source bits are also set.
        if (treeType > 0)
            return (whichSourceTrees(treeType) > 0);
        return false;
    }

    /**
     * Rips out the non-source Tree bits and returns an int with only
     * the source Tree bits set.
     *
     * @precondition <ul>
     *
     * <li>Valid Tree settings should be present.
     * </ul>
     * @param trees An integer containing bit setting(s) for one or more Trees.
     * @return An integer containing only the source Tree bit setting(s).
     */
    public static int whichSourceTrees(int trees)
    {
        return ALL_SOURCE_TREE_TYPES & trees;
    }

    /**
     * Determines if a specific Tree is a <em>user-defined Tree</em> (that is, the Tree is
     * available for a user to create).
     *
     *
     * @precondition <ul>
     *
     * <li>Valid Tree settings should be present.
     * </ul>
     * @param treeType An integer containing the bit setting for a particular Tree.
     * @return <code>true</code>if the Tree is user-defined; <code>false</code> otherwise.
     */
    public static boolean isUserDefineable(int treeType)
    {
        // As in isSourceTree, a non-positive input is rejected before the mask is applied.
        if (treeType > 0)
            return ((ALL_USER_DEFINED_SOURCE_TREE_TYPES & treeType) > 0);
        return false;
    }

    /**
     * Adds the specified Tree to the "trees" CoreNodeConstants.TREES of the
     * specified tree node.
     *
     *
     * @param node     The Tree node to use for adding the Tree to the
     * "trees" node attribute.
     * @param treeType The Tree setting to add to the specified Tree
     * node.
     */
    public static void addTreeToNodesTREES(CoreNode node, int treeType)
    {
       addTreeToNodesAttribute(CoreNodeConstants.TREES, node, treeType);
    }

    /**
     * Adds the specified Tree to the "sourcetrees"
     * CoreNodeConstants.SOURCETREES of the specified tree node.
     *
     *
     * @param node     The Tree node to use for adding the Tree to the
     * "sourcetrees" node attribute.
     * @param treeType The Tree setting to add to the specified Tree
     * node.
     */
    public static void addTreeToNodesSOURCETREES(CoreNode node, int treeType)
    {
       addTreeToNodesAttribute(CoreNodeConstants.SOURCETREES, node,
                               treeType);
    }

    /**
     * Adds the specified Tree to the specified Tree attribute.
     *
     *
     * @param attribute the Tree attribute to operate on
     * @param node      the Tree node to use for modifying the Tree
     * attribute
     * @param treeType  the Tree setting to add
     */
    public static void addTreeToNodesAttribute(NodeAttribute attribute,
                                               CoreNode node,
                                               int treeType)
    {
        // With no existing attribute, the new value is just treeType. Otherwise the bit is OR-ed
        // into the stored value, so adding the same tree twice leaves the value unchanged.
        int treesInt = treeType;
        if (node.hasAttribute(attribute))
        {
            String treesString = node.getAttribute(attribute);
            // The stored attribute must be a decimal int. Anything else throws
            // NumberFormatException, which is not caught here.
            treesInt = Integer.parseInt(treesString);
            treesInt = treesInt | treeType;
        }
        try
        {
            node.setAttribute(attribute, String.valueOf(treesInt));
        }
        catch (CJDataValueException cjdve)
        {
            // A rejected value is only traced. The caller gets no signal that the attribute kept
            // its old value.
            if (trace.general)
                trace.error(cjdve.getMessage());
        }
    }

    /**
     * Removes the specified Tree from the "trees"
     * CoreNodeConstants.TREES of the specified tree node.
     *
     *
     * @param node     The Tree node to use for removing the Tree from the
     * "trees" node attribute.
     * @param treeType The Tree setting to remove from the specified
     * Tree node.
     */
    public static void removeTreeInNodesTREES(CoreNode node, int treeType)
    {
        removeTreeInNodesAttribute(CoreNodeConstants.TREES, node,
                                   treeType);
    }

    /**
     * Removes the specified Tree from the "sourcetrees"
     * CoreNodeConstants.SOURCETREES of the specified tree node.
     *
     *
     * @param node     The Tree node to use for removing the Tree from the
     * "sourcetrees" node attribute.
     * @param treeType The Tree setting to remove from the specified
     * Tree node.
     */
    public static void removeTreeInNodesSOURCETREES(CoreNode node,
                                                    int treeType)
    {
        removeTreeInNodesAttribute(CoreNodeConstants.SOURCETREES, node,
                                   treeType);
    }

    /**
     * Removes (or clears) the specified Tree from the specified Tree
     * attribute.
     *
     *
     * @param attribute The Tree attribute to operate on
     * @param node      The Tree node to use for modifying the Tree
     * attribute
     * @param treeType  The Tree setting to remove
     */
    public static void removeTreeInNodesAttribute(NodeAttribute attribute,
                                                  CoreNode node,
                                                  int treeType)
    {
        int treesInt = 0;
        if (node.hasAttribute(attribute))
        {
            String treesString = node.getAttribute(attribute);
            treesInt = Integer.parseInt(treesString);
            // Example: stored 6 (NET|GRP) with treeType 2 gives 6 & ~2 = 4.
            treesInt = treesInt & ~treeType;
            // When no bits remain the attribute is cleared, not stored as "0", so hasAttribute
            // then reports false. A negative result is also cleared.
            if (treesInt > 0)
            {
                try
                {
                    node.setAttribute(attribute,
                                      String.valueOf(treesInt));
                }
                catch (CJDataValueException cjdve)
                {
                    if (trace.general)
                        trace.error(cjdve.getMessage());
                }
            }
            else
                node.clearAttribute(attribute);
        }
    }

    /**
     * Checks if the Tree is in the "trees" CoreNodeConstants.TREES of
     * the specified tree node.
     *
     *
     * @param node     The Tree node to use for checking if the Tree is in the
     * "trees" node attribute.
     * @param treeType The Tree setting to check for in the node's "trees"
     * attribute.
     * @return Returns <code>true</code> if the node is a member of
     *         the specified Tree; <code>false</code> otherwise.
     */
    public static boolean isTreeInNodesTREES(CoreNode node, int treeType)
    {
       return isTreeInNodesAttribute(CoreNodeConstants.TREES, node,
                               treeType);
    }

    /**
     * Checks if the Tree is in the "sourcetrees"
     * CoreNodeConstants.SOURCETREES of the specified tree node.
     *
     *
     * @param node     The Tree node to use for checking if the Tree is in the
     * "sourcetrees" node attribute.
     * @param treeType The Tree setting to check for in the node's
     * "sourcetrees" attribute.
     * @return Returns <code>true</code> if the node is a member of
     *         the specified Tree; <code>false</code> otherwise.
     */
    public static boolean isTreeInNodesSOURCETREES(CoreNode node,
                                                   int treeType)
    {
        return isTreeInNodesAttribute(CoreNodeConstants.SOURCETREES,
                                      node, treeType);
    }

    /**
     * Checks if the Tree is in the specified Tree attribute for the
     * given node.
     *
     *
     * @param attribute the Tree attribute to operate on
     * @param node      the Tree node to use in checking for the
     * attribute
     * @param treeType  the Tree setting to check
     * @return boolean If the attribute matched the searched for Tree,
     * returns <code>true</code>; otherwise, <code>false</code>.
     */
    public static boolean isTreeInNodesAttribute(NodeAttribute attribute,
                                                 CoreNode node,
                                                 int treeType)
    {
        int treesInt = 0;
        if (node.hasAttribute(attribute))
        {
            String treesString = node.getAttribute(attribute);
            treesInt = Integer.parseInt(treesString);
            treesInt = treesInt & treeType;
            // True if any bit of treeType is present, so a multi-bit treeType means "any of", not
            // "all of".
            if (treesInt > 0)
                return true;
        }
        return false;
    }

    /**
     * Returns an array containing all of the Tree settings that are
     * ANDed (has value) in the value <code>(int)trees</code>.
     *
     *
     * @precondition <ul>
     *
     * <li>Valid Tree settings should be present.
     * </ul>
     * @param trees An integer containing bit setting(s) for one or more Trees.
     * @return All the individual Trees within the bit setting are
     *         returned as integers in an array. If <code>trees</code> is
     *         0, a zero length array is returned.
     */
    public static int[] whichTreesAreActive(int trees)
    {
        int maskBitOne = 0x0001;
        // An int has 32 bits, so 32 slots always suffice.
        int[] activeTrees = new int[32]; // Trees is an int - it
                                         // definitely can't contain
                                         // more than 32 items!
        int thePowerOf = 0;
        int anActiveTree = 0;
        int activeTreeCount = 0; // the number of active Trees returned in this method

        // Test to see if the first bit is set...
        if (((trees & maskBitOne) > 0))
        {
            activeTrees[activeTreeCount] = 1;
            ++activeTreeCount;
        }

        // Using the initial value of "trees", step through all the remaining bits
        for (thePowerOf = 1; thePowerOf < activeTrees.length; thePowerOf++)
        {
            // Shifting right by one per loop moves bit thePowerOf into the lowest position. The
            // signed shift keeps bit 31 set, but only 31 shifts happen, so that bit is reported
            // once as 2^31.
            trees >>= 1;
            // Test to see if bit is set...
            if (((trees & maskBitOne) > 0))
            {
                // The bit is set - now need to calculate how to interpret that bit
                anActiveTree = 2;
                // Computes 2^thePowerOf. Example: thePowerOf 3 gives 2*2*2 = 8 (CFG).
                for (int i = 1; i < thePowerOf; ++i)
                {
                    anActiveTree = anActiveTree * 2;
                }
                activeTrees[activeTreeCount] = anActiveTree;
                ++activeTreeCount;
            }
        }

        //   "activeTrees" contains the information we need, plus extra elements at the end of the
        // array that are equal to zero - trim the list by creating a new array and only copying
        // the populated values
        int[] returnTrees = new int[activeTreeCount];
        // Trims to the count found, so an input of 0 gives a zero-length array.
        System.arraycopy(activeTrees, 0, returnTrees, 0,
                         activeTreeCount);
        return returnTrees;
    }


	public static List getTrees(int treeBits, CoreDataSession session)
	{
		try
		{
			CoreNode root = session.getRoot();
			CoreNode trees = root.getChild("trees");
			// The roots are returned in CoreNode.sort order, and the returned list is the one
			// filtered below.
			List<CoreNode> treeList = CoreNode.sort(trees.getChildrenByType(TREE_NODE_TYPES));
			// An exact ALL_TREES value skips filtering. Any other mask keeps roots whose type
			// shares at least one bit with it.
			if (treeBits == ALL_TREES)
				return treeList;
			for (Iterator it = treeList.iterator(); it.hasNext();)
			{
				CoreNode coreNode = (CoreNode) it.next();
				int treeType = coreNode.getTreeType();
				// A root whose tree type is 0 is always dropped unless the ALL_TREES shortcut
				// applied.
				if ((treeBits & treeType) == 0)
					it.remove();
			}
			return treeList;
		}
		catch (CoreNotFoundException e)
		{
			// A missing "trees" child is turned into an unchecked integrity error rather than an
			// empty list.
			throw new CoreIntegrityException("Cannot find /trees.  Reason: "+e.getMessage());
		}
	}

	public static CoreNode getTree(CoreDataSession session, int treeType)
	{
		try
		{
			CoreNode root = session.getRoot();
			CoreNode trees = root.getChild("trees");
			// Finds the root by exact tree-type value, so treeType should be a single bit, not a
			// combination.
			return trees.getChildByAttribute(CoreNode.TREE_TYPE, CJIO.numToString(treeType));
		}
		catch (CoreNotFoundException e)
		{
			throw new CoreIntegrityException("Cannot find trees by tree-type.  Reason: "+e.getMessage());
		}
	}

	public static CoreNode getTree(CoreNode node) throws CoreNotFoundException
	{
		return node.findAncestorOfType(TREE_NODE_TYPES);
	}

	public static boolean isTreeRoot(CoreNode node)
	{
		short nodeType = node.getNodeType();
		// Must stay in step with TREE_NODE_TYPES above.
		return ((nodeType == 5) || (nodeType == 66));
	}

	public static CoreNode[] getTreeRootCoreNodes(int[] theseTrees,
	                                      CoreDataSession session)
	{
		Vector selectedRoots = new Vector();

		CoreNode[] treeRootNodes = getTreeRootCoreNodes(session);
		int index = 0;
		boolean treeFound = false;
		for (int i = 0; i < treeRootNodes.length; i++)
		{
			treeFound = false;
			// Matches exact values only: a root whose type equals a combined mask entry is
			// selected, but single-bit overlap is not enough. Each root is added at most once, in
			// root order.
			for (index = 0; index < theseTrees.length && !treeFound; index++)
			{
				if (treeRootNodes[i].getTreeType() == theseTrees[index])
				{
					selectedRoots.add(treeRootNodes[i]);
					treeFound = true;
				}
			}
		}

		CoreNode[] matchingTreeRoots = new CoreNode[selectedRoots.size()];
		selectedRoots.copyInto(matchingTreeRoots);

		return matchingTreeRoots;
	}

	/**
	 * Tests for and returns the tree Root Nodes
	 */
	public static CoreNode[] getTreeRootCoreNodes(CoreDataSession session)
	{
		// When the database is unavailable, or lookup fails, an empty array is returned instead of
		// an exception.
		if (CoreDatabaseServer.isDatabaseAvailable())
		{
			try
			{
				CoreNode root = session.getRoot();
				CoreNode treesCoreNode = root.getChild("trees");
				List treesList = CoreNode.sort(treesCoreNode.getChildrenByType(TREE_NODE_TYPES));
				return (CoreNode[]) treesList.toArray(new CoreNode[treesList.size()]);
			}
			catch (CoreNotFoundException cnfe)
			{
				if (trace.general)
					trace.error(cnfe.getMessage());
			}
			catch (CoreDatabaseException cde)
			{
				if (trace.general)
					trace.error(cde.getMessage());
			}
		}
		return new CoreNode[0];
	}

	public static CoreNode getNextAvailableUserDefinableSourceTree(CoreDataSession session)
	{
		List userTrees = getTrees(ALL_USER_DEFINED_SOURCE_TREE_TYPES, session);
		for (Iterator it = userTrees.iterator(); it.hasNext();)
		{
			CoreNode tree = (CoreNode) it.next();
			// A user tree is taken as unused while it has no "view_attributes" child. The first
			// unused one in sorted order is returned, or null if none.
			if (!tree.hasChild("view_attributes"))
				return tree;
		}
		return null;
	}

	public static boolean isSourceTreeAvailable(CoreDataSession session, int treeType)
	{
		List trees = getTrees(treeType, session);
		for (Iterator it = trees.iterator(); it.hasNext();)
		{
			CoreNode tree = (CoreNode) it.next();
			// Returns false if any matching user-definable root is still unused. Roots that are
			// not user-definable never affect the result.
			if (isUserDefineable(tree.getTreeType()))
			{
				if (!tree.hasChild("view_attributes"))
					return false;
			}
		}
		return true;
	}

    public static String getDisplayNameForDebugPurposesOnly(int trees)
    {
        StringBuffer buf = new StringBuffer();

        // check for core trees (source trees are handled below)
        for (int i = GEO; i <= CORE_RESERVED_3; i <<= 1)
        {
            // Covers bits 1 through 512. The source mask check skips COOL, HEAT and DEM, which are
            // handled in the branch below.
            if ((trees & i) != 0 && (i & ALL_SOURCE_TREE_TYPES) == 0)
            {
                buf.append(toString(i)).append(", ");
            }
        }

        // Collapses to one label only when every source bit, built-in and user, is set.
        if ((trees & ALL_SOURCE_TREE_TYPES) == ALL_SOURCE_TREE_TYPES)
        {
            buf.append("All Source Trees, ");
        }
        else
        {
            // accumulate any source trees since they might all be there
            for (int i = COOL; i <= DEM; i <<= 1)
            {
                if ((trees & i) != 0)
                {
                    buf.append(toString(i)).append(", ");
                }
            }

            // check for all user defined trees
            if ((trees & ALL_USER_DEFINED_SOURCE_TREE_TYPES) == ALL_USER_DEFINED_SOURCE_TREE_TYPES)
            {
                buf.append("All User-Defined Source Trees, ");
            }
            else
            {
                for (int i = USER_DEFINED_1; i <= USER_DEFINED_10; i <<= 1)
                {
                    if ((trees & i) != 0)
                    {
                        buf.append(toString(i)).append(", ");
                    }
                }
            }
        }

        // Each name is followed by ", ". With no recognised bits the buffer is empty, and
        // substring(0, -2) throws StringIndexOutOfBoundsException.
        return buf.substring(0, buf.length() - 2);      // nuke the trailing ', '
    }

    /**
     * Returns a printable name that represents this TreeNode integer value.
     * <p>
     *
     * @param i Value of the TreeNode.
     * @return The printable name of the TreeNode.
     * @throws TreeTypeUnknownException If value passed in is not recognized
     *                                  to be a standard tree type.
     */
    public static String toString(int i)
        throws TreeTypeUnknownException
    {
        TreeTypeNameAssociation assoc = TreeTypeNameAssociation.lookup(i);
        if (assoc == null)
            throw new TreeTypeUnknownException("\"" + i + "\" is not a valid tree type value");
        return assoc.name;
    }

    /**
     * Returns a printable list of names that represents the TreeNode integer values contained in this integer.
     * <p>
     *
     * @param v Value of the TreeNodes.
     * @return The comma separated printable names of the TreeNodes.
     * @throws TreeTypeUnknownException If value passed in is not recognized
     *                                  to be a standard tree type.
     */
    public static String toStringSet(int v)
        throws TreeTypeUnknownException
    {
        StringBuffer buf = new StringBuffer();
        // Walks bits 1 through 524288. Higher bits in v are silently ignored.
        for (int i = GEO; i <= USER_DEFINED_10; i <<= 1)
        {
            if ((v  & i) != 0)
                buf.append(toString(i)).append(", ");
        }
        // The length check lets an empty set return "".
        return (buf.length() > 2) ? buf.substring(0, buf.length() - 2) : buf.toString();
    }

    /**
     * Returns an integer representing a known TreeNode printable name.
     * <p>
     *
     * @param str Printable name of the TreeNode.
     * @return Integer value of the TreeNode.
     * @throws TreeTypeUnknownException If the name is not recognized.
     */
    public static int toTreeType(String str) throws TreeTypeUnknownException
    {
        TreeTypeNameAssociation assoc = TreeTypeNameAssociation.lookup(str);
        if (assoc == null)
            throw new TreeTypeUnknownException("\"" + str + "\" is not a valid tree type name");
        // Unboxes the stored Integer.
        return assoc.value;
    }

    /**
     * Returns an integer representing a list of known TreeNode printable names.
     * <p>
     *
     * @param str Comma separated list of Printable name of the TreeNodes.
     * @return Combined integer value of the TreeNodes.
     * @throws TreeTypeUnknownException If any of the names is not recognized.
     */
    public static int toTreeTypeSet(String str) throws TreeTypeUnknownException
    {
        // Inverse of toStringSet, and names are case-insensitive. An empty string splits into one
        // empty part, which is not a registered name, so it throws.
        String [] parts = str.split(",");
        int result = 0;
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i].trim();
            result |= toTreeType(part);
        }
        return result;
    }

    public static class TreeTypeUnknownException extends CJRuntimeException
    {
        public TreeTypeUnknownException(String reason)
        {
            super(reason);
        }
    }
}
