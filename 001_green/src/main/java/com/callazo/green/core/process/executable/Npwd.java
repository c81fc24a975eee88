/*
 * Prints the current node of the data session for the npwd command, adds verbose detail on
 * request, then prints a status line when the node is marked for delete or locked by a data
 * session.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Npwd
extends CoreBuiltinBase
{
public  static final CoreProcInfo    info = new CoreProcInfo();
public  static final CoreProcInfo getProcInfo() { return info; }
  static {
          info.userType    = CoreProcInfo.USERTYPE_NORMAL;
          info.helpType    = CoreProcInfo.HELPTYPE_INTRINSIC;
          info.description = "Print (show) Working Node in the database.";
          info.usage       = "npwd       print working node path only.\r\n"
                           + "npwd -v    print working node path and all its attributes.";
  }

public int builtinMain()
{
boolean verbose;
boolean moreverbose;
CoreNode curnode;

  verbose     = nextStringArgIs("-v");  // verbose
  // Both flags are tested independently, and "-v!" also prints the toStringVerbose line because
  // the first print condition accepts moreverbose too.
  moreverbose = nextStringArgIs("-v!"); // more verbose
  curnode     = getCurrentNode();

  stdout.println(curnode.toString());
  if (verbose || moreverbose)
    stdout.println(curnode.toStringVerbose());
  if (moreverbose)
    stdout.println(curnode.toStringMoreVerbose());

  // A node marked for delete reports only that, so its lock state is not shown.
  if ( curnode.getMarkedForDelete() )
  {
    stdout.println("*** deleted ***");
  }
  else
  {
  CoreDataSession lockSession;

    lockSession = ((BaseNode)curnode).getLockingSession();
    if (lockSession != null)
    {
      // Compares session identity: a lock held by the node's own session prints a plain notice,
      // and any other locking session is named in the message.
      if (lockSession == curnode.getSession())
        stdout.println("*** locked ***");
      else
        stdout.println("*** locked by " + lockSession + " ***");
    }
  }

  return CoreProcess.EXEC_OK;
}

}
