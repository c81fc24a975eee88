/*
 * Registers or removes Windows file-type associations under HKEY_CLASSES_ROOT, from the
 * association entries in the options document. On a non-Windows system, install and uninstall
 * return success at once. Otherwise each passes doWork a strategy object: the install one writes
 * each key's default value, and the uninstall one deletes a key only while its default value still
 * equals what install would write. doWork reads the association elements, and associateFileType
 * resolves each executable under the installation directory, checks the attributes, and applies
 * the strategy to four keys. Because both directions share this path, uninstall rebuilds exactly
 * the values install wrote and compares against them.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Install4j action that will register file associations.
 */
public class AssociationFileTypesAction extends AbstractInstallOrUninstallAction
{
    @Override
    public boolean install(InstallerContext installerContext) throws UserCanceledException
    {
        if (!Util.isWindows())    // This is Windows registry specific. Do nothing
            return true;
        // The strategy objects hold no state, so a fresh one per run is enough.
        InstallRegistryAction installRegistryAction = new InstallRegistryAction();
        return doWork(installerContext, installRegistryAction);
    }

    @Override
    public boolean uninstall(UninstallerContext uninstallerContext) throws UserCanceledException
    {
        if (!Util.isWindows())    // This is Windows registry specific. Do nothing
            return true;
        UninstallRegistryAction uninstallRegistryAction = new UninstallRegistryAction();
        return doWork(uninstallerContext, uninstallRegistryAction);
    }

    private class InstallRegistryAction implements AssociationsAction
    {
        @Override
        public void executeRegistryAction(RegistryRoot root, String key, String value)
        {
            // An empty value name addresses the key's default value, which is what Windows reads
            // for these association keys.
            WinRegistry.setValue(root, key, "", value);
        }
    }

    private class UninstallRegistryAction implements AssociationsAction
    {
        @Override
        public void executeRegistryAction(RegistryRoot root, String key, String installedValue)
        {
            // The default value is read the same way install wrote it, so the two sides look at
            // the same slot.
            Object actualValue = WinRegistry.getValue(root, key, "");
            if (actualValue == null)
                return;    // We are done. Intended registry value has already been removed.
            // The values are compared as text, so a key that another program has since re-pointed
            // does not match and is left in place.
            if (installedValue.equals(actualValue.toString()))
            {
                // The actual value matches what we created, so remove it.
                WinRegistry.deleteKey(root, key, false);
            }
        }
    }

    private interface AssociationsAction
    {
        void executeRegistryAction(RegistryRoot root, String key, String value);
    }

    /**
     * Install or uninstall the File Type Associations
     */
    private boolean doWork(Context installerContext, AssociationsAction associationsAction)
    {
        // A null list only means the options document was missing, and that is the only failure
        // doWork returns. Problems with single associations are reported per entry and do not fail
        // the action.
        List<Element> elementList = readAssociationInfo(installerContext, associationsAction);
        if (elementList == null)
            return false;
        for (Element element : elementList)
        {
            associateFileType(installerContext, associationsAction, element);
        }
        return true;
    }

    private List<Element> readAssociationInfo(Context installerContext, AssociationsAction action)
    {
        Document document = Utility.getOptionsDocument();
        if (document == null)
        {
            Utility.reportMessage(installerContext, "Did not find options");
            return null;
        }
        // The expected layout is a root element holding association-list, which holds association
        // elements.
        Element root = DomUtility.getFirstChildElement(document);
        Element associations = DomUtility.getChild(root, "association-list");
        return DomUtility.getChildren(associations, "association");
    }

    private void associateFileType(Context installerContext, AssociationsAction associationsAction, Element associationElement)
    {
        // DOM getAttribute yields an empty string for an absent attribute, so a missing attribute
        // reaches validateOptions as a blank value rather than as null.
        String internalFileTypeName = associationElement.getAttribute("internal-file-type-name");
        String extension = associationElement.getAttribute("extension");
        String userFileTypeName = associationElement.getAttribute("user-file-type-name");
        String executable = associationElement.getAttribute("executable");

        associateFileType(installerContext, associationsAction, internalFileTypeName, extension, userFileTypeName, executable);
    }

    /**
     * The main algorithm.
     */
    private void associateFileType(Context installerContext, AssociationsAction associationsAction, String internalFileTypeName, String extension, String userFileTypeName, String executable)
    {
        File executableFile = new File(installerContext.getInstallationDirectory(), executable);
        // This check also runs on uninstall, so keys are only compared and deleted while the
        // executable is still on disk.
        if (!executableFile.exists())
        {
            Utility.reportMessage(installerContext, "Internal error during file association. Missing file: " + executableFile.getAbsolutePath());
            return;
        }
        // The file check runs before option validation, so a missing executable is reported with
        // its resolved absolute path.
        if (!validateOptions(installerContext, internalFileTypeName, extension, userFileTypeName, executable))
            return;

        // Example: internal "Foo.Doc", extension ".foo", user name "Foo Document" and executable
        // "bin/foo.exe" give HKCR\Foo.Doc = "Foo Document" and HKCR\.foo = "Foo.Doc". They also
        // give Foo.Doc\DefaultIcon = the absolute exe path and Foo.Doc\shell\open\command =
        // "<path>" "%1".
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, internalFileTypeName, userFileTypeName);
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, extension, internalFileTypeName);

        // Registry subkeys are separated by backslashes, independent of the file-system separator.
        String defaultIconKey = internalFileTypeName + "\\DefaultIcon";
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, defaultIconKey, executableFile.getAbsolutePath());

        String openCommandKey = internalFileTypeName + "\\shell\\open\\command";
        String pathToExecutable = executableFile.getAbsolutePath();
        // Both the path and %1 are quoted so paths with spaces survive. Windows replaces %1 with
        // the path of the file being opened.
        String commandLine = "\"" + pathToExecutable + "\" \"%1\"";
        associationsAction.executeRegistryAction(RegistryRoot.HKEY_CLASSES_ROOT, openCommandKey, commandLine);
    }

    /**
     * The checks stop at the first blank value, which has already been reported. A missing leading
     * dot on the extension is only reported; it does not reject the entry, so the association is
     * still written.
     */
    private boolean validateOptions(Context installerContext, String internalFileTypeName, String extension, String userFileTypeName, String executable)
    {
        if (!Utility.validateNonBlankString(installerContext, internalFileTypeName, "Internal error during file association. Blank internal file type name"))
            return false;
        if (!Utility.validateNonBlankString(installerContext, extension, "Internal error during file association. Blank extension for '" + internalFileTypeName + "'"))
            return false;
        if (!extension.startsWith("."))
            Utility.reportMessage(installerContext, "Internal error during file association. Extension must begin with '.' for '" + internalFileTypeName + "'");
        if (!Utility.validateNonBlankString(installerContext, userFileTypeName, "Internal error during file association. Blank user file type name for '" + internalFileTypeName + "'"))
            return false;
        if (!Utility.validateNonBlankString(installerContext, executable, "Internal error during file association. Blank executable for '" + internalFileTypeName + "'"))
            return false;
        return true;
    }

}
