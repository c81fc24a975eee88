package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;

/**
 * Called for a node being added to the tree, with the id of the default rule to apply to it.
 */
public interface TreeChangeHandler {
	
	/**
	 * Gives a TreeChangeHandler a chance to deal with a node at a particular point in the tree.
	 * @param userId The id of the user making changes.
	 * @param node The node being added to the tree.
	 * @param defaultRuleId The id of the rule to apply to the node
	 */
	void handleChange(String userId, CoreNode node, String defaultRuleId);
}
