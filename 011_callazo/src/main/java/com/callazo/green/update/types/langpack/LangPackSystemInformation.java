/*
 * Tracks language pack updates per language. The applied check looks up recorded entries of the
 * manifest's type and compares versions only against the entry whose language matches. Applying
 * extracts the archive into the product base directory, then records the manifest in the shared
 * update info file.
 */
package com.callazo.green.update.types.langpack;

import com.callazo.green.common.CJProduct;
import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateException;
import com.callazo.green.update.entries.LangPackUpdateInfo;
import com.callazo.green.update.entries.UpdateInfo;
import com.callazo.green.update.entries.VersionBasedUpdateInfo;
import com.callazo.green.update.information.SystemInformation;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.manifest.LangPackManifest;
import com.callazo.green.update.manifest.Manifest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LangPackSystemInformation implements SystemInformation {
    UpdateInfoFile updateInfoFile =  UpdateInfoFile.getInstance();

    @Override
    public boolean haveAnyUpdatesBeenApplied() {
        return updateInfoFile.haveAnyUpdatesBeenApplied();
    }

    @Override
    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest) {
        // With no recorded updates at all, nothing can match, so the answer is false.
        if (haveAnyUpdatesBeenApplied()) {
            try {
                long version = ((LangPackManifest)manifest).getLangPackVersion();

                // Entries of this type are cast to LangPackUpdateInfo, so every one must carry a
                // language.
                List<UpdateInfo> updateInfoList = updateInfoFile.getUpdateInfoCollection().getUpdateInfoOfType(manifest.getType());
                // Only the first recorded update for the manifest's language is compared
                for (UpdateInfo updateInfo : updateInfoList) {
                    LangPackUpdateInfo langPackUpdateInfo = (LangPackUpdateInfo) updateInfo;
                    if (langPackUpdateInfo.getLangPackLanguage().equals(((LangPackManifest) manifest).getLangPackLanguage())) {
                        // Strictly lower only: manifest 3 against recorded 5 gives true, but 5
                        // against 5 gives false.
                        return version < ((VersionBasedUpdateInfo)updateInfo).getVersionAsLong();
                    }
                }
            }
            catch (Exception ignored) {
            }
            // Reached when no entry shares the language, or when a cast or a null language threw
            // and was swallowed.
            return false;
        }
        else {
            return false;
        }
    }

    @Override
    public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException {
        File productDir = CJProduct.getBaseDir();
        try {
            update.extract(productDir);
            updateInfoFile.maintainUpdateInfo(update.getManifest());
        }
        catch (IOException e) {
            // The message quotes the manifest's file name rather than its language or version.
            throw new UpdateException("Error applying update '" + update.getManifest().getFileName() + '\'', e);
        }
    }
}
