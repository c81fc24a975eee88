/*
 * Implements cat, which copies lines to stdout from the command's stdin when no file name is
 * given, or otherwise from a file resolved through getRelativeFile.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

@SuppressWarnings({"UPortedOutsideOfOldModule"})
public class Cat extends CoreCommandBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
        info.description = "Show contents of a file";
        info.usage =
          "cat              copies from stdin to stdout\r\n"
        + "cat <filename>   copies from file to stdout";
    }

    public static final CoreProcInfo getProcInfo() { return info; }

    @Override
    public int commandMain() {
        // If no filename,  than just copy from stdin to stdout

        String filename = nextStringArg(null);
        // A null default separates an absent argument from any given name, so the stdin copy runs
        // only when no argument exists.
        if (filename == null) {
            while (true) {
                String s = stdin.readLine();
                if (s=="(eof)")
                    return CoreProcess.EXEC_OK;
                stdout.println(s);
            }
        }

        try {
            // The file is read with a 10000-character buffer, one line at a time, until readLine
            // returns null.
            BufferedReader br = new BufferedReader(new FileReader(getRelativeFile(filename)), 10000);
            while (true) {
                String s = br.readLine();
                if (s == null)
                    break;
                stdout.println(s);
            }
            br.close();
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is caught before the broader IOException, of which it is a
            // subclass, so a missing file gets its own short message; both cases return
            // EXEC_ERROR.
            stderr.println("file not found");
            return CoreProcess.EXEC_ERROR;
        }
        catch (IOException ex) {
            stderr.println("file I/O problem: " + ex);
            return CoreProcess.EXEC_ERROR;
        }

        return CoreProcess.EXEC_OK;
    }
}
