/*
 * Callback that receives paste problems and value conflicts, each tagged with a conflict constant
 * and node.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreNode;

public interface ProxyConflict
{
	void problemFound(ProxyConflictConstant conflict, CoreNode origNode, String parameters);
	void conflictFound(ProxyConflictConstant conflict, CoreNode origNode, String origValue, String newValue);
}
