/*
 * A single method that builds a BaseNode from the given DbNodeData.
 */
package com.callazo.green.core.data;

public interface CoreNodeFactory {
	public BaseNode createNode(DbNodeData dbNodeData);
}
