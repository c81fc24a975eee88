package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.utility.sourcetree.Rule;
import com.callazo.green.core.utility.sourcetree.RuleManager;
import com.callazo.green.core.utility.sourcetree.RuleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * A proxy class that wraps Source Trees.
 */
public class ProxySourceTree	extends ProxyObject
{
	private static final String VIEW_ATTRIBUTES_CORENODE_KEY = "view_attributes";
	private static final String TREE_TYPE_CORENODE_KEY = "tree_type";
	private static final String VIEW_TYPE_CORENODE_KEY = "view_type";
	private static final String TREE_CATEGORY_CORENODE_KEY = "tree_category";
	private static final String DISPLAY_NAME_CORENODE_KEY = "display_name";
	private static final String TAB_NAME_CORENODE_KEY = "tab_name";

	//	the source tree being proxied
	private String referenceName;   // Navigator tree reference name, unique name used in the /trees node
	private String tabName;			// Name of the view tab (if user defined)

    /**
     *	Creates a new source tree proxy
     */
	public ProxySourceTree()
	{
	}

	/**
	 * Returns the source tree type
	 * @return the source tree type
	 */
    public int getTreeType()
    {
        return 0;
    }

	/**
	 *	Create this proxy object by examining the provided source tree.  This
	 *	proxy wraps the provided source tree, its rules and its references.
	 *
	 *	@param context the package copy context
	 *	@param target	the source tree to proxy
	 */
	protected void copy( CopyContextImpl context, CoreNode target ) throws CopyException
	{
		referenceName = target.getReferenceName();

		// retrieve the tab name (only defined for user definable trees)
		try
		{
			// eval throws when the tree has no view_attributes/tab_name, leaving tabName null;
			// paste relies on that null to remove view attributes.
			tabName = target.eval(VIEW_ATTRIBUTES_CORENODE_KEY+"/"+TAB_NAME_CORENODE_KEY);
		}
		catch (CoreExpressionException e)
		{
			// do nothing if the tab name isn't defined
		}

		// copy the source tree rules (if defined)
		try
		{
			// getChild throws CoreNotFoundException when no rule node exists, which skips the loop
			// and leaves the rule list empty.
			CoreNode ruleSet = target.getChild("~source_tree_rules");
			for (Iterator it = ruleSet.getSortedChildren().iterator(); it.hasNext();)
			{
				CoreNode ruleNode = (CoreNode) it.next();
				rules.add(new Rule(ruleNode));
			}
		}
		catch (CoreNotFoundException e)
		{
			// do nothing if rules aren't defined
		}

		// copy association rules for trees that use relative containment
		if (!context.hasAssociationRule(CopyRules.SOURCE_TREE_INST))
		{
			try
			{
				TreeWalker associationWalker = new ProxySourceTree.AssociationWalker(context);
				// Sorted so the walk, and hence the order of sourceAssociations, is the same on
				// every copy.
				for (Iterator it = CoreNode.sort(target.getChildrenByType((short) 3)).iterator(); it.hasNext();)
				{
					CoreNode siteRef = (CoreNode) it.next();
					associationWalker.start(siteRef);
				}
			}
			catch (TreeWalkerException e)
			{
				throw new CopyException("Error copying source tree references.  Error: " + e.getMessage(),e);
			}
		}
	}

	/**
	 *	Paste this proxy object into the specified site path.
	 *
	 *	@param context the package paste context
	 *	@param parent the parent node
	 *
	 *	@throws PasteException if a paste error occurs
	 */
	protected void paste( PasteContextImpl context, CoreNode parent ) throws PasteException
	{
		// The incoming parent is ignored; source trees are always pasted under the session's
		// /trees node, keyed by reference name.
		parent = parent.getSession().getExpectedNode("/trees");

		// First check if a tree with the same 'reference name' is defined
		CoreNode	tree;
		CoreNode	oldTree = null;

		if( parent.hasChild(referenceName) )
		{
			oldTree = parent.getExpectedChild(referenceName);
		}

		// An existing node whose tree type is not available is reused as-is without clearing its
		// children, unlike the available case below.
		if( oldTree != null && TreeType.isSourceTreeAvailable( oldTree.getSession(), oldTree.getTreeType() ) )
		{
			// if 'add tree if new' rule exists do nothing
			if( context.getRules().hasRule(PasteRules.SOURCETREE_ADDIFNEW) )
			{
				// With the add-if-new rule the existing tree is left completely untouched: no view
				// attributes, rules or associations from this proxy are applied.
				return;
			}

			// Else clean out the previous tree content
			tree = oldTree;
			// Every child is deleted before the new content is written, so view attributes and
			// rules are rebuilt from this proxy alone. The first delete failure aborts the paste
			// with earlier children already gone.
			for( Iterator it = oldTree.getChildren().iterator(); it.hasNext(); )
			{
				CoreNode	child = (CoreNode) it.next();

				try
				{
					child.delete();
				}
				catch( CoreDatabaseException e )
				{
					throw new PasteException(e.getMessage(), e);
				}
			}
		}
		else
		{
			if (oldTree == null)
			{
				// get the next available source tree
				tree = TreeType.getNextAvailableUserDefinableSourceTree( parent.getSession() );
				// Null means every user-definable slot is taken; the paste fails rather than
				// overwrite another tree.
				if( tree == null )
				{
					throw new PasteException("Cannot find free slot for creating the user defined tree.");
				}
				tree.setReferenceName(referenceName);
			}
			else
			{
				tree = oldTree;
			}
		}

		// initialize the view attributes (if the tree supports it) ...
		if (TreeType.isUserDefineable(tree.getTreeType()))
		{
			try
			{
				// A non-null tab name means the copied tree was user defined, so its view
				// attributes are recreated; otherwise stale ones are removed so the target matches
				// the source.
				if (tabName != null)
				{
					createViewAttributes(tree, tree.getTreeType(), tabName);
				}
				else
				{
					// remove the old view attributes (if they exist)
					if (tree.hasChild(VIEW_ATTRIBUTES_CORENODE_KEY))
					{
						CoreNode viewAttributesNode = tree.getExpectedChild(VIEW_ATTRIBUTES_CORENODE_KEY);
						viewAttributesNode.delete();
					}
				}
			}
			catch (CoreDatabaseException e)
			{
				throw new PasteException("Error creating source tree.  Error removing old view attributes: " + e.getMessage(), e);
			}
		}

		// save the source tree rules
		try
		{
			RuleManager ruleMgr = new RuleManager(tree);
			// Saved after the view attributes so the tree node already exists in its final form;
			// an empty rule list is passed through as is.
			ruleMgr.saveRulesForTree(this.rules);
		}
		catch (CoreDatabaseException e)
		{
			throw new PasteException("Error creating new source tree rules: " + e.getMessage(), e);
		}

		// add the source associations
		context.addSourceAssociations( sourceAssociations );
	}

	// Create view attributes for a source tree.
    public void createViewAttributes(CoreNode tree, int treeType, String tabName) throws PasteException
    {
        CoreNode                            childTempCoreNode = null;
        CoreNode                            newlyCreatedCoreNode = null;

        // Create the view_attributes node.
        newlyCreatedCoreNode = tree.createChild((short) 503,VIEW_ATTRIBUTES_CORENODE_KEY);

        // create the tree type
        childTempCoreNode = newlyCreatedCoreNode.createChild((short) 407,TREE_TYPE_CORENODE_KEY);
        // Tree type and view type are both written from the same treeType value.
        childTempCoreNode.setValueString(String.valueOf(treeType));

        // create the view type
        childTempCoreNode = newlyCreatedCoreNode.createChild((short) 407,VIEW_TYPE_CORENODE_KEY);
        childTempCoreNode.setValueString(String.valueOf(treeType));

        // Setup the basic tree parameters.  Specifically, add the view to the custom category.
        childTempCoreNode = newlyCreatedCoreNode.createChild((short) 407,TREE_CATEGORY_CORENODE_KEY);
        // Category 8 places the view in the custom category, per the comment above.
        childTempCoreNode.setValueString(String.valueOf(8));

        // Create the display name (this will be visible to the user)
        childTempCoreNode = newlyCreatedCoreNode.createChild((short) 407,DISPLAY_NAME_CORENODE_KEY);
        childTempCoreNode.setValueString("New View");

        // Create the Tab Name (this will be visible to the user).
        childTempCoreNode = newlyCreatedCoreNode.createChild((short) 407,TAB_NAME_CORENODE_KEY);
        childTempCoreNode.setValueString(tabName);
    }

    final static String[] xmlElementNames = { "SOURCE-TREE" };
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    protected void toXmlElement( Element elem )
    {
        super.toXmlElement(elem);
        elem.setAttribute("reference-name", referenceName);
        if (tabName != null)
            elem.setAttribute("tab-name", tabName);

		// generate the source tree rules
		for (Iterator it = rules.iterator(); it.hasNext();)
		{
			Rule rule = (Rule) it.next();
			Element ruleElem = JDomHelper.addChild(elem, "RULE");
			JDomHelper.addChildWithText(ruleElem,"RULE-TYPE",String.valueOf(rule.getType().getTypeId()));
			JDomHelper.addChildWithText(ruleElem,"CHILD-MICROBLOCK-NAME",rule.getChildRef());
			JDomHelper.addChildWithText(ruleElem,"PARENT-MICROBLOCK-NAME",rule.getParentRef());
		}

	    // index each node to avoid having to search the XML for existing parents
	    Map elementMap = new HashMap();
	    for( Iterator it = sourceAssociations.iterator(); it.hasNext(); )
	    {
		    ProxyAssociation proxyAssociation = (ProxyAssociation)it.next();
		    String logicalParent = proxyAssociation.getSource();
		    String logicalChild = proxyAssociation.getTarget();

		    // A parent already emitted as some association's child gets its children nested inside
		    // that element; otherwise a new top-level reference is started. This relies on a
		    // parent's association preceding its children's, which the depth-first walk produces.
		    Element parentElem = (Element)elementMap.get(logicalParent);
		    if( parentElem == null )
		    {
		        parentElem = JDomHelper.addChildWithText(elem, "SOURCE-TREE-REFERENCE", logicalParent);
		    }

		    Element childElem = JDomHelper.addChildWithText(parentElem, "SOURCE-TREE-REFERENCE", logicalChild);
		    // Keyed by the child value only, so a value seen twice maps to its most recent
		    // element.
		    elementMap.put(logicalChild, childElem);
	    }
    }

    protected void fromXmlElement( Element elem ) throws XMLInputException
    {
        super.fromXmlElement(elem);
        this.referenceName = elem.getAttributeValue("reference-name");
		this.tabName = elem.getAttributeValue("tab-name");

		List ruleElems = elem.getChildren( "RULE" );
		for( Iterator it = ruleElems.iterator(); it.hasNext(); )
		{
			Element ruleEl = (Element)it.next();
			String ruleTypeStr = ruleEl.getChildTextTrim("RULE-TYPE");
			String childMB = ruleEl.getChildTextTrim("CHILD-MICROBLOCK-NAME");
			String parentMB = ruleEl.getChildTextTrim("PARENT-MICROBLOCK-NAME");
			try
			{
				RuleType ruleType = RuleType.fromId(ruleTypeStr);
				rules.add(new Rule(ruleType,parentMB, childMB));
			}
			catch (CJDataValueException e)
			{
				throw new XMLInputException("Error with source tree rule type: " + e.getMessage());
			}
		}

		/*
			 Nested SOURCE-TREE-REFERENCE elements.
			 Each nested element becomes an association from its enclosing
			 reference (the source) to itself (the target).
		 */
		extractSourceAssociations(elem, null);
	}

	/**
	 * Recursively reads the nested SOURCE-TREE-REFERENCE elements into source associations.
	 */
	private void extractSourceAssociations( Element parentElem, String sourceValue )
	{
		List refElems = parentElem.getChildren( "SOURCE-TREE-REFERENCE" );
		for( Iterator it = refElems.iterator(); it.hasNext(); )
		{
			Element referenceEl = (Element)it.next();
			String targetValue = referenceEl.getTextTrim();

			if (sourceValue != null)
			{
				ProxyAssociation newAssociation = new ProxyAssociation( referenceName, sourceValue, targetValue);
				sourceAssociations.add(newAssociation);
			}

			extractSourceAssociations( referenceEl, targetValue );
		}
	}

	/**
	 * This walker determines the associations for the nodes below the $logic node for the
	 * source tree.
	 */
	private class AssociationWalker	extends TreeWalker
	{
		CopyContextImpl	context;

		// the context should be the same as the one we started with
		public AssociationWalker( CopyContextImpl context )
		{
			this.context = context;
		}

		protected void process( CoreNode node ) throws Exception
		{
			// process the node (if necessary)
			CoreNode logicalChild = node.getCoreNodeAttribute(CoreNode.TARGET);
			// Only targets in this category produce an association; the walk still descends into
			// the children of all other nodes.
			if (logicalChild.isInCategory(2105344))
			{
				// first work out the path for the target
				String assocTarget = context.makeRelocatablePath(logicalChild, logicalChild.getFullPath());

				// next work out the source path
				String assocSource;
				// A node directly under the tree root gets a fixed tree-reference marker as its
				// source instead of a path.
				if (TreeType.isTreeRoot(node.getParent()))
				{
					// it's a tree reference so just use the tree reference
					assocSource = "~sourcetree_treeref";
				}
				else
				{
					// it's not a tree reference so needs to be contained by something
					// Note: we retrieve the actual reference because of $logic loops
					CoreNode logicalParent = node.getParent().getCoreNodeAttribute(CoreNode.TARGET);
					if (logicalParent.getNodeType() == 105)
					{
						// it is contained by a site
						assocSource = "~sourcetree_siteref";
					}
					else
					{
						// it's contained by another node so get it's relative path
						assocSource = context.makeRelocatablePath(logicalParent, logicalParent.getFullPath());
					}
				}

				// finally create the association
				ProxyAssociation newAssociation = new ProxyAssociation(referenceName, assocSource, assocTarget);
				sourceAssociations.add(newAssociation);
			}

			// and process the children
			walkChildrenList(node.getSortedChildren());
		}
	}

	private List		rules			= new ArrayList();
	private List        sourceAssociations = new ArrayList();
}
