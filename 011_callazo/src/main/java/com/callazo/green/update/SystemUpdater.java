package com.callazo.green.update;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.update.manifest.Manifest;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * The controller in Cameo that is responsible for applying user-selected updates.
 *
 */
public class SystemUpdater {

    /**
     * Interface that provides the user-interface interactions that are
     * needed by the {@link SystemUpdater}.
     */
    public interface UpdaterInteraction {
        void reportProductWillBeUpdatedAfterRestart(File updateFile);
        void reportProductUpdatedApplied(File updateFile);
        void reportUpdateHasAlreadyBeenApplied(File updateFile) throws Exception;
        void reportUpdateCannotBeAppliedToThisProductVersion() throws Exception;
        void reportUpdateIsForDifferentProduct() throws Exception;
        void reportFailedToReadUpdateFile(Exception ex, File updateFile) throws Exception;
        void reportError(Exception e) throws Exception;
    }

    @NotNull private UpdateManager updateManager;
    @NotNull private UpdaterInteraction interaction;

    /**
     * Creates a new {@link SystemUpdater}
     * 
     * @param updateManager the {@link UpdateManager} to which the actual work of updating will be deferred.
     * @param interaction the user-interface interaction {@link com.callazo.green.update.SystemUpdater.UpdaterInteraction}
     * object that this updater should use to provide feedback to the user.
     */
    public SystemUpdater(@NotNull UpdateManager updateManager, @NotNull UpdaterInteraction interaction) {
        this.updateManager = updateManager;
        this.interaction = interaction;
    }

    /**
     * Creates a new {@link SystemUpdater} which uses the system {@link UpdateManager} singleton. See
     * {@link SystemUpdater#SystemUpdater(UpdateManager, com.callazo.green.update.SystemUpdater.UpdaterInteraction)}.
     *
     * @param interaction the user-interface interaction {@link com.callazo.green.update.SystemUpdater.UpdaterInteraction}
     * object that this updater should use to provide feedback to the user.
     */
    public SystemUpdater(@NotNull UpdaterInteraction interaction) {
        this(UpdateManagerFactory.getSingletonInstance(), interaction);
    }

    /**
     * Returns true if and only if an update file can be applied.
     * @param updateFile the File associated with the update file.
     * @return true if and only if the update file can be applied.
     */
    public boolean canApply(@NotNull final File updateFile) throws Exception {
        // Build version and dist/install pair are read before the manifest, so both checks compare
        // against the running product, not anything in the update file.
        String curBuild = CJProduct.getBuildVersion();
        String distInstallPair = CJProduct.getDistInstallPair();
        // Only IOException, including ManifestException, is turned into a user report; any other
        // exception propagates to the caller.
        try {
            Manifest updateManifest = getManifest(updateFile);

            // Checks run in a fixed order: build, then product, then already applied. Only the
            // first failure is reported to the user.
            if (!updateManifest.isBuildSupported(curBuild)) {
                interaction.reportUpdateCannotBeAppliedToThisProductVersion();
                return false;
            }
            if (!updateManifest.isDistInstallPairSupported(distInstallPair)) {
                interaction.reportUpdateIsForDifferentProduct();
                return false;
            }
            // Asks the update manager's record of applied updates; this is separate from the
            // update_on_restart check done in applyUpdateForRestart.
            if(updateManager.hasUpdateBeenApplied(updateManifest)){
                interaction.reportUpdateHasAlreadyBeenApplied(updateFile);
                return false;
            }
        }
        catch (IOException e) {
            interaction.reportFailedToReadUpdateFile(e, updateFile);
            return false;
        }
        return true;
    }

    /**
     * This function applies an update.
     * @param updateFile the {@link File} of the update to be applied.
     * @return true if the update will be applied on restart.
     */
    public boolean apply(@NotNull File updateFile) throws Exception {
        // Every apply goes through canApply first, so a rejected update has already been reported
        // by the time false is returned here.
        if (!canApply(updateFile)) {
            return false;
        }

        // Updates are always staged for restart here; applyUpdateNow is never called from this
        // class.
        return applyUpdateForRestart(updateFile);
    }

    /**
     * Only reports success; this method applies nothing to the file system itself.
     */
    private boolean applyUpdateNow(@NotNull File updateFile) throws Exception {
        try {
            interaction.reportProductUpdatedApplied(updateFile);
            return true;
        }
        catch (Exception e) {
            interaction.reportError(e);
            return false;
        }
    }

    private boolean applyUpdateForRestart(@NotNull File updateFile) throws Exception {
        // Staging folder under the product base dir; only Launcher applies files from it at
        // restart.
        File updateDir = new File(CJProduct.getBaseDir(), "update_on_restart");
        // The staged copy keeps the source file name, so two different updates with the same name
        // collide.
        File destFile = new File(updateDir, updateFile.getName());

        // A file already staged under this name is treated as already applied, even if its content
        // differs.
        if (destFile.exists()) {
            //report already applied
            interaction.reportUpdateHasAlreadyBeenApplied(updateFile);
            return false;
        }

        try {
            // Any copy failure lands in the catch below and is reported through reportError rather
            // than thrown.
            FileHelper.fileCopy(updateFile, destFile, true, false);
            // With a developer override, this warns on the console that restarting from an IDE
            // skips Launcher, so the staged update would not be applied.
            if (CJProduct.isDeveloperIgnoreOverride()) {
                System.out.println("*******************************************************************************************************\n" +
                                   "*****       !!  Patch applied using a developer license and requiring a restart !!                *****\n"  +
                                   "*****   Make sure you restart via the .exe or .sh and not your IDE. Your IDE does not use         *****\n" +
                                   "*****   Launcher and only Launcher will apply an update on restart.                               *****\n"  +
                                   "*******************************************************************************************************"  );
            }
            interaction.reportProductWillBeUpdatedAfterRestart(updateFile);
            return true;
        }
        catch (Exception e) {
            interaction.reportError(e);
            return false;
        }
    }

    /**
     * Reads only the top-level manifest; embedded updates are not inspected here.
     */
    @NotNull
    public Manifest getManifest(@NotNull File updateFile) throws IOException {
        return updateManager.getTopManifestInUpdate(updateFile);
    }
}
