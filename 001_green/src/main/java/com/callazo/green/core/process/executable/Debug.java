/*
 * Handles the debug command, which controls trace output. kill removes the console listener. init
 * starts a console listener, or a file listener when a file name is given. timer switches between
 * the slow and fast trace timer. Any other word is taken as a trace level name applied to an
 * optional filter. A static helper formats stored trace messages for display on a writer.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.trace.FileWriterTraceListener;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Change the debug level of a module.
 */
public class Debug extends CoreCommandBase {

    public final static CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Control of console debugging options.";
        info.usage =
                "debug [off|general|detail|verbose <filter>]    changes the trace level\r\n"+
                "debug [init <filename>|kill]                   starts (in this week's logs folder) and stops debug tracing\r\n"+
                "debug [timer fast|slow]                        set trace timer to be fast(and accurate) or slow (and efficient)"+
                "Use the 'info' and 'errors' commands to view debug records";
        // The command may run before anyone logs in.
        info.allowNotLoggedIn = true;
    }

    public int commandMain() {
        // With no argument the subcommand becomes general, which falls through to the last branch
        // as a level name. Lowercasing lets the equals tests below match any case.
        final String subcommand = nextStringArg("general").toLowerCase();
        String filter;

        if (subcommand.equals("kill")) {
                CJTrace.removeConsoleListener();
        } else if (subcommand.equals("init")) {
            // The second argument picks the target: none starts a console listener, and a name
            // starts a file listener.
            filter = nextStringArg(null);
            if (filter==null) {
                // Only one console listener is allowed, so a second init without a file name fails
                // until debug kill has removed the first.
                if (CJTrace.getConsoleListener()!=null) {
                    stdout.println("Cannot initialize more than one trace listener.");
                    stdout.println("First \"debug kill\" the previous listener.");
                    return CoreProcess.EXEC_ERROR;
                }
                CJTrace.initConsoleListener();
            } else {
                // Only the file name is taken, so the trace file stays in this week's logs folder.
                File traceFile = new File(FileLogger.getCurrentLogDirectory(), new File(filter).getName());
                // An existing writable file asks before being replaced; answering no returns
                // EXEC_OK with no listener added.
                if (traceFile.exists()) {
                    if (! traceFile.canWrite()) {
                        stdout.println("File exists but is read-only.  Cannot create listener.");
                        return CoreProcess.EXEC_ERROR;
                    } else {
                        stdout.println("This file already exists.  Do you want to overwrite it?");
                        if (! getYesNo())
                            return CoreProcess.EXEC_OK;
                    }
                }
                try {
                    // The week's folder may not be made yet, when nothing has been logged in it.
                    traceFile.getParentFile().mkdirs();
                    CJTrace.addListener(new FileWriterTraceListener(traceFile));
                } catch (IOException e) {
                    stdout.println("Something else is wrong with the file: " + e);
                    return CoreProcess.EXEC_ERROR;
                }
            }
            // Printed after either kind of listener has been added.
            stdout.println("Trace listener enabled.");
        } else if (subcommand.equalsIgnoreCase("timer")) {
            // A missing or unknown value leaves the setting unchanged and just reports the current
            // mode.
            final String fastSlow = nextStringArg("");
            if (fastSlow.equalsIgnoreCase("fast")) {
                CJTrace.setUseSlowTimer(false);
            } else if (fastSlow.equalsIgnoreCase("slow")) {
                CJTrace.setUseSlowTimer(true);
            }
            stdout.println("Timer is set to " + (CJTrace.isUseSlowTimer() ? "slow" : "fast"));

        } else {
            // The filter may be null when no second argument is given; it is passed to applyFilter
            // as is.
            filter = nextStringArg(null);
            try {
                // The subcommand is looked up as a level name, for example "detail", and applied
                // to the filter; a false result means the level could not be set.
                if (!CJTrace.applyFilter(filter,CJTrace.findLevelByName(subcommand))) {
                    stdout.println("Could not set level on :" + filter);
                    return CoreProcess.EXEC_ERROR;
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from either call is printed as a trace, and the
                // command still returns EXEC_OK.
                stdout.println(CJIO.traceToString(e));
            }
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * Each entry is expected as time|source|message. The header counts the whole array, and output
     * stops at the first null entry.
     */
    public static void doMessages(String[] msgs, boolean full, CoreWriter writer) {
        writer.println("Last " + msgs.length + " messages:");
        for (int i=0; i<msgs.length; i++) {
            if (msgs[i]==null) break;
            StringTokenizer st = new StringTokenizer(msgs[i],"|");
            String time = st.nextToken();
            String source = st.nextToken();
            // Passing an empty delimiter set returns the rest of the string, which still starts
            // with the "|" that separated it from the source; the next line removes it.
            String message = st.nextToken("");
            message = message.substring(1);
            // Characters 4 to 20 of the time are shown in full mode and 11 to 20 otherwise, so the
            // time field must be at least 20 characters long.
            String line = time.substring(full?4:11,20) + source + ": " + message;
            // In short mode, lines are cut to 78 characters and end with a backslash, so a
            // 100-character line prints as 78 characters plus "\".
            if (!full && line.length()>78)
                line = line.substring(0,78) + "\\";
            writer.println(line);
        }
        writer.println("End.");
    }
}
