/*
 * On Windows, for interactive installs outside developer mode, reads the usb-link-driver entry
 * under custom in the options document, picks its executable and parses its driver version, then
 * hands the file to ExecuteExternalInstaller with callbacks that judge success by a registry key.
 * A missing entry, a missing file or a bad version only skips the driver. Both install and
 * uninstall return true on every path, so this action never stops the installer.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.ExecuteExternalInstaller;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.RegistryView;
import com.install4j.api.windows.WinRegistry;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallUSBLinkDriverAction extends AbstractInstallOrUninstallAction {
	public boolean install(InstallerContext ctx) throws UserCanceledException {

		if (Util.isWindows() == false) {
			return true;
		}

		if (Mode.isDeveloperMode()) {
			return true;
		}
        if (ctx.isUnattended()) {
            return true;
        }

		// Null covers a driver that is simply not configured and one whose file or version was
		// rejected; only the rejected file and the rejected version were reported.
		InstallerInfo usbdps = getDriverInstallerInfo(ctx);

		if (usbdps == null) {
			return true;
		}

		ExecuteExternalInstaller execMeasureNetInstaller = new ExecuteExternalInstaller();
		execMeasureNetInstaller.runInstall(ctx, usbdps.file,
				"Installing USB Link Driver", false, false,
				new ExecuteExternalInstaller.ExecuteInteraction() {

					public boolean canDetermineIfInstalled() {
						return true;
					}

					// Success is judged by whether a fixed uninstall subkey exists under
					// HKEY_LOCAL_MACHINE, read through the 64-bit registry view whatever the
					// installer's own bitness.
					public boolean isInstalled() {
						return WinRegistry
								.keyExists(
										RegistryRoot.HKEY_LOCAL_MACHINE,
										"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"
												+ "\\D680DEE0F68D64EC53D0C5769879D15D387054CC",
										RegistryView.BIT64);

					}

					// Points the user at the folder that holds the driver file resolved by
					// getDriverInstallerInfo.
					public String getFailureMessage() {
						return "It appears that the USB Link driver did not install correctly.\n"
								+ " The manual installer has been copied to your installation directory at"
								+ usbdps.file.getParentFile()
										.getAbsolutePath()
								+ ".\n You may install it manually after the completion of this install.";
					}
				});

		return true;
	}

	private InstallerInfo getDriverInstallerInfo(InstallerContext ctx) {
		final Document optDoc = Utility.getOptionsDocument();

		final Element pkgel = DomUtility.getFirstChildElement(optDoc);

		final Element customdel = DomUtility.getChild(pkgel, "custom");

		Element definstel = DomUtility.getChild(customdel, "usb-link-driver");
		if (definstel == null) {
			return null;
		}

		// getAttribute yields an empty string for a missing attribute
		String exename = null;
		// On 64-bit Windows executable64 is tried first; if it is absent, or the system is 32-bit
		// and exename is still null, the plain executable attribute is used instead.
		if (Util.is64BitWindows()) {
			exename = definstel.getAttribute("executable64");
		}
		if (exename == null || exename.isEmpty()) {
			exename = definstel.getAttribute("executable");
		}

		if (exename == null || exename.isEmpty()) {
			return null;
		}

		final boolean relative = DomUtility.getAttributeAsBoolean(definstel,
				"relative-to-installer", false);
		// relative-to-installer defaults to false when absent; the flag goes to
		// Utility.getRelativeFile, which picks the base directory.
		final File file = Utility.getRelativeFile(ctx, exename, relative);

		if (!file.exists()) {
			Utility.reportMessage(ctx, "USB Link Driver file not found: '"
					+ file.getAbsolutePath() + "'");
			return null;
		}

		// A missing driver-version attribute arrives as an empty string, which Float.parseFloat
		// rejects, so it is reported the same way as a malformed number.
		final String verstr = definstel.getAttribute("driver-version");

		float version;
		try {
			version = Float.parseFloat(verstr);
		} catch (NumberFormatException e) {
			Utility.reportMessage(ctx,
					"Invalid Driver Version specified. Expected a float, but found "
							+ verstr);
			return null;
		}

		return new InstallerInfo(file, version);
	}

	/**
	 * Pairs the resolved driver file with its parsed version; install reads the file both to
	 * launch it and to build the failure message.
	 */
	private class InstallerInfo {
		public File file;
		public float version;

		private InstallerInfo(File file, float version) {
			this.file = file;
			this.version = version;
		}
	}

	public boolean uninstall(UninstallerContext uninstallerContext)
			throws UserCanceledException {
		return true;
	}
}
