/*
 * Routes update queries and actions to other parts of the update system. Status checks and
 * applying an update go to one SystemInformationImpl held per manager. Applied-update history
 * comes from the UpdateInfoFile.getInstance() accessor, fetched again on each call. Manifests are
 * read or created through ManifestFactory, and pending updates are run by a new Updater on each
 * call.
 */
package com.callazo.green.update;

import com.callazo.green.common.AppliedUpdateInfo;
import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.information.SystemInformation;
import com.callazo.green.update.information.SystemInformationImpl;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.launcher.Updater;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.ManifestFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

public class UpdateManagerImpl implements UpdateManager
{
    /**
     * Package-private and built once per manager, so haveAnyUpdatesBeenApplied,
     * hasUpdateBeenApplied and applyUpdate all use this same instance.
     */
    SystemInformation systemInformation = new SystemInformationImpl();

    public boolean haveAnyUpdatesBeenApplied()
    {
        return systemInformation.haveAnyUpdatesBeenApplied();
    }

    @Deprecated
    @NotNull
    public List<AppliedUpdateInfo> readUpdateInfo() throws Exception
    {
        // create an accessor to the update info file
        UpdateInfoFile updateInfoFile = UpdateInfoFile.getInstance();
        return updateInfoFile.readUpdateInfo();
    }

    @NotNull
    public UpdateInfoCollection getUpdateInfo() throws Exception
    {
        // create an accessor to the update info file
        final UpdateInfoFile updateInfoFile = UpdateInfoFile.getInstance();
        return updateInfoFile.getUpdateInfoCollection();
    }

    public boolean hasUpdateBeenApplied(@NotNull Manifest manifest)
    {
        return systemInformation.hasUpdateBeenApplied(manifest);
    }


    public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException
    {
        systemInformation.applyUpdate(update);
    }


    @NotNull
    public Manifest getTopManifestInUpdate(@NotNull File inFile) throws IOException
    {
        // The archive is opened by path for random access. The finally block below closes it,
        // whether the manifest is missing or reading it throws.
        final ZipFile zip = new ZipFile(inFile.getPath());

        try
        {
            // Get manifest if there is one
            final ZipEntry manifestEntry = zip.getEntry("META-INF/manifest.xml");
            // Only the top-level entry is looked up here. Manifests of updates stored under
            // META-INF/embedded_updates/ are not read by this method.
            if (manifestEntry == null)
                throw new IOException("Missing manifest in update file '" + inFile.getName() + '\'');

            // The entry stream goes to readManifestAndClose, and the whole zip is closed
            // afterwards in the finally block.
            return readManifestAndClose(zip.getInputStream(manifestEntry));

        }
        finally
        {
            zip.close();
        }
    }

    @NotNull
    public Manifest readManifestAndClose(@NotNull InputStream is) throws IOException
    {
        return ManifestFactory.readAndClose(is);
    }

    @NotNull
    public Manifest createNewManifest()
    {
        // Every manifest created here is of type UpdateType.Patch.
        return ManifestFactory.createManifest(UpdateType.Patch);
    }

    //  run updater to do the updating
    public boolean applyPendingUpdates()
    {
        Updater updater = new Updater();

        // The result of updateProduct is passed back to the caller unchanged.
        boolean shouldRestartServer = updater.updateProduct();

        return shouldRestartServer;
    }
}
