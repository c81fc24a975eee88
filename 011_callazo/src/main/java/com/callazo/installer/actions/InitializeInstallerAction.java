package com.callazo.installer.actions;

import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

/**
 * Install4j action will perform common default settings.<br>
 * Select values may be supplied as Java properties for overriding the defaults.<br>
 * Call one or all of these:
 *    1) If invoked (start of installer GUI), resetDefault***()
 */
public class InitializeInstallerAction extends AbstractInstallAction
{
    /**
     * Override value that keeps the computed default but appends the build time, as in developer
     * mode.
     */
    private static final String DEFAULT = "[default]";

    /**
     * Program group runs before installation directory; both are independent, and the license is
     * set last.
     */
    public boolean install(InstallerContext context) throws UserCanceledException
    {
        resetDefaultProgramGroup(context);
        resetDefaultInstallationDirectory(context);
        resetDefaultLicense(context);
        return true;
    }

    /**
     * Reset the default installation directory in the system settings.<br>
     * Allow a way to redirect the location into a different folder.<br>
     * This does not effect the installation location itself, just the default value displayed.
     * @return null if no changes are necessary, otherwise the modified installation root file.
     */
    public static File resetDefaultInstallationDirectory(InstallerContext context)
    {
        File file = determineDefaultInstallationDirectory(context);
        if (file != null)
            context.setInstallationDirectory(file);
        return file;
    }

    /**
     * Reset the default program group (Start|Programs menu entries) in the system settings.<br>
     * Do it this way so that null values can be handled.
     * @return the program group that was set.
     */
    public static String resetDefaultProgramGroup(InstallerContext context)
    {
        String programGroup = determineDefaultProgramGroup(context);
        context.setVariable("sys.programGroupDir", programGroup);
        return programGroup;
    }

    /**
     * Reset the default program license to use when generating the installer.<br>
     * Allow a way to associate a different file.
     */
    public static void resetDefaultLicense(InstallerContext context)
    {
        // Read up front, but ignored in developer mode, where the tools license wins when present.
        String property = System.getProperty("LicenseFileOverride");
        if (Mode.isDeveloperMode())
        {
            InstallLicenseAction.LicenseInfo licenseInfo = InstallLicenseAction.readToDoInfo(context);
            if (licenseInfo.hasToolsLicense())
                InstallLicenseAction.saveLicenseInfo(context, licenseInfo.toolsLicenseResourcePath, true, true);
        }
        else if (property != null && !property.isEmpty())
            InstallLicenseAction.saveLicenseInfo(context, property, false, false);
    }

    private static String determineDefaultProgramGroup(InstallerContext context)
    {
        String property = System.getProperty("ProgramGroupOverride");
        // With no override outside developer mode, the plain base group is used.
        if (property == null && !Mode.isDeveloperMode())
            return getBaseProgramGroup(context);
        // Any non-"[default]" override wins outside developer mode; developer mode always falls
        // through to the build-time suffix.
        if (!DEFAULT.equals(property) && !Mode.isDeveloperMode())
            return property;
        String baseName = getBaseProgramGroup(context);
        // E.g. "App 5.0" with build time "1200" becomes "App 5.0 1200".
        return appendBuildTime(context, baseName, ' ');
    }

    private static String getBaseProgramGroup(InstallerContext context)
    {
        return Utility.getProgramGroup(context);
    }

    private static String concatenateApplicationAndVersion(InstallerContext context)
    {
        String applicationName = Utility.getApplicationName(context);
        String version = Utility.getApplicationVersion(context);
        String text = applicationName;
        if (version != null)
        {
            // Separate with a space only if the name already contains spaces.
            if (text.contains(" "))
                text += " " + version;
            else
                text += version;
        }
        return text;
    }

    /**
     * A null build time leaves the text unchanged.
     */
    private static String appendBuildTime(InstallerContext context, String text, Character separator)
    {
        String buildTime = Utility.getBuildTime(context);
        if (buildTime == null)
            return text;
        if (separator == null)
            return text + buildTime;
        return text + separator + buildTime;
    }

    private static File determineDefaultInstallationDirectory(InstallerContext context)
    {
        String property = System.getProperty("InstallDirectoryOverride");
        if (property == null && !Mode.isDeveloperMode())
            return getBaseInstallDirectory(context);
        // Same override rules as the program group: explicit path wins unless in developer mode or
        // the value is "[default]".
        if (!DEFAULT.equals(property) && !Mode.isDeveloperMode())
            return new File(property);
        File file = getBaseInstallDirectory(context);
        if (file == null)
            return null;
        char separator = getLegalVisualSeparatorCharacter(context);
        // Only the last path element gets the build-time suffix; the parent directory is kept.
        String name = appendBuildTime(context, file.getName(), separator);
        return new File(file.getParentFile(), name);
    }

    /**
     * Returns null when the context has no installation directory, which
     * resetDefaultInstallationDirectory treats as no change.
     */
    private static File getBaseInstallDirectory(InstallerContext context)
    {
        File file = context.getInstallationDirectory();
        if (file != null)
        {
            File parentDirectory = file.getParentFile();
            String baseDirectoryName = concatenateApplicationAndVersion(context);

            // Clean up the name, if necessary
            boolean allowsSpaces = Utility.canPathContainSpaces(context);
            if (!allowsSpaces)
            {
                // First modify the base directory name
                char separtor = getLegalVisualSeparatorCharacter(context);
                // Where spaces are not allowed, e.g. "My App5.0" becomes "My_App5.0".
                baseDirectoryName = baseDirectoryName.replace(' ', separtor);
                // Next, do we need to modify the parent file as well?
                if (containsSpaces(parentDirectory))
                    parentDirectory = getRootFile(file);
            }

            file = new File(parentDirectory, baseDirectoryName);
            return file;
        }
        return null;
    }

    private static char getLegalVisualSeparatorCharacter(InstallerContext context)
    {
        if (Utility.canPathContainSpaces(context))
            return ' ';
        return '_';
    }

    private static boolean containsSpaces(File file)
    {
        return file.getAbsolutePath().indexOf(' ') != -1;
    }

    /**
     * Walks up to the topmost parent, e.g. the drive root on Windows.
     */
    private static File getRootFile(File file)
    {
        if (file == null)
            return null;
        while (file.getParentFile() != null)
            file = file.getParentFile();
        return file;
    }

}
