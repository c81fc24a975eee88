package com.callazo.green.core.event;

import java.util.List;

/**
 * An interface indicating that data in the EventRange's range have changed.
 */
public interface EventRangeListener {
	
	/**
	 * The records in this DataRange have had their data changed
	 * @param changedRecords List of the changed records
	 */
	void changedRecords(List changedRecords);

}
