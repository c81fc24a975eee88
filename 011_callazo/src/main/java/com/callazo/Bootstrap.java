/*
 * Reads the path of a properties file from a system property, asks a LauncherBuilder built from
 * that file for its launch modes, and tries each mode in order. Each mode runs either in a new JVM
 * or in this one. A mode whose launch returns true ends the pass, and boot then starts a new pass
 * from the first mode. Only a pass in which every mode returns false ends the loop. Load and
 * launch failures show a Swing error dialog and are then rethrown from main.
 */
package com.callazo;

import com.callazo.launcher.LaunchException;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.LauncherBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

public class Bootstrap {
    /**
     * Shared start of the location property and of every per-mode prefix; mode "x" gives the
     * prefix PROP_START + "x.".
     */
    private static final String PROP_START = "cjgreen.";
    public static final String PROP_LOCATION = PROP_START + "properties.file.path";

    public static void main(String[] args) throws Exception {
        try {
            new Bootstrap().boot(args);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Error loading properties for application.  See log for details.", "Error loading properties", JOptionPane.ERROR_MESSAGE);
            // Rethrown after the dialog so main still ends with the exception.
            throw e;
        } catch (LaunchException e) {
            JOptionPane.showMessageDialog(null, "Error running application.  See log for details.", "Error running application", JOptionPane.ERROR_MESSAGE);
            throw e;
        }


    }

    public void boot(String[] args) throws IOException, LaunchException {

        // The empty body is deliberate: runEachMode does all the work, and its true result means
        // another full pass.
        while (runEachMode(args)) {
        }

    }

    /**
     * A new builder is created on every pass of boot. A missing property raises
     * FileNotFoundException, which main reports as a properties error because it is an
     * IOException.
     */
    protected LauncherBuilder createBuilder() throws IOException {
        String filePath = System.getProperty(PROP_LOCATION);
        if (filePath == null) {
            throw new FileNotFoundException("Bootstrap properties file must be given using -D" + PROP_LOCATION);
        }
        File file = new File(filePath);
        return new LauncherBuilder(file);
    }

    private boolean runEachMode(String[] args) throws IOException, LaunchException {
        LauncherBuilder builder = createBuilder();
        List<String> modes = builder.getLaunchModes();
        for (String mode : modes) {
            // The first mode that returns true stops this pass; any later modes are not tried in
            // this pass.
            if (launch(mode, builder, args))
                return true;
        }
        return false;
    }

    protected boolean launch(String mode, LauncherBuilder builder, String[] args) throws LaunchException {
        Launcher launcher = builder.createLauncher(PROP_START + mode + '.');
        // The bootstrap's own command-line arguments are appended after any arguments the builder
        // already set.
        launcher.addArguments(args);

        // A main class and a non-empty classpath are required here for every mode, and the error
        // names the mode.
        if (launcher.getMainClass() == null) {
            throw new LaunchException("No main class specified for mode \"" + mode + '"');
        }

        if (launcher.getClassPath().isEmpty()) {
            throw new LaunchException("No classpath specified for mode: \"" + mode + '"');
        }

        return launcher.launch();
    }
}
