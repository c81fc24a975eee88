/*
 * Operations for checking whether updates are recorded as applied and for installing an update
 * file.
 */
package com.callazo.green.update.information;

import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.manifest.Manifest;

import org.jetbrains.annotations.NotNull;

public interface SystemInformation {

	boolean haveAnyUpdatesBeenApplied();

	boolean hasUpdateBeenApplied(@NotNull Manifest manifest);

	void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException;
}
