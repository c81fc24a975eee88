/*
 * Runs each external program listed under external-applications-list in the options document
 * during installation, one at a time, waiting for each to end. install skips everything in
 * developer mode and fails only when the options document is missing. For each entry,
 * executeApplication filters by operating system, checks the messages, and resolves the
 * executable. The second overload then shows the progress description, starts the process and
 * waits for it. uninstall does nothing.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExecuteApplicationsAction extends AbstractInstallOrUninstallAction
{
    public boolean install(InstallerContext installerContext)throws UserCanceledException
    {
        if (Mode.isDeveloperMode())
            return true;

        // A null list only means the options document was missing. Problems with single entries
        // are reported and skipped.
        List<Element> elementList = readToDoInfo(installerContext);
        if (elementList == null)
            return false;
        for (Element element : elementList)
        {
            executeApplication(installerContext, element);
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
        Element associations = DomUtility.getChild(root, "external-applications-list");
        return DomUtility.getChildren(associations, "file");
    }

    private void executeApplication(InstallerContext installerContext, Element element)
    {
        // Entries meant for another operating system are skipped silently.
        if (!Utility.installBasedOnOS(element))
            return;

        String progressDescription = element.getAttribute("progress-description");
        // The results of these two checks are not used, so a blank description or failure message
        // is reported but the program still runs.
        Utility.validateNonBlankString(installerContext, progressDescription, "Internal Error with Executing Application's progress description.");
        String failureMessage = element.getAttribute("failure-message");
        Utility.validateNonBlankString(installerContext, failureMessage, "Internal Error with Executing Application's failure message.");

        String executable = element.getAttribute("executable");

        // The flag selects the base that getRelativeFile resolves the executable against; it is
        // false when absent.
        boolean isRelativeToInstaller = DomUtility.getAttributeAsBoolean(element, "relative-to-installer", false);
        File executableToRun = Utility.getRelativeFile(installerContext, executable, isRelativeToInstaller);
        if (!executableToRun.exists())
        {
            Utility.reportMessage(installerContext, "Internal Error with Executing Application (" + progressDescription + "). File doesn't exist: '" + executableToRun.getAbsolutePath() + "'");
            return;
        }

        executeApplication(installerContext, executableToRun, progressDescription, failureMessage);
    }

    private void executeApplication(InstallerContext installerContext, File executableToRun, String progressDescription, String failureMessage)
    {
        // The progress bar is indeterminate because the external program's duration is unknown.
        Utility.setIndeterminateProgress(installerContext);
        Utility.setInstallerStatus(installerContext, progressDescription);

        Process p = null;
        boolean warnUserOfFailure;
        try
        {
            // The absolute path is passed as a single argument, and the program's output goes to the
            // installer's own output.
            p = new ProcessBuilder(executableToRun.getAbsolutePath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            // At this point the start succeeded, so only an interrupt while waiting flips this
            // flag to true.
            warnUserOfFailure = false;
        }
        catch (Exception e)
        {
            // A start failure is printed only; the entry's failure message is not shown in that
            // case.
            e.printStackTrace();
            return;
        }

        try
        {
            // The exit code is ignored, so a program that ends with an error still counts as
            // success here.
            p.waitFor();
        }
        catch (InterruptedException e)
        {
            warnUserOfFailure = true;
        }
        if (warnUserOfFailure)
            Utility.reportMessage(installerContext, failureMessage);
    }

    public boolean uninstall(UninstallerContext uninstallerContext)throws UserCanceledException
    {
        // There is nothing to undo on uninstall, since the programs run at install time only.
        return true;
    }
}
