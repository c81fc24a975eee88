/*
 * Decides whether an image library update is already applied by comparing its image library
 * version through the clean-first base check.
 */
package com.callazo.green.update.types.imagelibrary;

import com.callazo.green.update.information.CleanFirstSystemInformation;
import com.callazo.green.update.information.SystemInformation;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.manifest.ImageLibraryManifest;
import com.callazo.green.update.manifest.Manifest;

import org.jetbrains.annotations.NotNull;

public class ImageLibrarySystemInformation extends CleanFirstSystemInformation implements SystemInformation {
    UpdateInfoFile updateInfoFile =  UpdateInfoFile.getInstance();

    @Override
    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest) {
        // The cast requires an ImageLibraryManifest; its version becomes the second argument of
        // the inherited check.
        return hasUpdateBeenApplied(manifest, ((ImageLibraryManifest) manifest).getImageLibraryVersion());
    }
}
