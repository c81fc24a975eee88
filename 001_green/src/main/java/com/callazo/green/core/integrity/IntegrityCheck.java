/*
 * One consistency check, run through doCheck, which returns whether it passed.
 */
package com.callazo.green.core.integrity;

public interface IntegrityCheck
{
	public boolean doCheck(IntegrityProgressReporter reporter);
	public String toString();
}
