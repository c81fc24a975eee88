/*
 * Moves the webserver/webapps contents of a previous installation into the same relative place in
 * the new installation directory. This happens only when the installer variable copyApps is true
 * and developer mode is off. install reads the old and new roots from the context. moveFiles maps
 * each path by replacing the old root prefix with the new one and renames entries across,
 * collecting what it could not move into a message that is reported only on failure.
 * shouldAddToInstallFlow reads the custom element of the options document to decide whether the
 * installer offers this copy at all.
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

    public boolean install(InstallerContext installerContext) throws UserCanceledException
    {
        boolean status = true;
        StringBuffer message = new StringBuffer();
        if (Mode.isDeveloperMode())
            return status;

        // copyApps must be set as a Boolean before this action runs, since a missing value cannot
        // be unboxed by the if below.
        Boolean copyApps = (Boolean)installerContext.getVariable("copyApps");
        if (copyApps)
        {
            String previousInstallLocation = (String)installerContext.getVariable("previousInstallLocation");
            String installationDir = (String)installerContext.getVariable("sys.installationDir");
            File previousInstallLocationDir = new File(previousInstallLocation);
            File installationLocation = new File(installationDir);

            // Move "webapps" from the old directory, into webapps in the new directory
            File target = new File(previousInstallLocationDir,"webserver/webapps");
            // The target is given in terms of the old root, so moveFiles can swap start for end to
            // find the destination.
            status = moveFiles(target, previousInstallLocationDir, installationLocation, message);
        }
        if (!status && message.length() > 0)
        {
            Utility.reportMessage(installerContext, message.toString());
        }

        return status;
    }

    private boolean moveFiles(File target, File start, File end, StringBuffer message)
    {
        boolean retValue = true;
        String targetPath = target.getAbsolutePath();
        String startPath = start.getAbsolutePath();
        String endPath = end.getAbsolutePath();
        // The destination is the end root plus the target path with the start prefix removed.
        // Example: start /old, end /new and target /old/webserver/webapps give
        // /new/webserver/webapps.
        File dest = new File(endPath + targetPath.substring(startPath.length()));
        if (target.isDirectory())
        {
            // The header is appended before any outcome is known, but the message is only shown
            // when retValue ends false.
            message.append("The following list of files will not be moved : \n");
            dest.mkdirs();
            // Only the immediate children are moved, each as a whole. An existing destination is
            // not merged; it is listed and skipped.
            for(File child: target.listFiles())
            {
                dest = new File(endPath + child.getAbsolutePath().substring(startPath.length()));
                if (dest.exists())
                {
                    message.append(dest.getAbsolutePath()).append("\n");
                    retValue = false;
                    continue;
                }
                else
                {
                    // renameTo reports failure by returning false rather than throwing. In that
                    // case the source path is listed, while a clash lists the destination path.
                    if(!child.renameTo(dest))
                    {
                        message.append(child.getAbsolutePath()).append("\n");
                        retValue = false;
                    }
                }
            }
        }
        else if (target.exists())
        {
            // A single file gets its parent directories created first. A target that does not
            // exist at all leaves retValue true.
            dest.getParentFile().mkdirs();
            retValue = target.renameTo(dest);
        }
        return retValue;
    }

    /**
     * Return true/false, whether the options setting should prompt user for copying
     * the applications files from an existing installation.
     */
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
        // If the attribute is absent the answer is false, so the prompt is only offered when the
        // options document asks for it.
        status = DomUtility.getAttributeAsBoolean(element, "prompt-user-for-app-copy", false);

        return status;
    }

}
