package com.callazo.installer;

import com.install4j.api.context.InstallerContext;

import java.io.File;

/**
 * Executes an external installer.
 */
public class ExecuteExternalInstaller
{
   /**
    * Lets the caller decide how success is detected; when canDetermineIfInstalled is false,
    * isInstalled is never consulted.
    */
   public interface ExecuteInteraction
   {
      boolean canDetermineIfInstalled();
      boolean isInstalled();
      String  getFailureMessage();
   }

   /**
    * Executes an external installer.  Puts up a progress message,
    *
    * @param installerContext   the installer context
    * @param executableToRun    the executable to run
    * @param statusMessage      the status message to display while running the external installer
    * @param installedIfAlreadyPresent indicates if the external installer should be run regardless
    *                                  of whether or not is already installed (if is already installed
    *                                  is true, but installed if already present is false, the external
    *                                  installer is, in fact, not run)
    * @param requiresReboot     does this component require a reboot
    * @param executeInteraction this object can determine if the external installer has been successful
    *                           this class will check this after running the external installer and display
    *                           the failure message from this method to the user if the external installer
    *                           was unsuccessful.
    */
   public void runInstall(InstallerContext        installerContext,
                          File                    executableToRun,
                          String                  statusMessage,
                          boolean                 installedIfAlreadyPresent,
                          boolean                 requiresReboot,
                          ExecuteInteraction      executeInteraction)
   {
      if (!executableToRun.exists())
      {
         Utility.reportMessage(installerContext, "External Installer not found: '" + executableToRun.getAbsolutePath()+"'");
         return;
      }

      // Skips the run only when the component can be checked and is already present; if it cannot
      // be checked, the installer always runs.
      if (!installedIfAlreadyPresent && executeInteraction.canDetermineIfInstalled() && executeInteraction.isInstalled())
         return;

      // Progress is indeterminate because the external process gives no progress feedback.
      Utility.setIndeterminateProgress(installerContext);
      Utility.setInstallerStatus(installerContext, statusMessage);

      Process p = null;
	  boolean warnUserOfFailure = false;
      try
      {
         // pass the path as a single argument so paths containing spaces are not split, and send
         // the program's output to the installer's own output so it cannot fill the pipes
         p = new ProcessBuilder(executableToRun.getAbsolutePath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();

      }
      catch(Exception e)
      {
         // A launch failure is only printed, not reported to the user, and no failure message or
         // reboot follows.
         e.printStackTrace();
         return;
      }

      try
      {
         // Blocks until the external installer exits; its exit code is ignored, and success is
         // judged only through executeInteraction.
         p.waitFor();
      }
      catch(InterruptedException e)
      {
         // An interrupted wait is treated as a failure, because the installer's outcome is
         // unknown.
         warnUserOfFailure = true;
      }

      // A reboot is requested only when no failure was detected.
      if ((executeInteraction.canDetermineIfInstalled() && !executeInteraction.isInstalled()) || warnUserOfFailure)
      {
         Utility.reportMessage(installerContext, executeInteraction.getFailureMessage());
      }
	  else if (requiresReboot)
      {
         installerContext.triggerReboot(true);
      }
   }
}
