/*
 * Moves the web application and add-on folders from a previous installation into the new
 * installation directory, unless the installer is in developer mode or the copyApps variable is
 * false. install moves webserver/webapps first and moves addons only if that step succeeded.
 * moveFiles rebuilds each path under the new directory by swapping the old installation prefix.
 * Failures are collected into one message shown to the user. A static check on the options
 * document decides whether the action joins the install flow.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CopyWebAppFilesAction extends AbstractInstallAction
{
	@Override
	public boolean install(InstallerContext installerContext) throws UserCanceledException
	{
		boolean status = true;
		StringBuffer message = new StringBuffer();
		if (Mode.isDeveloperMode())
			return status;

		Boolean copyApps = (Boolean)installerContext.getVariable("copyApps");

		if (copyApps)
		{
			String previousInstallLocation = (String)installerContext.getVariable("previousInstallLocation");
			String installationDir = (String)installerContext.getVariable("sys.installationDir");

			File previousInstallLocationDir = new File(previousInstallLocation);
			File installationLocation = new File(installationDir);

			File target = new File(previousInstallLocationDir, "webserver/webapps");
			// The addons step below runs only when status is still true, so a failure here leaves
			// addons where it is.
			status = moveFiles(target, previousInstallLocationDir, installationLocation, message);
			if (status)
			{
				File addonsTarget = new File(previousInstallLocationDir, "addons");
				status = moveFiles(addonsTarget, previousInstallLocationDir, installationLocation, message);
			}
		}

		// moveFiles always writes its header line for a directory, so the message is shown only
		// when something actually failed.
		if (!status && message.length() > 0)
			Utility.reportMessage(installerContext, message.toString());


		return status;
	}

	private boolean moveFiles(File target, File start, File end, StringBuffer message)
	{
		boolean retValue = true;
		String targetPath = target.getAbsolutePath();
		String startPath = start.getAbsolutePath();
		String endPath = end.getAbsolutePath();

		// The old root prefix is cut off and the new root put in its place, e.g. start /old, end
		// /new, target /old/webserver/webapps gives /new/webserver/webapps.
		File dest = new File(endPath + targetPath.substring(startPath.length()));
		if (target.isDirectory())
		{
			message.append("The following list of files will not be moved : \n");

			dest.mkdirs();
			// Only the immediate children are handled, each moved whole by renameTo. Existing
			// destinations are skipped and listed, so a partial move still returns false.
			for (File child : target.listFiles())
			{
				dest = new File(endPath + child.getAbsolutePath().substring(startPath.length()));

				if (dest.exists())
				{
					message.append(dest.getAbsolutePath()).append("\n");
					retValue = false;
				}
				else
				{
					if (!child.renameTo(dest))
					{
						message.append(child.getAbsolutePath()).append("\n");
						retValue = false;
					}
				}
			}
		}
		else if (target.exists())
		{
			dest.getParentFile().mkdirs();
			// A missing target takes neither branch and counts as success.
			retValue = target.renameTo(dest);
		}




		return retValue;
	}

	public static boolean shouldAddToInstallFlow(InstallerContext installerContext)
	{
		boolean status = false;

		Document document = Utility.getOptionsDocument();

		return shouldAddToInstallFlow(installerContext, document);
	}

	public static boolean shouldAddToInstallFlow(InstallerContext installerContext, Document document)
	{
		boolean status = false;

		if (document == null)
		{
			Utility.reportMessage(installerContext, "Internal Error. Could not find licensing information");
			return status;
		}

		Element root = DomUtility.getFirstChildElement(document);
		Element element = DomUtility.getChild(root, "custom");

		// The result is false when the attribute is absent.
		status = DomUtility.getAttributeAsBoolean(element, "prompt-user-for-app-copy", false);

		return status;
	}



}
