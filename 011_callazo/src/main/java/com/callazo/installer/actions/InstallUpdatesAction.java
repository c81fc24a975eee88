/*
 * Copies update packages shipped beside the installer into the installation, then runs the
 * installed updater. The updates element of the options document names a source directory relative
 * to the installer file's folder. Every visible regular file there ending in .update is copied
 * into update_on_restart under the installation directory, with progress shown. Afterwards
 * update.exe from the installation directory is run to completion. Copy and launch failures are
 * reported or printed but never fail the action, and helpers check that the bundled JVM executable
 * exists for the platform and list any problems in a dialog.
 */
package com.callazo.installer.actions;

import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstallUpdatesAction extends AbstractInstallAction
{
    private static final String UPDATE_EXTENSION = ".update";
    private static final String UPDATE_PROP_START = "cjgreen.update.";

    public boolean install(InstallerContext context) throws UserCanceledException
    {
        if (Mode.isDeveloperMode()) return true; // Don't install "updates" in development mode.

        final Document optDoc = Utility.getOptionsDocument();
        // Without an options document nothing is installed; the message is reported and the action
        // still returns true.
        if (optDoc == null)
        {
            Utility.reportMessage(context, "Did not find options");
        }
        else
        {
            final Element pkgel = DomUtility.getFirstChildElement(optDoc);
            final Element associations = DomUtility.getChild(pkgel, "updates");
            // No updates element means the step is skipped without any message.
            if (associations != null)
            {
                String sourceDirectoryText = associations.getAttribute("source-directory");
                // The source directory is resolved against the folder holding the running
                // installer, not against the installation directory.
                File sourceDirectory  = new File(context.getInstallerFile().getParentFile(),sourceDirectoryText);
                if(sourceDirectory != null)
                {
                    // A missing override attribute comes through as an empty string rather than
                    // null.
                    String overrideProductID = associations.getAttribute("update-override-product-id");
                    installUpdates(context,sourceDirectory,overrideProductID);
                }
            }
        }

        return true;
    }

    private void installUpdates(final InstallerContext context, final File sourceDirectory, String overrideProductID){

        // A missing source directory is not an error; the method returns before any progress is
        // shown.
        if(!sourceDirectory.exists()){
            return;
        }

        // listFiles returns null if the path is not a directory or cannot be read; the filter
        // drops subdirectories and hidden files.
        File[] updateFiles = sourceDirectory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isFile() && !file.isHidden() && file.getName().endsWith(UPDATE_EXTENSION);
            }
        });

        if(updateFiles == null || updateFiles.length == 0)
        {
            return;
        }

        if (context.getProgressInterface() != null) {
            context.getProgressInterface().setStatusMessage("Installing updates...");
            context.getProgressInterface().setPercentCompleted(0);
        }

        for(int idx=0;idx<updateFiles.length;idx++)
        {
            File file = updateFiles[idx];
            installSingleUpdate(context, file);

            if (context.getProgressInterface() != null) {
                // The step uses integer division: with 3 files, 100 / 3 is 33, so the bar reads 0,
                // 33 and 66 after each copy and reaches 100 only after applyUpdates returns.
                context.getProgressInterface().setPercentCompleted(Math.round(100 / updateFiles.length) * idx);
            }
        }

        // The updater runs once, after every package has been copied.
        applyUpdates(context,overrideProductID);

        if (context.getProgressInterface() != null) {
            context.getProgressInterface().setPercentCompleted(100);
        }
    }

    private void installSingleUpdate(final InstallerContext context, File updateFile){

        // Every package goes into the same update_on_restart folder; a copy failure is reported
        // for that file only, and the loop in installUpdates goes on with the next one.
        final File destinationDirectory = new File(context.getInstallationDirectory(), "update_on_restart");

        try
        {
            Utility.copyFileAndDirectories(context, "Applying Updates", updateFile, destinationDirectory);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Utility.reportMessage(context, "Failed to apply update " + updateFile.getName());
        }
    }

    /**
     * Collects every problem before showing anything, so one dialog lists them all; returns false
     * exactly when the list is non-empty.
     */
    private boolean verifySetup(InstallerContext context)
    {
        File installationDirectory = context.getInstallationDirectory();
        List<String> errors = new ArrayList<String>();

        // Verify JVM files exist

        File jvmFile = getJVMExecutableFile(context, installationDirectory);
        if (jvmFile == null)
        {
            errors.add("No known JVM file for this platform.");
        }
        else
        {
            if (!jvmFile.exists())
                errors.add("Missing JVM '" + jvmFile.getAbsolutePath() + "'");
        }

        // process error message(s)
        if (!errors.isEmpty())
        {
            // display and return that there was an error
            displaySetupErrors(errors);
            return false;
        }

        return true;
    }

    /**
     * Entries are joined with a newline between them and none after the last; the dialog has no
     * parent window and blocks until it is dismissed.
     */
    private void displaySetupErrors(List<String> errors)
    {
        // setup error list text for display
        StringBuilder errorText = new StringBuilder();
        for (Iterator<String> errorsIterator = errors.iterator(); errorsIterator.hasNext();)
        {
            String error = errorsIterator.next();
            errorText.append(error);
            if (errorsIterator.hasNext())
                errorText.append('\n');
        }

        // Create JTextArea to display error messages
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(textArea);
        scroll.setPreferredSize(new Dimension(400, 400));
        textArea.setText(errorText.toString());

        // setup and display dialog
        JPanel messagePanel = new JPanel(new BorderLayout());
        messagePanel.add(new JLabel("An internal error has occured in the installer or the distribution."), BorderLayout.NORTH);
        messagePanel.add(new JLabel("Please contact someone in R&D to fix this."), BorderLayout.SOUTH);
        messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(messagePanel, BorderLayout.NORTH);
        mainPanel.add(scroll, BorderLayout.CENTER);

        JOptionPane.showMessageDialog(null, mainPanel);
    }

    /**
     * Starts update.exe with the installation directory as working directory. Its error stream is
     * merged into output that goes to the installer's own console, and the call blocks until the
     * process exits. Any failure, such as a missing executable or an interruption, is printed and
     * swallowed, so the install continues.
     */
    public void applyUpdates(InstallerContext installerContext, String overrideProductID) {

        // Spawn the updater

        try {
            File installDirectory = installerContext.getInstallationDirectory();
            File update = new File(installDirectory,"update.exe");

            Process p = new ProcessBuilder(update.getAbsolutePath()).directory(installDirectory).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            p.waitFor();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps the platform to the launcher under bin/java/jre/bin: javaw.exe on Windows, java on
     * Linux and Solaris. Any other platform is reported and yields null, which verifySetup turns
     * into an error line.
     */
    private File getJVMExecutableFile(InstallerContext context, final File installationDirectory)
    {
        File vmRootDirectory = new File(installationDirectory, "bin" + File.separator + "java");

        if (Util.isWindows())
        {
            return new File(vmRootDirectory, "jre" + File.separator + "bin" + File.separator + "javaw.exe");
        }

        if (Util.isLinux())
        {
            return new File(vmRootDirectory, "jre" + File.separator + "bin" + File.separator + "java");
        }

        if (Util.isSolaris())
        {
            return new File(vmRootDirectory, "jre" + File.separator + "bin" + File.separator + "java");
        }

        Utility.reportMessage(context, "Internal Error. Unknown OS!");

        return null;
    }
}
