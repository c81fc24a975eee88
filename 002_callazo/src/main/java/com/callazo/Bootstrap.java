/*
 * Reads a properties file named by a system property and runs its launch modes through Launcher.
 * Each pass of boot rebuilds the LauncherBuilder, so the file is reread on every pass. Modes run
 * in listed order; a launch returning true starts another pass, and a pass where none returns true
 * ends the program.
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

public class Bootstrap
{
    private static final String PROP_START = "cjgreen.";
    public final static String PROP_LOCATION = PROP_START + "properties.file.path";

    public static void main(String[] args) throws Exception
    {
        // Both exception types are shown to the user in a dialog and then rethrown, so the process
        // still fails with the stack trace; a missing property surfaces here as
        // FileNotFoundException, which is an IOException.
        try
        {
            new Bootstrap().boot(args);
        }
        catch(IOException e)
        {
            reportErrorToUI("Error loading properties for application.  See log for details.", "Error loading properties");
            throw e;
        }
        catch(LaunchException e)
        {
            reportErrorToUI("Error running application.  See log for details.", "Error running application");
            throw e;
        }
    }

    /**
     * The first argument is the dialog text and the second its title; a RuntimeException, such as
     * HeadlessException when no display exists, is ignored so the original error still propagates.
     */
    private static void reportErrorToUI(String error, String msg)
    {
        try
        {
            JOptionPane.showMessageDialog(null, error, msg, JOptionPane.ERROR_MESSAGE);
        }
        catch(RuntimeException ignore) {}
    }

    public void boot(String[] args) throws IOException, LaunchException
    {
        while (runEachMode(args))
        {
        }
    }

    protected LauncherBuilder createBuilder() throws IOException
    {
        final String filePath = System.getProperty(PROP_LOCATION);
        if(filePath == null)
            throw new FileNotFoundException("Bootstrap properties file must be given using -D" + PROP_LOCATION);

        final File file = new File(filePath);
        return new LauncherBuilder(file);
    }

    private boolean runEachMode(String args[]) throws IOException, LaunchException
    {
        final LauncherBuilder builder = createBuilder();
        final List<String> modes = builder.getLaunchModes();

        for(String mode : modes)
        {
            if(launch(mode, builder, args))
                return true;
        }

        return false;
    }

    protected boolean launch(String mode, LauncherBuilder builder, String[] args) throws LaunchException
    {
        // For mode client the prefix is cjgreen.client., so keys such as cjgreen.client.class and
        // cjgreen.client.cp are read.
        final Launcher launcher = builder.createLauncher(PROP_START + mode + '.');
        
        launcher.addArguments(args);

        if(launcher.getMainClass() == null)
            throw new LaunchException("No main class specified for mode \"" + mode + '"');

        if(launcher.getClassPath().isEmpty())
        	throw new LaunchException("No classpath specified for mode: \"" + mode + '"');

        return launcher.launch();
    }
}
