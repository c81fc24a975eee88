package com.callazo.green.core.gcp;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetReportStatusContainer;
import com.callazo.green.comm.cmnet.service.S19FileReader;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public class InteropMemDownload
{
    private static final CJTrace trace = new CJTrace(InteropMemDownload.class);

    /**
     * Set only after the native library loads, so a failed init is retried on the next call.
     */
    boolean initialized;
    /**
     * Created eagerly; the class holds no other state, and init is not synchronized.
     */
    static InteropMemDownload myInstance = new InteropMemDownload();

    public native int FbLink(String argfile, String s1file, String s2file, String s3file,
                             String s4file, String s5file, int debuglevel, String[] teststr);

    public native String FbLinkGetVersion();

    private final int FBLINK_LOG_LEVEL_NORMAL = 0;
    private final int FBLINK_LOG_LEVEL_INFO = 1;
    private final int FBLINK_LOG_LEVEL_DETAIL = 2;
    private final int FBLINK_LOG_LEVEL_VERBOSE = 3;

    private InteropMemDownload()
    {
        initialized = false;
    }

    public static InteropMemDownload getInstance()
    {
        return myInstance;
    }

    /**
     * Initializes the InteropMemDownload class.
     *
     * Will check that the OS is at least supported (linux/windows) and will attempt to load the library.
     * @throws FbLinkException  An exception will be thrown if it fails.
     */
    public void init() throws FbLinkException
    {
        if (!initialized)
        {
            String thisOS = System.getProperty("os.name");
            try
            {
                // Unsupported operating systems fail with code -5 before any library load is
                // tried.
                if (!thisOS.startsWith("Windows") && !thisOS.startsWith("Linux"))
                {
                    String msg = "Interop memory download is not supported in " + thisOS + ".";
                    if (trace.general) trace.error(msg);
                    throw new FbLinkException(-5, msg);
                }
                // Searches java.library.path for the platform name of "jfblink" (jfblink.dll or
                // libjfblink.so).
                System.loadLibrary("jfblink");
            }
            catch (UnsatisfiedLinkError ule)
            {
                String msg = "Required .dll library does not exists: " + ule.getMessage();
                if (trace.general) trace.error(msg);
                throw new FbLinkException(-1, msg);
            }
            catch (SecurityException se)
            {
                String msg = "Unable to load required .dll library: " + se.getMessage();
                if (trace.general) trace.error(msg);
                throw new FbLinkException(-2, msg);
            }

            initialized = true;
        }
    }

    /**
     * Does cleanup operations on the m68 directory after completion of report status or download.
     * Removes the .arg, .log, .s19 and .sub files with the given base name.
     */
    public boolean clearFiles(String path, String file)
    {
        boolean result = true;
        // Uses the non-short-circuit &= so every deletion is attempted even after one fails.
        result &= deleteFile(path, file + ".arg");
        result &= deleteFile(path, file + ".log");
        result &= deleteFile(path, file + ".s19");
        result &= deleteFile(path, file + ".sub");
        return result;
    }

    /**
     * Attempts to delete the file specified in the filename parameter
     *
     * @param path Path to the referenced file, usually the m68 path.
     * @param file The name of the file to be removed.
     * @return true if the file was deleted or did not exist,
     *         false if the file could not be deleted.
     */
    private boolean deleteFile(String path, String file)
    {
        File myFile = new File(path, file);
        if (myFile.exists())
        {
            return myFile.delete();
        }
        return true;
    }

    /**
     * Creates the FBLINK .arg file.
     *
     * @param fileName  The base name of the file, minus the extension.
     * @param sourcePath  The directory in which to create the file.
     * @param fbnodes  The equipment nodes to list in the file.
     * @param reportStatus  The string representation of the report status from the device.
     * @param screenFile  The name of the CF Dip screen file to download
     * @throws FbLinkException
     */
    public void createArgFile(String fileName, String sourcePath, List fbnodes, String reportStatus, String screenFile)
            throws FbLinkException
    {
        PrintWriter argFileWriter = null;
        CoreEquipmentNode equip = null;
        try
        {
            File myFile = new File(sourcePath, fileName + ".arg");
            // Auto-flush is on, so each println reaches the file right away.
            argFileWriter = new PrintWriter(new BufferedWriter(new FileWriter(myFile)), true);
            if (trace.detail)
            {
                trace.info("Creating ARG file " + sourcePath + fileName);
            }
            // The file starts with a "2:" line, then a number and a name line for each FB, the XXX
            // terminator, and the status.
            argFileWriter.println("2:");
            Iterator iter = fbnodes.iterator();
            while (iter.hasNext())
            {
                equip = (CoreEquipmentNode)iter.next();
                int fbNumber = -1;

                // Type 306 nodes always get program number 15, whatever number they hold.
                if (equip.getNodeType() == 306)
                    fbNumber = 15; //force downloads of ldvt's to be 15 if the fbnumbers are incorrect.
                else
                    fbNumber = equip.getProgramNumber();
                String fbName = equip.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();

                // Only the first leading underscore is removed; "_ABC" becomes "ABC".
                if (fbName.startsWith("_"))  //special for ldvt
                    fbName = fbName.substring(1, fbName.length());

                // An underscore at index 3 truncates to three characters plus '+': "ABC_X" becomes
                // "ABC+".
                if (fbName.length() > 3 && fbName.charAt(3) == '_')
                    fbName = fbName.substring(0, 3) + '+';

                if (trace.detail)
                    trace.info("Adding " + fbNumber + " " + fbName + " to file.");
                argFileWriter.println(fbNumber);
                argFileWriter.println(fbName.toUpperCase());
            }

            // the 'XXX' tells interop that there are no more FBs to download
            argFileWriter.println("XXX");
            // The status follows the terminator, so it must come after all FB entries.
            argFileWriter.println(reportStatus);
            if (screenFile != null)
            {
                if (trace.detail)
                    trace.info("Adding screenfile information "+screenFile);
                argFileWriter.println("DOWNLOAD_SUPPLEMENT="+screenFile);
            }
            if (trace.verbose)
                trace.info("Completed creation of the .arg file for " + fileName);
        }
        catch (CoreNotFoundException ex)
        {
            // equip is null here if the failure happens before the first node is read.
            String msg = "Could not locate node " + equip + " while trying to write ARG file.";
            if (trace.general) trace.error(msg, ex);
            throw new FbLinkException(-4, msg + " Exception: " + ex.getMessage());
        }
        catch (IOException e)
        {
            if (trace.general)
            {
                trace.error("Cannot write to error file.", e);
            }
            throw new FbLinkException(-3, "Can not create file " + fileName + ".arg. " + e.getMessage());
        }
        finally
        {
            if (argFileWriter != null)
            {
            	if (trace.detail)
            	{
            		trace.info("Closing Arg file.");
            	}
                argFileWriter.close();
            }

        }
    }

    /**
     * Creates the S19 record files (these are the memory segments for the LON device file)
     * @param fileName
     * @param sourcePath
     * @throws FbLinkException
     */
    public void createS19File(String fileName, String sourcePath) throws FbLinkException
    {

        // Loads the native library on demand; throws FbLinkException if loading fails.
        init();
        String[] teststr = new String[1];
        if (trace.verbose)
        {
            trace.info("Before call to fblink.");
        }
        // The argument order is arg file, two directories, then the log, sub and s19 names;
        // teststr[0] receives a message from the native side.
        int code = FbLink(fileName + ".arg", sourcePath, sourcePath,
                          fileName + ".log", fileName + ".sub", fileName + ".s19", FBLINK_LOG_LEVEL_DETAIL, teststr);

        if (trace.detail)
        {
            trace.info("FBLink returned: " + code + " " + teststr[0]);
        }

        // Any non-zero code is passed on as the exception code, with the native message as text.
        if (code != 0)
        {
            throw new FbLinkException(code, teststr[0]);
        }
    }

    /**
     * Engineering Method for testing purposes.
     * <p/>
     * <p/>
     * gets report status if the argument string is null
     *
     * @param device    - a cmnet device
     * @param status    - the reportstatus string.  If this is null then if nothing is supplied then
     *                  a report status will be done for you.
     * @throws CJException if report status itself, generating the arg and s19 files, or fblink fails.
     */
    public void test5(CoreNode device, String status) throws CJException
    {
        init();
        if (status == null)
        {
            // A device status is fetched only when the caller supplies none; a null result fails.
            Connection conn = ConnectionManager.connectTo(device).getConnection();
            CmnetAddressInfo addr = new CmnetAddressInfo();
            device.getSGMP(addr);

            CMnetReportStatusContainer cc = new CMnetReportStatusContainer(addr.site, addr.gateway, addr.module);
            CMnetBuffer buffer = cc.execute(conn.getClientService(), conn.getTuningParameter(TuningParameter.DOSYNC));
            status = cc.getFblinkStatus(buffer);
            if (status == null)
                throw new CJException("Can't obtain report status for device " + device);
        }
        if (!(device instanceof CoreHWDevice))
            throw new CJException("Given node must be a device object." + device);
        List fbnodes = ((CoreHWDevice) device).getEquipment();
        System.out.println("found " + fbnodes.size() + " equipments under device " + device);


        File myfile = Core.getSystemDirectory();

        // Ends with a separator, so it matches the paths the log messages build by concatenation.
        String sourcePath = myfile.getAbsolutePath()
                + File.separator + "m68" + File.separator;

        System.out.println("Source Path=" + sourcePath);

        createArgFile(device.getReferenceName(), sourcePath, fbnodes, status, null);
        System.out.println("Created arg file");

        createS19File(device.getReferenceName(), sourcePath);
        System.out.println("Created s19 file");
    }

    public void testFbLink(String fileName) throws CJException
    {
        init();
        String[] teststr = new String[1];

        File myfile = Core.getSystemDirectory();

        String sourcePath = myfile.getAbsolutePath()
                + File.separator + "m68" + File.separator;

        System.out.println("Source Path=" + sourcePath);

        int code = FbLink(fileName + ".arg", sourcePath, sourcePath,
                          fileName + ".log", fileName + ".sub", fileName + ".s19", FBLINK_LOG_LEVEL_DETAIL, teststr);
        System.out.println("Result code =" + code);
        System.out.println("Result string =" + teststr[0]);
    }

    public String testGetFbLinkVersion() throws CJException
    {
        init();
        return FbLinkGetVersion();
    }

    /**
     * Tests the S19FileReader class by running it against an S19 file.
     * Will print out each read record.
     *
     * @param source  Directory containing the file.
     * @param filename  Base name of the file to parse, without the .s19 extension.
     * @throws CJException
     */
    public void testReadS19(String source, String filename) throws CJException
    {
        File s19file = new File(source, filename + ".s19");
        S19FileReader fr = null;
        try
        {
            fr = new S19FileReader(s19file);
        }
        catch (FileNotFoundException e)
        {
            CMnetException ex = new CMnetException("FileNotFound :" + source + filename + ".s19", CMnetException.ERROR_CMNET);
            ex.addInfo("File " + source + filename + ".s19 could not be found and opened.");
            throw ex;
        }

        try
        {
            S19FileReader.S19Record record = fr.readRecord();
            while (record != null)
            {
                // The buffer is created and thrown away; only a failure in its constructor would
                // show here.
                new CMnetBuffer(record.getData());
                System.out.println("Record read was: " + record.toString());
                record = fr.readRecord();
            }
        }
        catch (IOException ioe)
        {
            if (trace.general)
            {
                trace.error("IOException while parsing S19 records. ", ioe);
            }
            throw new CMnetException("IOException while parsing s19 records.  Exception: " + ioe.getMessage(), CMnetException.ERROR_CMNET);
        }
    }
}
