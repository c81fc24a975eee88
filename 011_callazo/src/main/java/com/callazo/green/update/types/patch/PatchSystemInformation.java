/*
 * Answers update-state queries for patch updates and applies them, leaving all bookkeeping to the
 * UpdateInfoFile singleton fetched at construction. hasUpdateBeenApplied matches a patch
 * manifest's description against the recorded entries. applyUpdate extracts the update into the
 * product base directory and then records its manifest.
 */
package com.callazo.green.update.types.patch;

import com.callazo.green.common.AppliedUpdateInfo;
import com.callazo.green.common.CJProduct;
import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.information.SystemInformation;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.PatchManifest;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PatchSystemInformation implements SystemInformation {

    UpdateInfoFile updateInfoFile;

    public PatchSystemInformation() {
        updateInfoFile = UpdateInfoFile.getInstance();
    }

    @Override
    public boolean haveAnyUpdatesBeenApplied() {
        return updateInfoFile.haveAnyUpdatesBeenApplied();
    }

    @Override
    public boolean hasUpdateBeenApplied(@NotNull final Manifest manifest) {
        // Skips reading the info file when nothing has been recorded.
        if (!haveAnyUpdatesBeenApplied()) {
            return false;
        }

        try {
            // A manifest that is not a PatchManifest throws here and, like any read failure, is
            // reported as not applied by the catch below.
            final String desc = ((PatchManifest) manifest).getDescription();
            for (final Object entry : updateInfoFile.readUpdateInfo()) {
                final AppliedUpdateInfo updateInfo = (AppliedUpdateInfo) entry;
                // An empty description never matches. Otherwise case is ignored, so "Fix A"
                // matches a recorded "fix a".
                if (desc.length() > 0 && desc.equalsIgnoreCase(updateInfo.description)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void applyUpdate(@NotNull final ReadableUpdateFile update) throws UpdateException {
        final File productDir = CJProduct.getBaseDir();

        try {
            update.extract(productDir);

            // Recording runs only after extraction returns, so a failed extract leaves no entry
            // saying the update was applied.
            updateInfoFile.maintainUpdateInfo(update.getManifest());
        } catch (IOException e) {
            throw new UpdateException("Error applying update '" + ((PatchManifest) update.getManifest()).getDescription() + '\'', e);
        }
    }
}
