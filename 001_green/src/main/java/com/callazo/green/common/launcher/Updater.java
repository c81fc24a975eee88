package com.callazo.green.common.launcher;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.UpdateFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The launcher's updater for update files of the UpdateFile form: before the Core starts, it
 * applies the updates waiting in "update_on_restart" (where CommonSystemComponentUpdater puts
 * those that need a restart).
 */
class Updater
{
    private static final String UPDATE_DIR_NAME = "update_on_restart";

    /**
     * Applies the oldest waiting update for this product and build, one per call. A file that is
     * unreadable, for another product or build, or already applied is logged and deleted.
     *
     * @return true when an update was applied, so the launcher starts again to run with it.
     */
    static boolean updateProduct(UpdateFile.ProductId productId, String build)
    {
        File updateDir = new File(CJProduct.getBaseDir(), UPDATE_DIR_NAME);
        File[] files = updateDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".update");
            }
        });
        if (files == null || files.length == 0)
            return false;

        File oldest = null;
        UpdateFile oldestUpdate = null;
        for (File file : files)
        {
            UpdateFile updateFile;
            try
            {
                updateFile = new UpdateFile(file.getPath());
            }
            catch (Exception e)
            {
                Launcher.logError("Error reading " + file.getName() + ".  File is being deleted from update directory.", e);
                file.delete();
                continue;
            }
            if (updateFile.getProductId() != productId || !updateFile.isBuildSupported(build) || updateFile.hasBeenApplied())
            {
                Launcher.logError(file.getName() + " is not for this product and build " + build +
                        " or has already been applied.  File is being deleted from update directory.");
                closeQuiet(updateFile);
                file.delete();
            }
            else if (oldestUpdate == null || updateFile.getCreatedDate().before(oldestUpdate.getCreatedDate()))
            {
                closeQuiet(oldestUpdate);
                oldest = file;
                oldestUpdate = updateFile;
            }
            else
                closeQuiet(updateFile);
        }
        if (oldestUpdate == null)
        {
            updateDir.delete();
            return false;
        }

        try
        {
            oldestUpdate.apply(CJProduct.getBaseDir(), readFamilyProperty("product.vendor.key", ""));
        }
        catch (IOException e)
        {
            Launcher.logError("Error installing " + oldest.getName(), e);
        }
        finally
        {
            closeQuiet(oldestUpdate);
            // applied or failed, the file is not offered again
            oldest.delete();
            updateDir.delete();
        }
        return true;
    }

    /**
     * The installed build, "product.build" of family.properties; empty when it can't be read.
     */
    static String readCoreBuildNumber()
    {
        return readFamilyProperty("product.build", "");
    }

    /**
     * Runs tzupdater.jar once when it was put in the product folder: a non-zero "-t" test run
     * means the time zone data needs the update. The jar is deleted afterwards.
     */
    static void applyTzUpdaterIfNeeded()
    {
        File tzUpdateFile = new File(CJProduct.getBaseDir(), "tzupdater.jar");
        if (!tzUpdateFile.exists())
            return;
        try
        {
            StringBuffer testOutput = new StringBuffer();
            if (MonitoredLauncher.execVMForJar("java", "tzupdater.jar", "-t", testOutput, testOutput) != 0)
            {
                StringBuffer updateOutput = new StringBuffer();
                int exitCode = MonitoredLauncher.execVMForJar("java", "tzupdater.jar", "-bc -u", updateOutput, updateOutput);
                if (exitCode != 0)
                    Launcher.logError("tzupdater.jar failed with code " + exitCode + ".  Output was:" +
                            System.getProperty("line.separator") + updateOutput);
            }
        }
        catch (Exception e)
        {
            Launcher.logError("tzupdater.jar failed to execute", e);
        }
        finally
        {
            tzUpdateFile.delete();
        }
    }

    private static String readFamilyProperty(String name, String defaultValue)
    {
        InputStream is = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(new File(CJProduct.getPropertiesDir(), "family.properties")));
            Properties p = new Properties();
            p.load(is);
            return p.getProperty(name, defaultValue);
        }
        catch (IOException e)
        {
            Launcher.logError("Error reading " + name + " from family.properties.", e);
            return defaultValue;
        }
        finally
        {
            FileHelper.closeQuiet(is);
        }
    }

    private static void closeQuiet(UpdateFile updateFile)
    {
        if (updateFile == null)
            return;
        try
        {
            updateFile.close();
        }
        catch (IOException ignore)
        {
        }
    }
}
