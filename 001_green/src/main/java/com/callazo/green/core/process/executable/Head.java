/*
 * Prints up to the first N lines of a file, resolved against the current directory, to stdout,
 * stopping early if the file ends. A missing file name gives a usage error, and a missing file or
 * read failure prints a message and returns EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Head extends CoreCommandBase{
    
    public final static CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        
        info.description = "Read first few lines of a file to stdout\r\n" +
                          "  usage: head filename [num_lines]";
                          
    }
    public static final CoreProcInfo getProcInfo(){
        return info;
    }
    
    @Override
    public int commandMain(){
        String fileName = nextStringArg(null);
        if(fileName == null) return usageError();
        // The line count defaults to 20; zero or a negative count prints nothing, but the file is
        // still opened.
        int num = nextIntArg(20);
        try{
            // The 1000 passed here is the reader's buffer size, not a line limit.
            BufferedReader reader = new BufferedReader(new FileReader(getRelativeFile(fileName)),1000);
            for(int i = 0; i < num; i++){
                String line = reader.readLine();
                if(line == null) break;
                stdout.println(line);
            }
            reader.close();
            return CoreProcess.EXEC_OK;
        } catch(FileNotFoundException ex){
            stderr.println("file not found");
            return CoreProcess.EXEC_ERROR;
        } catch(IOException ex){
            stderr.println("file I/O problem: " + ex);
            return CoreProcess.EXEC_ERROR;
        }
    }
}
