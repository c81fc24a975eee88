// Stand-in for the install4j runtime (commercial, served by no registry), not the real thing.
// Runs the installer's actions and screens, named on the command line, in order on one context
// that holds the variables and the installed files. Settings (system properties):
//   install4j.installationDirectory  target folder; all file work happens under it (required)
//   install4j.installerFile          the installer file; external sources resolve beside it
//   install4j.compilerVariables      properties file with the compiler variables (optional)
// Arguments NAME=VALUE set a variable (NAME=Boolean:true sets a Boolean) before the next step.
//   install4j.unattended             "true" runs screens through handleUnattended (default when headless)
package com.install4j.runtime;

import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.actions.AbstractInstallOrUninstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.context.WizardContext;
import com.install4j.api.screens.AbstractInstallerOrUninstallerScreen;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class StandInInstaller implements InstallerContext, UninstallerContext, ProgressInterface, WizardContext
{
    private final Map<String, Object> variables = new HashMap<String, Object>();
    private final Properties compilerVariables = new Properties();
    private final List<File> uninstallFiles = new ArrayList<File>();
    private final boolean unattended;
    private File installationDirectory;
    private File installerFile;
    private boolean rebootRequested;

    public StandInInstaller(File installationDirectory, File installerFile, Properties compilerVariables, boolean unattended)
    {
        this.installationDirectory = installationDirectory;
        this.installerFile = installerFile;
        this.unattended = unattended;
        if (compilerVariables != null) {
            this.compilerVariables.putAll(compilerVariables);
        }
        variables.put("sys.installationDir", installationDirectory.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception
    {
        String target = System.getProperty("install4j.installationDirectory");
        if (target == null || args.length == 0) {
            System.out.println("usage: -Dinstall4j.installationDirectory=DIR [-Dinstall4j.installerFile=FILE] "
                + "[-Dinstall4j.compilerVariables=FILE] StandInInstaller ActionOrScreenClass...");
            return;
        }
        Properties compiler = new Properties();
        String compilerFile = System.getProperty("install4j.compilerVariables");
        if (compilerFile != null) {
            try (InputStream in = new FileInputStream(compilerFile)) {
                compiler.load(in);
            }
        }
        File installer = new File(System.getProperty("install4j.installerFile", "installer"));
        boolean unattended = Boolean.parseBoolean(System.getProperty("install4j.unattended",
            String.valueOf(GraphicsEnvironment.isHeadless())));
        StandInInstaller context = new StandInInstaller(new File(target), installer.getAbsoluteFile(), compiler, unattended);
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                String value = arg.substring(eq + 1);
                context.setVariable(arg.substring(0, eq), value.startsWith("Boolean:") ? (Object) Boolean.valueOf(value.substring(8)) : value);
            } else {
                boolean ok = context.run(Class.forName(arg).getDeclaredConstructor().newInstance());
                System.out.println(arg + " -> " + ok);
                if (!ok) {
                    break;
                }
            }
        }
        System.out.println("installation directory: " + context.getInstallationDirectory());
        System.out.println("registered for uninstall: " + context.uninstallFiles.size() + " files and folders");
        if (context.rebootRequested) {
            System.out.println("reboot requested");
        }
        System.exit(0);
    }

    /**
     * Runs one action (install) or screen (unattended, or shown with activated() then next()).
     */
    public boolean run(Object step) throws UserCanceledException
    {
        if (step instanceof AbstractInstallAction) {
            return ((AbstractInstallAction) step).install(this);
        }
        final AbstractInstallerOrUninstallerScreen screen = (AbstractInstallerOrUninstallerScreen) step;
        screen.setInstallerContext(this);
        if (screen.isHidden()) {
            return true;
        }
        if (unattended) {
            return screen.handleUnattended();
        }
        final boolean[] result = new boolean[1];
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                    JFrame frame = new JFrame(String.valueOf(screen.getTitle()));
                    frame.getContentPane().add(screen.createComponent());
                    frame.setSize(700, 500);
                    frame.setVisible(true);
                    screen.activated();
                }
            });
            // Each screen stays up for install4j.screenMillis, 1500 ms by default, and then next()
            // is called as if Next were pressed. In install4j the screen waits for the user
            // instead.
            Thread.sleep(Long.getLong("install4j.screenMillis", 1500L));
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                    result[0] = screen.next();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result[0];
    }

    public boolean uninstall(AbstractInstallOrUninstallAction action) throws UserCanceledException
    {
        return action.uninstall(this);
    }

    public List<File> getUninstallFiles()
    {
        return uninstallFiles;
    }

    public boolean isConsole() { return GraphicsEnvironment.isHeadless(); }

    public boolean isUnattended() { return unattended; }

    public ProgressInterface getProgressInterface() { return this; }

    public WizardContext getWizardContext() { return unattended ? null : this; }

    public Object getVariable(String name) { return variables.get(name); }

    public void setVariable(String name, Object value) { variables.put(name, value); }

    public String getCompilerVariable(String name) { return compilerVariables.getProperty(name); }

    public File getInstallationDirectory() { return installationDirectory; }

    public void setInstallationDirectory(File directory)
    {
        installationDirectory = directory;
        variables.put("sys.installationDir", directory.getAbsolutePath());
    }

    public File getInstallerFile() { return installerFile; }

    /**
     * This is never true here, so no step can be cancelled, whereas install4j reports true once
     * the user cancels.
     */
    public boolean isCancelling() { return false; }

    public boolean installFile(File sourceFile, File destinationFile) throws UserCanceledException
    {
        try {
            destinationFile.getParentFile().mkdirs();
            Files.copy(sourceFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            registerUninstallFile(destinationFile);
            return true;
        } catch (IOException e) {
            System.err.println("could not install " + sourceFile + ": " + e);
            return false;
        }
    }

    public void registerUninstallFile(File file)
    {
        if (file != null && !uninstallFiles.contains(file)) {
            uninstallFiles.add(file);
        }
    }

    public void triggerReboot(boolean reboot) { rebootRequested = reboot; }

    public void setStatusMessage(String message) { System.out.println("[status] " + message); }

    public void setPercentCompleted(int percent) { System.out.println("[progress] " + percent + "%"); }

    public void setIndeterminateProgress(boolean indeterminate) { }

    /**
     * This does nothing here, while in install4j it moves the wizard to the next screen.
     */
    public void pressNextButton() { }
}
