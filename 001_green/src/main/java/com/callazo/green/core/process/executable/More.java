/*
 * Pager command that copies standard input to standard output, pausing after about a screenful
 * when output goes to a terminal. When stdout is not a tty, lines are copied straight through with
 * no pausing.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class More extends CoreCommandBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Like 'more' in DOS and unix.";
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        if (!stdout.isTty())
            return copyInToOut();

        int lines = 0;
        for (;;)
        {
            checkAbort();
            String line = stdin.readLine();
            // the reader returns this sentinel instance at end of input
            if (line == "(eof)")
            {
                stdout.println();
                return CoreProcess.EXEC_OK;
            }

            // Estimates screen rows at 80 columns. A 170-character line counts as 170/80+1 = 3
            // rows, and an empty line counts as 1.
            int newLines = line.length()/80 + 1;
            // Pauses before a line that would take the count past 23 rows, then counts again from
            // zero.
            if (lines+newLines > 23)
            {
                pause();
                lines = 0;
            }
            stdout.println(line);
            lines += newLines;
        }
    }

    private void pause()
    {
        ctty.getWriter().print("---more---");
        // Echo is off while waiting for Enter and is then restored to its previous state. The
        // final print overwrites the prompt with spaces.
        boolean oldEcho = ctty.setEcho(false);
        checkAbort();
        ctty.getReader().readLine();
        ctty.setEcho(oldEcho);
        ctty.getWriter().print("\r          \r");
    }

    private int copyInToOut()
    {
        for (;;)
        {
            checkAbort();
            String line = stdin.readLine();
            if (line == "(eof)")
                return 0;
            stdout.println(line);
        }
    }

}
