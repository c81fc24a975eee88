/*
 * Runs the platform capture tool (WinDump on Windows, tcpdump elsewhere) as an external process
 * for one user session, writing a .pcap file into the log directory. getPacketCapture keeps one
 * instance per UserSession, and the constructor asks the tool for its adapters and preselects the
 * first. Callers set the adapter, file name and HTTP flag, then call setCapturing and
 * commitCapturing, which starts or stops the process to match. The filter keeps IP traffic on the
 * server's HTTP/SSL ports and on the ports of IP socket connections. Closing the session stops a
 * running capture.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExternalProcess;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.ServerConfiguration;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.IPSocketConnection;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.ui.UserSessionScoped;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manage packet capturing.
 */
public class PacketCapture implements UserSessionScoped
{
    private static final CJTrace trace = new CJTrace(PacketCapture.class);

    /**
     * A relative path, so isCaptureInstalled looks for the tool in the process working directory.
     */
    private static File captureExecutable;

    private static final String CAPTURE_FILE_BASE_NAME = "capture";
    private static final String CAPTURE_FILE_EXTENSION = ".pcap";

    /**
     * Returns the instance kept in the session under WBS_KEY, creating and storing it on first
     * use.
     */
    public static PacketCapture getPacketCapture(UserSession wbs)
    {
        PacketCapture result = (PacketCapture) wbs.get(WBS_KEY);
        if (result == null)
        {
            result = new PacketCapture();
            wbs.put(WBS_KEY, result);
        }
        return result;
    }

    private PacketCapture()
    {
        // Without the tool no adapters are listed, so adapters stays null and currentAdapter
        // unset.
        if (isCaptureInstalled())
        {
            adapters = findAdapters();
            if(!adapters.isEmpty())
            {
                // The tool's first listed adapter is preselected; setCurrentAdapter can change it.
                NetworkAdapter firstAdapter = adapters.get(0);
                currentAdapter = firstAdapter.getId();
            }
        }

        // Capture files are written to and listed from the log directory current when the instance
        // is made.
        captureDirectory = FileLogger.getCurrentLogDirectory();
        captureFileName = CAPTURE_FILE_BASE_NAME;
    }

    public String getCaptureFileName()
    {
        return captureFileName;
    }

    /**
     * Not checked here; commitCapturing refuses a name that resolves outside the capture
     * directory.
     */
    public void setCaptureFileName(String newName)
    {
        captureFileName = newName;
    }

    public String getCurrentAdapter()
    {
        return currentAdapter;
    }

    public void setCurrentAdapter(String adapterKey)
    {
        currentAdapter = adapterKey;
    }

    public List<NetworkAdapter> getAdapters()
    {
        return adapters;
    }

    public boolean getCaptureHttp()
    {
        return captureHttp;
    }

    public void setCaptureHttp(boolean capture)
    {
        captureHttp = capture;
    }

    public class NetworkAdapter
    {
        private String id;
        private String description;

        /**
         * Text before the first dot becomes the id and the rest the description, so "2.eth0" gives
         * id "2" and description "eth0". A line with no dot, or starting with one, leaves both
         * null.
         */
        NetworkAdapter(String rawString)
        {
            int index = rawString.indexOf('.');
            if (index > 0)
            {
                id = rawString.substring(0, index);
                description = rawString.substring(index + 1);
            }
        }

        public String getId()
        {
            return id;
        }

        public String getDescription()
        {
            return description;
        }

        public String toString()
        {
            return description;
        }
    }

    /**
     * If capture is requested and none runs, a capture starts; if it is not requested, the running
     * one stops; in every other case nothing happens.
     */
    public void commitCapturing()
    {
        if (tryToCapture)
        {
            if (captureProc == null)
            {
                File captureFile = new File(captureDirectory, getCaptureFileName() + CAPTURE_FILE_EXTENSION);
                // A name containing ".." or an absolute part can resolve outside the directory;
                // then no capture starts.
                if (!isInsideDirectory(captureDirectory, captureFile))
                    return;

                List<String> commandLine = new ArrayList<String>();
                commandLine.add(captureExecutable.getAbsolutePath());
                commandLine.add("-p"); // not promiscuous
                commandLine.add("-w"); // write to file
                commandLine.add(captureFile.getAbsolutePath());
                commandLine.add("-i"); // interface to capture on
                commandLine.add(currentAdapter);
                // Snapshot length 0 records whole packets, and -c makes the tool stop after 100000
                // packets.
                commandLine.add("-s");
                commandLine.add("0");
                commandLine.add("-c");
                commandLine.add("100000");

                // Filter tokens go as separate arguments after the options.
                commandLine.addAll(getFilterExpression());

                try
                {
                    String[] commandArray = commandLine.toArray(new String[commandLine.size()]);
                    captureProc = new ExternalProcess(commandArray);
                }
                catch (Throwable th)
                {
                    th.printStackTrace();
                }

                captureProc.start();
            }
        }
        else
        {
            if (captureProc != null)
            {
                try
                {
                    // captureProc is cleared only when stop returns; if interrupted it stays set
                    // and isCapturing still reports true.
                    captureProc.stop();
                    captureProc = null;
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    public void setCapturing(boolean captureNow)
    {
        tryToCapture = captureNow;
    }

    /**
     * Compares canonical paths, appending the separator so that "/logs2/x" does not pass for
     * "/logs". A null dir means the working directory, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file)
    {
        try
        {
            String base = (dir == null ? new File("") : dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public boolean isCapturing()
    {
        return captureProc != null;
    }

    public static boolean isCaptureInstalled()
    {
        return captureExecutable.exists();
    }

    public List<File> getCaptureFiles()
    {
        // The regex matches names ending in ".pcap"; the backslash escapes the dot.
        return FileHelper.findFiles(captureDirectory, ".*\\" + CAPTURE_FILE_EXTENSION + "$", true, false);
    }

    private List<NetworkAdapter> findAdapters()
    {
        List<NetworkAdapter> results = new ArrayList<NetworkAdapter>();

        try
        {
            // -D makes the tool print its interfaces one per line; waitFor blocks until the tool
            // exits.
            ExternalProcess proc = new ExternalProcess(new String[]{captureExecutable.getAbsolutePath(), "-D"});
            proc.start();
            proc.waitFor();
            // split drops trailing empty strings; each remaining line becomes an adapter.
            String[] rawArray = proc.getOutput().split("\\n");
            for (String nextRaw : rawArray)
                results.add(new NetworkAdapter(nextRaw));
        }
        catch (InterruptedException e)
        {
        }

        // If the wait is interrupted, the list comes back empty.
        return results;
    }

    /**
     * Builds the filter "ip and ( port A or port B ... )". With no ports it is just "ip".
     */
    private List<String> getFilterExpression()
    {
        // Example: ports "80" and "443" give the tokens ip and ( port 80 or port 443 ).
        List<String> ports  = getHostPorts();
        List<String> result = new ArrayList<String>();
        result.add("ip");
        if (ports.isEmpty())
            return result;
        result.add("and");
        result.add("(");

        // filter on ports
        addOrElements("port", result, ports);

        result.add(")");
        return result;
    }

    private void addOrElements(String prefix, List<String> baseList, List<String> elements)
    {
        for (Iterator<String> it = elements.iterator(); it.hasNext();)
        {
            baseList.add(prefix);
            String next = it.next();
            baseList.add(next);
            // "or" goes only between elements, never after the last.
            if (it.hasNext())
                baseList.add("or");
        }
    }

    public List<String> getHostAddresses()
    {
        List<String> result = new ArrayList<String>();
        try
        {
            // Resolves every address of the local host name; if the lookup fails, the error is
            // logged and an empty list returned.
            InetAddress[] inet = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for (InetAddress nextAddress : inet)
            {
                result.add(nextAddress.getHostAddress());
            }
        } catch (UnknownHostException e)
        {
            trace.error("Error looking up addresses for host", e);
        }

        return result;
    }

    /**
     * HTTP ports come first, then connection ports; duplicates are kept.
     */
    public List<String> getHostPorts()
    {
        List<String> results = new ArrayList<String>();

        // add http side
        if(captureHttp)
        {
            ServerConfiguration conf = new ServerConfiguration();
            results.add(Integer.toString(conf.getPortNumber()));
            // The SSL port is added unless the SSL setting equals SSL_OFF, ignoring case.
            if (!conf.getSSLString().equalsIgnoreCase(ServerConfiguration.SSL_OFF))
                results.add(Integer.toString(conf.getSSLPortNumber()));
        }

        // add ip nodes
        for (Iterator it = ConnectionManager.getConnectionsIterator(); it.hasNext();)
        {
            // Only IP socket connections carry a port; other connection types are skipped.
            Connection connection = (Connection) it.next();
            if (connection instanceof IPSocketConnection)
                results.add(Integer.toString(((IPSocketConnection)connection).getPort()));
        }
        return results;
    }

    public String getFilterExpressionDebug()
    {
        StringBuilder result = new StringBuilder();
        List<String> filter = getFilterExpression();
        for (String part : filter)
            result.append(part).append(" ");
        return result.toString();
    }

    /**
     * Stops a running capture the same way a user would: clear the flag, then commit.
     */
    public void userSessionClosed()
    {
        if (isCapturing())
        {
            setCapturing(false);
            commitCapturing();
        }

        if (trace.verbose) trace.info("Closing PacketCapture");
    }

    @SuppressWarnings("FinalizeNotProtected")
    @Override
    public void finalize() throws Throwable
    {
        // Also stops the capture if the object is collected without the session-close callback
        // having run.
        userSessionClosed();
        super.finalize();
    }

    /**
     * Prints the filter the current connections would give; the constructor also lists adapters if
     * the tool is present.
     */
    public static void main(String[] args)
    {
        PacketCapture cap = new PacketCapture();
        List<String> filter = cap.getFilterExpression();
        for (String part : filter)
        {
            System.out.print(part);
            System.out.print(" ");
        }
    }

    private List<NetworkAdapter> adapters;

    private ExternalProcess captureProc = null;
    private String currentAdapter;

    private String captureFileName;
    private File captureDirectory;
    private boolean tryToCapture = false;

    private boolean captureHttp = false;

    /**
     * Key under which getPacketCapture stores the instance in the UserSession.
     */
    private static final String WBS_KEY = "PCAP";

    static
    {
        if(CJProduct.isOsWindows())
            captureExecutable = new File("WinDump.exe");
        else
            captureExecutable = new File("tcpdump");
    }
}
