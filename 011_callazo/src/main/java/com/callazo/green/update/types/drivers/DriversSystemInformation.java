/*
 * Applies drivers updates by extracting the update archive into the product base directory and
 * then recording its manifest in the shared update info file. It keeps no per-version history
 * check.
 */
package com.callazo.green.update.types.drivers;

import com.callazo.green.common.CJProduct;
import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.information.SystemInformation;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.manifest.DriversManifest;
import com.callazo.green.update.manifest.Manifest;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class DriversSystemInformation implements SystemInformation {
    UpdateInfoFile updateInfoFile =  UpdateInfoFile.getInstance();

    @Override
    public boolean haveAnyUpdatesBeenApplied() {
        return updateInfoFile.haveAnyUpdatesBeenApplied();
    }

    @Override
    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest) {
        // Always false, so every drivers update is treated as not yet applied.
        return false;
    }

    @Override
    public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException {
        File productDir = CJProduct.getBaseDir();
        try {
            update.extract(productDir);
            // Recorded only after extraction succeeds; an IOException skips this step.
            updateInfoFile.maintainUpdateInfo(update.getManifest());
        }
        catch (IOException e) {
            // Assumes the manifest is a DriversManifest, so the message can quote its description.
            throw new UpdateException("Error applying update '" + ((DriversManifest)update.getManifest()).getDescription() + '\'', e);
        }
    }
}
