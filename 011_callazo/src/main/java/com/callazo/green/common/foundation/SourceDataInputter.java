/*
 * Extends the data-input contract so that a reader can also report the Source its data comes from.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.serialize.DataInputter;

public interface SourceDataInputter extends DataInputter {
	public Source getSource();
}
