/*
 * Shows a modal dialog listing every CJTrace as a tree built from its dotted class name:
 * intermediate nodes are name parts, and the last part holds the trace. A right-click popup sets
 * the level or color of every trace under the selected nodes, so selecting a branch applies to all
 * leaves beneath it. Each node's user object is a TreeNodeInfo, whose toString is both the label
 * shown and the key used to find existing children. The tree is built in setupUI before
 * setupPopupMenu attaches its mouse listener, so that order must be kept.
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
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class TracerClassConfigurationDialog extends JDialog
{
	/**
	 * Created in setupUI and used by every later method; its root is labelled Classes and holds no
	 * trace.
	 */
	private JTree tree;

	/**
	 * This constructs the modal class configuration dialog.
	 */
	TracerClassConfigurationDialog (JFrame parentFrame)
	{
		// Modal, so the setVisible call in startDialog blocks until the dialog is disposed.
		super(parentFrame , "Tracer Class Configuration", true);
		setupUI();
		setupPopupMenu();
	}
	
	public void startDialog()
	{
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}
	
	/**
	 * This method adds all widgets to the gui surface. 
	 */
	private void setupUI()
	{
		JPanel scrollPanel = new JPanel();
		scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.X_AXIS));

		// The root has a null trace, so it shows no level and is drawn black.
		tree = new JTree(new DefaultMutableTreeNode(new TreeNodeInfo(null, "Classes")));
		
		for(CJTrace trace : CJTrace.getAllTraces())
			addNode(trace);

		// Runs only after every trace has been added, because it decides expansion by inspecting
		// each node's children.
		expandTree();

		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new ConfiguratorTreeRenderer());

		((BasicTreeUI)tree.getUI()).setExpandedIcon(Icons.EXPANDED.getIcon());
		((BasicTreeUI)tree.getUI()).setCollapsedIcon(Icons.COLLAPSED.getIcon());

		JScrollPane sp = new JScrollPane(tree);
		// An unbounded maximum lets BoxLayout stretch the scroll pane to fill the dialog.
		sp.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		scrollPanel.add(sp);

		JPanel bottomPane = new JPanel();
		bottomPane.setLayout(new BoxLayout(bottomPane, BoxLayout.X_AXIS));

		JButton OKButton = new JButton("Close");
		OKButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Disposing ends the modal wait, so startDialog returns.
				dispose();
			}
		});

		bottomPane.add(Box.createHorizontalGlue());
		bottomPane.add(OKButton);
		bottomPane.add(Box.createHorizontalGlue());

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(scrollPanel);
		getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
		getContentPane().add(Box.createVerticalGlue());
		getContentPane().add(bottomPane);
		getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));

		setSize(400, 500);
	}

	/**
	 * This is the popup menu that allows for changing a class logging
	 * level and color.
	 */
	private void setupPopupMenu()
	{
		final JPopupMenu popupMenu = new JPopupMenu();
		final ButtonGroup levelGroup = new ButtonGroup();
		final JMenu levelMenu = new JMenu("Set Level");
		
		// One radio item per Level, grouped so only one shows as checked. The item text is
		// level.toString(), which displayContextMenu matches to preselect the current level.
		for(int i = 0; i < CJTrace.Level.values().length; i++)
		{
			final CJTrace.Level level = CJTrace.Level.values()[i];
			final JRadioButtonMenuItem levelItem = new JRadioButtonMenuItem(level.toString());
			levelItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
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
		
		colorItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				final List<DefaultMutableTreeNode> entries = getSelectedEntries();
				// The size check must come first: an empty result may be the immutable EMPTY_LIST,
				// and remove would throw on it.
				if(entries.size() == 0) return;
				// The first selected trace is the one passed to the color dialog; the others are
				// updated only afterwards.
				DefaultMutableTreeNode first = entries.remove(0);
				CJTrace firstTrace = ((TreeNodeInfo)first.getUserObject()).getTrace();

				// Only when this returns true do the remaining traces take the first trace's
				// color. The first node is not in the loop, so the repaint below redraws it.
				if(TracerFrame.showEditColorDialog(TracerClassConfigurationDialog.this, firstTrace))
				{
					for(DefaultMutableTreeNode node : entries)
					{
						CJTrace trace = ((TreeNodeInfo)node.getUserObject()).getTrace();
						trace.setColor(firstTrace.getColor());
						((DefaultTreeModel)tree.getModel()).nodeChanged(node);
					}
					tree.repaint();
				}
			}
		});


		tree.addMouseListener(new MouseAdapter()
		{
			// The popup trigger is checked on both press and release because platforms differ on
			// which event carries it.
			public void mousePressed(MouseEvent event)
			{
				if (event.isPopupTrigger())
					displayContextMenu(event.getPoint());
			}
			public void mouseReleased(MouseEvent event)
			{
				if (event.isPopupTrigger())
					displayContextMenu(event.getPoint());
			}

			private void displayContextMenu(Point point)
			{
				int selRow = tree.getRowForLocation(point.x, point.y);
				// Right-clicking an unselected row replaces the selection with that row.
				// Right-clicking a selected row keeps a multi-selection, and clicking empty space
				// (row -1) leaves the selection unchanged.
				if (selRow != -1 && !tree.isRowSelected(selRow))
					tree.setSelectionRow(selRow);
				
				List<DefaultMutableTreeNode> entries = getSelectedEntries();
				if(!entries.isEmpty())
				{
					// set the default radio button
					DefaultMutableTreeNode first = entries.get(0);
					// With mixed levels selected, the radio shows only the first entry's level.
					CJTrace.Level firstLevel = ((TreeNodeInfo)first.getUserObject()).getTrace().getLevel();
					for(Enumeration<AbstractButton> en = levelGroup.getElements(); en.hasMoreElements(); )
					{
						AbstractButton item = en.nextElement();
						if(item.getText().equals(firstLevel.toString()))
						{
							item.setSelected(true);
							break;
						}
					}
				}
				
				// Shown even with nothing selected; both actions then return early on an empty
				// list.
				popupMenu.show(TracerClassConfigurationDialog.this.tree, point.x, point.y);
			}

		});
		
	}
	
	/**
	 * This method sets the given logging level to all the items
	 * selected in the tree gui.
	 * @param level
	 */
	private void setLevelOfSelectedItems(CJTrace.Level level)
	{
		List<DefaultMutableTreeNode> entries = getSelectedEntries();
		if(entries.size() == 0) return;
		
		for(DefaultMutableTreeNode node : entries)
		{
			CJTrace trace = ((TreeNodeInfo)node.getUserObject()).getTrace();
			trace.setLevel(level);
			((DefaultTreeModel)tree.getModel()).nodeChanged(node);
		}
		tree.repaint();
	}
	
	/**
	 * This adds a {@link CJTrace} to the tree model.
	 * @param trace
	 */
	private void addNode(CJTrace trace)
	{
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)tree.getModel().getRoot();
		// For example, "com.a.Foo" yields the path root > com > a > Foo, and only the Foo node
		// holds the trace.
		StringTokenizer tokenizer = new StringTokenizer(trace.getClassName(), ".");

		while(tokenizer.hasMoreElements())
		{
			String pathElement = tokenizer.nextToken();
			if(tokenizer.hasMoreElements())
				parent = getOrAddChild(parent, pathElement, null);
			else
				parent = getOrAddChild(parent, pathElement, trace);
		}
	}

	
	/**
	 * Returns an existing child unchanged and ignores the trace argument, so a trace is attached
	 * only when its final node is newly created.
	 */
	private static DefaultMutableTreeNode getOrAddChild(DefaultMutableTreeNode parent, String childName, CJTrace trace)
	{
		DefaultMutableTreeNode child = getTreeNode(parent, childName);

		if(child == null)
		{
			child = new DefaultMutableTreeNode(new TreeNodeInfo(trace, childName));
			parent.add(child);
		}
		
		return child;
	}

	private static DefaultMutableTreeNode getTreeNode( DefaultMutableTreeNode parent, String childName)
	{
		DefaultMutableTreeNode child = null;
		boolean found = false;
		
		for(int index =0; index < parent.getChildCount() && !found; index++)
		{
			child = (DefaultMutableTreeNode)parent.getChildAt(index);
			// Matching uses the full displayed text, which for a node holding a trace includes its
			// level suffix.
			if(child.toString().compareTo(childName) == 0)
				found = true;
		}

		if (found)
			return child;
		else
			return null;
	}
	
	/**
	 * This is called last to find nodes with no leafs and expand them.
	 */
	private void expandTree()
	{
		DefaultMutableTreeNode root= (DefaultMutableTreeNode)tree.getModel().getRoot(); 
		for (Enumeration<TreeNode>  breadthFirstEnumerator = root.breadthFirstEnumeration();
				breadthFirstEnumerator.hasMoreElements();) 
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) breadthFirstEnumerator.nextElement();
			// Expands nodes whose children are all branches. For root > com > a > Foo, root and
			// com expand, while a stays collapsed because Foo is a leaf. Leaves also pass this
			// test, but expanding a leaf path has no effect.
			if(hasOnlyBranchChildren(child))
				expandNode(child);
		}
	}

	/**
	 * This is a helper method to see if a node has no leaf children.
	 * @param node
	 * @return true if no leaf child found
	 */
	private static boolean hasOnlyBranchChildren(DefaultMutableTreeNode node)
	{
		Enumeration<TreeNode> childrenNodes = node.children();
		boolean foundALeaf = false;
		for(;childrenNodes.hasMoreElements() && !foundALeaf;)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)childrenNodes.nextElement();
			if (child.isLeaf())
				foundALeaf = true;
		}
		// A node with no children returns true.
		return !foundALeaf;
	}
	
	/**
	 * This expands the given node.
	 * @param node
	 */
	private void expandNode(DefaultMutableTreeNode node)
	{
		TreeNode[] arrayONodes = node.getPath();
		TreePath pathToExpand = new TreePath(arrayONodes);
		tree.expandPath(pathToExpand);
	}
	
	// ============================================== Private Methods and Classes =================================================
	/**
	 * This returns a list of trace entries in the tree gui.
	 * @return selected trace entries
	 */
	private List<DefaultMutableTreeNode> getSelectedEntries()
	{
		TreePath[] selectedPaths = tree.getSelectionPaths();
		if(selectedPaths == null)
			return (List<DefaultMutableTreeNode>)Collections.EMPTY_LIST;
		
		List<DefaultMutableTreeNode> entryList = new ArrayList<DefaultMutableTreeNode>();
		for(TreePath selectedPath : selectedPaths)
		{
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
			// A selected leaf is added directly, and a selected branch contributes every leaf
			// beneath it. A leaf selected together with its ancestor appears twice.
			if(treeNode.isLeaf())
				entryList.add(treeNode);
			else
				addChildrenToList(treeNode, entryList);
		}
		
		return entryList;
	}
	
	private static void addChildrenToList(DefaultMutableTreeNode parent, List<DefaultMutableTreeNode> entryList)
	{
		// The enumeration includes parent itself, but parent is never a leaf here, so only
		// descendants are added.
		for (Enumeration<TreeNode>  breadthFirstEnumerator = parent.breadthFirstEnumeration();
				breadthFirstEnumerator.hasMoreElements();) 
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) breadthFirstEnumerator.nextElement();
			if(child.isLeaf())
				entryList.add(child);
		}
	}
	
	// ============================================== Private Nested Classess =================================================
	/**
	 * This holds a {@link CJTrace} and its label as the user object of each tree node.
	 */
	private static class TreeNodeInfo
	{
		private CJTrace trace = null;
		private String label = null;

		/**
		 * Constructs the info for a tree node.
		 * @param trace is a CJTrace object
		 * @param label displayed in the tree UI
		 */
		TreeNodeInfo(CJTrace trace, String label)
		{
			this.trace = trace;
			this.label = label;
		}

		/**
		 * Returns the CJTrace associated with this tree node.
		 * @return trace
		 */
		public CJTrace getTrace()
		{
			return trace;
		}
		
		/**
		* Overridden Object.toString method used in the tree GUI to display the 
		* object state.
		* @return String
		*/
		public String toString()
		{
			// A trace node reads as its name, two spaces, then its level in parentheses; nodes
			// with no trace show only the name.
			return label + (trace == null ? "" : "  (" + trace.getLevel() + ")");
		}
		
	}

	/**
	 * This extends JLabel for rendering the tree node.
	 */
	private static class ConfiguratorTreeRenderer extends JLabel implements TreeCellRenderer
	{

		ConfiguratorTreeRenderer()
		{
			// JLabel is transparent by default, so setBackground would not paint without this.
			setOpaque(true);
		}

		public Component getTreeCellRendererComponent(JTree tree,
				Object value,
				boolean isSelected,
				boolean isExpanded,
				boolean isLeaf,
				int row,
				boolean hasFocus)
		{
			DefaultMutableTreeNode MutableNode = (DefaultMutableTreeNode)value;

			TreeNodeInfo node = (TreeNodeInfo)MutableNode.getUserObject();
			// One label instance is reused for every cell, so text and colors must be reset on
			// each call.
			setText(node.toString());
			// Nodes with no trace are drawn black; trace nodes use the trace's current color.
			setForeground(node.getTrace() == null ? Color.BLACK : node.getTrace().getColor());
			setBackground(isSelected ? Color.LIGHT_GRAY : Color.WHITE);

			return this;
		}

	}
	
}
