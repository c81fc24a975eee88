/*
 * Copies the directories listed under copy-external-file-list in the options document to their
 * destinations during installation, and is skipped in developer mode. install fails only if the
 * options document is missing. For each file entry, copyFile filters by operating system, turns
 * the source and destination attributes into files through the Utility conversions, and requires a
 * progress description. It then hands the copy to Utility.copyFileAndDirectories. An entry that
 * fails a check or the copy is reported or printed and skipped, and the remaining entries still
 * run.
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
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallExternalFilesAction extends AbstractInstallAction
{

    public boolean install(InstallerContext installerContext)throws UserCanceledException
    {
        if (Mode.isDeveloperMode())
            return true;

        List<Element> elementList = readToDoInfo(installerContext);
        if (elementList == null)
            return false;
        for (Element element : elementList)
        {
            copyFile(installerContext, element);
        }
        return true;
    }

    private List<Element> readToDoInfo(Context installerContext)
    {
        Document document = Utility.getOptionsDocument();
        if (document == null)
        {
            Utility.reportMessage(installerContext, "Did not find options");
            return null;
        }
        Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, "copy-external-file-list");
        // The expected layout is a root element holding copy-external-file-list, whose file
        // children each describe one copy.
        return DomUtility.getChildren(element, "file");
    }

    private void copyFile(InstallerContext installerContext, Element element)
    {
        // Entries meant for another operating system are skipped without a message.
        if (!Utility.installBasedOnOS(element))
            return;

        String sourceDirectoryText = element.getAttribute("source-directory");
        String destinationDirectoryText = element.getAttribute("destination-directory");
        String progressDescription = element.getAttribute("progress-description");

        // A null result ends this entry only, so one bad source does not stop later entries.
        File sourceDirectory = Utility.convertToRequiredSourceFile(installerContext, sourceDirectoryText, "Internal Error copying external files. Source directory.");
        if (sourceDirectory == null)
            return;
        File destinationDirectory = Utility.convertToRequiredDestinationFile(installerContext, destinationDirectoryText, "Internal Error copying external files (" + sourceDirectoryText + "): Destination directory.");
        if (destinationDirectory == null)
            return;
        // The description is checked after both paths, so a path problem is reported first and by
        // itself.
        if (!Utility.validateNonBlankString(installerContext, progressDescription, "Internal Error extracting external files (" + sourceDirectory + "): Missing progress description attribute."))
            return;

        try
        {
            // The description goes to the copy routine, which uses it as the progress text for
            // this task.
            Utility.copyFileAndDirectories(installerContext, progressDescription, sourceDirectory, destinationDirectory);
        }
        catch (IOException e)
        {
            // Copy errors are printed and shown with the progress description, but install still
            // returns true.
            e.printStackTrace();
            Utility.reportMessage(installerContext, "Internal error. Failed at task: '" + progressDescription + "'");
        }
    }
}
