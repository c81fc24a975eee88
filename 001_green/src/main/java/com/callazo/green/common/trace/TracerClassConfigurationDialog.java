/*
 * Shows a modal Swing dialog that arranges every registered CJTrace in a tree built from the
 * dot-separated parts of its class name. Package parts become branch nodes with no trace, and the
 * last part becomes a node that carries the trace. A right-click popup on the tree sets the level
 * or edits the color of the selected traces. Choosing a branch applies the change to every leaf
 * beneath it, collected by getSelectedEntries. The constructor must build the tree in setupUI
 * before setupPopupMenu attaches listeners to it, and startDialog then blocks until the Close
 * button disposes the dialog.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class TracerClassConfigurationDialog extends JDialog {
    /**
     * Created in setupUI and read by the popup listeners and helpers, so setupPopupMenu would fail
     * if it ran before setupUI.
     */
    private JTree tree;

    //==========================================================================
    public TracerClassConfigurationDialog(JFrame parentFrame) {
        // The true flag makes the dialog modal, so setVisible in startDialog does not return until
        // the dialog is disposed.
        super(parentFrame, "Tracer Class Configuration", true);

        setupUI();
        setupPopupMenu();
    }

    //==========================================================================
    public void startDialog() {
        // Centres the dialog over the owning frame before showing it.
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    //==========================================================================
    private void setupUI() {
        //---- create scroll pane
        JPanel scrollPanel = new JPanel();
        scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.X_AXIS));

        //---- create tree
        tree = new JTree(new DefaultMutableTreeNode(new TreeNodeInfo(null, "Classes")));
        // Each value of the shared trace map is cast to CJTrace and merged into the tree, so
        // classes in the same package share branch nodes.
        for (final Object trc : CJTrace.allTraces.values()) {
            addNode((CJTrace) trc);
        }
        // Expansion runs only after every node is added, because which nodes expand depends on
        // their final children.
        expandTree();
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new ConfiguratorTreeRenderer());
        JScrollPane sp = new JScrollPane(tree);
        // An unbounded maximum size lets BoxLayout stretch the scroll pane to fill the dialog when
        // it is resized.
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        scrollPanel.add(sp);

        //---- create bottom buttons
        JPanel bottomPane = new JPanel();
        bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));
        JButton OKButton = new JButton("Close");
        OKButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closing only disposes the dialog, because level and color changes are written to
                // the traces as soon as they are chosen.
                dispose();
            }
        });
        // Glue on both sides centres the single button horizontally.
        bottomPane.add(Box.createHorizontalGlue());
        bottomPane.add(OKButton);
        bottomPane.add(Box.createHorizontalGlue());

        //---- add scroll pane & bottom buttons to dialog
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(scrollPanel);
        // Rigid areas keep a fixed 10-pixel gap above and below the button row, while the vertical
        // glue takes any spare height.
        getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
        getContentPane().add(Box.createVerticalGlue());
        getContentPane().add(bottomPane);
        getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));

        setSize(400, 500);
    }

    //==========================================================================
    private void setupPopupMenu() {
        //---- setup popup menu
        final JPopupMenu popupMenu = new JPopupMenu();
        // The group keeps the level items mutually exclusive, and displayContextMenu scans it
        // later to tick the current level.
        final ButtonGroup levelGroup = new ButtonGroup();
        JMenu levelMenu = new JMenu("Set Level");
        for (int i = 0; i < CJTrace.levels.length; i++) {
            // A final local is needed so the anonymous listener can capture this loop's level.
            final CJTrace.Level level = CJTrace.levels[i];
            final JRadioButtonMenuItem levelItem = new JRadioButtonMenuItem(level.toString());
            levelItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Applies the chosen level to every selected leaf, including leaves under a
                    // selected package.
                    setLevelOfSelectedItems(level);
                }
            });
            levelGroup.add(levelItem);
            levelMenu.add(levelItem);
        }

        final JMenuItem colorItem = new JMenuItem("Edit Color");

        popupMenu.add(levelMenu);
        popupMenu.addSeparator();
        popupMenu.add(colorItem);

        //... edit color
        colorItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                List entries = getSelectedEntries();
                // getSelectedEntries can return an empty list, and remove(0) would throw on it.
                if (entries.size() == 0) return;    // paranoia
                DefaultMutableTreeNode first =
                        (DefaultMutableTreeNode) entries.remove(0);
                TreeNodeInfo nodeI = (TreeNodeInfo) first.getUserObject();
                CJTrace firstTrace = nodeI.getTrace();
                // The other entries are updated only when the color dialog returns true, so any
                // other result leaves them unchanged.
                if (TracerFrame.showEditColorDialog(
                        TracerClassConfigurationDialog.this, firstTrace)) {
                    //... set color for all selected
                    for (Iterator it = entries.iterator(); it.hasNext();) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) it.next();
                        nodeI = (TreeNodeInfo) node.getUserObject();
                        final CJTrace trace = nodeI.getTrace();
                        // Copies the color that the dialog just stored on the first trace.
                        trace.setColor(firstTrace.getColor());
                        ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
                    }

                    // A full repaint also redraws the first node, which got no nodeChanged call.
                    tree.repaint();
                }
            }
        });

        //---- now make tree responsive
        tree.addMouseListener(new MouseAdapter() {
            // Swing platforms differ on whether press or release is the popup trigger, so both
            // events are checked.
            public void mousePressed(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    displayContextMenu(event.getPoint());
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    displayContextMenu(event.getPoint());
                }
            }

            private void displayContextMenu(Point p) {
                {
                    // we need to know what node has been clicked on
                    int selRow = tree.getRowForLocation(p.x, p.y);

                    // if the user has clicked on a row which is not currently
                    // selected, the previous selection will be de-selected. And that
                    // newly clicked row will now be selected.
                    //
                    // if the user clicks a row which is in a current selection, the
                    // current selection is preserved so that a multi-selection can
                    // have options applied to it.
                    if (-1 != selRow && !tree.isRowSelected(selRow)) {
                        tree.setSelectionRow(selRow);
                    }
                }

                //---- setup selection of correct level
                List entries = getSelectedEntries();
                // Ticks the radio item whose text equals the first entry's level. If none matches,
                // the group keeps its previous selection.
                if (!entries.isEmpty()) {
                    DefaultMutableTreeNode first =
                            (DefaultMutableTreeNode) entries.get(0);
                    TreeNodeInfo nodeI = (TreeNodeInfo)first.getUserObject();
                    CJTrace.Level firstLevel = nodeI.getTrace().getLevel();
                    for (Enumeration en = levelGroup.getElements(); en.hasMoreElements();) {
                        JMenuItem item = (JMenuItem) en.nextElement();
                        if (item.getText().equals(firstLevel.toString())) {
                            item.setSelected(true);
                            break;
                        }
                    }
                }

                // The menu opens at the click point in tree coordinates.
                popupMenu.show(tree, p.x, p.y);
            }
        });
    }

    //==========================================================================
    /**
     * Set the level of each CJTrace for each selected tree node.  This
     * may be more than one if a nested node is selected.
     */
    private void setLevelOfSelectedItems(final CJTrace.Level level) {
        // The list holds leaves only, so package nodes with a null trace are not reached by
        // setLevel.
        List entries = getSelectedEntries();
        if (entries.size() == 0) return;

        for (Iterator it = entries.iterator(); it.hasNext();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) it.next();
            TreeNodeInfo nodeI = (TreeNodeInfo)node.getUserObject();
            final CJTrace trace = nodeI.getTrace();
            // The level appears in each node's label, so nodeChanged lets the model resize that
            // row for the new text.
            trace.setLevel(level);
            ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
        }

        tree.repaint();
    }

    //==========================================================================
    private void addNode(final CJTrace trace) {
        // initialize to the tree root
        DefaultMutableTreeNode parent =
                (DefaultMutableTreeNode) tree.getModel().getRoot();

        // Splits the class name on dots, so "a.b.Foo" walks or creates branches "a" and "b" and
        // then a node "Foo" holding the trace. Empty tokens from repeated dots are skipped.
        StringTokenizer tokenizer =
                new StringTokenizer(trace.getClassName(), ".");

        while (tokenizer.hasMoreElements()) {
            String pathElement = (String) tokenizer.nextToken();

            // Only the last token passes the trace. Earlier tokens create package nodes whose
            // trace is null.
            if (tokenizer.hasMoreElements()) {
                // get or create the package node and make it the parent
                parent = getOrAddChild(parent, pathElement, null);
            }
            else {
                // get or create the final leaf node
                parent = getOrAddChild(parent, pathElement, trace);
            }
        }
    }

    //==========================================================================
    private static DefaultMutableTreeNode getOrAddChild
            (DefaultMutableTreeNode parent, String childName, CJTrace trace) {
        // An existing child with the same name is reused unchanged, keeping whatever trace it was
        // created with.
        DefaultMutableTreeNode child = getTreeNode(parent, childName);
        if (child == null) {
            // New nodes are appended, so siblings keep the order in which they were first met.
            child = new DefaultMutableTreeNode(new TreeNodeInfo(trace, childName));
            parent.add(child);
        }
        return child;
    }

    //==========================================================================
    private static DefaultMutableTreeNode getTreeNode(
            DefaultMutableTreeNode parent, String childName) {
        DefaultMutableTreeNode child = null;

        // if this is an existing child, simply return it
        boolean found = false;
        for (int index = 0; index < parent.getChildCount() && !found; index++) {
            child = (DefaultMutableTreeNode) parent.getChildAt(index);
            // Matches on toString, which is the bare label only for nodes without a trace. A node
            // with a trace also shows its level suffix.
            if (child.toString().compareTo(childName) == 0)
                found = true;
        }

        // Returns null when no child matched, which tells getOrAddChild to create one.
        if (found)
            return child;
        else
            return null;
    }

    //==========================================================================
    private void expandTree() {
        DefaultMutableTreeNode root =
                (DefaultMutableTreeNode) tree.getModel().getRoot();

        // use breadth-first enumeration
        DefaultMutableTreeNode child;
        for (Enumeration breadthFirstEnumerator = root.breadthFirstEnumeration();
             breadthFirstEnumerator.hasMoreElements();) {

            // The enumeration includes the root, so the root expands when none of its children is
            // a leaf.
            child = (DefaultMutableTreeNode) breadthFirstEnumerator.nextElement();

            // expand nodes whose children are all branches
            if (hasOnlyBranchChildren(child))
                expandNode(child);
        }
    }

    //==========================================================================
    private static boolean hasOnlyBranchChildren(DefaultMutableTreeNode node) {

        // do we have a leaf?
        Enumeration childrenNodes = node.children();
        boolean foundALeaf = false;
        DefaultMutableTreeNode child;
        // The scan stops at the first leaf found, and a node with no children counts as having
        // only branches.
        while (childrenNodes.hasMoreElements() && !foundALeaf) {
            child = (DefaultMutableTreeNode) childrenNodes.nextElement();
            if (child.isLeaf())
                foundALeaf = true;
        }

        return !foundALeaf;
    }

    //==========================================================================
    private void expandNode(DefaultMutableTreeNode node) {
        // obtain the path necessary to expand this node
        TreeNode[] arrayONodes = node.getPath();

        // turn the path to an object consumable by JTree
        TreePath pathToExpand = new TreePath(arrayONodes);

        // show this node expanded
        tree.expandPath(pathToExpand);
    }

    //==========================================================================
    /**
     * Returns the currently selected leaf DefaultMutableTreeNodes.  If a
     * non-leaf node is selected, all leaves below it are added to the list.
     */
    private List getSelectedEntries() {
        List entryList = new ArrayList();

        //---- gather the DefaultMutableTreeNodes
        TreePath[] selectedPaths = tree.getSelectionPaths();
        // Returns the shared immutable empty list when nothing is selected, so callers must check
        // the size before calling remove.
        if (selectedPaths == null) return Collections.EMPTY_LIST;

        DefaultMutableTreeNode treeNode;
        // go through each selected path
        for (int index = 0; index < selectedPaths.length; index++) {
            treeNode =
                    (DefaultMutableTreeNode) selectedPaths[index].getLastPathComponent();
            // Overlapping selections, such as a package plus a leaf inside it, add that leaf
            // twice, so the changes are applied to it twice.
            if (treeNode.isLeaf())
                entryList.add(treeNode);
            else
                addChildrenToList(treeNode, entryList);
        }

        return entryList;
    }

    //==========================================================================
    private static void addChildrenToList(DefaultMutableTreeNode parent,
                                          List entryList) {
        DefaultMutableTreeNode child;
        for (Enumeration breadthFirstEnumerator =
                     parent.breadthFirstEnumeration();
             breadthFirstEnumerator.hasMoreElements();) {
            // Breadth-first enumeration starts with the parent itself and gathers leaves at every
            // depth below it.
            child = (DefaultMutableTreeNode) breadthFirstEnumerator.nextElement();
            if (child.isLeaf()) {
                entryList.add(child);
            }
        }
    }


    //==========================================================================
    // user object stored in each tree node
    private static class TreeNodeInfo {
        /**
         * Null for the root and for package nodes, and set for nodes made from a class name's last
         * part.
         */
        private CJTrace trace = null;
        private String label = null;

        //---------------------------------------------------------------------
        TreeNodeInfo(CJTrace trace, String label) {
            this.trace = trace;
            this.label = label;
        }

        //---------------------------------------------------------------------
        public CJTrace getTrace() {
            return trace;
        }

        //---------------------------------------------------------------------
        public String toString() {
            // A node labelled "Foo" with a trace displays as "Foo", two spaces, then the trace's
            // level in parentheses, so the text changes whenever the level changes.
            return label + (trace == null ? "" :
                            ("  (" + trace.getLevel() + ")"));
        }
    }

    //==========================================================================
    // Renders tree nodes in the color of their trace.
    private static class ConfiguratorTreeRenderer extends JLabel
            implements TreeCellRenderer {

        //---------------------------------------------------------------------
        ConfiguratorTreeRenderer() {
            // JLabel is not opaque by default, and without this the selection background below
            // would not be painted.
            setOpaque(true);
        }

        //---------------------------------------------------------------------
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean isSelected, boolean isExpanded, boolean isLeaf,
                                                      int row, boolean hasFocus) {
            DefaultMutableTreeNode MutableNode = (DefaultMutableTreeNode) value;
            TreeNodeInfo node = (TreeNodeInfo)MutableNode.getUserObject();
            setText(node.toString());
            // Nodes without a trace are drawn in black, and the others in their trace's color.
            setForeground(node.getTrace() == null ? Color.BLACK :
                          node.getTrace().getColor());
            setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);
            // One label instance is reconfigured and returned for every cell, so each call must
            // set every property it relies on.
            return this;
        }
    }
}
