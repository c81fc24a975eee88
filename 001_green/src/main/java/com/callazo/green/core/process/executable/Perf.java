/*
 * Runs developer speed tests: "cpu" times a tight arithmetic loop and "db" times repeated database
 * version queries, printing the total and per-iteration time; any other subcommand is a usage
 * error.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTimer;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Perf
  extends CoreBuiltinBase
{
  public static final CoreProcInfo info = new CoreProcInfo();

  public static final CoreProcInfo getProcInfo()
  {
    return info;
  }

  static
  {
    info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
    info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
    info.description = "Get performance statistics";
    info.usage = "perf cpu [loopcount/1m]  ............................ performs a CPU speed test\r\n" +
                 "perf db [loopcount/100]  ....................... performs a database speed test";
  }

  public int builtinMain()
  {
    String cmd = nextStringArg("");
    if (cmd.equals("cpu"))
    {
      int loopcount = 10 * 1000 * 1000 * nextIntArg(10); // 10 million times the argument (default 10)
      CJTimer timer = new CJTimer();

      int a = 1;
      for (int i = 0; i<loopcount; i++)
      {
        // The running value a carries from one iteration to the next, so each pass does real
        // arithmetic.
        a = a + a*(i+1);
      }

      int total = (int) timer.elapsed();
      // Dividing milliseconds by millions of iterations gives nanoseconds per iteration: 500 ms
      // over 100,000,000 loops is 500 / 100 = 5 ns.
      double perloop = total / (loopcount / 1000000.0);

      stdout.println("CPU Performance: "+total+" msecs total, "+perloop+" nsecs per loop");
    }
    else if (cmd.equals("db"))
    {
      CoreDB     db = CoreDatabaseServer.getCoreDB();
      if (db == null)
      {
        stdout.println("Must have a database open.");
        return CoreProcess.EXEC_ERROR;
      }

      // With the default argument of 10 this makes 1000 getVersion calls; 2000 ms in total would
      // report 2 ms per loop.
      int     loopcount = 100 * nextIntArg(10); // 100 times 10 (default)
      CJTimer timer     = new CJTimer();
      try
      {
        for (int i=0; i<loopcount; i++)
        {
          db.getVersion(); // just a trivial database operation
        }

        int total = (int) timer.elapsed();
        double perloop = (double) total / (double) loopcount;

        stdout.println("DB Performance: "+total+" msecs total, "+perloop+" msecs per loop");
      }
      catch (DatabaseException e)
      {
        // A database error stops the loop and prints the message, but the command still returns
        // EXEC_OK.
        stdout.println("Database error: "+e);
      }
    }
    else
    {
      return usageError();
    }

    return CoreProcess.EXEC_OK;
  }
}
