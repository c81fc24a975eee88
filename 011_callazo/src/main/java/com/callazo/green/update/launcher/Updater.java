/*
 * Applies at most one pending update from the "update_on_restart" directory each time the product
 * starts. The constructor first reads the current build and the dist:install pair from
 * family.properties. updateProduct then runs a pending time zone updater jar if one exists.
 * Otherwise it reads the .update files, keeps those whose manifest supports this build and pair,
 * sorts them by created date, and picks the earliest unapplied one, descending into embedded
 * updates before their parent. Files that are unreadable, fail to install or don't apply are
 * deleted, so a bad file is not tried again on the next start.
 */
package com.callazo.green.update.launcher;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.update.ReadableUpdateFile;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateManagerImpl;
import com.callazo.green.update.manifest.Manifest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * This class provides the integration of the update manager with the launcher so that updates can be applied when
 * the product is starting up.
 */

public class Updater {
    /**
     * Resolved against the working directory by getUpdateDir.
     */
    private static final String UPDATE_DIR_NAME = "update_on_restart";

    private UpdateManagerImpl manager;
    /**
     * currentBuild and distInstallPair start empty and stay empty if family.properties can't be
     * read, so the manifest filter then compares against empty strings.
     */
    private String currentBuild = "";
    private File updateDir;
    private String distInstallPair = "";

    public Updater() {
        // The cast requires the singleton to be an UpdateManagerImpl; any other implementation
        // fails here with ClassCastException.
        this((UpdateManagerImpl)UpdateManagerFactory.getSingletonInstance());
    }

    private Updater(UpdateManagerImpl manager) {
        this.manager = manager;
        // Both the directory and the family info are resolved once here, so updateProduct relies
        // on the constructor having run and does not reread them.
        this.updateDir = getUpdateDir();
        readFamilyInfo();
    }

    /**
     * Returns true when this start did something: ran the time zone updater, or chose an update
     * and applied it, found it already applied, or failed on it. Returns false only when nothing
     * was left to apply.
     */
    public boolean updateProduct() {
        // A present time zone updater takes the whole call, so .update files wait until the next
        // start.
        if (applyTzUpdaterIfNeeded()){
            return true;
        }
        File[] files = findPossibleUpdateFilesToApply();
        if (files.length == 0) {
            return false;
        }
        ReadableUpdateFile rup = determineFirstUpdateForBuild(files);
        if (rup != null) {
            try {
                // A root whose own manifest is already recorded only needs its file removed;
                // applyUpdate is skipped.
                if (rup.isRoot() && manager.hasUpdateBeenApplied(rup.getManifest())) {
                    rup.getFile().delete();
                    return true;    // return here if this update has already been applied and we're not calling applyUpdate
                }
                // When an embedded update was chosen, the root file is kept so the next start can
                // find the next embedded update, or the root itself once all embedded ones are
                // applied.
                manager.applyUpdate(rup);
                // whichever manifest we have been applying - we can delete the root from the directory
                if (rup.isRoot()) {
                    // delete the original file and the update directory
                    rup.getFile().delete();
                    // Deleting a directory succeeds only when it is empty, so the directory
                    // remains if other .update files are still inside.
                    updateDir.delete();
                }
            }
            catch (Exception e) {
                MonitoredLauncher.logError("Error installing " + rup.getFile().getName(), e);
                // A failed install is deleted rather than retried, and the call still reports
                // true.
                rup.getFile().delete();
            }
            return true;
        }

        // The directory is listed again because determineFirstUpdateForBuild may have deleted
        // unreadable files. Every file still present is unsupported or already applied.
        files = findPossibleUpdateFilesToApply();
        for (File file : files) {
           MonitoredLauncher.logError(file.getName() + " does not support this product build " + currentBuild +
                    " or has already been applied.  File is being deleted from update directory.");
            file.delete();
        }
        updateDir.delete();
        return false;
    }

    private File getUpdateDir() {
        File productDir = new File(System.getProperty("user.dir"));
        return new File(productDir, UPDATE_DIR_NAME);
    }

    private File[] findPossibleUpdateFilesToApply() {
        if (!updateDir.exists()) {
            return new File[0];
        }

        FileFilter updateFileFilter = new FileFilter() {
            public boolean accept(File file) {
                // Accepts only regular files whose path ends in ".update".
                return !file.isDirectory() && file.getPath().endsWith(".update");
            }
        };

        File[] files = updateDir.listFiles(updateFileFilter);
        // listFiles returns null on an I/O error, which is treated like an empty directory.
        if (files == null) {
            files = new File[0];
        }
        return files;
    }

    private ReadableUpdateFile determineFirstUpdateForBuild(File[] files) {
        List<ReadableUpdateFile> rufs = new ArrayList<ReadableUpdateFile>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                // A file whose contents or manifest can't be read throws here and is deleted at
                // once.
                ReadableUpdateFile ruf = new ReadableUpdateFile(file);
                rufs.add(ruf);
            }
            catch (Exception e) {
                MonitoredLauncher.logError("Error reading " + file.getName() + ".  File is being deleted from update directory.", e);
                file.delete();
            }
        }
        return getNextUnappliedUpdate(rufs);
    }

    /**
     * Recursive search for the next update to apply. Example: root R is unapplied and embeds A
     * (applied) and B (unapplied), so the search returns B. Once B is applied, the embedded search
     * finds nothing and R itself is returned. Embedded lists go through the same build/pair filter
     * and date order, and an applied candidate is skipped together with everything it embeds.
     */
    private ReadableUpdateFile getNextUnappliedUpdate(List<ReadableUpdateFile> updates) {

        List<ReadableUpdateFile> candidates = new ArrayList<ReadableUpdateFile>(updates);
        candidates = filterToApplicableUpdates(candidates);
        candidates = sortByDate(candidates);
        for (ReadableUpdateFile candidate : candidates) {
            if (!manager.hasUpdateBeenApplied(candidate.getManifest())) {
                List<ReadableUpdateFile> embedded = candidate.getEmbedded();
                ReadableUpdateFile embeddedToApply = getNextUnappliedUpdate(embedded);
                if (embeddedToApply == null) {
                    return candidate;
                }
                return embeddedToApply;
            }
        }
        return null;
    }

    private List<ReadableUpdateFile> sortByDate(List<ReadableUpdateFile> rups) {
        // Sorts a copy, earliest created date first. Collections.sort is stable, so updates with
        // equal dates keep their listing order.
        List<ReadableUpdateFile> result = new ArrayList<ReadableUpdateFile>(rups);
        Collections.sort(result, new Comparator<ReadableUpdateFile>() {
            public int compare(ReadableUpdateFile o1, ReadableUpdateFile o2) {
                Date d1 = o1.getManifest().getCreatedDate();
                Date d2 = o2.getManifest().getCreatedDate();
                if (d1.equals(d2)) {
                    return 0;
                }
                return (d1.before(d2)) ? -1 : 1;
            }
        });
        return result;
    }

    private List<ReadableUpdateFile> filterToApplicableUpdates(List<ReadableUpdateFile> rups) {
        List<ReadableUpdateFile> result = new ArrayList<ReadableUpdateFile>(rups.size());
        for (ReadableUpdateFile rup : rups) {
            Manifest manifest = rup.getManifest();
            // An update qualifies only when both the build and the dist:install pair match.
            if (manifest.isBuildSupported(currentBuild) && manifest.isDistInstallPairSupported(distInstallPair)) {
                result.add(rup);
            }
        }
        return result;
    }

    private void readFamilyInfo() {
        InputStream is = null;
        try {
            File propertiesFile = new File(CJProduct.getPropertiesDir(), "family.properties");
            is = new BufferedInputStream(new FileInputStream(propertiesFile));

            Properties p = new Properties();
            p.load(is);

            currentBuild = p.getProperty("product.build", "");
            // The pair is "dist:inst". For example, dist "x" with inst "y" gives "x:y", which must
            // equal a DIST-INSTALL-SUPPORTED entry exactly.
            distInstallPair = p.getProperty("family.dist") + ":" + p.getProperty("family.inst", "");

        }
        catch (IOException e) {
           // On failure the fields keep their empty defaults, and the update files are then
           // handled as unsupported.
           MonitoredLauncher.logError("Error reading info from family.properties.  Any pending updates will be deleted.", e);
        }
        finally {
            FileHelper.closeQuiet(is);
        }
    }

    /**
     * Exit code 0 from the "-t" run means no update is needed. Any other code leads to logging the
     * "-V" output and running the update. The jar is deleted in finally, so it runs at most once,
     * and the method returns true whenever the jar existed, even if running it failed.
     */
    private static boolean applyTzUpdaterIfNeeded(){
        File tzUpdateFile = new File(CJProduct.getBaseDir(), "tzupdater.jar");
        if (!tzUpdateFile.exists()){
            return false;
        }
        try {
            StringBuffer testOutput = new StringBuffer();
            int exitCode = MonitoredLauncher.execVMForJar("java", "tzupdater.jar", "-t", testOutput, testOutput);
            if (exitCode != 0) {
                // print version info
                StringBuffer versionOutput = new StringBuffer();
                MonitoredLauncher.execVMForJar("java", "tzupdater.jar", "-V", versionOutput, versionOutput);
                MonitoredLauncher.logError("tzupdater.jar updating time zone info:" + System.getProperty("line.separator") + versionOutput);

                StringBuffer updateOutput = new StringBuffer();
                exitCode = MonitoredLauncher.execVMForJar("java", "tzupdater.jar", "-bc -u", updateOutput, updateOutput);
                if (exitCode != 0) {
                    MonitoredLauncher.logError("tzupdater.jar failed with code " + exitCode + ".  Output was:" +
                            System.getProperty("line.separator") + updateOutput);
                }
            }
        }
        catch (Exception e) {
            MonitoredLauncher.logError("tzupdater.jar failed to execute", e);
        }
        finally {
            tzUpdateFile.delete();
        }

        return true;
    }
}
