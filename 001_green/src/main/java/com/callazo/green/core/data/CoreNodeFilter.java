/*
 * Two methods, each taking a CoreNode and returning a raw List; one also takes a String array.
 */
package com.callazo.green.core.data;

import java.util.List;

public interface CoreNodeFilter {

	public List getFilteredChildren(CoreNode coreNode);

	public List getFilteredChildren(CoreNode coreNode, String[] types);
}
