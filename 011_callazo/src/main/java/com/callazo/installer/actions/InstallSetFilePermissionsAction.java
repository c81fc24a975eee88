/*
 * Sets Unix file modes on installed files on Linux, taking its targets from the file entries under
 * file-permissions-list and the launcher entries under launchers-list in the options document.
 * Each entry names a file through its executable attribute and a mode through its mode attribute;
 * assignFilePermission resolves and validates them, then applies the mode with
 * UnixFileSystem.setMode. Entries are handled one at a time, and a bad entry or a failed mode
 * change is reported and skipped. In developer mode and on other systems no modes change.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.unix.UnixFileSystem;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallSetFilePermissionsAction extends AbstractInstallAction {
    @Override
    public boolean install(final InstallerContext installerContext) throws UserCanceledException {
        // exit early if development mode
        if (Mode.isDeveloperMode()) {
            return true;
        }

        // If the options document is missing, this returns null and the action fails.
        List<Element> elementList = readToDoInfo(installerContext, "file-permissions-list", "file");
        if (elementList == null) {
            return false;
        }
        for (Element element : elementList) {
            assignFilePermission(installerContext, element);
        }

        // Launcher entries reuse the same executable and mode attributes, so a launcher without a
        // mode is stopped by the mode check in assignFilePermission.
        elementList = readToDoInfo(installerContext, "launchers-list", "launcher");
        for (Element element : elementList) {
            assignFilePermission(installerContext, element);
        }

        return true;
    }

    /**
     * One reader serves both lists; it returns null only when the options document is missing.
     */
    private List<Element> readToDoInfo(final Context installerContext, String listElementName, String entryElementName) {
        final Document document = Utility.getOptionsDocument();
        if (document == null) {
            Utility.reportMessage(installerContext, "Did not find options");
            return null;
        }
        Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, listElementName);
        return DomUtility.getChildren(element, entryElementName);
    }

    private void assignFilePermission(final InstallerContext installerContext, final Element element) {
        // The OS test is made per entry, so on other systems both lists are still read and each
        // entry is passed over.
        if (!Util.isLinux()) {
            return;
        }

        final String executableFileText = element.getAttribute("executable");
        final String linuxFileModeText = element.getAttribute("mode");

        // Null means the executable path could not be resolved; the helper is handed this message
        // to report, and the entry is dropped.
        File executableFile = Utility.convertToRequiredDestinationFile(installerContext, executableFileText, "Internal Error setting file permission. Executable file.");
        if (executableFile == null) {
            return;
        }

        // check the permission mode is present
        if (!Utility.validateNonBlankString(installerContext, linuxFileModeText, "Internal Error setting file permissions (" + executableFileText + "): Missing permission mode attribute.")) {
            return;
        }

        // The mode is passed as text, for example "755"; a false return from setMode is reported,
        // and the remaining entries still run.
        if (!UnixFileSystem.setMode(linuxFileModeText, executableFile)) {
            Utility.reportMessage(installerContext, "Internal error. Failed at task: setLinuxFilePermissions (" + executableFileText + ") (" + linuxFileModeText + ")");
        }
    }
}
