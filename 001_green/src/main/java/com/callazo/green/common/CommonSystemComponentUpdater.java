package com.callazo.green.common;

import java.io.File;

/**
 * Applies an update file to this installation, telling the caller's interaction what happened.
 * An update that needs a restart is copied into the "update_on_restart" folder that the
 * launcher's updater applies at the next start.
 */
public class CommonSystemComponentUpdater
{
    public interface UpdaterInteraction
    {
        void reportProductWillBeUpdatedAfterRestart(UpdateFile updateFile);

        void reportProductUpdatedApplied(UpdateFile updateFile);

        void reportUpdateHasAlreadyBeenApplied(UpdateFile updateFile) throws Exception;

        void reportUpdateCannotBeAppliedToThisProductVersion() throws Exception;

        void reportUpdateIsForDifferentProduct() throws Exception;

        void reportFailedToReadUpdateFile(Exception e, File file) throws Exception;

        void reportError(Exception e) throws Exception;
    }

    public static void apply(File file, UpdaterInteraction interaction) throws Exception
    {
        UpdateFile updateFile;
        try
        {
            // If the file cannot be read, this is reported and the method returns. There is no
            // UpdateFile yet, so the finally below is never reached.
            updateFile = new UpdateFile(file.getPath());
        }
        catch (Exception e)
        {
            interaction.reportFailedToReadUpdateFile(e, file);
            return;
        }

        try
        {
            // The checks run in this order: product, build, already applied, restart needed. Only
            // the first one that fails is reported.
            if (updateFile.getProductId() != UpdateFile.ProductId.WEBSERVER
                && updateFile.getProductId() != UpdateFile.ProductId.IMAGELIBRARY)
                interaction.reportUpdateIsForDifferentProduct();
            else if (!updateFile.isBuildSupported(CJProduct.getBuildVersion()))
                interaction.reportUpdateCannotBeAppliedToThisProductVersion();
            else if (updateFile.hasBeenApplied())
                interaction.reportUpdateHasAlreadyBeenApplied(updateFile);
            else if (updateFile.isRestartRequired())
            {
                // The folder is created if missing. The file keeps its own name inside it.
                File updateDir = new File(CJProduct.baseDir, "update_on_restart");
                updateDir.mkdirs();
                FileHelper.fileCopy(file, new File(updateDir, file.getName()), true, false);
                interaction.reportProductWillBeUpdatedAfterRestart(updateFile);
            }
            else
            {
                updateFile.apply(CJProduct.baseDir, CJProduct.getVendorKey());
                interaction.reportProductUpdatedApplied(updateFile);
            }
        }
        catch (Exception e)
        {
            // Any failure while checking, copying or applying goes here. If reportError throws,
            // the finally still runs.
            interaction.reportError(e);
        }
        finally
        {
            // The file is closed on every path past the read, including when an interaction call
            // throws.
            updateFile.close();
        }
    }
}
