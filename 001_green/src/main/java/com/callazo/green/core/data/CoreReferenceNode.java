/*
 * Node that points at a target node through its TARGET attribute. Creating one records the target
 * in the parent's tree type. Deleting one from a source tree notifies the target, unless the
 * target is itself marked for delete.
 */
package com.callazo.green.core.data;

@SuppressWarnings("unused")
public class CoreReferenceNode extends WeakNode
{
	public CoreReferenceNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	@Override
	protected void deleteNode() throws CoreDatabaseException
	{
		// get tree id
		int treeType = getTreeType();
		if (TreeType.isSourceTree(treeType))
		{
			// get target
			if (hasAttribute(TARGET))
			{
				CoreNode targetNode = getCoreNodeAttribute(TARGET);
				// A target already marked for delete gets no notice.
				if (!targetNode.getMarkedForDelete())
				{

					// tell target node
					((BaseNode)targetNode).referenceToThisDeleted(this);
				}
			}
		}
	}

	public static CoreNode createReferenceNode(CoreNode parent, CoreNode targetNode, String referenceNameBase)
	{
		String referenceName = parent.makeUniqueRefName(referenceNameBase);
		CoreNode tree = null;
		try
		{
			tree = TreeType.getTree(parent);
		}
		catch (CoreNotFoundException e)
		{
			// parent is not in a tree
		}
		// The child is created even when the parent is in no tree; in that case the target's tree
		// set is left unchanged.
		CoreNode newNode = parent.createChild((short) 3, referenceName);
		newNode.setCoreNodeAttribute(CoreNodeConstants.TARGET, targetNode);
		if (tree != null)
			targetNode.addToTrees(tree.getTreeType());

		return newNode;
	}
}
