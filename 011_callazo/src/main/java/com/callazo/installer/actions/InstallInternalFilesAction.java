/*
 * Copies resources from the installer's class path into directories listed in the options
 * document. install reads the file entries under copy-internal-file-list through readToDoInfo and
 * hands each one to extractFile. extractFile filters the entry by operating system, checks its
 * attributes, opens the class-path resource and streams it to a file in the destination directory.
 * A problem with one entry is reported and only that entry is skipped; only a missing options
 * document makes the action return false, and in developer mode nothing is copied.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallInternalFilesAction extends AbstractInstallAction {

    @Override
    public boolean install(final InstallerContext installerContext) throws UserCanceledException {
        // exit early if development mode
        if (Mode.isDeveloperMode()) {
            return true;
        }

        // If the options document is missing, readToDoInfo returns null and the action fails.
        List<Element> elementList = readToDoInfo(installerContext);
        // Returning false marks the action as failed to install4j, so entries are handled only
        // once the options document has loaded.
        if (elementList == null) {
            return false;
        }
        for (Element element : elementList) {
            extractFile(installerContext, element);
        }

      return true;
   }

    private List<Element> readToDoInfo(final Context installerContext) {
        final Document document = Utility.getOptionsDocument();
        if (document == null) {
            Utility.reportMessage(installerContext, "Did not find options");
            // Null is the signal install checks for; any non-null list, however long, lets install
            // go on to return true.
            return null;
        }
        Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, "copy-internal-file-list");
        return DomUtility.getChildren(element, "file");
    }

    private void extractFile(final InstallerContext installerContext, final Element element) {
        // Entries whose OS settings don't match the running system, as judged by
        // Utility.installBasedOnOS, are skipped without any report.
        if (!Utility.installBasedOnOS(element)) {
            return;
        }

        final String sourceEntry = element.getAttribute("entry-path");
        final String destinationDirectoryText = element.getAttribute("destination-directory");
        final String progressDescription = element.getAttribute("progress-description");

        if (!Utility.validateNonBlankString(installerContext, sourceEntry, "Internal Error extracting internal files: Blank source entry not allowed.")) {
            return;
        }
        if (!Utility.validateNonBlankString(installerContext, progressDescription, "Internal Error extracting internal files (" + sourceEntry + "): Missing progress description.")) {
            return;
        }

        // A null result means the destination text could not be turned into a usable directory;
        // the helper is handed the message to report, and only this entry is dropped.
        File destinationDirectory = Utility.convertToRequiredDestinationFile(installerContext, destinationDirectoryText, "Internal Error extracting internal files (" + sourceEntry + "): Destination directory.");
        if (destinationDirectory == null) {
            return;
        }

        // The entry is looked up through this class's loader, so it names a resource on the
        // installer class path, not a file on disk; for example, entry-path "bin/tool.sh" is a
        // class-path resource at that path.
        InputStream inputStream = getClass().getClassLoader().getResourceAsStream(sourceEntry);
        if (inputStream == null) {
            Utility.reportMessage(installerContext, "Internal Error extracting internal files: No entry found at " + sourceEntry);
            return;
        }

        // The output file takes the name Utility.getFileNameFromEntry derives from the entry path
        // and is placed inside the validated destination directory.
        String fileName = Utility.getFileNameFromEntry(sourceEntry);
        File destinationFile = new File(destinationDirectory, fileName);
        Utility.copyStream(installerContext, progressDescription, inputStream, destinationFile);
    }
}
