/*
 * Starts a configured application from a properties file whose path is given as a system property.
 * main builds an IdeLauncher and calls launch, which gets a Launcher from getPrimaryLauncher; that
 * method opens the file through createBuilder and picks a configuration by property prefix. The
 * chosen Launcher receives the command-line arguments, is checked for a main class and a
 * classpath, and then runs. Failures come back as IOException or LaunchException, which main
 * reports in a dialog and then rethrows.
 */
package com.callazo.green.common.launcher;

import com.callazo.launcher.LaunchException;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.LauncherBuilder;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Wrapper around the core Launcher
 */
public class IdeLauncher
{
    /**
     * Prefix tried first when creating the launcher; if it gives no main class, getPrimaryLauncher
     * falls back to the prefix cjgreen.app.
     */
    private static final String PROP_START_DIRECT = "cjgreen.monitoredapp.";
    private static final String PROP_START_BOOTSTRAPPED = "cjgreen.";
    public static final String PROP_LOCATION = "cjgreen.properties.file.path";

    /**
     * Launch the configured application.
     *
     * @param args the command line arguments.
     * @throws Exception if a problem occurs anywhere with the launch.
     */
    public static void main(String[] args) throws Exception {
        IdeLauncher launcher = new IdeLauncher();
        try {
            launcher.launch(args);
        } catch (IOException exception) {
            // A missing property path also lands here, as the FileNotFoundException thrown by
            // createBuilder. The dialog is skipped when no display is available.
            if (!GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance())
                JOptionPane.showMessageDialog(null, "Error loading properties for application.  See log for details.",
                        "Error loading properties", JOptionPane.ERROR_MESSAGE);
            // Rethrown so main still ends with the failure after the user has been told.
            throw exception;
        } catch (LaunchException exception) {
            if (!GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance())
                JOptionPane.showMessageDialog(null, "Error running application.  See log for details.", "Error running application", JOptionPane.ERROR_MESSAGE);
            throw exception;
        }
    }

    protected boolean launch(String[] args) throws IOException, LaunchException
    {
        Launcher launcher = getPrimaryLauncher();
        launcher.addArguments(args);

        // Both checks run after the arguments are added, and each message names the properties
        // file that lacks the entry.
        if (launcher.getMainClass() == null)
            throw new LaunchException("No main class specified for " + System.getProperty(PROP_LOCATION));
        if (launcher.getClassPath().isEmpty())
            throw new LaunchException("No classpath specified for " + System.getProperty(PROP_LOCATION));

        return launcher.launch();
    }

    protected LauncherBuilder createBuilder() throws IOException
    {
        String filePath = System.getProperty(PROP_LOCATION);
        if (filePath == null)
            throw new FileNotFoundException("Bootstrap properties file must be given using -D" + PROP_LOCATION);

        File file = new File(filePath);
        return new LauncherBuilder(file);
    }

    protected Launcher getPrimaryLauncher() throws IOException {
        LauncherBuilder builder = createBuilder();

        Launcher launcher = builder.createLauncher(PROP_START_DIRECT);
        if (launcher.getMainClass() == null)
            launcher = builder.createLauncher("cjgreen.app.");

        launcher.setLaunchNewProcess(false);
        return launcher;
    }
}
