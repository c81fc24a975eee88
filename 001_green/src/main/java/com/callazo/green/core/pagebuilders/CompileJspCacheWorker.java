/*
 * Compiles the JSP cache on its own thread by spawning a new JVM whose main class is this class;
 * that main passes its arguments to Ant's launcher. run joins the arguments with spaces and waits
 * for the exit code. It records a message on interruption, IO failure, a non-zero exit code or any
 * console error output. Callers read it through getErrorMessage after the thread ends; an empty
 * string means success.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.launcher.Launcher;

import java.io.IOException;

// Spawns a separate launcher process that compiles the jsp cache.
public class CompileJspCacheWorker extends Thread
{
	private static final CJTrace trace = new CJTrace(CompileJspCacheWorker.class);

	private static final int EXIT_OK = 0;
	String [] args; // this will be what to send as the args to compile jsps
	String errorMessage;

	public CompileJspCacheWorker(String args[])
	{
		this.errorMessage = "";
		this.args = args;
	}

	@Override
	public void run()
	{
		int exitCode = EXIT_OK;
		StringBuffer consoleOutput = new StringBuffer();
		StringBuffer consoleErrors = new StringBuffer();

		try
		{
			String theArgs = "";
			for (int i=0; i<args.length; i++)
				theArgs += args[i]+" ";

			exitCode = Launcher.spawnVM(CompileJspCacheWorker.class.getName() + "  " + theArgs, null, consoleOutput, consoleErrors);
		}
		catch (InterruptedException e)
		{
			errorMessage = "Process interrupted while compiling files: " + e.getMessage() + "\n" + consoleOutput;
            if (trace.general)
                trace.error(errorMessage);
		}
		catch (IOException e)
		{
			errorMessage = "IOException while compiling files: " + e.getMessage() + "\n" + consoleOutput;
            if (trace.general)
                trace.error(errorMessage);
		}

		// This is checked even after an exception, when exitCode is still EXIT_OK, so a message
		// from a catch stays unless console errors were captured.
		if (exitCode != EXIT_OK)
		{
			errorMessage = "Launcher returned exit code " + exitCode + ": " + "\n" + consoleOutput;
            if (trace.general)
                trace.error(errorMessage);
		}
		else if (consoleErrors.length() > 0)
		{
			errorMessage = "Compile failed: " + "\n" + consoleOutput;
            if (trace.general)
                trace.error(errorMessage);
		}
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}


	// Runs ant's launcher with the program arguments of the spawned process.
	public static void main(String[]args)
	{
		org.apache.tools.ant.launch.Launcher.main(args);
	}

}
