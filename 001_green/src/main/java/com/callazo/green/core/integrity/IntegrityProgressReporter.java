/*
 * Receives errors and added nodes as an integrity check runs.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.core.data.CoreNode;

public interface IntegrityProgressReporter
{
	public void reportError(int errCode, String errText, boolean verbose);
	public void reportAddition(CoreNode node);
}
