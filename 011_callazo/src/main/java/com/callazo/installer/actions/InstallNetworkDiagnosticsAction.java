/*
 * Installs a network capture driver and WinDump on Windows when the user has opted in. The opt-in
 * is a Boolean installer variable written by setShouldInstall and read by shouldInstall, which
 * treats non-Windows systems and an unset variable as no. install finds the driver installer from
 * the network-diagnostics entry of the options document and runs it through
 * ExecuteExternalInstaller, using a registry check to confirm it installed. It then copies
 * WinDump.exe from the same folder into the installation's bin directory.
 * shouldPresentOptionToInstallNetworkDiagnosticsInstaller offers the choice only when such an
 * entry exists and, if it is relative to the installer, its file is present; uninstall does
 * nothing.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.ExecuteExternalInstaller;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallNetworkDiagnosticsAction extends AbstractInstallOrUninstallAction
{
    /**
     * Holds Boolean.TRUE or Boolean.FALSE; shouldInstall casts the value to Boolean, so it must
     * not be set to another type such as a String.
     */
    private static final String INSTALL_WINP_CAP_VARIABLE = "installer.installWinPCap";

    public static void setShouldInstall(final InstallerContext installerContext, boolean shouldInstall)
    {
        Boolean value;
        if (shouldInstall)
        {
            value = Boolean.TRUE;
        }
        else
        {
            value = Boolean.FALSE;
        }
        installerContext.setVariable(INSTALL_WINP_CAP_VARIABLE, value);
    }

    public static boolean shouldInstall(final InstallerContext installerContext)
    {
        return shouldInstall(installerContext, Util.isWindows());
    }

    /**
     * The platform comes in as a parameter so the decision can be made for a given platform; the
     * one-argument overload passes Util.isWindows().
     */
    public static boolean shouldInstall(final InstallerContext installerContext, boolean isWindows)
    {
        if (!isWindows)
        {
            return false;
        }
        Object shouldInstallObject = installerContext.getVariable(INSTALL_WINP_CAP_VARIABLE);
        if (shouldInstallObject == null)
        {
            return false;
        }
        Boolean shouldInstall = (Boolean)shouldInstallObject;
        return shouldInstall;
    }

    @Override
    public boolean  install(final InstallerContext installerContext) throws UserCanceledException
    {
        boolean shouldInstall = shouldInstall(installerContext);
        if (shouldInstall)
        {
            // Passing true makes any missing installer file an error, reported once, after which
            // this action still returns true.
            InstallerInfo installerInfo = getDriverInstallerInfo(installerContext, true);
            if (installerInfo == null)
            {
                return true;
            }
            ExecuteExternalInstaller installExternalProducts = new ExecuteExternalInstaller();
            // The interaction below gives ExecuteExternalInstaller a registry-based installed
            // check and the manual-install hint to use on failure.
            installExternalProducts.runInstall(installerContext, installerInfo.installerExecutable, "Installing Network Diagnostics", false, false, new ExecuteExternalInstaller.ExecuteInteraction()
            {
                @Override
                public boolean canDetermineIfInstalled() {
                    return true;
                }

                @Override
                public boolean isInstalled()
                {
                    boolean networkDiagnosticsInstalled =
                        InstallNetworkDiagnosticsAction.isNetworkDiagnosticsInstalled();
                    return networkDiagnosticsInstalled;
                }

                @Override
                public String getFailureMessage() {
                    // Points the user at the folder holding the driver installer, which is also
                    // where WinDump.exe is read from.
                    return "Network Diagnostics was not installed. You may install it manually from " + installerInfo.installerExecutable.getParentFile().getAbsolutePath() + ".";
                }
            });

            // WinDump is copied whatever the driver installer's outcome, since runInstall's result
            // is not checked here.
            installWinDump(installerContext, installerInfo);
        }
        return true;
    }

    private void installWinDump(final InstallerContext installerContext, InstallerInfo installerInfo)
    {
        // WinDump.exe must sit beside the driver installer; it is copied to bin/WinDump.exe under
        // the installation directory.
        File windump  = new File(installerInfo.installerExecutable.getParent(), "WinDump.exe");
        File destination = new File(installerContext.getInstallationDirectory(), "bin/WinDump.exe" );


        boolean fileInstalled = false;
        try {
            // A cancel during the copy is swallowed and leaves fileInstalled false, so it is
            // reported like any other failed copy and the action carries on.
            fileInstalled = installerContext.installFile(windump,  destination);
        }
        catch (UserCanceledException e) { }

        if (!fileInstalled) {
            String msg = "Network Diagnostics was not installed. You may install it manually from " + installerInfo.installerExecutable.getParentFile().getAbsolutePath() + ".";
            Utility.reportMessage(installerContext, msg);
        }

    }

    /**
     * hasInstalled sets how strict the file check is: install passes true, and the option-offering
     * check passes false.
     */
    private static InstallerInfo getDriverInstallerInfo(final InstallerContext installerContext, final boolean hasInstalled)
    {
        final Document document = Utility.getOptionsDocument();
        Element rootElement = DomUtility.getFirstChildElement(document);
        Element externalInstallersElement = DomUtility.getChild(rootElement, "custom");
        Element child = DomUtility.getChild(externalInstallersElement, "network-diagnostics");
        return getDriverInstallerInfo(installerContext, hasInstalled, child);
    }

    private static InstallerInfo getDriverInstallerInfo(final InstallerContext installerContext, final boolean hasInstalled, Element child)
    {
        if (child == null)
        {
            return null;
        }
        String executable = child.getAttribute("executable");
        if(executable == null)
        {
            return null;
        }
        // This flag defaults to false when the attribute is missing, and it tells
        // Utility.getRelativeFile which base the executable path is resolved against.
        boolean isRelativeToInstaller = DomUtility.getAttributeAsBoolean(child, "relative-to-installer", false);

        File file = Utility.getRelativeFile(installerContext, executable, isRelativeToInstaller);

        if (!file.exists())
        {
            // When installing, or when the file is relative to the installer, it can't be expected
            // in the install directory later, so not finding it is a critical error.
            if (isRelativeToInstaller || hasInstalled)
            {
                Utility.reportMessage(installerContext, "Network Diagnostics installer file not found: '" + file.getAbsolutePath() + "'");
                return null;
            }
        }
        // Also reached for a missing file when relative-to-installer is false and hasInstalled is
        // false, so info is returned for a file not yet on disk.
        return new InstallerInfo(file);
    }

    public static class InstallerInfo
    {
        public File installerExecutable;
        protected InstallerInfo(File installerExecutable)
        {
            this.installerExecutable = installerExecutable;
        }

        @Override
        public String toString()
        {
            // Gives the absolute path of the installer, or "[null]" when no file is set.
            return installerExecutable == null ? "[null]" : installerExecutable.getAbsolutePath();
        }
    }

    @Override
    public boolean uninstall(final UninstallerContext uninstallerContext) throws UserCanceledException {
        return true;
    }

    public static boolean shouldPresentOptionToInstallNetworkDiagnosticsInstaller(InstallerContext installerContext)
    {
        // Non-Windows systems are never offered the option.
        if (Util.isWindows())
        {
            InstallerInfo installerInfo = getDriverInstallerInfo(installerContext, false);
            if (installerInfo != null)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks the Windows uninstall registry entry of WinPcap.
     * @return true if it appears network diagnostics is installed
     */
    public static boolean isNetworkDiagnosticsInstalled()
    {
        // Only whether DisplayVersion exists under the WinPcapInst uninstall key is checked; any
        // non-null value counts as installed.
        Object value = WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\WinPcapInst", "DisplayVersion");
        return value != null;
    }
}
