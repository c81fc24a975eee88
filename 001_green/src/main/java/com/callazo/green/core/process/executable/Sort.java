/*
 * Reads every line from stdin until end of input, sorts them and writes them to stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Sort extends CoreCommandBase {

    public static final CoreProcInfo info = new CoreProcInfo(); // show up in help

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;        
        info.description = "Like 'sort' in DOS and unix (column 1 alpha only).";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int commandMain() {
        List list = new ArrayList();
        while (true) {
            String line = stdin.readLine();
            // The loop ends when readLine returns the stdin.EOF object itself, compared by
            // reference, and every line is held in memory until then.
            if (line == stdin.EOF)
                break;
            list.add(line);
        }

        // Natural String order compares whole lines by character code, so uppercase sorts before
        // lowercase: "b", "a", "B" becomes "B", "a", "b". Empty input prints nothing.
        Collections.sort(list);

        for (Iterator it = list.iterator(); it.hasNext();) {
            stdout.println((String) it.next());
        }
        return CoreProcess.EXEC_OK;
    }
}
