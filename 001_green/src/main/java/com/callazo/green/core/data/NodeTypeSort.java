package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fixed table giving the order of child types under a parent type, one sort value per tree.
 * Entries are added only by the static block.
 */
public class NodeTypeSort {
    private static List sortOrderItems = new ArrayList();
    private static final int MAX_TREE_SORTVAL = 100;

    private short parentType;
    private short childType;
    private short[] sortings;
    private static int[] treeNumbers;

    // each sortings array holds one sort value per tree, in the order of treeNumbers
    static {
        // A 0 in sortings means no specific order in that tree, so the default 100 + childType
        // applies there.
        new NodeTypeSort((short) 5, (short) 9, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort((short) 66, (short) 9, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort((short) 5, (short) 68, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort((short) 66, (short) 68, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort((short) 5, (short) 207, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort((short) 66, (short) 207, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort((short) 5, (short) 302, new short[]{3,0,0,0,0,0,0} );
        new NodeTypeSort((short) 66, (short) 302, new short[]{3,0,0,0,0,0,0} );
        new NodeTypeSort((short) 5, (short) 620, new short[]{4,0,0,0,0,0,0} );
        new NodeTypeSort((short) 66, (short) 620, new short[]{4,0,0,0,0,0,0} );

        new NodeTypeSort((short) 9, (short) 9, new short[]{1,0,0,0,0,0,0} );
        new NodeTypeSort((short) 9, (short) 207, new short[]{2,0,0,0,0,0,0} );
        new NodeTypeSort((short) 9, (short) 302, new short[]{2,0,0,0,0,0,0} );

        new NodeTypeSort((short) 202, (short) 237, new short[]{0,1,0,0,0,0,0} );
        new NodeTypeSort((short) 202, (short) 235, new short[]{0,2,0,0,0,0,0} );
        new NodeTypeSort((short) 202, (short) 233, new short[]{0,3,0,0,0,0,0} );
        new NodeTypeSort((short) 202, (short) 231, new short[]{0,4,0,0,0,0,0} );
        new NodeTypeSort((short) 202, (short) 204, new short[]{0,5,0,0,0,0,0} );

        new NodeTypeSort((short) 231, (short) 202, new short[]{0,1,0,0,0,0,0});

        new NodeTypeSort((short) 204, (short) 239, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 204, (short) 253, new short[]{0,2,0,0,0,0,0});
        new NodeTypeSort((short) 204, (short) 207, new short[]{0,3,0,0,0,0,0});

        new NodeTypeSort((short) 233, (short) 239, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 233, (short) 253, new short[]{0,2,0,0,0,0,0});
        new NodeTypeSort((short) 233, (short) 202, new short[]{0,3,0,0,0,0,0});

        new NodeTypeSort((short) 237, (short) 239, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 237, (short) 253, new short[]{0,2,0,0,0,0,0});

        new NodeTypeSort((short) 300, (short) 305, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 300, (short) 301, new short[]{0,2,0,0,0,0,0});
        new NodeTypeSort((short) 301, (short) 306, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 301, (short) 302, new short[]{0,2,0,0,0,0,0});
        new NodeTypeSort((short) 305, (short) 306, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 305, (short) 2, new short[]{0,2,0,0,0,0,0});
        new NodeTypeSort((short) 305, (short) 300, new short[]{0,3,0,0,0,0,0});

        new NodeTypeSort((short) 600, (short) 601, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 600, (short) 602, new short[]{0,2,0,0,0,0,0});
        new NodeTypeSort((short) 602, (short) 603, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 601, (short) 603, new short[]{0,1,0,0,0,0,0});
        new NodeTypeSort((short) 601, (short) 600, new short[]{0,2,0,0,0,0,0});

        // Trees are indexed by position here, and 32 comes before 16, so column 4 of sortings
        // belongs to tree 32 and column 5 to tree 16. All sortings arrays must hold 7 values.
        treeNumbers = new int[] { TreeType.GEO, TreeType.NET, TreeType.GRP, TreeType.CFG, TreeType.HEAT, TreeType.COOL, TreeType.DEM };
    }

    private NodeTypeSort(short parentType, short childType, short sortings[]) {
        this.parentType = parentType;
        this.childType = childType;
        this.sortings = sortings;
        sortOrderItems.add(this);
    }

    /**
     * sort the children of a parent by their type
     * @param parent the node whose children are sorted
     */
    public static void sortMyChildren( CoreNode parent ) {
        // The new sort index is written back to the same list the comparator reads with getSort,
        // so the comparison must finish before any setSort call.
        List nodes = parent.getSortedChildren();
        int size = nodes.size();
        if (size > 0) {
            Collections.sort( nodes, new SortOrderComparator( parent ));
            for( int i = 0; i < size; i++) {
                CoreNode kid = (CoreNode)nodes.get(i);
                kid.setSort(i);
            }
        }
    }

    // check if a parent has a sorting
    public static boolean parentHasSorting( CoreNode parent ) {
        int size = sortOrderItems.size();
        for ( int i=0; i<size; i++) {
            NodeTypeSort nts = (NodeTypeSort)sortOrderItems.get(i);
            // Only the parent type is checked, not the tree or the child type, so a type listed
            // here counts as sorted in every tree.
            if (nts.parentType == parent.getNodeType())
                return true; // assume sort is for this tree and type of parent/child
        }
        return false; // no sort order for parent type
    }

    // sort value of a child type below a parent type in the given tree
    public static int getTypeSort( short parentType, short childType , int treeIndex) {
        // A treeIndex of -1 (tree not in treeNumbers) skips the table and always uses the default.
        if (treeIndex >= 0) {
          int size = sortOrderItems.size();
          for ( int i=0; i<size; i++) {
              NodeTypeSort nts = (NodeTypeSort)sortOrderItems.get(i);
              if ((parentType==nts.parentType) && (childType==nts.childType)) { // check we are in correct sort item
                  // A zero entry keeps scanning and then falls through to the default, so only
                  // non-zero values override it.
                  if (nts.sortings[treeIndex] != 0)
                    return (int)nts.sortings[treeIndex]; // use the sort value, must force to 32 bit
              }
          }
        }
        // default is to return the child type plus an offset, so it always is a higher value than a specific sort value for the same/another tree
        // that places any class without a sort item at the end of the tree, but in proper order
        return MAX_TREE_SORTVAL + (int)childType;
    }

    public static class SortOrderComparator implements Comparator {
        protected short parentType;
        protected int   treeIndex;

        public SortOrderComparator( CoreNode parent ) {
            parentType =  parent.getNodeType();
            int tree = parent.getTreeType();

            // Stays -1 when the parent's tree type is not one of treeNumbers.
            treeIndex = -1;
            for( int i=0; i<NodeTypeSort.treeNumbers.length;i++) {
                if (NodeTypeSort.treeNumbers[i]==tree) {
                    treeIndex = i;
                }
            }
        }

        public int compare(Object o1, Object o2) {
            CoreNode n1 = (CoreNode)o1;
            CoreNode n2 = (CoreNode)o2;

            // Nodes of the same type keep their stored order; different types are ordered by the
            // table.
            if (n1.getNodeType()==n2.getNodeType())
                return n1.getSort()-n2.getSort(); // so same type, we can sort by the real sort number

            int s1 = NodeTypeSort.getTypeSort( parentType, n1.getNodeType(), treeIndex );
            int s2 = NodeTypeSort.getTypeSort( parentType, n2.getNodeType(), treeIndex);
            return s1 - s2;
        }
    }

}
