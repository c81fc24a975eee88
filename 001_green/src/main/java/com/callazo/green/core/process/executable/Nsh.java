/*
 * Implements a minimal shell for sessions with no login and picks its input source from the
 * arguments: a single -c command line, a script file, redirected stdin, or an interactive prompt.
 * interpretCommandLine overrides the base class hook and is called directly for -c. It splits a
 * line, runs the named process and waits for it to finish before returning.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CommandLineUtils;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreShellBase;

public class Nsh
extends CoreShellBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
         info.userType    = CoreProcInfo.USERTYPE_SYSTEM;
         info.helpType    = CoreProcInfo.HELPTYPE_HIDDEN;
         info.description = "The No-login SHell (a very limited shell)";
         info.usage       = "nsh -c <commandline>  \r\n"
                          + "    evaluates command line after -c then exits\r\n"
                          + "nsh <filename> [<args...>] \r\n"
                          + "    reads lines from file then exits\r\n"
                          + "nsh \r\n"
                          + "    starts an interactive shell\r\n"
                          + "redirected or piped input reads lines from stdin then exits\r\n";
  }

public int shellMain()
{
String cmdline;
String filename;

  // Checks run in priority order, so -c wins over a filename, and a filename wins over redirected
  // stdin.
  if (nextStringArgIs("-c"))
  {
    cmdline = nextArgs();
    return interpretCommandLine(cmdline);
  }

  filename = nextStringArg(null); // shell may be running filename
  if (filename != null)
    return doFileInput(filename);

  if (isStdinRedirected()) // else shell redirected stdin
    return interpretRedirInput();

  return interpretUserInput();
}

protected String makePromptString()
{
  return "[notloggedin]$ ";
}

/**
 * Returns 2 when exec or waitFor throws for any reason and 0 otherwise; the started process's own
 * exit status is not used.
 */
protected int interpretCommandLine(String commandLine)
{
String[] cmdArgs;
String   processName;
CoreProcess process;

  cmdArgs     = CommandLineUtils.splitArgs(commandLine);
  processName = cmdArgs[0];

  try
  {
    process = exec(processName, cmdArgs, null);
    process.waitFor();
  }
  catch (Exception e)
  {
    stderr.println("Command line error: " + e + "\r\n" +
                   "Type 'help' for a list of available commands.");
    return 2;
  }

  return 0;
}

}
