/*
 * Command that prints the timeout lines from TuningProperty.showTimeouts under a heading;
 * showCommTimeouts is public static so that Commstat can print the same listing under its own
 * heading.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.TuningProperty;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;

import java.util.Iterator;
import java.util.List;

public class Commtimeouts extends CoreBuiltinBase {
  public static final CoreProcInfo info = new CoreProcInfo();

  static {
    info.userType = CoreProcInfo.USERTYPE_NORMAL;
    info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
    info.description = "Displays communication timeouts as used in system.";
    info.usage = "commtimeouts";
  }

  public static final CoreProcInfo getProcInfo() {
    return info;
  }

  public int builtinMain() {

    stdout.println("****Communication timeouts*****");

    showCommTimeouts(stdout);

    return CoreProcess.EXEC_OK;
  }

  public static void showCommTimeouts(CoreWriter out) {

    // Each element is cast to String, so the list must hold only strings; an empty list prints
    // nothing below the heading.
    List myList = TuningProperty.showTimeouts();
    Iterator iter = myList.iterator();

    while (iter.hasNext()) {
      String item = (String) iter.next();
      out.println(item);
    }

  }

}
