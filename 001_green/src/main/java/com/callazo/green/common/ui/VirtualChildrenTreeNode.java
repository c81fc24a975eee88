package com.callazo.green.common.ui;

import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A tree node that creates it's children on demand. The children
 * are loaded when any of the DefaultMutableTreeNode methods that
 * require the children (in order to return valid results or perform
 * an operation) are called.
 */
public abstract class VirtualChildrenTreeNode extends DefaultMutableTreeNode {
    /**
     * Determines if the children have been loaded.
     */
    private boolean hasLoaded = false;

    protected Locale locale = null;

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * This creates the object with the given user data and with it's locale set to null.
     *
     * @param userData The user data (or object) to associate with this node.
     */
    public VirtualChildrenTreeNode(Object userData) {
        this(userData, null);
    }

    /**
     * This will construct a virtual children tree node with the given
     * user data (or object) and the given locale.
     *
     * @param userData The user data (or object) to associate with this node.
     * @param locale   The locale for this node.
     */
    public VirtualChildrenTreeNode(Object userData, Locale locale) {
        super(userData);

        setLocale(locale);
    }

    /**
     * This will clear the existing children and load the children
     * again by calling the abstract loadChildren method. One caveat
     * is that the existing children are only removed, they aren't deleted.
     * This is important since the user may need to clean them up in some way.
     * The users of this class would most likely call this method after
     * some action has taken place so that the children reflect any updated
     * state and any added or removed children.
     */
    public void reload() {
        // The flag is cleared before the children are removed, so the load that follows always
        // runs again.
        hasLoaded = false;

        removeAllChildren();

        loadChildrenInternal();
    }

    @Override
    public final boolean isLeaf() {
        // Leaf status comes from isExpandable rather than the child count. This avoids loading the
        // children just to draw the expand handle.
        return !isExpandable();
    }

    /**
     * This method will load all the children that this tree node contains.
     * This method should be implemented by the concrete sub-class to provide
     * a list of the children this tree node contains.
     *
     * @return A list of MutableTreeNode's, or null if there are no children
     *         to display.
     */
    protected abstract List loadChildren();

    /**
     * This determines if this is a leaf node that should not be able to expand.
     *
     * @return false for a leaf node that can not expand.
     */
    public abstract boolean isExpandable();

    /**
     * This will load and insert all the children into this tree node.
     * This method will get the list of children from calling loadChildren()
     * and insert each one appropriately into the tree.
     */
    private void loadChildrenInternal() {
        List children = loadChildren();

        if (children != null) {
            int treeIndex = 0;
            for (int index = 0; index < children.size(); index++) {
                MutableTreeNode node = (MutableTreeNode) children.get(index);

                // Children are inserted in list order. A null list simply leaves the node empty,
                // yet it still counts as loaded.
                insert(node, treeIndex++);
            }
        }

        // Setting the flag only after the inserts matters because insert may call getChildCount.
        // If the flag were already set, that call would not load the children a second time.
        hasLoaded = true;
    }

    /**
     * Removes all of the children, ensuring that they will be loaded again before
     * further reference.
     */
    @Override
    public void removeAllChildren() {
        super.removeAllChildren();
        // After the children are removed, the next getChildCount or children() call loads them
        // again. It is this that keeps the node from looking empty.
        hasLoaded = false;
    }

    /**
     * Returns the number of children of this Node. The result will be
     * 0 if this node has no children.  This has been overriden to load
     * the children if needed.
     *
     * @return the number of children >= 0
     */
    @Override
    public int getChildCount() {
        if (!hasLoaded) {
            loadChildrenInternal();
        }

        return super.getChildCount();
    }

    /**
     * Returns an Enumeration that creates the children nodes if
     * needed before enumerating.
     *
     * @return An Enumeration of the child nodes.
     */
    @Override
    public Enumeration children() {
        if (!hasLoaded) {
            loadChildrenInternal();
        }

        return super.children();
    }
}
