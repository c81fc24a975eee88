/*
 * Tracks and applies update types that must delete listed folders before installation, recording
 * results in the shared update-info file. applyUpdate runs three steps in order:
 * cleanBeforeApplyUpdate removes the manifest's folders that lie strictly inside the product base
 * directory, the archive is extracted there, and the record file is then updated.
 * hasUpdateBeenApplied reads the typed entries back from that same file.
 */
package com.callazo.green.update.information;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.entries.UpdateInfo;
import com.callazo.green.update.entries.VersionBasedUpdateInfo;
import com.callazo.green.update.manifest.CleanFirstManifest;
import com.callazo.green.update.manifest.Manifest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class CleanFirstSystemInformation implements SystemInformation {
	/**
	 * The single shared UpdateInfoFile instance, so every subclass reads and writes the same
	 * record document.
	 */
	UpdateInfoFile updateInfoFile = UpdateInfoFile.getInstance();

	@Override
	public boolean haveAnyUpdatesBeenApplied() {
		return updateInfoFile.haveAnyUpdatesBeenApplied();
	}

	/**
	 * Returns true only when the first recorded entry of the manifest's type holds a version
	 * greater than the one given. For example, with 200 recorded, version 100 gives true and
	 * version 200 gives false.
	 */
	public boolean hasUpdateBeenApplied(@NotNull Manifest manifest, long version) {

		if(!haveAnyUpdatesBeenApplied())
			return false;

		try {

			// An empty list makes get(0) throw, and the catch below turns that into false, as it
			// does for a failed cast.
			List<UpdateInfo> updateInfoList = updateInfoFile.getUpdateInfoCollection().getUpdateInfoOfType(manifest.getType());
			UpdateInfo updateInfo = updateInfoList.get(0);

			if(updateInfo == null)
				return false;

			return version < ((VersionBasedUpdateInfo) updateInfo).getVersionAsLong();

		} catch (Exception ignored) { return false; }
	}

	/**
	 * Each listed path is resolved against the base directory. Entries naming the base directory
	 * itself, or resolving outside it such as "../x", are skipped rather than deleted. The first
	 * failed delete stops the loop with an UpdateException.
	 */
	protected void cleanBeforeApplyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException {

		File productDir = CJProduct.getBaseDir();
		CleanFirstManifest manifest = (CleanFirstManifest) update.getManifest();
		List<String> directoriesToDelete = manifest.getDirectoriesToDelete();

		for(String directory : directoriesToDelete) {

			File file = new File(productDir, directory);

			if(file.equals(productDir) || !isUnderProductDir(file))
				continue;

			try {
				FileHelper.delete(file);
			} catch (IOException ex) {
				throw new UpdateException("Error removing '" + file.getName() + "'.", ex);
			}
		}
    }

    /**
     * Any failure, including an UpdateException from cleaning, is wrapped again with the
     * manifest's file name.
     */
    @Override
    public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException {
		File productDir = CJProduct.getBaseDir();
		try {
			cleanBeforeApplyUpdate(update);
			// The record file is written only after cleaning and extraction both succeed.
			update.extract(productDir);
			updateInfoFile.maintainUpdateInfo(update.getManifest());
		} catch (Exception e) {
			throw new UpdateException("Error applying update '" + update.getManifest().getFileName() +'\'', e);
		}
	}

	/**
	 * Canonical resolution also follows symbolic links, so a link pointing outside the base
	 * directory is rejected.
	 */
	private boolean isUnderProductDir(File file) throws UpdateException {
		File productDir = CJProduct.getBaseDir();
		try {
			// Canonical paths are compared by name elements, so a sibling such as "base2" next
			// to "base" does not pass.
			return file.getCanonicalFile().toPath().startsWith(productDir.getCanonicalFile().toPath());
		} catch (IOException ex) {
			throw new UpdateException("Error determining if '" + file.getName() + "' is in a valid location.", ex);
		}
	}
}
