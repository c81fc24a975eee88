/*
 * Lists running CoreProcess threads for the ps command, and other threads with -t, by enumerating
 * every thread under the JVM's root thread group. Each process line shows its status, its current
 * node with session and path when it has a data session, and flags for an attached user.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.ui.UserSession;

public class Ps
extends CoreCommandBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
          info.userType    = CoreProcInfo.USERTYPE_NORMAL;
          info.helpType    = CoreProcInfo.HELPTYPE_UNCOMMON;
          info.userPriv    = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED; // users with this priv can run this command
          info.description = "Vaguely like 'ps' in unix.";
          info.usage       = "ps     : show a list of running CoreProcesses\r\n"
                           + "ps -t  : include plain threads too";
  }

public int commandMain()
{
boolean showPlainOldThreadsToo;
ThreadGroup group;
Thread[] threads;
int count;

showPlainOldThreadsToo = nextStringArgIs("-t");

  group = Thread.currentThread().getThreadGroup();
  // Climbing to the topmost group lets the recursive enumerate below see threads from every group,
  // not just the caller's.
  while (group.getParent() != null)
    group = group.getParent();

  threads = new Thread[100];
  while (true)
  {
    // enumerate silently drops threads that do not fit, so a count equal to the array length may
    // be cut short; the array grows by 100 and the count is retried until it comes back smaller.
    count = group.enumerate(threads, true);
    if (count < threads.length)
      break; // got them all, OK.
    // else
    threads = new Thread[threads.length+100];
  }

  for (int i=0; i<count; i++)
  {
  Thread thread;

    thread = threads[i];
    if ( thread instanceof CoreProcess ) // it's a real CoreProcess not just a thread
    {
    CoreProcess process;
    CoreNode node;
    UserSession user;

      process = (CoreProcess) thread;
      stdout.print("Process: " + process.toString());
      stdout.print(" stat=" + process.getStatus());
      if ( process.hasDataSession() )
      {
        stdout.print(" node=");
        node = process.getCurrentNode();
        stdout.print(node.getSession() + ":" + node.getFullPath());
        if ( node.getSession().hasModifiedNode() )
          stdout.print("(pending)");
      }

      stdout.print(" flags=");
      user = process.getUser();
      // Flags print only when a user is attached, and J and C depend on the user holding the named
      // scope entries, so a process without a user shows an empty flags field.
      if (user != null)
      {
        stdout.print("U"); // yup, a user is attached
        if ( user.get("process.js.scope") != null )
          stdout.print("J"); // a javascript engine is running
        if ( user.get("process.console.scope") != null )
          stdout.print("C"); // uses script console
      }

      stdout.println();
    }
    else if (showPlainOldThreadsToo)
    {
      stdout.println("Thread: " + thread.toString());
    }
  }

  return CoreProcess.EXEC_OK;
}

}
