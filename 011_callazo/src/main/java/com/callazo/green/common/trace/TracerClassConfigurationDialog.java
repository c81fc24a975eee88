/*
 * Modal dialog that shows every registered trace as a tree built from the dot-separated parts of
 * its class name. Only the node for the last part holds the trace; inner nodes hold none and show
 * just their label. The popup trigger selects the clicked row if it is not already selected and
 * marks the first selected trace's level. The popup's actions then change the level or colour of
 * every leaf reached from the selection and report those nodes as changed to the tree model.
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
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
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
    private JTree tree;

    TracerClassConfigurationDialog(JFrame parentFrame) {
        // The true argument makes the dialog modal, so setVisible in startDialog blocks until
        // Close disposes it.
        super(parentFrame, "Tracer Class Configuration", true);

        // setupUI must run first, because setupPopupMenu attaches its mouse listener to the tree
        // that setupUI creates.
        setupUI();
        setupPopupMenu();
    }

    public void startDialog() {
        setLocationRelativeTo(getOwner());

        setVisible(true);
    }

    private void setupUI() {
        JPanel scrollPanel = new JPanel();
        scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.X_AXIS));


        // The root has no trace, so the renderer shows it as a plain black label with no level
        // suffix.
        tree = new JTree(new DefaultMutableTreeNode(new TreeNodeInfo(null, "Classes")));

        for (CJTrace trace : CJTrace.getAllTraces()) {
            addNode(trace);
        }

        // Must follow all addNode calls, since which nodes get expanded depends on their children.
        expandTree();

        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new ConfiguratorTreeRenderer());

        JScrollPane sp = new JScrollPane(tree);
        sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        scrollPanel.add(sp);

        JPanel bottomPane = new JPanel();
        bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));

        JButton OKButton = new JButton("Close");
        OKButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        bottomPane.add(Box.createHorizontalGlue());
        bottomPane.add(OKButton);
        bottomPane.add(Box.createHorizontalGlue());

        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(scrollPanel);
        getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
        getContentPane().add(Box.createVerticalGlue());
        getContentPane().add(bottomPane);
        getContentPane().add(Box.createRigidArea(new Dimension(0,10)));

        setSize(400, 500);
    }

    private void setupPopupMenu() {
        final JPopupMenu popupMenu = new JPopupMenu();
        final ButtonGroup levelGroup = new ButtonGroup();

        JMenu levelMenu = new JMenu("Set Level");
        // One radio item per level, grouped so only one is marked. Its text is level.toString(),
        // which displayContextMenu matches to mark the current level.
        for (int i = 0; i < CJTrace.levels.length; i++) {
            final CJTrace.Level level = CJTrace.levels[i];
            JRadioButtonMenuItem levelItem = new JRadioButtonMenuItem(level.toString());
            levelItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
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

        colorItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                List<DefaultMutableTreeNode> entries = getSelectedEntries();
                if (entries.size() == 0)
                    return;

                // The first trace is edited in the colour dialog and dropped from the list. Only
                // when that dialog returns true is its new colour copied to the rest.
                DefaultMutableTreeNode first = entries.remove(0);
                CJTrace firstTrace = ((TreeNodeInfo) first.getUserObject()).getTrace();

                if (TracerFrame.showEditColorDialog(TracerClassConfigurationDialog.this, firstTrace)) {

                    for (DefaultMutableTreeNode node : entries) {
                        CJTrace trace = ((TreeNodeInfo) node.getUserObject()).getTrace();

                        trace.setColor(firstTrace.getColor());

                        ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
                    }
                    tree.repaint();
                }
            }
        });

        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                // Both press and release are checked because platforms differ in which one is the
                // popup trigger.
                if (event.isPopupTrigger()) {
                    displayContextMenu(event.getPoint());
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (event.isPopupTrigger()) {
                    displayContextMenu(event.getPoint());
                }
            }

            private void displayContextMenu(Point point) {
                // Over empty space the row is -1; the current selection is then kept and the popup
                // still opens.
                int selRow = tree.getRowForLocation(point.x, point.y);
                if (selRow != -1 && !tree.isRowSelected(selRow)) {
                    tree.setSelectionRow(selRow);
                }

                List<DefaultMutableTreeNode> entries = getSelectedEntries();
                if (!entries.isEmpty()) {

                    DefaultMutableTreeNode first = entries.get(0);
                    CJTrace.Level firstLevel = ((TreeNodeInfo) first.getUserObject()).getTrace().getLevel();

                    // With several traces of different levels selected, only the first one's level
                    // is marked.
                    for (Enumeration<AbstractButton> elements = levelGroup.getElements(); elements.hasMoreElements(); ) {
                        AbstractButton item = elements.nextElement();
                        if (item.getText().equals(firstLevel.toString())) {
                            item.setSelected(true);
                            break;
                        }
                    }
                }

                popupMenu.show(tree, point.x, point.y);
            }
        });
    }

    /**
     * nodeChanged is needed so each row re-reads toString and shows its new level suffix.
     */
    private void setLevelOfSelectedItems(CJTrace.Level level) {
        List<DefaultMutableTreeNode> entries = getSelectedEntries();
        if (entries.size() == 0) {
            return;
        }

        for (DefaultMutableTreeNode node : entries) {
            CJTrace trace = ((TreeNodeInfo) node.getUserObject()).getTrace();

            trace.setLevel(level);

            ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
        }
        tree.repaint();
    }

    /**
     * User object of every node: label is one part of the class name, and trace is set only on the
     * node for the last part.
     */
    private static class TreeNodeInfo {
        private CJTrace trace = null;
        private String label = null;

        TreeNodeInfo(CJTrace trace, String label) {
            this.trace = trace;
            this.label = label;
        }

        public CJTrace getTrace() {
            return trace;
        }

        /**
         * A trace node shows, for example, Foo, two spaces and its level in parentheses.
         */
        public String toString() {
            return label + ((trace == null) ? "" : "  (" + trace.getLevel() + ")");
        }
    }

    private static class ConfiguratorTreeRenderer extends JLabel implements TreeCellRenderer {
        ConfiguratorTreeRenderer() {
            setOpaque(true);
        }

        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean isSelected,
                                                      boolean isExpanded,
                                                      boolean isLeaf,
                                                      int row,
                                                      boolean hasFocus) {

            DefaultMutableTreeNode MutableNode = (DefaultMutableTreeNode) value;
            TreeNodeInfo node = (TreeNodeInfo) MutableNode.getUserObject();

            setText(node.toString());

            // Trace nodes use the trace's current colour, so colour edits show once the node is
            // reported changed and repainted.
            setForeground(node.getTrace() == null ? Color.BLACK : node.getTrace().getColor());
            setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);

            return this;
        }
    }

    /**
     * Walks the class name one part at a time from the root, reusing or creating a child per part.
     * For a.b.C it passes through a and b with no trace and attaches the trace to C.
     */
    private void addNode(CJTrace trace)
    {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) tree.getModel().getRoot();

        StringTokenizer tokenizer = new StringTokenizer(trace.getClassName(), ".");
        while (tokenizer.hasMoreElements()) {
            String pathElement = tokenizer.nextToken();
            if (tokenizer.hasMoreElements())
                parent = getOrAddChild(parent, pathElement, null);
            else
                parent = getOrAddChild(parent, pathElement, trace);
        }
    }

    private static DefaultMutableTreeNode getOrAddChild(DefaultMutableTreeNode parent,
                                                        String childName,
                                                        CJTrace trace
    ) {
        DefaultMutableTreeNode child = getTreeNode(parent, childName);


        // An existing child is returned unchanged, so a trace passed for an existing node is not
        // attached to it.
        if (child == null) {
            child = new DefaultMutableTreeNode(new TreeNodeInfo(trace, childName));
            parent.add(child);
        }

        return child;
    }

    private static DefaultMutableTreeNode getTreeNode(DefaultMutableTreeNode parent, String childName) {
        DefaultMutableTreeNode child = null;
        boolean found = false;
        // Compares with the node's toString, which is the bare label for inner nodes but includes
        // the level suffix for nodes holding a trace. As a result, only trace-less nodes match by
        // name alone.
        for (int index = 0; (index < parent.getChildCount()) && (!found); index++) {
            child = (DefaultMutableTreeNode) parent.getChildAt(index);
            if (child.toString().compareTo(childName) == 0)
                found = true;
        }

        if (found)
            return child;
        else
            return null;
    }

    /**
     * Expands each node whose children are all inner nodes; expandPath also opens its ancestors. A
     * node with a leaf child is opened only when it is such an ancestor.
     */
    private void expandTree() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (Enumeration<DefaultMutableTreeNode> breadthFirstEnumerator = root.breadthFirstEnumeration(); breadthFirstEnumerator.hasMoreElements();) {
            DefaultMutableTreeNode child = breadthFirstEnumerator.nextElement();
            if (hasOnlyBranchChildren(child)) {
                expandNode(child);
            }
        }
    }

    /**
     * Also true for a node with no children, where expandPath has no effect.
     */
    private static boolean hasOnlyBranchChildren(DefaultMutableTreeNode node) {
        boolean foundALeaf = false;

        Enumeration<DefaultMutableTreeNode> childrenNodes = node.children();
        while (childrenNodes.hasMoreElements() && !foundALeaf) {
            final DefaultMutableTreeNode child = childrenNodes.nextElement();
            if (child.isLeaf())
                foundALeaf = true;
        }

        return !foundALeaf;
    }

    private void expandNode(DefaultMutableTreeNode node) {
        TreeNode[] nodes = node.getPath();
        TreePath pathToExpand = new TreePath(nodes);
        tree.expandPath(pathToExpand);
    }

    /**
     * A selected leaf is taken as is, and a selected inner node contributes every leaf below it.
     * Selecting a node and one of its descendants adds the shared leaves twice. The empty result
     * is immutable, which is why the colour action returns on empty before its remove.
     */
    private List<DefaultMutableTreeNode> getSelectedEntries() {
        TreePath[] selectedPaths = tree.getSelectionPaths();
        if (selectedPaths == null) {
            return Collections.emptyList();
        }

        List<DefaultMutableTreeNode> entryList = new ArrayList<DefaultMutableTreeNode>();

        for (TreePath selectedPath : selectedPaths) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
            if (treeNode.isLeaf())
                entryList.add(treeNode);
            else {
                addChildrenToList(treeNode, entryList);
            }
        }

        return entryList;
    }

    private static void addChildrenToList(DefaultMutableTreeNode parent, List<DefaultMutableTreeNode> entryList) {
        // The breadth-first enumeration starts with parent itself, but parent is never a leaf
        // here, so only leaves below it are added.
        for (Enumeration<DefaultMutableTreeNode> breadthFirstEnumerator = parent.breadthFirstEnumeration(); breadthFirstEnumerator.hasMoreElements();) {
            final DefaultMutableTreeNode child = breadthFirstEnumerator.nextElement();
            if (child.isLeaf())
                entryList.add(child);
        }
    }

}
