/*
 * Decides whether a help update is already applied by comparing its help version through the
 * clean-first base check.
 */
package com.callazo.green.update.types.help;

import com.callazo.green.update.information.CleanFirstSystemInformation;
import com.callazo.green.update.information.SystemInformation;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.manifest.HelpManifest;
import com.callazo.green.update.manifest.Manifest;

import org.jetbrains.annotations.NotNull;

public class HelpSystemInformation extends CleanFirstSystemInformation implements SystemInformation {
    UpdateInfoFile updateInfoFile =  UpdateInfoFile.getInstance();

    @Override
    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest) {
        // The cast requires a HelpManifest; its version becomes the second argument of the
        // inherited check.
        return hasUpdateBeenApplied(manifest, ((HelpManifest) manifest).getHelpVersion());
    }
}
