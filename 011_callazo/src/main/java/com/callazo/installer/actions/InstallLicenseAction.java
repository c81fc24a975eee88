package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Copies the chosen license, either a bundled resource or a file the user picked, to the
 * destination named in "license-info".
 */
public class InstallLicenseAction extends AbstractInstallAction {

    /**
     * this should map to the install4j variable
     * if it's true then the location of the license was resourced by internalPath
     * if it's false, the location of the license was extracted from the prompt dialog by externalPath
     * if it's not present or blank, there was no licensing or licensing was reset so the default is now used
     */
    public final static String USE_INTERNAL_LICENSE_VARIABLE_NAME = "license-use-internal";

    /**
     * this will either be the path to the embedded class resource OR the full path to the file selected
     */
    public final static String LICENSE_PATH_VARIABLE_NAME = "license-path";

    /**
     * if this is true, then the user can choose defaults again
     * if this is false, then the license is locked and can't be changed
     */
    public final static String CAN_RESET_LICENSE_VARIABLE_NAME = "can-reset-license";

    @Override
    public boolean install(final InstallerContext installerContext) throws UserCanceledException {
        // this can be internal or external path
        String useInternalLicense = (String) installerContext.getVariable(USE_INTERNAL_LICENSE_VARIABLE_NAME);

        // no license selected, so there is nothing to copy
        if (useInternalLicense == null || "".equals(useInternalLicense.trim())) {
           return true;
        }

        File destinationFile = getDestinationFile(installerContext);
        if (destinationFile == null) {
            return true;
        }

        // this can be internal resource path or external path, depending on source
        String filePath = (String) installerContext.getVariable(LICENSE_PATH_VARIABLE_NAME);
        // Any value other than "true" is treated as an external file path.
        if ("true".equals(useInternalLicense)) {
            // If the resource is missing, the stream is null and copyStream is handed null.
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(filePath);
            Utility.copyStream(installerContext, "Copying License File", inputStream, destinationFile);
        }
        else {  // implied that useInternalLicense == "false"
            File sourceFile = new File(filePath);
            if (!sourceFile.exists()) {
                Utility.reportMessage(installerContext, "Cannot find license file to copy: " + sourceFile.getAbsolutePath());
            }
            else {
                try {
                    // An old license file is removed before the copy; a directory at that path is
                    // left in place.
                    if (destinationFile.exists() && !destinationFile.isDirectory()) {
                        destinationFile.delete();
                    }
                    Utility.copySingleFile(installerContext, "Copying License File", sourceFile, destinationFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    Utility.reportMessage(installerContext, "Failed to copy license file");
                }
            }
        }

        return true;
    }

    /**
     * Plain holder for the "license-info" attributes. Blank attributes are stored as null, which
     * is what hasToolsLicense relies on.
     */
    public static class LicenseInfo {
        public String familyProperitesResourcePath;
        public String toolsLicenseResourcePath;
        public String relativeDestinationFile;
        public boolean promptUserForLicense;
        public boolean isLicenseEmbedded;

        public boolean hasToolsLicense() {
            return toolsLicenseResourcePath != null;
        }
    }

    private File getDestinationFile(InstallerContext context) {
        LicenseInfo licenseInfo = readToDoInfo(context);
        if (licenseInfo == null) {
            return null;
        }
        File destinationFile = Utility.convertToRequiredDestinationFile(context, licenseInfo.relativeDestinationFile, "Internal Error. License Destination Directory.");
        return destinationFile;
    }

    public static LicenseInfo readToDoInfo(final InstallerContext installerContext) {
        final Document document = Utility.getOptionsDocument();
        if (document == null) {
            Utility.reportMessage(installerContext, "Internal Error. Could not find licensing information");
            return null;
        }

        Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, "license-info");

        LicenseInfo licenseInfo = new LicenseInfo();
        // Both flags default to false when the attribute is absent.
        licenseInfo.promptUserForLicense = DomUtility.getAttributeAsBoolean(element, "prompt-user-for-license", false);
        licenseInfo.isLicenseEmbedded = DomUtility.getAttributeAsBoolean(element, "is-license-embedded", false);
        licenseInfo.familyProperitesResourcePath = makeNullIfBlank(element.getAttribute("family-properties"));
        licenseInfo.toolsLicenseResourcePath = makeNullIfBlank(element.getAttribute("tools-license"));
        licenseInfo.relativeDestinationFile = makeNullIfBlank(element.getAttribute("destination-file"));

        return licenseInfo;
    }

    /**
     * Turns empty or whitespace-only text into null and otherwise returns the trimmed text.
     */
    private static String makeNullIfBlank(String text) {
        if (text == null) {
            return null;
        }

        text = text.trim();
        if (text.equals("")) {
            return null;
        }

        return text;
    }

    /**
     * The internal flag is stored as the text "true" or "false" because install() compares
     * strings, while the reset flag is stored as a Boolean because hasLicenseBeenLocked casts it.
     */
    public static void saveLicenseInfo(InstallerContext context, String licensePath, boolean isInternalPath, boolean canBeReset) {
        context.setVariable(USE_INTERNAL_LICENSE_VARIABLE_NAME, isInternalPath ? "true" : "false");
        context.setVariable(LICENSE_PATH_VARIABLE_NAME, licensePath);
        context.setVariable(CAN_RESET_LICENSE_VARIABLE_NAME, canBeReset);
    }

    public static boolean shouldShowLicensePrompt(InstallerContext context) {
        LicenseInfo licenseInfo = readToDoInfo(context);
        if (licenseInfo == null) {
            return false;
        }
        if (!licenseInfo.promptUserForLicense) {
            return false;
        }
        // In developer mode the license is reset to the default and the user is never prompted.
        if (Mode.isDeveloperMode()) {
            InitializeInstallerAction.resetDefaultLicense(context);
            return false;
        }

        // has the license been locked? No? -- allow the user to choose this option
        return !hasLicenseBeenLocked(context);
    }

    /**
     * The license counts as locked only when a path has been saved and can-reset-license is
     * exactly Boolean.FALSE.
     */
    private static boolean hasLicenseBeenLocked(InstallerContext context) {
        if (context.getVariable(LICENSE_PATH_VARIABLE_NAME) != null) {
            Boolean value = (Boolean) context.getVariable(CAN_RESET_LICENSE_VARIABLE_NAME);
            // This is an identity comparison, which works because saveLicenseInfo autoboxes to the
            // cached Boolean.FALSE.
            return value == Boolean.FALSE;  // if null or true, then it can be reset
        }

        return false;
    }
}
