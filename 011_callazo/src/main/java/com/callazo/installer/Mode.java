package com.callazo.installer;

import com.install4j.api.context.InstallerContext;

/**
 * indicates whether or not the installer was invoked in developer mode
 */
public class Mode
{
   /**
    * Static, so the setting is shared process-wide; it defaults to off.
    */
   private static boolean isDeveloperMode = false;

   public static boolean isDeveloperMode()
   {
      return isDeveloperMode;
   }

   /**
    * sets the developer mode to the given value, but only if the compiler variable
    * developer.mode.allowed is "true"; otherwise this has no effect.
    *
    * @param context  the installcontext (so compiler variables can be accessed)
    * @param developerMode is the current mode developer mode?
    */
   public static void setDeveloperMode(InstallerContext context, boolean developerMode)
   {
      String devModeAllowed = context.getCompilerVariable("developer.mode.allowed");
      // Only the exact string "true" enables changes; a missing or null variable leaves the mode
      // unchanged.
      if ("true".equals(devModeAllowed))
      {
         isDeveloperMode = developerMode;
      }
   }
}
