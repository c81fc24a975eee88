/*
 * Drives firmware, parameter, screen and control-program downloads to a controller module through
 * BACnet service requests sent on the connection's client service. downloadMemory is the main
 * path: it checks equipment against the driver, optionally replaces boot and main firmware from
 * the driver archive, then writes driver parameters, a screen file and per-equipment RP and CP
 * files, warm starts the module and waits for a ready status before setting its clock. Parameter
 * and program files are built in memory from the node tree, firmware and screen images from
 * S-record files, and all are sent in chunks through downloadFileSegs. Instances keep
 * per-connection state (client service, sync timeout, newVersion, statusBase), while status text
 * goes to one download service shared by all instances through a static field.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.ServiceUtility;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.TuningProperty;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetRemoteDeviceMgtContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZipEntryNotFoundException;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.download.Results;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.services.TimeSyncService;
import com.callazo.green.core.utility.ErrorManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipInputStream;

public final class MpxDeviceUtilities
{
	private static final CJTrace trace = new CJTrace(MpxDeviceUtilities.class);

	/**
	 * Matched, wrapped in spaces, inside the driver's compatible_product_types list by
	 * validateDriverFile when running on an embedded CVU.
	 */
	private static final int IVU_EXPRESS_PRODUCT_TYPE = 0x87;    // 135

	/**
	 * Names the child of the driver's firmware node that holds each archive entry;
	 * getDriverFileName reads <nodeName>/filename under it.
	 */
	private enum DriverFileType
	{
		BOOTFILE("boot_image"),
		MAINFILE("main_image"),
        MAINEXE("main_executable");

		DriverFileType(String nodeName)
		{
			this.nodeName = nodeName;
		}

		String nodeName;
	}

	/**
	 * Taken from the connection at construction and used as the timeout for every synchronous
	 * service request this class sends.
	 */
	private TuningParameter doSyncTimeout;

	/**
	 * The main and boot reset values bound how long prepareFileForDownload waits for the file
	 * object to answer after its size is reset; waitOnModule turns each into a try count by
	 * dividing by 7000.
	 */
	private static final TuningProperty mainResetTimeout =
			TuningProperty.createTimeout("mpxutil.downloadmainreset.timeout", 120000);		// 2 mins
	private static final TuningProperty bootResetTimeout =
			TuningProperty.createTimeout("mpxutil.downloadbootreset.timeout", 60000);		// 1 min
	private static final TuningProperty generalTimeout =
			TuningProperty.createTimeout("mpxutil.general.timeout", 30000);					// 30 secs
	/**
	 * Settle times after a reinitialize request, used only when the driver gives no
	 * coldstart_delay or warmstart_delay; the driver's matching *_delay_extra value is then added
	 * to them.
	 */
	private static final TuningProperty coldStartPostTimeout =
            TuningProperty.createTimeout("mpxutil.postdelay.coldstart", 7000);					// 7s
	private static final TuningProperty warmStartPostTimeout =
            TuningProperty.createTimeout("mpxutil.postdelay.warmstart", 7000);				// 7 seconds

    /**
     * Reference name at which makeRPDefinition stops building the execution sequence; while it is
     * null no microblock matches, so every entry in the execution order is written.
     */
    public String terminalMicroblock;

	/**
	 * Full version text of the firmware being written: downloadMpxBoot replaces it and
	 * downloadMpxMain appends to it, so after a firmware step it holds the boot version followed
	 * by the main version and is copied into the node results.
	 */
	private String newVersion = "";
	private CJService commService;
	/**
	 * Static and so shared by every instance; setStatus and addStatusDetail forward progress text
	 * to it only when one has been set through setDownloadService.
	 */
	private static CJService	downloadService = null;

	/**
	 * Every request goes to the connection's client service, so an instance is tied to the
	 * connection it was built from.
	 */
	public MpxDeviceUtilities(Connection conn)
	{
        commService = conn.getClientService();
        doSyncTimeout = conn.getTuningParameter(TuningParameter.DOSYNC);
	}

	/**
	 * Downloads a boot image from the named file under the system drivers directory. The device is
	 * statically bound and its firmware revision read before the file is opened, because the inner
	 * overload compares that revision with the file's version and skips the write when they match.
	 */
	public void downloadMpxBoot(CoreNode node, String fileName) throws CJException, FileNotFoundException
	{
		if (trace.general) trace.info("Download MpxBoot started");

		Results results = new Results(3);
		Results.NodeResults nr = results.createNodeResults(node, 0);

		StaticBindingUtility.bindDevice(node);
		String moduleVersion = getMpxFirmwareRevision(node, nr);

		try
		{
			File file = openMpxFile("drivers", fileName);
			FileInputStream inputStream = new FileInputStream(file);
			downloadMpxBoot(node, inputStream, moduleVersion, nr);
		}
		catch (FileNotFoundException e)
		{
			if (trace.general) trace.error("FATAL ERROR - loading MpxBoot file \"" + fileName + "\"", e);
			throw e;
		}
		catch (IOException e)
		{
			// Other I/O failures are rewrapped as a CJException naming the file;
			// FileNotFoundException is caught first and rethrown unchanged.
			if (trace.general) trace.error("FATAL ERROR - creating inputStream from file.", e);
			throw new CJException("Can't create inputStream from file: " + fileName);
		}
	}


	/**
	 * Writes a boot image to FILE:99 and returns true, or returns false without touching the
	 * device when the module's BOOT token parses to an equal version. The sequence is cold start,
	 * reset the file size and wait for it to read back as zero, write the image in 256-segment
	 * requests, cold start again so the new boot runs, then read the revision back and require a
	 * match. A module with no BOOT token is refused with DOWNLOAD_FAILED.
	 */
	private boolean downloadMpxBoot(CoreNode device, InputStream inputStream, String moduleVersion, Results.NodeResults nr) throws CJException
	{
		if (trace.general) trace.info("Download MpxBoot parsing file");
		String objid = "FILE:99";
		String devid = getDeviceId(device);

        setStatus("Checking version of Boot for \"" + nr.getDisplayPath() + "\"");
        SRecordManager.SRecordVersion oldSVersion = getVersionRecordFromString(0, moduleVersion);

        if (oldSVersion == null)
        {
            throw new MpxException("Device doesn't have any version information.  Can't continue. " + devid,
                    ErrorNumber.DOWNLOAD_FAILED);
        }

		SRecordManager srecordmanager = new SRecordManager(inputStream);

		SRecordManager.SRecordVersion newSVersion = srecordmanager.getVersionRecord(0);
		// Set before the version comparison, so a skipped boot download still leaves the file's
		// boot version in newVersion for downloadMpxMain to append to.
		newVersion = newSVersion.getFullVersion();

        if (oldSVersion.equals(newSVersion))
        {
            // No need to write the same version.
            if (trace.general) trace.info("Device \"" + nr.getDisplayPath() + "\" doesn't need BOOT download");
            return false;
        }

		setStatus("Download BOOT for \"" + nr.getDisplayPath() + "\". "
		        + "Replacing version " + oldSVersion.getShortVersion() + " with version " + newSVersion.getShortVersion());

		// Records are parsed and turned into the module image only after the version check, so an
		// unchanged boot needs only the version record.
		srecordmanager.readSRecords();
        byte[] image = srecordmanager.makeMpxImage();
        srecordmanager.close();

		try
		{
			coldStartModule(device, "FORMAT");
		}
		catch(CJException e)
		{
			e.addInfo("Failure before starting download boot.");
			throw e;
		}
		// The boot reset timeout bounds the wait for the file object to answer after its size has
		// been set to zero.
		prepareFileForDownload(devid, objid, bootResetTimeout);
		// 256 segments per request gives 256*64 = 16384-byte chunks in downloadFileSegs, and the
		// segment size is also set on each request.
		downloadFileSegs(devid, objid, 0, image, 256, device);

		try
		{
		    coldStartModule(device, "FORMAT");
		}
		catch(CJException e)
		{
			e.addInfo("Failure while restarting module to force the newly downloaded boot to run.");
			throw e;
		}

		// Reads the revision again after the restart and throws unless the BOOT token now equals
		// the file's version record.
		verifyVersion(0, device, newSVersion, nr);
		if (trace.general) trace.info("Download MpxBoot Complete");
		return true;
	}

	/**
	 * Same flow as the public boot download but for the main image; the current revision is read
	 * before the file is opened so the inner method can skip an unchanged main.
	 */
	public void downloadMpxMain(CoreNode node, String fileName) throws CJException, FileNotFoundException
	{
		if (trace.general) trace.info("Download MpxMain started");

		Results results = new Results(3);
		Results.NodeResults nr = results.createNodeResults(node, 0);

		StaticBindingUtility.bindDevice(node);
		String moduleVersion = getMpxFirmwareRevision(node, nr);

		try
		{
			File file = openMpxFile("drivers", fileName);
			FileInputStream inputStream = new FileInputStream(file);
			downloadMpxMain(node, inputStream, moduleVersion, nr);
		}
		catch (FileNotFoundException e)
		{
			if (trace.general) trace.error("FATAL ERROR - loading MpxBoot file \"" + fileName + "\"", e);
			throw e;
		}
		catch (IOException e)
		{
			if (trace.general) trace.error("FATAL ERROR - creating inputStream from file.", e);
			throw new CJException("Can't create inputStream from file: " + fileName);
		}
	}

	/**
	 * Writes a main image to FILE:98. Unlike the boot path, a module with no MAIN token is not
	 * refused: the image is written and the status text names only the new version. The reset
	 * waits under the longer main reset timeout, and after the final cold start verifyVersion(1,
	 * ...) must see the MAIN token equal the file's version.
	 */
	private boolean downloadMpxMain(CoreNode device, InputStream inputStream, String moduleVersion, Results.NodeResults nr) throws CJException
	{
		if (trace.general) trace.info("Download MpxMain started");

		String objid = "FILE:98";
		String devid = getDeviceId(device);

        setStatus("Checking version of Main for \"" + nr.getDisplayPath() + "\"");
        SRecordManager.SRecordVersion oldSVersion = getVersionRecordFromString(1, moduleVersion);

		SRecordManager srecordmanager = new SRecordManager(inputStream);

		SRecordManager.SRecordVersion newSVersion = srecordmanager.getVersionRecord(1);
		// Appended with a space so that after a boot step newVersion reads as the boot version
		// then the main version; without a boot step it appends to whatever the field held before.
		newVersion = newVersion + " " + newSVersion.getFullVersion();

        if ((oldSVersion != null) && oldSVersion.equals(newSVersion))
		{
			// No need to write the same version.
			if (trace.general) trace.info("Device: " + devid + " doesn't need MAIN download");
			return false;
		}

        String msg = "Download MAIN for \"" + nr.getDisplayPath() + "\". ";
		if (oldSVersion == null)
            msg += "Version " + newSVersion.getShortVersion();
        else
		    msg += "Replacing version " + oldSVersion.getShortVersion() + " with " + newSVersion.getShortVersion();
        setStatus(msg);

        srecordmanager.readSRecords();
        byte[] image = srecordmanager.makeMpxImage();
        srecordmanager.close();

		try
		{
			coldStartModule(device, "FORMAT");
		}
		catch(CJException e)
		{
			e.addInfo("Failure on preparing to download main.");
			throw e;
		}

		prepareFileForDownload(devid, objid, mainResetTimeout);
		downloadFileSegs(devid, objid, 0, image, 256, device);

		try
		{
			coldStartModule(device, "FORMAT");
		}
		catch(CJException e)
		{
			e.addInfo("Failure to restart module with the new main downloaded.");
			throw e;
		}

		verifyVersion(1, device, newSVersion, nr);
		if (trace.general) trace.info("Download MpxMain complete");
		return true;
	}

	/**
	 * Returns null when the revision string has no token for the requested image, which
	 * downloadMpxBoot treats as fatal and downloadMpxMain as a first install; otherwise the token
	 * is parsed into a version record for equals comparison.
	 */
	private SRecordManager.SRecordVersion getVersionRecordFromString(int type, String moduleVersion) throws CJException
	{
		String typeString = getVersionByType(type, moduleVersion);
		if (typeString.equals(""))
			return null;

		SRecordManager.SRecordVersion oldSVersion = new SRecordManager.SRecordVersion();
		oldSVersion.parseModuleString(typeString);
		return oldSVersion;
	}

	/**
	 * Splits the revision string on whitespace and returns the first token starting with MAIN for
	 * type 1 or BOOT for type 0; any other type, or no match, gives the empty string. For "BOOTx
	 * MAINy", type 0 yields "BOOTx" and type 1 yields "MAINy".
	 */
	private String getVersionByType(int type, String moduleVersion)
	{
		StringTokenizer tokens = new StringTokenizer(moduleVersion);

		while(tokens.hasMoreTokens())
		{
			String first = tokens.nextToken();

			if(type == 1)
			{
				if(first.startsWith("MAIN"))
					return first;
			}
			else if(type == 0)
			{
				if(first.startsWith("BOOT"))
					return first;
			}
		}

		return "";
	}

	/**
	 * Called after the final restart of each firmware step; a missing token counts as a failure
	 * and appears as <null> in the message.
	 */
	private void verifyVersion(int type, CoreNode node, SRecordManager.SRecordVersion expectedVersion, Results.NodeResults nr) throws CJException
	{
		String moduleVersion = getMpxFirmwareRevision(node, nr);
		SRecordManager.SRecordVersion actualVersion = getVersionRecordFromString(type, moduleVersion);

		if (actualVersion != null && actualVersion.equals(expectedVersion))
			return;
		throw new CJException("Firmware failed to update from " + (actualVersion == null ? "<null>" : actualVersion.getFullVersion()) +
		                 " to " + expectedVersion.getFullVersion() + ". ");
	}


	/**
	 * Download the GCP parameters for the supplied equipment.
	 *
	 * @param equipment - The equipment whose parameters are to be downloaded.
	 * @throws CJException - A general exception to report the cause for failure.
	 */

	public void downloadParameters(CoreNode equipment) throws CJException
	{
		// A node whose session carries a field data session is rejected before anything is sent;
		// the caller has to move it into a session without one.
		if (equipment.getSession().getFieldDataSession() != null)
		{
			throw new CJException("Trying to download parameters to " + equipment +
			                " on a session that contains a field data session.  Programmer error.  " +
			                "You must get a new session and convert this node before calling DownloadParameters.");
		}

		// Only nodes of type 207 are downloaded; any other node is traced and ignored without an
		// error.
		if (equipment.getNodeType() != 207)
		{
			if (trace.general) trace.info("Can't downloading parameters to " + equipment);
			return;
		}

		if (trace.detail) trace.info("Downloading parameters to " + equipment);

		CoreNode device = equipment.findMyDevice();

		String devid = getDeviceId(device);
		// The CP number is the instance part of the program's object identifier; with create=false
		// downloadCP overwrites the existing FILE:<n>01 from offset 0 instead of creating it.
		int number = ((CoreObjIdNode)equipment.getChild("program").getChild("object_identifier")).getInstance();
		downloadCP(devid, equipment, number, false);
		if (trace.detail) trace.info("Download complete");
	}

	/**
	 * Passes a null revision so the firmware step reads the module revision itself, and only if it
	 * needs it.
	 */
	private void downloadFirmware(CoreNode device, Results.NodeResults nr) throws CJException
	{
		downloadFirmware(null, device, nr);
	}

	/**
	 * Opens <reference>.driver from the drivers directory as a zip, where the reference is the
	 * name of the definition of the driver node's definition, after checking the driver's product
	 * types against the module. If the driver lists a main executable, only an embedded CVU acts
	 * on it, by extracting it and cold starting; otherwise the boot and main images are written in
	 * that order, each followed by waitOnModule when written. When neither image was written the
	 * module is cold started once more before returning.
	 */
	private void downloadFirmware(String version, CoreNode device, Results.NodeResults nr) throws CJException
	{
		boolean boot = false;
		boolean main = false;
		String filename = "";
		ZippedFile zf = null;
		InputStream bootInStream = null;
		InputStream mainInStream = null;

		String devid = getDeviceId(device);

		try
		{
			String zipFileName = device.getChild("driver").getCoreNodeAttribute(CoreNode.DEFINITION)
			                           .getCoreNodeAttribute(CoreNode.DEFINITION)
			                           .getReferenceName();

			setStatus("Validate Driver File for \"" + nr.getDisplayPath() + "\"");
			// Validation reads the product type from the module; a mismatch raises
			// ValidationException, which escapes as a hard failure instead of going through the
			// soft catches below.
			if (!validateDriverFile(device))
			{
				throw new ValidationException("Driver file <" + zipFileName + "> is not the correct file for this device.  Did not download.",
                        ErrorNumber.DOWNLOAD_FAILED);
			}

			File file = openMpxFile("drivers", zipFileName + ".driver");
			zf = new ZippedFile(file.getPath());

            filename = getDriverFileName(device, DriverFileType.MAINEXE);       // first look for an executable
            if (filename == null)                                               // not there?
            {
                // The revision is read only here, so on the executable path version stays null and
                // the results record a null old version.
                if (version == null)
                    version = getMpxFirmwareRevision(device, nr);
                
                filename = getDriverFileName(device, DriverFileType.BOOTFILE);
                if (filename != null && !filename.equals(""))
                {
                    bootInStream = zf.getInputStream(filename);
                    // The assignment records whether an image was actually written; waitOnModule
                    // runs only then, since a skipped image leaves the module untouched.
                    if (boot = downloadMpxBoot(device, bootInStream, version, nr))
                        waitOnModule(devid);
                }

                filename = getDriverFileName(device, DriverFileType.MAINFILE);
                if (filename != null && !filename.equals(""))
                {
                    mainInStream = zf.getInputStream(filename);
                    if (main = downloadMpxMain(device, mainInStream, version, nr))
                        waitOnModule(devid);
                }
            }
            else    // executable there: on an embedded CVU, extract it and restart the module
            {
                if (CJProduct.isEmbeddedCvu())
                {
                    // FIRMWARE_DIR comes from the environment, and the archive entry is extracted
                    // to <FIRMWARE_DIR>/<entry>.new before the module is restarted.
                    String firmwareDir = System.getenv("FIRMWARE_DIR");
                    File driverDest = new File(firmwareDir, filename + ".new");
                    zf.extractEntry(driverDest, filename);
                    coldStartModule(device, "FORMAT");
                    waitOnModule(devid);
                }
            }

			if (nr != null)
			{
				nr.setOldVersion(version);
				nr.setNewVersion(newVersion);
			}
		}
		catch (ZipEntryNotFoundException e)
		{
			String msg = "File not found for device: " + device + " message: " + e.getMessage();
			if (trace.general) trace.error(msg, e);
			ErrorManager.logError(ErrorNumber.FILE_ERROR, msg);
			// Archive and driver-format problems are fatal only when isCriticalStep says the
			// revision is unknown or lacks a BOOT or MAIN token; otherwise they are logged and the
			// module keeps its current firmware.
			if (isCriticalStep(version))
				throw new MpxException(msg, ErrorNumber.DOWNLOAD_FAILED);
		}
		catch (CoreNotFoundException e)
		{
			String msg = "Did not download to boot or main due to driver XML not in correct format.";
			if (trace.general) trace.error(msg, e);
			if (isCriticalStep(version))
				throw new MpxException(msg, ErrorNumber.DOWNLOAD_FAILED);
		}
		catch(IOException e)
		{
			String msg = "ERROR: File not contained in driver file: " + filename;
			if (trace.general) trace.error(msg, e);
			ErrorManager.logError(ErrorNumber.FILE_ERROR, msg);
			if (isCriticalStep(version))
				throw new MpxException(msg, ErrorNumber.FILE_ERROR);
		}
		catch (ValidationException e)
		{
			// A validation mismatch always stops the download, keeping the error number it was
			// raised with.
			ErrorManager.logError(ErrorNumber.FILE_ERROR, "Driver validation failed: " + e.getMessage());
			throw new MpxException("Driver validation failed: " + e.getMessage(), e.getErrorNumber());
		}
		finally
		{
			// Entry streams and the archive are closed on every path, including when an exception
			// escapes.
			FileHelper.closeQuiet(bootInStream);
			FileHelper.closeQuiet(mainInStream);
			FileHelper.closeQuiet(zf);
		}

		// Runs when no image was written, including the executable path and when both versions
		// already matched, so that a cold start and a wait still come before the driver parameter
		// download.
		if (!boot && !main)
		{
            setStatus("Reinitialize Module \"" + nr.getDisplayPath() + "\"");
			try
			{
				coldStartModule(device, "FORMAT");
			}
			catch(CJException e)
			{
				e.addInfo("Failure to restart module while preparing to download driver parameters and CPs.");
				throw e;
			}
		    waitOnModule(devid);
		}
	}

	/**
	 * Full memory download including firmware; nr supplies the display path and receives the old
	 * and new firmware versions.
	 */
	public void downloadMemory(CoreNode node, Results.NodeResults nr) throws CJException
	{
		downloadMemory(node, false, nr);
	}

	/**
	 * Skips the firmware step, and with it any need for a results entry, which is why null is
	 * passed.
	 */
	public void downloadMemoryNoFirmware(CoreNode node) throws CJException
	{
		downloadMemory(node, true, null);
	}

	/**
	 * Order matters: equipment is checked against the driver before anything is written, firmware
	 * (if any) precedes driver parameters, then come the screen file and the RP/CP files, and only
	 * then a warm start with "ZAP". The count of control programs written goes to
	 * waitOnReadyState, because a device with none is also accepted at status 2. The clock is set
	 * last, and its failure is logged rather than thrown.
	 */
	private void downloadMemory(CoreNode node, boolean noFirmware, Results.NodeResults nr) throws CJException
	{
		if (node.getSession().getFieldDataSession() != null)
		{
			throw new CJException("Trying to download memory to " + node +
			                " on a session that contains a field data session.  Can't do that. ");
		}

		CoreNode device = node.findMyDevice();
		String devid = getDeviceId(device);
		// no results are passed when downloading without firmware
		String displayPath = (nr != null) ? nr.getDisplayPath() : String.valueOf(device);

		if (trace.detail) trace.info("Downloading memory to " + device);

		// Collects every equipment/driver mismatch and throws once, so nothing is written to a
		// device that has any invalid equipment.
		verifyEquipments( (CoreHWDevice)device );

		if (!noFirmware)
		{
			downloadFirmware(device, nr);
		}


        setStatus("Download Driver Parameters for \"" + displayPath + "\"");
		downloadDriverPars(devid, device);
        // The SCREENFILE attribute is split at the last '/' into a directory under the system
        // directory and a file name: "screens/a.bacview" gives "screens" and "a.bacview", while a
        // plain "a" gives an empty directory and becomes "a.s37" read from the programs directory.
        if (device.hasAttribute(CoreNode.SCREENFILE))
		{
			String path = device.getAttribute(CoreNode.SCREENFILE);
			if (path.length() > 0)
			{
				if (trace.general) trace.info("Preparing to download screen file " + path);
	            int filenameSeparator = path.lastIndexOf('/');
				String filename = path.substring(filenameSeparator + 1);

                if (filenameSeparator < 0)
                    path = "";
                else
                    path = path.substring(0, filenameSeparator);

                int     fileExtPos = filename.lastIndexOf('.');
				// Only a .bacview extension, in any case, takes the signed-archive route; any
				// other name is treated as an S-record file, with .s37 appended unless it already
				// ends in .s37 or .S37.
				if ((fileExtPos != -1) && ("bacview".equalsIgnoreCase(filename.substring(fileExtPos + 1))) )
				{
                    setStatus("Download Screen File for \"" + displayPath + "\"");
					downloadBacviewScreenFile(device, path, filename);
				}
				else
				{
					if (!(filename.endsWith(".s37") || filename.endsWith(".S37")))
						filename = filename.concat(".s37");

                    setStatus("Download Screen File for \"" + displayPath + "\"");
					downloadScreenFile(device, filename);
				}
			}
		}

        setStatus("Download control program(s) for \"" + displayPath + "\"");
		// Returns how many control programs were written, which decides the accepted ready
		// statuses after the warm start.
		int count = downloadEquipments(device);

        setStatus("WarmStart Module \"" + displayPath + "\"");
		try
		{
			// "ZAP" is passed as the reinitialize password for this warm start, while every cold
			// start in this class uses "FORMAT".
			warmStartModule(device, "ZAP");
		}
		catch(CJException e)
		{
			e.addInfo("Failure to restart module after memory download.");
			throw e;
		}

		waitOnReadyState(devid, device, count);

        setStatus("Set time on device \"" + displayPath + "\"");
		setTime(device);

		if (trace.detail) trace.info("Download complete");
	}

	/**
	 * True when the revision is unknown (null) or lacks either a MAIN or a BOOT substring; for
	 * "BOOTx MAINy" it is false, so archive errors there are only logged.
	 */
	private boolean isCriticalStep(String moduleVersion)
	{
		if (moduleVersion == null)
			return true;
		return moduleVersion.indexOf("MAIN") < 0 || moduleVersion.indexOf("BOOT") < 0;
	}

    /**
     * Returns null when FIRMWARE_DIR is unset or the driver lists no main executable; otherwise
     * the path the executable has under that directory, whether or not the file exists.
     */
    public File getEmbeddedIntegratorExecutable(CoreNode device) throws CoreNotFoundException
    {
        String fileName = getDriverFileName(device, DriverFileType.MAINEXE);
        String firmwareDir = System.getenv("FIRMWARE_DIR");

        if ((firmwareDir == null) || (fileName == null))
            return null;

        return new File(firmwareDir, fileName);
    }

	/**
	 * Only the main executable is optional and yields null; a missing boot or main image node, or
	 * a missing filename child, raises CoreNotFoundException, which downloadFirmware reports as
	 * bad driver XML.
	 */
	private String getDriverFileName(CoreNode device, DriverFileType type) throws CoreNotFoundException
	{
		CoreNode firmwareNode = ((CoreBACnetHWDevice)device).getDriverInfoNode().getChild("firmware");

        if ((type == DriverFileType.MAINEXE) && !firmwareNode.hasChild(type.nodeName))
            return null;

        return firmwareNode.getChild(type.nodeName).getChild("filename").getValueString();
	}

	/**
	 * Refreshes one node from the device with makeFresh(3); both a false return and a CJException
	 * become NO_RESPONSE, which escapes validateDriverFile instead of being turned into false.
	 */
	private void makeNodeFresh(CoreNode node) throws MpxException
	{
		try
		{
			if (!node.makeFresh(3))
			{
				if (trace.general) trace.error("Node: " + node + " could not be made fresh. So validation of driver file exiting. ");
				throw new MpxException("Failed to communicate to module. ", ErrorNumber.NO_RESPONSE);
			}
		}
		catch (CJException e)
		{
			if (trace.general) trace.error("Node: " + node + " could not be made fresh. Validation of driver file exiting. ", e);
			throw new MpxException("Failed to communicate to module. ", ErrorNumber.NO_RESPONSE);
		}
	}

	/**
	 * Reads through a new field-using session so product type values come from the module, and
	 * closes it on every path. Matching wraps the type in spaces, so the compatible list needs
	 * spaces between types and at both ends: " 12 135 " matches type 135 but not 13. Missing
	 * nodes, bad values or a session failure return false rather than throwing.
	 */
	private boolean validateDriverFile(CoreNode deviceOrg) throws MpxException
	{
		CoreDataSession session = null;

		try
		{
			session = CoreDataSession.open(deviceOrg.getSession().getUserSession(), CoreDataSession.OPEN_USEFIELD);
			CoreNode device = session.getCorrespondingCoreNode(deviceOrg);
			CoreNode baseNode = ((CoreBACnetHWDevice)device).getDriverInfoNode();
			String compatibleTypes = baseNode.getChild("limits")
			                                 .getChild("compatible_product_types")
			                                 .getValueString();

            if (CJProduct.isEmbeddedCvu() && (compatibleTypes.indexOf(" " + IVU_EXPRESS_PRODUCT_TYPE + " ") >= 0))
                return true;        // embedded CVU accepts drivers compatible with the IVU express type

			CoreNode coreEeprom = device.getChild("driver").getChild("core_eeprom");
			CoreNode baseEeprom = device.getChild("driver").getChild("base_eeprom");

			// The no_base_eeprom flag picks the source: when it is true the product type comes
			// from the core EEPROM, otherwise from the base EEPROM.
			CoreNode baseEepromPresent = coreEeprom.getChild("hardware_present").getChild("no_base_eeprom");
			makeNodeFresh(baseEepromPresent);

			String productType;
			if (baseEepromPresent.asBoolean().getValue())
			{
				makeNodeFresh(coreEeprom.getChild("product_type"));
				productType = coreEeprom.getChild("product_type").getValueString();
			}
			else
			{
				makeNodeFresh(baseEeprom.getChild("product_type"));
				productType = baseEeprom.getChild("product_type").getValueString();
			}

			return compatibleTypes.indexOf(" " + productType + " ") >= 0;
		}
		catch(CJDataValueException e)
		{
			if (trace.general) trace.error("Value was invalid.  Did module read eeprom space correctly.", e);
			return false;
		}
		catch(CoreNotFoundException e)
		{
			if (trace.general) trace.error("CoreNodes for driver product inforamtion not found for device " + deviceOrg, e);
			return false;
		}
		catch (CoreDatabaseException ex)
		{
			if (trace.general) trace.error("Session could not be created to validate the driver.  Assuming we are not valid.", ex);
			return false;
		}
		finally
		{
			if (session != null)
				session.close();
		}
	}

	/**
	 * Each equipment is tried against the driver node; failure messages are joined with commas and
	 * thrown together as EQUIPMENT_VALIDATION_ERROR, so an empty equipment list passes.
	 */
	private void verifyEquipments(CoreHWDevice device) throws CJException
	{
		List equipment = device.getEquipment(false);
		String failedEquipments = "";

		CoreEquipmentNode driverNode = (CoreEquipmentNode)device.getChild("driver");

		for (Object anEquipment : equipment)
		{
			CoreEquipmentNode equipmentNode = (CoreEquipmentNode)anEquipment;

			try
			{
				equipmentNode.canAttachToDriver(driverNode, 0);
			}
			catch (CJException ex)
			{
				if (trace.general) trace.error("Equipment (" + equipmentNode + ") not valid in this type device (" + driverNode + ")");
				if (failedEquipments.length() > 0) failedEquipments += ", ";
				failedEquipments += "\"" + equipmentNode.getDisplayName() + "\" - " + ex.getMessage();
			}
		}

		if (failedEquipments.length() > 0)
		{
			throw new MpxException("The following equipments failed to download to device \""
			                       + device.getDisplayName() + "\" because of equipment/driver validatation errors: " + failedEquipments,
                    ErrorNumber.EQUIPMENT_VALIDATION_ERROR);
		}
	}

	/**
	 * Walks the device's type-2 children in sorted order and follows each to its target; only
	 * type-207 targets that are not phantoms are written. Each equipment is handled in its own
	 * session, committed only if something changed, and the RP file is created and written before
	 * the CP file.
	 */
	private int downloadEquipments(CoreNode device) throws CJException
	{
		int count = 0;
		String devid = getDeviceId(device);
		List links = CoreNode.sort(device.getChildrenByType((short) 2));

        CoreEquipmentNode driverNode = (CoreEquipmentNode)device.getChild("driver");
        for (int i = 0; i < links.size(); i++)
		{
			CoreNode equipment = ((CoreNode)links.get(i)).getCoreNodeAttribute(CoreNode.TARGET);
			if (equipment.getNodeType() == 207)
			{
				if ( ((CoreEquipmentNode)equipment).isPhantom() )
				{
					if (trace.general) trace.info("Skipping over phantom equipment: "+equipment );
					continue;
				}

				CoreDataSession session = null;
				try
				{
					session = CoreDataSession.open(device.getSession());
					CoreNode myequip = session.getCorrespondingCoreNode(equipment);

                    int number = ((CoreObjIdNode)myequip.getChild("program").getChild("object_identifier")).getInstance();
                    downloadRP(devid, myequip, number);
                    downloadCP(devid, myequip, number, true);
                    count++;

                    if (session.hasModifiedNode())
                        session.commit();
                }
				finally
				{
					if (session != null)
						session.close();
				}
			}
		}

		links.clear();
		if (trace.detail) trace.info("Download equipments complete");
		return count;
	}

	/**
	 * Checks that each CP number n has a file object with instance n*100+2 in the device's object
	 * list, so CP 5 needs instance 502. A failed list read or any missing entry gives false; an
	 * empty cpList gives true.
	 */
	private boolean validateDownload(String devid, List cpList)
	{
		try
		{
			List list = getObjectList(devid);
			for (Object aCpList : cpList)
			{
				int cpnumber = ((Integer)aCpList).intValue();
				int objectid = BACnet.makeObjid(BACnet.OBJTYPE_FILE, cpnumber * 100 + 2);

				if (!list.contains(new Integer(objectid)))
					return false;
			}
		}
		catch(CJException e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Opens the S-record screen file from the programs directory; a missing file becomes a
	 * CJException carrying the lookup message.
	 */
	public void downloadScreenFile(CoreNode device, String fileName) throws CJException
	{
		try
		{
			File file = openMpxFile("programs", fileName);
			FileInputStream inputStream = new FileInputStream(file);
			downloadScreenFile(device, inputStream);
		}
		catch (FileNotFoundException e)
		{
			String errMsg = "Invalid screen file \"" + fileName + "\": " + e.getMessage();
			if (trace.general) trace.info(errMsg);
			throw new CJException(errMsg);
		}
	}

    /**
     * Reads <name>.s37 out of a signed zip archive at path/fileName and sends it as the screen
     * file. The outer catch handles only a missing archive; every other failure, including a
     * missing entry and the SecurityException that DownloadSignedZipInteraction raises for missing
     * or mismatched signatures, is caught by the inner catch and rethrown as a CJException naming
     * the entry and archive.
     */
    public void downloadBacviewScreenFile(CoreNode device, String path, String fileName) throws CJException
    {
        try
        {
            File file = openMpxFile(path, fileName);
            // "panel.bacview" gives "panel.s37"; the memory download takes this path only for
            // names that have an extension.
            String s37Filename =  fileName.substring(0, fileName.lastIndexOf('.')) + ".s37";

            InputStream s37InputStream = null;
            try
            {
                FileInputStream inputStream = new FileInputStream(file);
                SignedZipStreamDataInputter inputter = new SignedZipStreamDataInputter(new ZipInputStream(inputStream), new DownloadSignedZipInteraction() );
	            EntryInputStreamInfo entryStream = inputter.getInputStream(s37Filename);
	            if (entryStream == null)
                    throw new CJException("Screen file contents missing");

                s37InputStream = entryStream.inputStream;
                downloadScreenFile(device, s37InputStream);
            }
            catch (Exception e)
            {
                String errMsg = "Screen file \"" + s37Filename + "\" not found in \"" + path + "/" + fileName + "\". Could not download: " + e.getMessage();
                if (trace.general) trace.info(errMsg);
                throw new CJException(errMsg);
            }
        }
        catch (FileNotFoundException e)
        {
            String errMsg = "Screen file \"" + fileName + "\" not found in the \"" + path + "\" directory";
            if (trace.general) trace.info(errMsg);
            throw new CJException(errMsg);
        }
    }

	/**
	 * Builds the module image from the S-records and writes it to FILE:6, which is first created
	 * with name SCREEN and the image's length, then filled in 256-segment requests.
	 */
	private void downloadScreenFile(CoreNode device, InputStream inputStream) throws CJException
	{
		String devid = getDeviceId(device);
		String objid = "FILE:6";

		SRecordManager srecordmanager = new SRecordManager(inputStream);

		srecordmanager.readSRecords();
		byte[] image = srecordmanager.makeMpxImage();
        srecordmanager.close();

		/* Create and write data */
		createFile(devid, objid, "SCREEN", image.length);
		downloadFileSegs(devid, objid, 0, image, 256, device);
		if (trace.detail) trace.info("Download Screen File complete");
	}

  	/**
  	 * With ignoreDeviceId the status is read from object "8:-1" instead of the device's own object
  	 * id; waitOnReadyState always uses that form.
  	 */
  	public int checkSystemStatus(CoreNode device, boolean ignoreDeviceId) throws CJException
  	{
        String devid = getDeviceId(device);
        String useObjid = (ignoreDeviceId) ? "8:-1" : devid;
        return ServiceUtility.checkSystemStatus(commService, devid, useObjid, doSyncTimeout);
  	}

	public void downloadDriverPars(CoreNode device) throws CJException
	{
		String devid = getDeviceId(device);
		downloadDriverPars(devid, device);
	}

	/**
	 * Instance overrides are applied and committed before the file is built, so the parameter
	 * image includes them. The result goes to the existing FILE:1 from offset 0 in 16000-byte
	 * chunks. An MpxException is retagged DOWNLOAD_DRIVER_PARS_FAILED while other CJExceptions
	 * keep their number; both gain the device name.
	 */
	private void downloadDriverPars(String devid, CoreNode device) throws CJException
	{
		if (device.getSession().getFieldDataSession() != null)
		{
			throw new CJException("Trying to download driver parameters to " + device +
			                " on a session that contains a field data session.  Programmer error.  " +
			                "You must create a new session that does not contain a field data session.");
		}

		if (trace.verbose) trace.info("Downloading Module Driver Pars");
		try
		{
			InstanceOverride.setInstanceOverrides(device);
			device.getSession().commit();

			String objid = "FILE:1";
			byte[] contents = makeDriverPars(devid, objid, device);
			downloadFile(devid, objid,  0, contents, device);
		}
		catch(MpxException e1)
		{
			e1.setErrorNumber(ErrorNumber.DOWNLOAD_DRIVER_PARS_FAILED);
			e1.addInfo("Device: " + device);
			throw e1;
		}
		catch(CJException e)
		{
			e.addInfo("Device: " + device);
			throw e;
		}
	}

	/**
	 * The RP file id appends "09" to the CP number as text, so number 5 gives FILE:509 and 12
	 * gives FILE:1209; the file is created with name PRG:<definition reference> before it is
	 * written.
	 */
	private void downloadRP(String devid, CoreNode equipment, int number) throws CJException
	{
		if (trace.verbose) trace.info("Downloading RP for " + equipment.getCoreNodeAttribute(CoreNode.DEFINITION)
		                                                               .getReferenceName());
		String objid = "FILE:" + number + "09";
		String name = "PRG:" + equipment.getCoreNodeAttribute(CoreNode.DEFINITION)
		                                .getReferenceName();
		try
		{
			byte[] contents = makeRPDefinition(equipment);
			downloadNewFile(devid, objid, name, contents, equipment);
		}
		catch(MpxException e1)
		{
			e1.setErrorNumber(ErrorNumber.DOWNLOAD_RP_FAILED);
			e1.addInfo("Can not download the RP file.  Problem occurred with " + equipment + " Object id: " + objid +
			           " Name: " + name);
			throw e1;
		}
		catch(CJException e)
		{
			e.addInfo("Can not download or make the RP file. Problem occurred with " + equipment + " Object id: " +
			          objid + " Name: " + name);
			throw e;
		}
	}

	/**
	 * The file id appends "01" to the number (5 gives FILE:501) and the name is PARS:GCP5.
	 * create=true first creates the file with the content length; false overwrites an existing
	 * file from offset 0.
	 */
	private void downloadCP(String devid, CoreNode equipment, int number, boolean create) throws CJException
	{
		if (trace.verbose) trace.info("Downloading CP for " + equipment);
		String objid = "FILE:" + number + "01";
		String name = "PARS:GCP" + number;

		try
		{
			// Overrides are applied and committed before the parameter image is built from the
			// equipment's nodes.
			InstanceOverride.setInstanceOverrides(equipment);
			equipment.getSession().commit();

			byte[] contents = makeCPInstance(devid, objid, equipment);
			if (create)
				downloadNewFile(devid, objid, name, contents, equipment);
			else
				downloadFile(devid, objid, 0, contents, equipment);
		}
		catch(MpxException e1)
		{
			e1.setErrorNumber(ErrorNumber.DOWNLOAD_CP_FAILED);
			e1.addInfo("Download of CP failed for equipment " + equipment + " Objid: " + objid + " Name: " + name);
			throw e1;
		}
		catch(CJException e)
		{
			e.addInfo("Download of CP failed for equipment " + equipment + " Objid: " + objid + " Name: " + name);
			throw e;
		}
	}

	/**
	 * Reinitialize type 0 with the cold start settle time; failures gain a note and keep their
	 * error number.
	 */
	public void coldStartModule(CoreNode device, String password) throws CJException
	{
		try
		{
	        if (trace.verbose) trace.info("ColdStarting " + device + " with \"" + password + "\"");
			reinitModule(device, 0, coldStartPostTimeout, password);
		}
		catch(CJException e)
		{
            e.addInfo("cold Start module failed.");
            throw e;
		}
	}

	/**
	 * Reinitialize type 1 with the warm start settle time; failures gain a note and keep their
	 * error number.
	 */
	public void warmStartModule(CoreNode device, String password) throws CJException
	{
		try
		{
	        if (trace.verbose) trace.info("WarmStarting " + device + " with \"" + password + "\"");
			reinitModule(device, 1, warmStartPostTimeout, password);
		}
		catch(CJException e)
		{
            e.addInfo("warm start module failed.");
            throw e;
		}
	}

    /**
     * Reads the driver's warmstart_delay for type 1 or coldstart_delay otherwise; -1, from a
     * missing node or attribute, tells reinitModule to fall back to the tuning value.
     */
    private int getPostDelay(CoreNode device, int type)
    {
        try
        {
            CoreNode firmwareSecNode = ((CoreBACnetHWDevice)device).getDriverInfoNode().getChild("firmware");
            CoreNode delayNode = firmwareSecNode.getChild((type == 1) ? "warmstart_delay" : "coldstart_delay");
            return delayNode.getIntAttribute(CoreNode.VALUE, -1);
        }
        catch (CoreNotFoundException e)
        {
            return -1;
        }
	}

    /**
     * Used by waitOnReadyState: -1, when the driver declares no warmstart_poll_timeout, selects
     * the fixed retry polling, and any other value the timed polling loop.
     */
    public static int getWarmstartPollTimeout(CoreNode device)
    {
        try
        {
            CoreNode firmwareSecNode = ((CoreBACnetHWDevice)device).getDriverInfoNode().getChild("firmware");
            CoreNode delayNode = firmwareSecNode.getChild("warmstart_poll_timeout");
            return delayNode.getIntAttribute(CoreNode.VALUE, -1);
        }
        catch (CoreNotFoundException e)
        {
            return -1;
        }
    }

    /**
     * A missing node or attribute gives 0, so the tuning delay is used unchanged.
     */
    private int getExtraDelay(CoreNode device, int type)
    {
        try
        {
            CoreNode firmwareSecNode = ((CoreBACnetHWDevice)device).getDriverInfoNode().getChild("firmware");
            if (type == 1)
            {
                CoreNode delayNode = firmwareSecNode.getChild("warmstart_delay_extra");
                return delayNode.getIntAttribute(CoreNode.VALUE, 0);
            }
            else
            {
                CoreNode delayNode = firmwareSecNode.getChild("coldstart_delay_extra");
                return delayNode.getIntAttribute(CoreNode.VALUE, 0);
            }
        }
        catch (CoreNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * Sends a reinitialize request, then blocks the calling thread for the settle delay. The
     * driver's own delay is used as is when present; otherwise the tuning value plus the driver's
     * extra delay, so a cold start with the 7000 ms default and a coldstart_delay_extra of 3000
     * sleeps 10000 ms. A failed request becomes REINITIALIZE_ERROR and skips the sleep; an
     * interrupted sleep just ends early.
     */
    private void reinitModule(CoreNode device, int type, TuningProperty postDelay, String password) throws CJException
	{
        String dev = getDeviceId(device);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_REINITIALIZE_DEVICE, CJServiceRequest.PRIORITY_NORMAL, new BACnetRemoteDeviceMgtContainer(dev, type, password), null);

        try
        {
            commService.doSyncServiceRequest(request, doSyncTimeout);
        }
        catch (CJException e)
        {
            String msg = "Request to reinitialized the module " + device + " failed. ";
            if (trace.general) trace.error(msg, e);
            throw new MpxException(msg + e.getMessage(), ErrorNumber.REINITIALIZE_ERROR);
        }

        int delay = getPostDelay(device, type);
        if (delay == -1)
        {
            delay = postDelay.getValue() + getExtraDelay(device, type);
        }

        try
        {
            Thread.sleep(delay);
        }
        catch (InterruptedException e)
        {
        }
    }

	/**
	 * Creates a named file object of the given size on the device; any failure becomes FILE_ERROR.
	 */
	private void createFile(String devid, String objid, String name, int size) throws CJException
	{
        BACnetFileContainer container = new BACnetFileContainer(devid, objid, 0, size);
        container.setName(name);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_CREATE_FILE_OBJECT, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try
        {
			commService.doSyncServiceRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
			String msg = "Request to create a file failed. ";
			if (trace.general) trace.error(msg, e);
			throw new MpxException(msg + e.getMessage(), ErrorNumber.FILE_ERROR);
		}
	}

	/**
	 * The file object is created with the exact content length, then filled from offset 0.
	 */
	private void downloadNewFile(String devid, String objid, String name, byte[] contents, CoreNode device) throws CJException
	{
		createFile(devid, objid, name, contents.length);
		downloadFile(devid, objid, 0, contents, device);
	}

	/**
	 * maxSegs 0 means 16000-byte chunks and no per-request maximum segment size.
	 */
	private void downloadFile(String devid, String objid, int offset, byte[] contents, CoreNode device)
	        throws CJException
	{
		downloadFileSegs(devid, objid, offset, contents, 0, device);
	}

	/**
	 * Splits contents from offset onward into chunks of maxSegs*64 bytes (16000 when maxSegs is 0)
	 * and sends one synchronous write per chunk at its offset. For a 40000-byte image with maxSegs
	 * 256 the chunks are 16384, 16384 and 7232 bytes, reported as 40.96%, 81.92% and 100%. The
	 * first failure stops the loop and is rethrown as FILE_ERROR.
	 */
	private void downloadFileSegs(String devid, String objid, int offset, byte[] contents, int maxSegs, CoreNode device)
	        throws CJException
	{
		// The connection session is fetched once and wrapped into every chunk's container.
		ConnectionSession connUser = ConnectionManager.getConnectionSession(device);
		int writeOffset, writeEnd, writeSize, writeChunkSize, totalBytes, bytesSoFar;
		writeOffset = offset;
		writeEnd = contents.length;
		writeChunkSize = (maxSegs > 0) ? maxSegs * 64 : 16000;
		totalBytes = writeEnd - writeOffset;
		bytesSoFar = 0;
		DecimalFormat df = new DecimalFormat("###.##");

		while (writeOffset < writeEnd)
		{
			writeSize = writeChunkSize;
			if (writeOffset + writeSize > writeEnd)
				writeSize = writeEnd - writeOffset;

			bytesSoFar += writeSize;
			// bytesSoFar already includes the chunk about to be sent, so the percentage shows
			// progress as if that chunk were done.
			double complete = (double)bytesSoFar / (double)totalBytes * 100.0;
			addStatusDetail("Percent complete " + df.format(complete) + "%");

			BACnetFileContainer container = new BACnetFileContainer(devid, objid, writeOffset, writeSize,
			                                                        new ConnectionSessionResetImpl(connUser));
			if (maxSegs > 0)
				container.setMaxSegmentSize(maxSegs);
			// Each request carries only its slice of the shared array, from writeOffset up to
			// writeOffset + writeSize.
			container.setBuffer(new ASNBuffer(contents, writeOffset, writeOffset + writeSize));
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
            try
            {
				commService.doSyncServiceRequest(request, doSyncTimeout);
			}
			catch(CJException e)
			{
				String msg = "Request to download file " + objid + " failed using segment size of " + maxSegs + ". ";
				if (trace.general) trace.error(msg, e);
				throw new MpxException(msg + e.getMessage(), ErrorNumber.FILE_ERROR);
			}

			writeOffset += writeSize;
		}
	}

	/**
	 * Allocates a buffer of the equipment's PARFILESIZE and lets GcpWalker call back for each
	 * instance property; each field is written at its own offset, so the walk order does not
	 * matter. The write cursor is then left at the declared size before the data is taken.
	 */
	private byte[] makeCPInstance(String devid, String objid, CoreNode equipment) throws CJException
	{
        try
        {
            if (trace.verbose) trace.info("makeCPInstance for equipment: " + equipment);

            if (trace.verbose) trace.info("makeCPInstance asnBuffer size: " + equipment.getIntAttribute(CoreNode.PARFILESIZE));
            int parFileSize = equipment.getIntAttribute(CoreNode.PARFILESIZE);
            ASNBuffer asn = new ASNBuffer(parFileSize);

            if (trace.verbose) trace.info("Calling walkInstanceProperties");
            GcpWalker.walkInstanceProperties(equipment, new makeCPInstanceCallback(asn, devid, objid));
            asn.setWriteCursor(parFileSize);
            return asn.getData();
        }
		catch(CJException e)
		{
            e.addInfo("Can not make a CP instance for " + equipment);
            throw e;
        }
    }

    /**
     * Writes one node's value into the shared buffer when it is downloaded, has a BFILE access
     * method and PAR type; other nodes are skipped, and a downloaded node with an invalid access
     * specifier stops the whole walk with DOWNLOAD_CP_FAILED.
     */
    private static class makeCPInstanceCallback implements GcpWalker.NodeCallback
    {
        ASNBuffer buffer;
        String device;
        String object;

        private makeCPInstanceCallback(ASNBuffer buffer, String devid, String objid)
		{
			this.buffer	= buffer;
			device		= devid;
			object		= objid;
		}

        public void gcpNodeCallback(CoreNode node) throws CJException
        {
			if ((!node.getIsDownloaded()))
                return;

			AccessSpecifier access = node.getAccess();
            if (access.isInvalid())
			{
				throw new MpxException("Access specifier for \"" + node + "\" is invalid: " + access,
                        ErrorNumber.DOWNLOAD_CP_FAILED);
			}

			if ((access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_BFILE))
                return;

			if (access.getTypeAsEnum() != AccessType.ACCESS_TYPE_PAR)
                return;

			int offset = access.getOffset();
			int size = access.getSize();
            Encoding encoding = ((AccessSpecifierImpl)access).getEncodingAsEnum();
            // The cursor jumps to the field's offset before encoding, so FileCoder writes size
            // bytes at the place the access specifier names.
            buffer.setWriteCursor(offset);

            FileCoder coder = FileCoder.getCoder();
            coder.writeFile(node, buffer, size, encoding, device);
        }
    }

    /**
     * Stores the server revision in the rSpare driver parameter when the driver carries
     * auto_version, and 0 otherwise, then commits it before makeDriverPars encodes the driver
     * node.
     */
    private void setMinServerRevision(CoreNode device) throws CoreNotFoundException
    {
        int revision = 0;

        if (driverIsSigned(device))
        {
			revision = CJProduct.getServerRevision();
        }

        device.getChild("driver").getChild("syspars").getChild("mpx_pars").getChild("rSpare").setValueString(CJIO.numToString(revision));
        device.getSession().commit();
    }

    /**
     * Same pattern as makeCPInstance over the device's driver node, with the buffer sized by the
     * driver's PARFILESIZE; the minimum server revision is written into the tree first so it
     * becomes part of the image.
     */
    private byte[] makeDriverPars(String devid, String objid, CoreNode device) throws CJException
	{
        try
        {
            if (trace.detail) trace.info("makeDriverParsInstance for equipment: " + device);

            setMinServerRevision(device);

            if (trace.detail) trace.info("makeDriverParsInstance asnBuffer size: " +
                                          device.getChild("driver").getIntAttribute(CoreNode.PARFILESIZE));
            ASNBuffer asn = new ASNBuffer(device.getChild("driver").getIntAttribute(CoreNode.PARFILESIZE));

            if (trace.detail) trace.info("Calling walkInstanceProperties");
            GcpWalker.walkInstanceProperties(device.getChild("driver"), new makeDriverParsCallback(asn, devid, objid));

            return asn.getData();
        }
		catch(CJException e)
		{
            e.addInfo("Can not create driver parameters file for " + device);
            throw e;
        }
    }

    /**
     * True only when the driver's GCP definition has driver_info/auto_version; a missing node
     * anywhere on that path gives false.
     */
    private boolean driverIsSigned(CoreNode device)
    {
        try
        {
            CoreNode gcpDef = ((CoreEquipmentNode) device.getChild("driver")).getGCPDefinition();
            if (!gcpDef.getChild("driver_info").hasChild("auto_version"))
                return false;

            return true;
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Mirrors makeCPInstanceCallback, but an invalid access specifier is reported as
     * DOWNLOAD_DRIVER_PARS_FAILED.
     */
    private class makeDriverParsCallback implements GcpWalker.NodeCallback
    {
        ASNBuffer buffer;
        String device;
        String object;

        private makeDriverParsCallback(ASNBuffer buffer, String devid, String objid)
		{
			this.buffer	= buffer;
			device		= devid;
			object		= objid;
		}

        public void gcpNodeCallback(CoreNode node) throws CJException
        {
			if ((!node.getIsDownloaded()))
                return;

			AccessSpecifier access = node.getAccess();
            if (access.isInvalid())
			{
				throw new MpxException("Access specifier for \"" + node + "\" is invalid: " + access,
                        ErrorNumber.DOWNLOAD_DRIVER_PARS_FAILED);
			}

			if ((access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_BFILE))
                return;

			if (access.getTypeAsEnum() != AccessType.ACCESS_TYPE_PAR)
                return;

			int offset = access.getOffset();
			int size = access.getSize();
            Encoding encoding = ((AccessSpecifierImpl)access).getEncodingAsEnum();
            buffer.setWriteCursor(offset);

            FileCoder coder = FileCoder.getCoder();
            coder.writeFile(node, buffer, size, encoding, device);
        }
    }

	/**
	 * Builds the RP file as an 18-byte header, then the execution sequence, then the XDATA block.
	 * For each microblock in execution order the sequence gets its flagged id and input numbers
	 * and XDATA gets its raw bytes, until the terminal microblock is met. For three blocks with
	 * two inputs each, the sequence is 3*(2+4)+2 = 20 bytes with the end marker, so XDATA starts
	 * at offset 38.
	 */
	private byte[] makeRPDefinition(CoreNode equipment) throws CJException
	{
        try
		{
            ByteArrayOutputStream sequenceByteStream = new ByteArrayOutputStream();
            DataOutputStream sequenceDataStream = new DataOutputStream(sequenceByteStream);

            ByteArrayOutputStream xdataByteStream = new ByteArrayOutputStream();
            DataOutputStream xdataDataStream = new DataOutputStream(xdataByteStream);

            List executionOrder = GcpWalker.getExecutionOrder(equipment);
            int i = 0;

            for (i = 0; i < executionOrder.size(); i++)
            {
                CoreNode ref = (CoreNode)executionOrder.get(i);
                CoreNode cbDecl = ref.getCoreNodeAttribute(CoreNode.TARGET);
                // Reaching the terminal microblock also drops every block after it, and is logged
                // as an RP_DEFINITION_WARNING rather than failing the build.
                if (!cbDecl.getReferenceName().equals(terminalMicroblock))
                {
                    writeMbid(cbDecl, sequenceDataStream);
                    writeInputList(cbDecl, sequenceDataStream);
                    writeXdata(cbDecl, xdataDataStream);
                }
                else
                {
                    if (trace.general) trace.error("WARNING: sequence terminating on " + terminalMicroblock);
                    ErrorManager.logError(ErrorNumber.RP_DEFINITION_WARNING, "WARNING: sequence terminating on " + terminalMicroblock);
                    break;
                }
            }

            executionOrder = null;
            sequenceDataStream.writeShort(-1);	/* Execution sequence end marker */

            // The header is a 2-byte version plus four 4-byte fields, 2+4*4 = 18 bytes, which is
            // why the sequence starts at offset 18.
            int headerSize = 18;
            int sequenceOffset = headerSize;
            int sequenceSize = sequenceDataStream.size();
            int xdataOffset = sequenceOffset + sequenceSize;
            int xdataSize = xdataDataStream.size();

			int totalSize = xdataOffset + xdataSize;
            ByteArrayOutputStream rpdefByteStream = new ByteArrayOutputStream(totalSize);
            DataOutputStream rpdefDataStream = new DataOutputStream(rpdefByteStream);

            rpdefDataStream.writeShort(1); 				/* File format version number */
            rpdefDataStream.writeInt(sequenceSize); 	/* Execution sequence length */
            rpdefDataStream.writeInt(sequenceOffset); 	/* Execution sequence offset */
            rpdefDataStream.writeInt(xdataSize); 		/* XDATA length */
            rpdefDataStream.writeInt(xdataOffset); 		/* XDATA offset */

            sequenceByteStream.writeTo(rpdefByteStream);
            xdataByteStream.writeTo(rpdefByteStream);

            return rpdefByteStream.toByteArray();
        }
		catch(CJException e)
		{
            e.addInfo("makeRPDef had a problem with:" + equipment);
            throw e;
        }
        catch(IOException e)
		{
            throw new CJException("makeRPDef had an IO problem " + e + " with: " + equipment);

        }
    }

	/**
	 * When the id lookup returns -1 or fails with NOT_MPX_MICROBLOCK nothing is written here,
	 * though the block's inputs and XDATA are still written by the caller; any other failure
	 * aborts the RP build. An id of 5 is written as 0x8005.
	 */
	private void writeMbid(CoreNode cbDecl, DataOutputStream data) throws CJException, IOException
	{
        try
		{
            int mbID = getMbid(cbDecl);
            if (mbID == -1) return;

            data.writeShort(mbID | 0x8000);			/* set MSB to flag as microblock */
        }
		catch(CJException ex)
		{
            /* skip it! */
            if (ex.getErrorNumber() == ErrorNumber.NOT_MPX_MICROBLOCK)
                return;
            throw ex;
        }
    }

    /**
     * Looks up the integer product property "mbid." plus the definition's exec value, so exec
     * "foo" is read from mbid.foo. A definition without exec under a parent named cbs returns -1;
     * any other missing node throws NOT_MPX_MICROBLOCK, and an exec with no configured id throws
     * UNKNOWN_MICROBLOCK.
     */
    public static int getMbid(CoreNode cbDecl) throws MpxException
	{
        CoreNode cbDef = null;
        int mbID;
        String mbExecName;
        try
		{
            cbDef = cbDecl.getCoreNodeAttribute(CoreNode.DEFINITION);
            mbExecName = cbDef.getChild("exec").getValueString();
        }
		catch(CoreNotFoundException e)
		{
            // Common microblocks under "cbs" without an exec are skipped.
			if (cbDef != null && cbDef.getParent().getReferenceName().equals("cbs"))
                return -1;
            else
			{
                String msg = "Cannot determine \"exec\" mbID for " + cbDecl;
                if (trace.general) trace.error(msg);
				throw new MpxException(msg, ErrorNumber.NOT_MPX_MICROBLOCK);
            }
        }

		mbID = CJProduct.getIntProperty("mbid." + mbExecName, -1);
        if (mbID == -1)
		{
            String msg = "mbid for " + mbExecName + " not found";
            if (trace.general) trace.error(msg);
			throw new MpxException(msg, ErrorNumber.UNKNOWN_MICROBLOCK);
        }

        return mbID;
    }

	/**
	 * Node types 3 and 27 are resolved through their definition; only type 28 is classified, by
	 * its parent: a type-200 parent gives PRIVATE, parent cbs gives EXECB with an exec child or
	 * COMMON without, bacnet under modeled gives MODELED, and cmnet gives CMNET. Any other type-28
	 * parent falls through to the default and throws, as does any other node type.
	 */
	public static MblockClassification getMblockClassification(CoreNode node) throws CJException
	{
		switch(node.getNodeType())
		{
			case 3:
				return getMblockClassification(node.getCoreNodeAttribute(CoreNode.DEFINITION));
			case 27:
				return getMblockClassification(node.getCoreNodeAttribute(CoreNode.DEFINITION));
			case 28:
				CoreNode parent = node.getParent();
				if (parent.getNodeType() == 200)
				{
				    return MblockClassification.MBLOCK_PRIVATE;
				}
				String parentRef = parent.getReferenceName();
				if (parentRef.equals("cbs"))
				{
				    if (node.hasChild("exec"))
				    {
				        return MblockClassification.MBLOCK_EXECB;
				    }
				    else
				    {
				        return MblockClassification.MBLOCK_COMMON;
				    }
				}
				if (parentRef.equals("bacnet") && parent.getParent().getReferenceName().equals("modeled"))
				{
				    return MblockClassification.MBLOCK_MODELED;
				}
				if (parentRef.equals("cmnet"))
				{
				    return MblockClassification.MBLOCK_CMNET;
				}
				// fall thru
			default:
				throw new CJException("Unknown microblock classification for " + node);
		}
	}

	/**
	 * Inputs are a comma-separated list of integers, each written as a 16-bit value, so "3,7" adds
	 * 0x0003 then 0x0007; a block with no inputs child writes nothing. A token that is not an
	 * integer aborts with UNKNOWN_SYSTEM_ERROR.
	 */
	private void writeInputList(CoreNode cbDecl, DataOutputStream data) throws CJException
	{
        String string;
        try
		{
            string = cbDecl.getChild("inputs").getValueString();
        }
		catch(CoreNotFoundException e)
		{
            return;     // no inputs
        }

        StringTokenizer tokens = new StringTokenizer(string, ",");
        while (tokens.hasMoreTokens())
		{
            try
			{
                int input = Integer.parseInt(tokens.nextToken());
                data.writeShort(input);
            }
			catch(NoSuchElementException e)
			{
                abort("tokenizer error with input list: " + cbDecl + " inputs=" + string);
            }
			catch(NumberFormatException e)
			{
                abort("number format error with input list: " + cbDecl + " inputs=" + string);
            }
			catch(IOException e)
			{
                abort("write error with input list: " + cbDecl + " inputs=" + string);
            }
        }
    }

	/**
	 * The xdata string is converted with CoreOctetStringNode.stringToByteArray and copied byte for
	 * byte into the XDATA stream; a block with no xdata child writes nothing.
	 */
	private void writeXdata(CoreNode cbDecl, DataOutputStream data) throws CJException, IOException
	{
        String string;
        try
		{
            string = cbDecl.getChild("xdata").getValueString();
        }
		catch(CoreNotFoundException e)
		{
            return;     // no xdata
        }

        try
		{
            byte[] bytes = CoreOctetStringNode.stringToByteArray(string);

            // A single 0 byte is treated as uninitialized and not sent to the device.

            if (bytes.length == 1 && bytes[0] == 0)
                return;

            for (int i = 0; i < bytes.length; i++)
                data.writeByte(bytes[i]);

        }
		catch(NumberFormatException e)
		{
            abort("number format error with xdata: " + string + " for " + cbDecl);
        }
    }

	/**
	 * With no control programs written, status 0 or 2 counts as ready; otherwise only 0 does.
	 */
	private boolean isReady(int status, int count)
	{
		if (count == 0)
			return status == 0 || status == 2;
		return status == 0;
	}

	/**
	 * Status 4 ends the retry polling in waitOnReadyState early, after which isReady decides the
	 * outcome.
	 */
	private boolean isAbort(int status)
	{
		return status == 4;
	}

	/**
	 * Two polling modes chosen by the driver's warmstart_poll_timeout. Without one, it waits for
	 * the module to answer, then polls once a second up to generalTimeout/1000 times (30 with the
	 * 30000 default) until ready or status 4. With one, it polls each second until the timer
	 * expires: 0 returns, 64 keeps waiting, no response clears the dead list, and any other status
	 * throws at once whatever the count. After expiry one last read must pass isReady.
	 */
	private void waitOnReadyState(String dev, CoreNode device, int count) throws CJException
	{
        int timeout = getWarmstartPollTimeout(device);
        if (timeout == -1)
        {
            waitOnModule(dev);

            int status = checkSystemStatus(device, true);
            int reTry = 0;

            while (!isReady(status, count) && !isAbort(status) && reTry < (generalTimeout.getValue() / 1000))
            {
                try { Thread.sleep(1000); } catch(InterruptedException e){};
                status = checkSystemStatus(device, true);
                if (trace.verbose) trace.info("Wait status: " + status + " Retry #:" + reTry);
                reTry++;
            }

            if (!isReady(status, count))
                throw new MpxException("Check Module Status. System status is not operational as expected.  Try adjusting property <" + generalTimeout +
                        "> ", ErrorNumber.DOWNLOAD_CP_FAILED);
        }
        else
        {
            CJTimer pollTimer = new CJTimer(timeout);
            while (!pollTimer.expired())
            {
                try
	            {
                    int status = checkSystemStatus(device, true);
                    if (trace.verbose) trace.info("Wait status: " + status + " poll time remaining:" + pollTimer.remaining());
                    if (status == 0)
                        return;
                    if (status != 64)
                        throw new MpxException("Check Module Status. System status is not operational as expected. ", ErrorNumber.DOWNLOAD_CP_FAILED);
	            }
	            catch (CommNoResponseException ex)
	            {
	                clearDead();
	            }
                try { Thread.sleep(1000); } catch(InterruptedException e){};
            }

            int status = checkSystemStatus(device, true);
            if (!isReady(status, count))
                throw new MpxException("Check Module Status. System status is not operational as expected. ", ErrorNumber.DOWNLOAD_CP_FAILED);
        }
    }

	/**
	 * Waits on object "8:-1", property 112, under the general timeout.
	 */
	private void waitOnModule(String dev) throws CJException
	{
        waitOnModule(dev, "8:-1", 112, generalTimeout);
    }
	/**
	 * Repeats one property read until it answers, sleeping 2 s after each no-response and clearing
	 * the dead list before the next try. Tries are the tuning value divided by 7000, at least 2:
	 * 30000 gives 4, 60000 gives 8, 120000 gives 17. Only CommNoResponseException is retried;
	 * other failures propagate at once, and running out of tries logs DOWNLOAD_FAILED and throws
	 * NO_RESPONSE.
	 */
	private void waitOnModule(String devid, String objid, int propid, TuningProperty type) throws CJException
	{
		BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, propid, -1, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NOLOGERROR, CJServiceRequest.PRIORITY_NORMAL, container, null);

        if (trace.general) trace.info("Waiting on module");
        int totalTrys = type.getValue() / 7000;
        if (totalTrys <= 0)
            totalTrys = 2;

		int mytrys = 0;
		while(mytrys++ < totalTrys)
		{
			try
			{
				commService.doSyncServiceRequest(request, doSyncTimeout);
				return;
			}
			catch(CommNoResponseException e)
			{
				// The failed result is cleared so the same request object can be sent again.
				request.setResultFailure(null);
				clearDead();
				try { Thread.sleep(2000); } catch(InterruptedException ie){};
			}
		}

		String msg = "Device failed to respond in specified wait time. (" + devid + "). Try adjusting property <" + type +
				"> to wait longer.";
		ErrorManager.logError(ErrorNumber.DOWNLOAD_FAILED, msg);
		throw new MpxException(msg, ErrorNumber.NO_RESPONSE);
	}

	/**
	 * Reads property 42 of the file object and decodes it as an unsigned integer; any request
	 * failure becomes NO_RESPONSE.
	 */
	private int getFileSize(String devid, String objid) throws CJException
	{
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, 42, -1, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);

        try
		{
			commService.doSyncServiceRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
			throw new MpxException("Request to get file size of file " + objid + " failed. " + e.getMessage(),
                    ErrorNumber.NO_RESPONSE);
		}

        ASNBuffer buffer = (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
        int nvalue = buffer.decodeUnsigned(-1);
        return nvalue;
	}

    /**
     * Compares the absolute difference with the tolerance: database 1000 and device 990 with
     * tolerance 16 gives 10 <= 16, so true.
     */
    public boolean isFileSizeEqual(CoreNode node, int fileNumber, int sizeInDb, int tolerance) throws CJException
    {
        String objid = "FILE:" + fileNumber;
        String deviceId = getDeviceId(node);

        int sizeInDevice = getFileSize(deviceId, objid);
        int diff = sizeInDb - sizeInDevice;
        if (diff < 0) diff = -diff;
        return diff <= tolerance;
    }

	/**
	 * Only a BACnetClientService can clear its dead list; with any other service the call just
	 * traces an error.
	 */
	private void clearDead()
	{
		if (commService instanceof BACnetClientService)
		{
			((BACnetClientService)commService).clearAllDead();
		}
		else
		{
			if (trace.general) trace.error("Can't clear Undead list for WaitOnModule.  What to do??");
		}
	}

/*----------------------------------------------------------------------------
 * Directory utilities
 *--------------------------------------------------------------------------*/
    private File openMpxFile(String path, String fileName) throws FileNotFoundException
	{
		// Files are resolved as <system directory>/<path>/<fileName>; a missing file throws
		// FileNotFoundException naming both parts.
		String pathFileName = path + File.separator + fileName;
		File file = new File(Core.getSystemDirectory(), pathFileName);
		if (!file.exists())
		{
			throw new FileNotFoundException("Can't find \"" + pathFileName +
					"\" in directory " + Core.getSystemDirectory());
		}
		return file;
	}

	/**
	 * Writes 0 to property 42 of the file object, waits for that property to answer within the
	 * given tuning timeout, then reads it back; anything but 0 means the flash did not erase and
	 * raises DOWNLOAD_MEMORY_FAILED. The boot and main paths call this between the first cold
	 * start and the image write.
	 */
	private void prepareFileForDownload(String devid, String objid, TuningProperty timeoutObject) throws CJException
	{
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, 42, -1, -1);
        ASNBuffer fileSizeBuffer = new ASNBuffer(10);
        fileSizeBuffer.encodeUnsigned(-1, 0);
        container.setBuffer(fileSizeBuffer);

        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
		try
		{
			commService.doSyncServiceRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
            e.addInfo("Failed to reset file size for " + devid + " " + objid);
            throw e;
		}

		waitOnModule(devid, objid, 42, timeoutObject);
		int result = getFileSize(devid, objid);

		if (result != 0)
			throw new MpxException("prepareForFileDownload failed to reset the file size,  Flash memory didn't erase successfully",
                    ErrorNumber.DOWNLOAD_MEMORY_FAILED);
	}

	/**
	 * Reads the revision from the device's own object, without the retry-through-restart that the
	 * private overload adds.
	 */
	public String getMpxFirmwareRevision(String devid) throws CJException
	{
		return getMpxFirmwareRevisionHelper(devid, devid);
	}

	/**
	 * First reads through object "8:-1"; if that fails it clears the dead list, cold starts the
	 * module with "FORMAT" and reads once more through the device's own object id, letting a
	 * second failure propagate.
	 */
	private String getMpxFirmwareRevision(CoreNode device, Results.NodeResults nr) throws CJException
	{
		String version;
		String devid = getDeviceId(device);

        setStatus("Get Firmware Revision for device \"" + nr.getDisplayPath() + "\"");
        try
		{
			version = getMpxFirmwareRevisionHelper(devid, "8:-1");
		}
		catch (CJException ex)
		{
			clearDead();
			try
			{
				coldStartModule(device, "FORMAT");
			}
			catch(CJException e)
			{
				e.addInfo("Failure to restart module while preparing to read firmware revision.");
				throw e;
			}

			version = getMpxFirmwareRevisionHelper(devid, devid);
		}

		return version;
	}

	/**
	 * Reads property 44 as a character string and trims surrounding whitespace before
	 * getVersionByType splits it into tokens.
	 */
	private String getMpxFirmwareRevisionHelper(String devid, String objid) throws CJException
	{
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, 44, -1, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NOLOGERROR, CJServiceRequest.PRIORITY_NORMAL, container, null);

        try
		{
			commService.doSyncServiceRequest(request, doSyncTimeout);
		}
		catch(CJException e)
		{
            e.addInfo("Failed to get firmware revision for " + devid);
			throw e;
		}

        ASNBuffer buffer = (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
        String versionString = buffer.decodeCharacterString(-1);
		return versionString.trim();
	}


	/**
	 * Returns object ids as Integers; failures of the whole-array read other than BACnetException
	 * are rethrown with the device id added.
	 */
	public List getObjectList(String devid) throws CJException
	{
		ASNBuffer buffer = null;
		try
		{
			buffer = getObjectListHelper(devid, -1);
		}
		catch(CJException e)
		{
			if(!(e instanceof BACnetException))
			{
				e.addInfo("Failed to get Object list for " + devid);
				throw e;
			}
		}

		// A BACnetException on the whole-list read falls back to reading by index. Index 0 holds
		// the count, and items 1..size are read one by one.
		if(buffer == null)
		{
			buffer = getObjectListHelper(devid, 0);
			int size = decodeSize(buffer);
			List objectlist = new ArrayList();

			for(int i=1; i<=size; i++)
			{
				buffer = getObjectListHelper(devid, i);
				int objectId = buffer.decodeObjectId(-1);
				objectlist.add(new Integer(objectId));
			}

			return objectlist;
		}

		List objectlist = new ArrayList();
		// The whole-array reply is decoded one object id at a time until closing tag 3 ends the
		// list.
		while(!buffer.isClose(3))
		{
			int objectId = buffer.decodeObjectId(-1);
			objectlist.add(new Integer(objectId));
		}

		return objectlist;
	}

	/**
	 * Interprets the count read at index 0: a NULL value gives 0, an enumerated or unsigned value
	 * is decoded, and any other tag gives 0, so the indexed loop then reads nothing.
	 */
	private int decodeSize(ASNBuffer buffer) throws CJException
	{
		int context = -1;

		if(buffer.isTagType((byte)BACnet.DATATYPE_NULL))
		{
			buffer.decodeNull(context);
			return 0;
		}
		else if((context == -1) && buffer.isTagType((byte)BACnet.DATATYPE_ENUM))
			return buffer.decodeEnumerated(context);
		else if(((context != -1) && buffer.isContext(context)) ||
		         (context == -1 && buffer.isTagType((byte)BACnet.DATATYPE_UNS)))
			return buffer.decodeUnsigned(context);
		else
			return 0;
	}

	/**
	 * Reads property 76 of the device object at the given array index, -1 meaning the whole array;
	 * failures gain the index.
	 */
	private ASNBuffer getObjectListHelper(String devid, int index) throws CJException
	{
		BACnetPropertyContainer container = new BACnetPropertyContainer(devid, devid, 76, index, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);

        try
		{
			commService.doSyncServiceRequest(request, doSyncTimeout);
            return (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
		}
		catch(CJException e)
		{
			e.addInfo("Index = " + index);
			throw e;
		}
	}

    /**
     * Synchronizes the module clock using the site's time zone and DST flag. A missing site leaves
     * the zone null and DST off, and a failed request is traced and logged as a fault rather than
     * thrown, so the memory download still finishes.
     */
    public void setTime(CoreNode device)
    {
        // set time if possible
        TimeZone timezone = null;
        boolean usesDaylightSavings = false;
        try
        {
            CoreNode site = device.findMySite();
            timezone = TimeSyncService.getTimeZoneForSite(site);
            usesDaylightSavings = TimeSyncService.getUseDSTForSite(site);
            if (trace.detail) trace.info("site =" + site + ", timezone = " + timezone +
                                          " UsesDST=" + usesDaylightSavings);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general) trace.error("Data integrity error, should always have a site node.");
        }

        BACnetTimeSyncContainer container = new BACnetTimeSyncContainer(((CoreHWDevice)device).getDeviceId(false),
                                                                         timezone, usesDaylightSavings);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION, CJServiceRequest.PRIORITY_NORMAL,
                                                                 container, null);
        try
        {
            commService.doSyncServiceRequest(request, doSyncTimeout);
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.error("Could not set time on module: " + device, e);

            CJProduct.logFault("Could not set time on module " + device, e);
        }
    }

    private static CJService getDownloadService()
    {
		return downloadService;
    }

	/**
	 * Static, so the service set here receives status from every instance, including downloads
	 * already in progress.
	 */
	public static void setDownloadService(CJService service)
	{
		downloadService = service;
	}

    /**
     * Last main status message; addStatusDetail appends its detail to it, giving text such as the
     * boot download message followed by ".  Percent complete 40.96%".
     */
    private String statusBase = "";
	private void setStatus(String msg)
	{
        statusBase = msg;
        if (getDownloadService() != null)
            getDownloadService().setStatus(msg);
        if (trace.detail) trace.info(msg);
	}

    private void addStatusDetail(String detailMsg)
    {
        if (getDownloadService() != null)
            getDownloadService().setStatus(statusBase + ".  " + detailMsg);
    }

    /**
     * Every device passed here must be a CoreHWDevice; the id string it returns is what every
     * BACnet container in this class is built with.
     */
    private String getDeviceId(CoreNode device)
    {
        return ((CoreHWDevice)device).getDeviceId(false);
    }

	/**
	 * Traces the message and always throws it as an UNKNOWN_SYSTEM_ERROR MpxException.
	 */
	private void abort(String s) throws CJException
	{
		if (trace.general) trace.error(s);
		throw new MpxException(s, ErrorNumber.UNKNOWN_SYSTEM_ERROR);
	}

	/**
	 * Passed to the signed zip reader for bacview archives; missing or mismatched signatures throw
	 * SecurityException, which downloadBacviewScreenFile's inner catch turns into a CJException.
	 */
	private class DownloadSignedZipInteraction implements SignedZipStreamInputterInteraction
	{
		public void noSignaturesFound()
		{
			throw new SecurityException("Screen file is not signed");
		}

		public void signatureMismatch(String entryName)
		{
			throw new SecurityException("Signature does not match for screen file entry \"" + entryName + "\"");
		}

		// A missing or mismatched signature throws above, so an archive read to the end is valid.
		public boolean isValid()
		{
			return true;
		}

		public List<String> getFailedSignatures()
		{
			return new ArrayList<String>();
		}
	}
}
