package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Shell command that lists, prints or renames (acknowledges) the files in the product logs
 * directory; it always returns 0, and failures are reported only as text.
 */
public class Checklogs extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_FILEIO;
        info.description = "Display and acknowledge log files.";
        info.usage = "checklogs [option]\r\n" +
                     "  where [option] is one of:\r\n" +
                     "    without arguments displays a list of the log files and their current size\r\n" +
                     "    <log> prints the specified log file (\"checklogs fault\" views fault.txt)\r\n" +
                     "       This functions identically to \"cat\" and can be piped to other commands\r\n" +
                     "       such as \"head\" or \"tail\".\r\n" +
                     "    -ack <log> renames (acknowledges) the specified log file\r\n"+
                     "    -v shows all files in the logs directory, even if they have been renamed";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int commandMain()
    {
        // The first argument picks the mode; with no argument the list is shown, and any argument
        // other than -v or -ack is taken as a log name without its ".txt" suffix.
        String arg = nextStringArg(null);
        if(arg == null)
            showLogs(false);
        else if(arg.equalsIgnoreCase("-v"))
           showLogs(true);
        else if(arg.equalsIgnoreCase("-ack"))
           ackLog(nextStringArg(""));
        else
            printLog(arg);
        return CoreProcess.EXEC_OK;
    }

    private void showLogs(final boolean verbose)
    {
        // note that this regex pattern is a "loose" definition of a file that follows the
        // conventions of this command. It is not meant to be a strict definition of what is
        // and is not a correct name for a renamed logfile.
        final Pattern renamedLogsPattern = Pattern.compile("\\S+.\\d\\d\\d\\d\\d\\d\\d\\d(-\\d+)?.txt", Pattern.CASE_INSENSITIVE);
        FileFilter logFilesFilter = new FileFilter()
        {
            public boolean accept(File file)
            {
                // The unescaped dots in the pattern match any character, so the match is loose; a
                // name such as "fault.20240101-2.txt" is hidden unless verbose is set.
                return !file.isDirectory() && (verbose || !renamedLogsPattern.matcher(file.getName()).matches());
            }
        };

        // listFiles returns null if the directory can't be read, and the sort below would then
        // throw.
        File[] files = FileLogger.getCurrentLogDirectory().listFiles(logFilesFilter);

        // Sort by name
        Arrays.sort(files, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((File)o1).compareTo((File)o2);
            }
        });

        // Print the files with their sizes
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setGroupingUsed(true);
        for(int i=0;i<files.length;i++)
        {
            File file = files[i];
            // Names are padded or cut to 40 characters so the sizes line up in one column; sizes
            // use grouping, so 1234567 prints as "1,234,567" in an English locale.
            stdout.println(CJIO.formatToLength(file.getName(), 40, true) + " " + nf.format(file.length()) + " bytes");
        }
    }

    private void printLog(String log)
    {
        File logDir = FileLogger.getCurrentLogDirectory();
        File logFile = new File(logDir, log + ".txt");
        BufferedReader reader = null;
        try
        {
            // The name comes from the user, so a value like "../x" could resolve outside the logs
            // directory; both paths are made canonical and compared before any file is opened.
            if (!isInsideDir(logDir, logFile))
            {
                stderr.println("file not found");
                return;
            }
            // The reader is closed in the finally block on every path, including the early return
            // inside the loop at end of file.
            reader = new BufferedReader(new FileReader(logFile), 10240);
            while(true)
            {
                String line = reader.readLine();
                if (line == null)
                    return;

                stdout.println(line);
            }
        }
        catch (FileNotFoundException ex)
        {
            stderr.println("file not found");
        }
        catch (IOException ex)
        {
            stderr.println("file I/O problem: " + ex);
        }
        finally
        {
            FileHelper.closeQuiet(reader);
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // A separator is appended to the base so that a sibling such as "logs2" doesn't pass as
        // being inside "logs".
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private void ackLog(String log)
    {
        // Only these three logs may be renamed; the name is matched without regard to case.
        if(!log.equalsIgnoreCase("crash") && !log.equalsIgnoreCase("fault") && !log.equalsIgnoreCase("launcher"))
        {
            stdout.println("Can only rename crash.txt, fault.txt and launcher.txt");
            return;
        }

        File logFile = new File(FileLogger.getCurrentLogDirectory(), log + ".txt");

        // prepare the new name for the log file
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        // For "fault.txt" this gives "fault.20240101" (the date comes from CJIO's clock), and
        // ".txt" is added back below.
        String newNameStart = logFile.getName().replaceFirst("\\.txt", "." + df.format(new Date(CJIO.currentTimeMillis())));
        File newLogFile = new File(logFile.getParentFile(), newNameStart+".txt");

        // If the first choice for a new filename exists, append increasing integers until it is unique
        if(newLogFile.exists())
            for(int i = 2; i < Integer.MAX_VALUE; i++)
            {
                newLogFile = new File(logFile.getParentFile(), newNameStart+"-"+i+".txt");
                if(!newLogFile.exists())
                    break;
            }

        // rename the log file
        if(logFile.renameTo(newLogFile))
            stdout.println("Log file renamed to " + newLogFile.getName());
        else
            stdout.println("Unable to rename log file.  Make sure that the log file is not open by another application.");
    }
}
