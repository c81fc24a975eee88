/*
 * Creates Windows Start menu shortcuts after installation from two lists in the options document:
 * launcher entries whose includeOnStartMenu is "true", and help entries with a title and a path.
 * On any other system install does nothing and succeeds. Both kinds resolve their paths against
 * the installation directory and skip files that don't exist, logging an error. They place the
 * shortcut in the program group given by getRelativeProgramGroupPath, which returns null when the
 * user has disabled the group. A missing options document fails the action only at the launcher
 * step; at the help step it counts as success.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.WinFileSystem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallLaunchersAction extends AbstractInstallAction
{
    /**
     * Marker searched for in the absolute program group directory; the text after it is the group
     * path below the Start menu Programs folder, which is what createStartMenuEntry is given here.
     */
    private final static String PROGRAMS_DIRECTORY = "\\Programs\\";

    @Override
    public boolean install(final InstallerContext installerContext) throws UserCanceledException
    {
        if (Util.isWindows())
        {
            List<Element> elementList = readLauncherInfo(installerContext);
            if (elementList == null)
            {
                return false;
            }
            for (Element element : elementList)
            {
                // Only the exact lowercase text "true" adds a shortcut; a missing attribute gives
                // "" and "TRUE" also counts as off.
                if (element.getAttribute("includeOnStartMenu").equals("true"))
                {
                    addFileToStartMenu(installerContext, element);
                }
            }

            elementList = readHelpPathInfo(installerContext);
            if (elementList == null)
            {
                // The launcher shortcuts are already made at this point, so failing to read the
                // help list still lets the action succeed.
                return true;
            }
            for (Element element : elementList)
            {
                addHelpFileToStartMenu(installerContext, element);
            }

            return true;
        }
        return true;
    }

    private List<Element> readLauncherInfo(final Context installerContext)
    {
        final Document document = Utility.getOptionsDocument();
        if (document == null)
        {
            Utility.reportMessage(installerContext, "Did not find options");
            return null;
        }
        Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, "launchers-list");
        return DomUtility.getChildren(element, "launcher");
    }

    private List<Element> readHelpPathInfo(final Context installerContext)
    {
        final Document document = Utility.getOptionsDocument();
        if (document == null)
        {
            Utility.reportMessage(installerContext, "Did not find options");
            return null;
        }
        Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, "help-start-menu-entry-list");
        return DomUtility.getChildren(element, "item");
    }

    private void addFileToStartMenu(final Context installerContext, final Element associationElement)
    {
        String executable = associationElement.getAttribute("executable");
        // The configured path is run through Utility.convertFilePathSeparators before it is joined
        // to the installation directory.
        executable = Utility.convertFilePathSeparators(executable);

        File executableFile = new File(installerContext.getInstallationDirectory(), executable);

        this.addFileToStartMenu(installerContext, executableFile);
    }

    private void addFileToStartMenu(final Context installerContext, final File launcherFile)
    {
        if (launcherFile == null)
        {
            return;
        }

        if (!launcherFile.exists())
        {
            Util.logError(null, "Internal error. Launcher file '" + launcherFile.getAbsolutePath() + "' doesn't exist.");
            return;
        }

        // now add to the start menu
        String programGroup = getRelativeProgramGroupPath(installerContext);
        if (programGroup == null)
        {
            return;
        }

        // The shortcut is named by Utility.getFileNameMinusExtension applied to the launcher's
        // file name.
        String launcherName = Utility.getFileNameMinusExtension(launcherFile.getName());

        try
        {
            WinFileSystem.createStartMenuEntry(programGroup, launcherName, launcherFile, true, null);
        }
        catch (IOException e)
        {
            // A failure is reported for this launcher only; install's loop goes on with the next
            // entry.
            Utility.reportMessage(installerContext, "Could not create start menu items.");
            e.printStackTrace();
        }
    }

    private void addHelpFileToStartMenu(final Context installerContext, final Element associationElement)
    {
        String title = associationElement.getAttribute("title");
        String path = associationElement.getAttribute("path");
        path = Utility.convertFilePathSeparators(path);

        File helpFile = new File(installerContext.getInstallationDirectory(), path);

        // check the help file exists
        if (!helpFile.exists())
        {
            Util.logError(null, "Internal error. Help file '" + helpFile.getAbsolutePath() + "' doesn't exist.");
            return;
        }

        // now add to the start menu
        String programGroup = getRelativeProgramGroupPath(installerContext);
        if (programGroup == null)
        {
            return;
        }

        // TODO: fix this hardcoded path to a resource
        File iconFile = new File(installerContext.getInstallationDirectory(), "resources/icons/help.ico");
        // A missing icon is logged but not fatal: iconFile becomes null and the shortcut is still
        // created, just without this icon.
        if (!iconFile.exists())
        {
            Util.logError(null, "Internal error. Help file icon'" + iconFile.getAbsolutePath() + "' doesn't exist.");
            iconFile = null;
        }

        try
        {
            WinFileSystem.createStartMenuEntry(programGroup, title, helpFile, true, iconFile);
        }
        catch (IOException e)
        {
            Utility.reportMessage(installerContext, "Could not create start menu help items.");
            e.printStackTrace();
        }
    }

    private String getRelativeProgramGroupPath(final Context installerContext)
    {
        Object programGroupObject = installerContext.getVariable("sys.programGroupDir");
        Object programGroupDisabled = installerContext.getVariable("sys.programGroupDisabled");
        // Boolean.valueOf on the text is true only for "true" in any letter case, so any other
        // value lets the program group be used.
        if (Boolean.valueOf(programGroupDisabled.toString()))
        {
            return null;
        }
        String programGroup = programGroupObject.toString();
        // Only the first occurrence is cut; for example "C:\\...\\Start
        // Menu\\Programs\\Group\\Sub" becomes "Group\\Sub", and a path without the marker is
        // returned whole.
        int index = programGroup.indexOf(PROGRAMS_DIRECTORY);
        if (index != -1)
        {
            programGroup = programGroup.substring(index + PROGRAMS_DIRECTORY.length());
        }
        return programGroup;
    }
}
