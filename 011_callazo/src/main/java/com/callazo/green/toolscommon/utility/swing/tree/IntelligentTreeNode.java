/*
 * Tree node that holds a data object, builds its children from data a subclass supplies, and keeps
 * an already loaded subtree in step with changed data. loadChildrenData fills a list of child data
 * and createChildTreeNode wraps each item in a node; updateNodeStructure reloads that data, reuses
 * children whose data object is identical and still in place, re-creates moved or new ones,
 * removes vanished ones and reports each change to the DefaultTreeModel. Data is matched by
 * reference identity throughout.
 */
package com.callazo.green.toolscommon.utility.swing.tree;

import com.callazo.green.common.ui.VirtualChildrenTreeNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class IntelligentTreeNode<D, C> extends VirtualChildrenTreeNode {
    public IntelligentTreeNode(D data) {
        super(data);
        // Runs during construction, so an override runs before the subclass's own fields are
        // initialized.
        updateNodeVisually();
    }

    public D getData() {
        return (D) getUserObject();
    }

    protected abstract void loadChildrenData(List<C> ccList);

    protected abstract IntelligentTreeNode createChildTreeNode(C childData);

    public boolean isExpandable() {
        // try to find any child, if none of them are found, then not expandable
        List<C> ccList = new ArrayList<C>();
        // Loads the full child data list on every call just to test whether it is empty.
        loadChildrenData(ccList);
        return !ccList.isEmpty();
    }

    public void updateNodeStructure(DefaultTreeModel model) {
        List<TreeNode> alreadyUpdatedTreeNodes = new ArrayList<TreeNode>();
        // The list is shared across the whole update so no node is reconciled twice.
        updateNodeStructure(model, alreadyUpdatedTreeNodes);
    }

    protected List loadChildren() {
        List<TreeNode> childrenTreeNodes = new ArrayList<TreeNode>();
        List<C> ccList = new ArrayList<C>();
        loadChildrenData(ccList);
        for (Iterator<C> iterator = ccList.iterator(); iterator.hasNext(); ) {
            C c = iterator.next();
            childrenTreeNodes.add(createChildTreeNode(c));
        }
        return childrenTreeNodes;
    }

    private void updateNodeStructure(DefaultTreeModel model, List<TreeNode> alreadyUpdatedTreeNodes) {
        TreeNode parent = getParent();
        // A node whose parent is not an IntelligentTreeNode reconciles itself and then reports a
        // structure change on itself; otherwise the parent reconciles, so this node's own position
        // among its siblings is refreshed too.
        if (parent == null || !(parent instanceof IntelligentTreeNode)) {
            updateChildrenTreeNodesRecursively(model, alreadyUpdatedTreeNodes);
            model.nodeStructureChanged(this);
        } else {
            IntelligentTreeNode parentTreeNode = (IntelligentTreeNode) parent;
            parentTreeNode.updateChildrenTreeNodesRecursively(model, alreadyUpdatedTreeNodes);
        }
    }

    /**
     * Update the children of this node and recurse to all loaded descendents
     */
    private void updateChildrenTreeNodesRecursively(DefaultTreeModel model, List<TreeNode> alreadyUpdatedTreeNodes) {
        // Nodes whose children are not loaded are left alone.
        if (!hasLoaded())
            return;

        // contains uses equals, which compares data by identity, so a second node holding the same
        // data object also counts as already done.
        if (alreadyUpdatedTreeNodes.contains(this))
            return;

        alreadyUpdatedTreeNodes.add(this);

        List<C> updatedChildNodes = addNewChildrenAndUpdateExistingChildren(model, alreadyUpdatedTreeNodes);

        //
        // Remove deleted children
        //
        removeDeletedChildren(model, updatedChildNodes);
    }

    private List<C> addNewChildrenAndUpdateExistingChildren(DefaultTreeModel model, List<TreeNode> alreadyUpdatedTreeNodes) {
        List<C> updatedChildNodes = new ArrayList<C>();

        //
        // Look through the current children data,
        //     adding tree nodes if not present
        List<DefaultMutableTreeNode> existingChildrenTreeNodes = getChildren();
        List<C> realChildren = new ArrayList<C>();
        loadChildrenData(realChildren);

        for (int index = 0; index < realChildren.size(); index++) {
            C realChild = realChildren.get(index);

            IntelligentTreeNode childTreeNode = null;

            boolean addNode = false;
            childTreeNode = getChildWithExactData(realChild);
            if (childTreeNode != null) {
                // Positions come from the snapshot taken before the loop, not from live children
                // that earlier insertions and removals have shifted. Example: children a, b and
                // new data b, a: b sits at 1, not 0, so it is removed and a new node inserted at
                // 0; then a sits at 0 in the snapshot, not 1, so it is replaced too, leaving two
                // new nodes.
                int previousIndex = existingChildrenTreeNodes.indexOf(childTreeNode);
                if (previousIndex != index) {
                    // A moved child is replaced by a new node from createChildTreeNode, so its
                    // loaded descendants are not carried over.
                    model.removeNodeFromParent(childTreeNode);
                    addNode = true;
                } else {
                    // An unmoved child takes the new data object, refreshes its display, is
                    // reported changed and recurses into its own loaded children.
                    childTreeNode.setUserObject(realChild);
                    childTreeNode.updateNodeVisually();
                    updatedChildNodes.add(realChild);
                    model.nodeChanged(childTreeNode);
                    childTreeNode.updateChildrenTreeNodesRecursively(model, alreadyUpdatedTreeNodes);
                }
            } else {
                addNode = true;
            }

            if (addNode) {
                IntelligentTreeNode addedNodeTreeNode = createChildTreeNode(realChild);
                updatedChildNodes.add(realChild);
                // Inserted at the loop index, so the children follow the order of the fresh data.
                model.insertNodeInto(addedNodeTreeNode, this, index);
            }
        }

        return updatedChildNodes;
    }

    /**
     * Removes any child whose data was not recorded. The lookup matches the data by identity (==),
     * as elsewhere. Iterates over a copied list, so removal is safe during the walk.
     */
    private void removeDeletedChildren(DefaultTreeModel model, List<C> updatedChildNodes) {
        for (Iterator<DefaultMutableTreeNode> nodeIterator = getChildren().iterator(); nodeIterator.hasNext(); ) {
            DefaultMutableTreeNode treeNode = nodeIterator.next();
            boolean kept = false;
            for (C keptData : updatedChildNodes) {
                if (keptData == treeNode.getUserObject())
                    kept = true;
            }
            if (!kept)
                model.removeNodeFromParent(treeNode);
        }
    }

    private IntelligentTreeNode getChildWithExactData(C childData) {
        for (Enumeration enumeration = children(); enumeration.hasMoreElements(); ) {
            IntelligentTreeNode childTreeNode = (IntelligentTreeNode) enumeration.nextElement();
            // The first child holding this very data object is returned; children are cast, so
            // every child must be an IntelligentTreeNode.
            if (childTreeNode.getUserObject() == childData)
                return childTreeNode;
        }
        return null;
    }

    public List<DefaultMutableTreeNode> getChildren() {
        List<DefaultMutableTreeNode> childrenNodes = new ArrayList<DefaultMutableTreeNode>();
        for (Enumeration enumeration = children(); enumeration.hasMoreElements(); ) {
            DefaultMutableTreeNode treeViewNode = (DefaultMutableTreeNode) enumeration.nextElement();
            childrenNodes.add(treeViewNode);
        }
        return childrenNodes;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IntelligentTreeNode))
            return false;

        IntelligentTreeNode otherNode = (IntelligentTreeNode) object;
        // Two nodes are equal when they hold the very same data object, whatever their place in
        // the tree.
        return otherNode.getData() == getData();
    }

    @Override
    public String toString() {
        D d = getData();
        if (d == null)
            return "[null]";
        else
            return d.toString();
    }

    public IntelligentTreeNode getNode(Object data) {
        // Searches this node and all its descendants breadth-first, this node first, for a node
        // holding the identical data object.
        return getNode(data,
                breadthFirstEnumeration(),
                new Comparator() {
                    public int compare(Object o1, Object o2) {
                        // simple comparison to match objects being searched
                        if (o1 == o2)
                            return 0; // match at zero
                        // Returns 1 for every non-identical pair, so this comparator only tests
                        // identity and defines no order.
                        return 1;
                    }
                });
    }

    public IntelligentTreeNode getNodeIfLoaded(Object data) {
        return getNode(data,
                breadthFirstVirtualAwareEnumeration(),
                new Comparator() {
                    public int compare(Object o1, Object o2) {
                        // simple comparison to match objects being searched
                        if (o1 == o2)
                            return 0; // match at zero
                        return 1;
                    }
                });
    }

    /**
     * Returns the first node from the enumeration whose data the comparator scores 0 against the
     * searched data, or null; every element must be an IntelligentTreeNode.
     */
    public IntelligentTreeNode getNode(Object data, Enumeration enumeration, Comparator comparator) {
        while (enumeration.hasMoreElements()) {
            IntelligentTreeNode childNode = (IntelligentTreeNode) enumeration.nextElement();
            int compare = comparator.compare(childNode.getData(), data);
            if (compare == 0)
                return childNode;
        }
        return null;
    }

    public void updateNodeVisually() {
        // Override if node has visual display that needs to be updated.
    }

    public TreePath getTreePath() {
        return new TreePath(getPath());
    }

}
