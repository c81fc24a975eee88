package com.callazo.installer.actions;

import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class InitializeInstallerAction extends AbstractInstallAction {

	private static final String DEFAULT = "[default]";

	private static final String QUIET_FILE = System.getProperty("user.home") + File.separator + "quiet.properties";

	/**
	 * Shared by all static reset methods, so install() must load it before any of them read an
	 * override.
	 */
	private static Properties quietProperties = new Properties();


    public boolean install(final InstallerContext context) throws UserCanceledException {

		loadProperties();

		resetDefaultProgramGroup(context);

		resetDefaultInstallationDirectory(context);

		resetDefaultLicense(context);

		return true;
    }

	private void loadProperties() {
		File quiteFile = new File(QUIET_FILE);
		System.out.println("loading quiet properties file");
		// A missing or unreadable file leaves the properties empty, so every override falls back
		// to its computed default.
		if (quiteFile.exists()) {
			try {
				System.out.println("loading file from " + quiteFile.getAbsolutePath());

				try (FileReader reader = new FileReader(quiteFile)) {
					quietProperties.load(reader);
				}

				for (String key : quietProperties.stringPropertyNames()) {
					System.out.println(key + " : " + quietProperties.getProperty(key));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static File resetDefaultInstallationDirectory(final InstallerContext context) {

		File file = determineDefaultInstallationDirectory(context);
        // A null result leaves the context's installation directory unchanged.
        if (file != null) {
            context.setInstallationDirectory(file);
        }

		return file;

    }

	public static String resetDefaultProgramGroup(final InstallerContext context)  {

		String programGroup = determineDefaultProgramGroup(context);

		context.setVariable("sys.programGroupDir", programGroup);

		return programGroup;
	}


	public static void resetDefaultLicense(final InstallerContext context) {

		String property = quietProperties.getProperty("LicenseFileOverride");

		// Developer mode ignores LicenseFileOverride and only installs the tools license from the
		// to-do info.
		if (Mode.isDeveloperMode()) {
			// Getting the default ToDoList for developer mode only
			InstallLicenseAction.LicenseInfo licenseInfo = InstallLicenseAction.readToDoInfo(context);

			if (licenseInfo.hasToolsLicense()) {
				InstallLicenseAction.saveLicenseInfo(context, licenseInfo.toolsLicenseResourcePath, true, true);
			}
		} else if (property != null && !property.isEmpty()) {
			InstallLicenseAction.saveLicenseInfo(context, property, false, false);
		}
	}

	private static String determineDefaultProgramGroup(final InstallerContext context) {

		String property = quietProperties.getProperty("ProgramGroupOverride");

		// No override outside developer mode gives the plain program group; "[default]" or
		// developer mode adds the build time after a space, e.g. "App 5.0" becomes "App 5.0 <build
		// time>". Any other value is used as is.
		if (property == null && !Mode.isDeveloperMode()) {
			return getBaseProgramGroup(context);
		}

		if (DEFAULT.equals(property) || Mode.isDeveloperMode()) {
			String baseProgramGroup = getBaseProgramGroup(context);
			return appendBuildTime(context, baseProgramGroup, ' ');
		}

		return property;
	}

    private static String getBaseProgramGroup(final InstallerContext context)
	{
		return Utility.getProgramGroup(context);
	}



	/**
	** Creates a string representation of the application name and version.
	** The version is appended to the application name. If the application
	** name already contains the space character, then the version string
	** is separated from the application name with a space character. Otherwise,
	** the version string is appended to the application name without any
	** intervening characters.
	*/
	private static String concatenateApplicationAndVersion(InstallerContext context)
	{
		String applicationName = Utility.getApplicationName(context);
		String version = Utility.getApplicationVersion(context);

		String text = applicationName;

		if (version == null)
			return text;

		if (text.contains(" "))
		{
			text += " " + version;
		}
		else
		{
			text += version;
		}

		return text;
	}

	private static String appendBuildTime(InstallerContext context, String text, Character separator)
	{
		String buildTime = Utility.getBuildTime(context);
		if (buildTime == null)
			return text;

		if (separator == null)
			return text + buildTime;
		else
			return text + separator + buildTime;
	}

	/**
	** Returns the installation directory for the application that is being
	** installed. An override from the quiet properties is used as is, unless
	** it is "[default]" or the installer runs in developer mode; in those
	** cases the build time is appended to the default directory name.
	*/
	private static File determineDefaultInstallationDirectory(InstallerContext context)
	{
		String property = quietProperties.getProperty("InstallDirectoryOverride");

		if (property == null && !Mode.isDeveloperMode()) {
			return getBaseInstallDirectory(context);
		}

		// The build time is joined with a space or, where paths may not hold spaces, an
		// underscore, and stays in the same parent directory.
		if (DEFAULT.equals(property) || Mode.isDeveloperMode()) {
			File file = getBaseInstallDirectory(context);
			// getBaseInstallDirectory returns null when the context has no installation directory,
			// which leaves the directory unchanged.
			if (file == null)
				return null;
			char separator = getLegalVisualSeparatorCharacter(context);
			String newName = appendBuildTime(context, file.getName(), separator);

			return new File(file.getParentFile(), newName);
		}

		return new File(property);
	}

	private static File getBaseInstallDirectory(InstallerContext context) {

		File file = context.getInstallationDirectory();

		if (file != null)
		{
			File parentDirectory = file.getParentFile();

			String baseDirectoryName = concatenateApplicationAndVersion(context);

			boolean allowsSpaces = Utility.canPathContainSpaces(context);
			// Spaces in the name become underscores, e.g. "My App5.0" becomes "My_App5.0"; a
			// parent path with spaces cannot be fixed that way, so the directory moves to the file
			// system root.
			if (!allowsSpaces)
			{
				char separtor = getLegalVisualSeparatorCharacter(context);
 				baseDirectoryName = baseDirectoryName.replace(' ', separtor);

				// If the parent directory still contains spaces, fall back
				//   to the root of the file system.
				if (containsSpaces(parentDirectory))
					parentDirectory = getRootFile(file);
			}

			file = new File(parentDirectory, baseDirectoryName);
			return file;
		}
		else
		{
			return null;
		}

	}

	private static char getLegalVisualSeparatorCharacter(InstallerContext context)
	{

		// An underscore stands in wherever spaces are not allowed in paths.
		return Utility.canPathContainSpaces(context) ? ' ' : '_';
	}

	private static boolean containsSpaces(File file)
	{
		return file.getAbsolutePath().indexOf(' ') != -1;
	}

	private static File getRootFile(File file)
	{
		if (file == null)
			return null;

		// Walks up until there is no parent, so the result is the top-most component of the path
		// as given, which is the root only for an absolute path.
		for (/* declare and initialize outside of for statement */; file.getParentFile() != null; file = file.getParentFile())
			;  // go all the way up to the top-most directory

		return file;
	}
}
