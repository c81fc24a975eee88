/*
 * ViewInfoCache calls this for every registered listener, holding its listener-list lock, whenever
 * tickleViewStructure runs.
 */
package com.callazo.green.core.pagebuilders;

public interface ViewStructureChangeListener
{
	void viewStructureChanged(ViewStructureChangeEvent event);
}
