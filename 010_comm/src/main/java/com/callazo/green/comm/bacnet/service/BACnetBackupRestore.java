/*
 * Runs backup and restore of a BACnet device's configuration files through a shared service, with
 * each file stored locally as a text file named file<instance>.backupdata. backup clears the
 * target directory, asks the device to begin, waits until its backup state allows copying, then
 * reads every configuration file listed on the device through readAndSaveFile. restore reads those
 * text files back and writes them to the device's file objects, creating missing objects and
 * clearing sizes that differ. Both flows poll the device's backup-and-restore state through
 * waitOnModuleReadyOrTimeout and checkBackupRestoreStatus. A static abort flag, shared by every
 * instance, lets another thread stop a running transfer between files or chunks.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.FileHelper;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class BACnetBackupRestore
{
	private static final CJTrace trace = new CJTrace(BACnetBackupRestore.class);
	Service service;
	/**
	 * Static, so the constructor's reset and abort() affect every instance; restore also sets it
	 * on failure, and it then stays set until the next instance is constructed.
	 */
	private static boolean abort;
	private static int backupTimeout = CJProduct.getIntProperty("bacnet.backup.dosync_timeout", 36000000);
	/**
	 * One tuning parameter, built from the bacnet.backup.dosync_timeout product property, is
	 * passed to every device call made by this class.
	 */
	private static TuningParameter doSync = new TuningParameter("backup_dosync", backupTimeout);

	public BACnetBackupRestore(Service service)
	{
		this.service = service;
		abort = false;
	}
	
	public void prepareDestinationDirectory(File backupTo) throws BackupRestoreException
	{
		// Any existing directory is deleted with its contents and then recreated, so a backup
		// never mixes its files with those of an earlier run.
		if (backupTo.exists())
		{
			FileHelper.deleteDirectory(backupTo);
			if (backupTo.exists())
				throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Could not delete existing directory " + backupTo, null, null);
		}
		if (!backupTo.mkdir())
			throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Could not create directory " + backupTo, null, null);
	}
	
	public void backup(String deviceId, File backupTo, String password) throws BackupRestoreException, IOException
	{
		int backupPreparationTimeout = 0;
		BackupState status = BackupState.IDLE;
		prepareDestinationDirectory(backupTo);
		try
		{

			// 339 = backup preparation time
			backupPreparationTimeout = readPreparationTimeout(deviceId, 339);

			BACnetServiceUtility.reinitializeDevice(service, doSync, deviceId, 2, password, 5000);

			status = waitOnModuleReadyOrTimeout(backupPreparationTimeout, deviceId);

			if (trace.detail)
				trace.info("Status of backup: " + status);
			// UNKNOWN is accepted as ready because checkBackupRestoreStatus returns it when the
			// state cannot be read.
			if (status != BackupState.PERFORMING_A_BACKUP && status != BackupState.UNKNOWN)
				throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Device is not ready for backup in requested amount of time.  Aborting Backup. ", null, null);
			
			// 154 = configuration files; index 0 holds the count
			ASNBuffer countBuffer = BACnetServiceUtility.readProperty(service, doSync, deviceId, deviceId, (short) BACnet.PROPID_CONFIGURATION_FILES, 0);
			int numConfig = countBuffer.decodeUnsigned(-1);
			// Entries run from 1 to the count read at index 0, so a count of 3 reads indices 1, 2
			// and 3.
			for (int i = 1; i <= numConfig; i++)
			{
				ASNBuffer configBuffer = BACnetServiceUtility.readProperty(service, doSync, deviceId, deviceId, (short) BACnet.PROPID_CONFIGURATION_FILES, i);
				int objid = configBuffer.decodeObjectId(-1);
				// A max APDU of -1 makes stream files read in a single chunk the size of the whole
				// file.
				readAndSaveFile(deviceId, BACnet.intToString(objid), backupTo, -1);
				// Called for its side effect: a failure state on the device throws CommException,
				// which ends the loop.
				status = checkBackupRestoreStatus(deviceId);
			}
		}
		catch (CommException e)
		{
			throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Error on backup for " + deviceId + ": " + e.getMessage(), e, null);
		}
		catch (CJException ex)
		{
			throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Error on backup for " + deviceId + ": " + ex.getMessage(), ex, null);
		}
		finally 
		{
			try
			{
				// Sent in finally, so it runs after success and failure alike; its own errors are
				// swallowed so they cannot hide the original exception.
				BACnetServiceUtility.reinitializeDevice(service, doSync, deviceId, 3, password, 0);
			}
			catch (CJException e)
			{
				
			}
		}

	}

	public void restore(String deviceId, File restoreFrom, String password) throws BackupRestoreException, IOException
	{
		boolean needAbort = false;
		int restorePreparationTimeout = 0;
		int completionTimeout = 0;
		BackupState status = BackupState.UNKNOWN;
		BACnet.stringToInt(deviceId);
		int objid;	
		if (!restoreFrom.exists())
			throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Directory " + restoreFrom + " does not exist.", null, null);
		BufferedReader reader = null;
		try
		{
			// 341 = restore preparation time, 340 = restore completion time
			restorePreparationTimeout = readPreparationTimeout(deviceId, 341);
			completionTimeout = readPreparationTimeout(deviceId, 340);

			// Attempt to start the restore process.
			BACnetServiceUtility.reinitializeDevice(service, doSync, deviceId, 4, password, 5000);
			// Set only once the start request has succeeded, so finally knows whether to send the
			// abort state 6 or the completion state 5; if that request throws, the flag is still
			// false and state 5 is sent.
			needAbort = true;
		
			//read the restore backupdata files
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".backupdata");
				}
			};
			// listFiles gives no guaranteed order, so files are restored in whatever order the
			// platform returns.
			File[] fileList = restoreFrom.listFiles(filter);
			
			status = waitOnModuleReadyOrTimeout(restorePreparationTimeout, deviceId);
			
			if (trace.detail)
				trace.info("Status of restore: " + status);
			if (status != BackupState.PERFORMING_A_RESTORE && status != BackupState.UNKNOWN)
				throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Device did not reset to the 'performing a restore' state in the required time. Aborting restore.", null, null);
			for (int i = 0; i < fileList.length; i++)
			{
				// Checked once per file, before the file is opened, so an abort takes effect
				// between files.
				if (abort)
					throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Restore aborted by user", null, null);
				File restoreFile = fileList[i];
				reader = new BufferedReader(new FileReader(restoreFile));

				// Assume backupdata filename is set to "file" + instance.backupdata
				String filename = restoreFile.getName();

				// Strip off the "file" prefix to get the instance
				String instanceText = filename.substring(4, filename.indexOf("."));
				int instance = Integer.parseInt(instanceText);
				// 10 = file object type
				objid = BACnet.makeObjid(BACnet.OBJTYPE_FILE, instance);

				String objectId = BACnet.intToString(objid);

				//read the file size
				String sizeStr = reader.readLine();
				// The first line of every backup file holds the size recorded at backup time.
				int restoreSize = Integer.parseInt(sizeStr);
	
				int fileSize = 0;
				try
				{				
					// 42 = file size
					ASNBuffer sizeBuffer = BACnetServiceUtility.readProperty(service, doSync, deviceId, objectId, (short) BACnet.PROPID_FILE_SIZE, -1);
					fileSize = sizeBuffer.decodeUnsigned(-1);
				}
				catch(CommException e)
				{

					// If we have a 4003 that means the object doesn't exist - create it here
					if ( e.getErrorNumber() == ErrorNumber.UNKNOWN_OBJECT )
					{
						// A created object leaves fileSize at 0, so the size reset below is
						// skipped for it.
						BACnetServiceUtility.createObject(service, doSync, deviceId, 10, instance);
					}
					else
					{
						throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Restore not supported because configuration files don't exist reader module.  They are expected to exist", e, null);
					}				
				}

				// For example, a device size of 800 against a saved 750 first writes 0; a matching
				// size or a size of 0 skips the write.
				if ( fileSize != 0 && restoreSize != fileSize)
				{
					// Set the file size to zero before writing data of a different size.
					ASNBuffer writeBuffer = new ASNBuffer(10);
					writeBuffer.encodeUnsigned(-1,0); 
					BACnetServiceUtility.writeProperty(service, doSync, deviceId, objectId, BACnet.PROPID_FILE_SIZE, -1, -1, writeBuffer);
				}

				// 41 = file access method
				ASNBuffer methodBuffer = BACnetServiceUtility.readProperty(service, doSync, deviceId, objectId, (short) BACnet.PROPID_FILE_ACCESS_METHOD, -1);
				int method = methodBuffer.decodeEnumerated(-1);

				// Access method 0 is record access and is written record by record; any other
				// value takes the stream path.
				if (method == 0)
				{

					ASNBuffer recordBuffer = new ASNBuffer(540);

					int j = 0;
					while (true)
					{
						String line = reader.readLine();
						if (line == null)
							break;
						byte[] bytes =  CJIO.stringToByteArray(line);
						int numRead = bytes.length;
						recordBuffer.resetWritePointers(0,0);
						recordBuffer.encodeOctetString(-1, bytes, numRead);
						// Each saved line becomes one record, numbered from 0 in file order.
						BACnetServiceUtility.writeAtomicRecordFile(service, doSync, deviceId, objectId, j, 1, recordBuffer);
						j++;
					}
					reader.close();
				}
				else
				{
					int j = 0;

					ASNBuffer streamBuffer = new ASNBuffer(540);

					while (true)
					{
						String line = reader.readLine();
						if (line == null)
							break;
						byte[] bytes = CJIO.stringToByteArray(line);
						int numRead = bytes.length;
						streamBuffer.resetWritePointers(0,0);
						streamBuffer.writeBytes_fast(bytes, 0, numRead);
						BACnetServiceUtility.writeAtomicStreamFile(service, doSync, deviceId, objectId, j, streamBuffer);
						// Stream writes use byte offsets, so j advances by each line's byte
						// length, not by one.
						j += numRead;
					}
					reader.close();
				}
			}
			// Reached only after every file is written; finally then sends state 5 with
			// completionTimeout, which is in seconds, converted to milliseconds.
			needAbort = false; //we got through this (mostly) unscathed
		}
		catch (CJException e)
		{
			// Setting the shared flag also stops any other transfer still running through this
			// class.
			abort = true;
			throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Restore failed for " + deviceId + ": " + e.getMessage(), e, null);
		}
		
		finally
		{
			// Closes the reader of the file being processed when an exception left it open.
			if (reader != null)
				reader.close();

			try
			{
				if (needAbort)
				{
					BACnetServiceUtility.reinitializeDevice(service, doSync, deviceId, 6, password, 0);
				}
				else
				{
					BACnetServiceUtility.reinitializeDevice(service, doSync, deviceId, 5, password, completionTimeout * 1000);
				}
			}
			catch (CJException e) {
				throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Could not end restore properly for " + deviceId + ": " + e.getMessage(), e, null);
			}
		}
	}

	/**
	 * Callable from any thread; the running backup or restore checks the flag after each chunk or
	 * before each file and then throws.
	 */
	public static void abort() 
	{
		abort = true;
	}

	public void readAndSaveFile(String deviceId, String objectId, File backupTo, int maxAPDU) throws CJException, IOException, BackupRestoreException
	{
		PrintWriter out = null;
		// For example, a max APDU of 480 gives 450-byte stream reads; a negative value is replaced
		// below by the file size.
		int streamChunk = maxAPDU - 30;
		// 41 = file access method, 42 = file size
		ASNBuffer propertyBuffer = BACnetServiceUtility.readProperty(service, doSync, deviceId, objectId, (short) BACnet.PROPID_FILE_ACCESS_METHOD, -1);
		int method = propertyBuffer.decodeEnumerated(-1);
		propertyBuffer = BACnetServiceUtility.readProperty(service, doSync, deviceId, objectId, (short) BACnet.PROPID_FILE_SIZE, -1);
		int fileSize = propertyBuffer.decodeUnsigned(-1);

		// Write the file size
		String filename = "file" + BACnet.getObjidInstance(BACnet.stringToInt(objectId)) + ".backupdata";
		File backupfile = new File(backupTo, filename);
		backupfile.createNewFile();
		out = new PrintWriter(backupfile);

		try
		{
			// The file size comes first, as restore reads it from the first line.
			out.println(fileSize);

			if (method == 0) //record access
			{
				// 141 = record count
				propertyBuffer = BACnetServiceUtility.readProperty(service, doSync, deviceId, objectId, (short) BACnet.PROPID_RECORD_COUNT, -1);
				//  read each atomic record until eof received.
				int recordCount = propertyBuffer.decodeUnsigned(-1);										
				for (int nrec = 0; nrec < recordCount; nrec++)
				{
					propertyBuffer = BACnetServiceUtility.readAtomicRecordFile(service, doSync, deviceId, objectId, nrec, 1);
					//decode atomic record
					boolean endOfFile =  propertyBuffer.decodeBoolean(-1);
					// A context tag 0 here marks the response as the other access form, so it is
					// rejected rather than decoded.
					if (propertyBuffer.isContext(0))
					{
						throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expected stream access");
					}
					propertyBuffer.decodeOpen(1);
					// Skips the start record number and returned record count to reach the
					// record's octet string.
					propertyBuffer.decodeInteger(-1);
					propertyBuffer.decodeUnsigned(-1);
					byte[] data = propertyBuffer.decodeOctetString(-1);
					String dataStr = CJIO.byteArrayToString(data);
					out.println(dataStr);
					if (abort)
						throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Backup aborted by user", null, null);
					if (endOfFile)
						break;
				}
			}
			else //stream access
			{
				//read entire file
				int j = 0;
				if(fileSize == 0)
				{
					// A size of 0 cannot bound the loop, so 9000 bytes are read at most, unless
					// the device reports end of file first.
					fileSize = 9000;		// if filesize = 0, set to 9000
				}
				if (maxAPDU < 0)
				{
					streamChunk = fileSize;
				}
				while (j < fileSize)
				{
					try
					{
						BACnetServiceUtility.StreamContainer container = BACnetServiceUtility.readAtomicStreamFile(service, doSync, deviceId, objectId, j, streamChunk);
						propertyBuffer = container.getBuffer();
						byte[] data = propertyBuffer.getData();
						// Offset advances by the bytes actually returned, which may be fewer than
						// requested.
						j += data.length;
						String dataStr = CJIO.byteArrayToString(data);
						out.println(dataStr);
						if (abort)
							throw new BackupRestoreException(ErrorNumber.UNKNOWN, "Backup aborted by user", null, null);
						if (container.getEndOfFile())
							break;
					}
					catch (BACnetException ex)
					{
						if (trace.on)
							trace.info("Backup of file: " + objectId + " stopped with " + ex.getMessage());
						break;
					}
				}
			}
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}

	/**
	 * Constants are declared in value order, so each ordinal equals its value;
	 * checkBackupRestoreStatus relies on this when indexing values().
	 */
	enum  BackupState {
		IDLE(0, "IDLE"),
		PREPARING_FOR_BACKUP(1,"preparing-for-backup"),
		PREPARING_FOR_RESTORE(2, "preparing-for-restore"),
		PERFORMING_A_BACKUP(3, "performing-a-backup"),
		PERFORMING_A_RESTORE(4, "performing-a-restore"),
		BACKUP_FAILURE(5, "backup-failure"),
		RESTORE_FAILURE(6, "restore-failure"),
		UNKNOWN(7, "UNKNOWN");

		private int value;
		private String name;

		BackupState(int val, String name) {
			this.value = val;
			this.name = name;
		}
	}


	private BackupState waitOnModuleReadyOrTimeout(int timeout, String deviceId) throws CommException
	{
		boolean done = false;
		BackupState status = BackupState.UNKNOWN;
		// obj is local and never notified, so each wait lasts its full length and acts as a sleep
		// between polls.
		final Object obj = new Object();
		CJTimer time = new CJTimer();
		if (timeout == 0)
			timeout = 5;
		synchronized (obj)
		{
			while (!done)
			{
				try
				{
					obj.wait(timeout * 1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// Adds 5 seconds of grace: with a timeout of 30, the first poll comes at 30 s
				// (below 35), the second at 60 s, after which the loop ends whatever the state.
				if (time.elapsed(TimeUnit.SECONDS) >= timeout + 5)
					done = true;
				status  = checkBackupRestoreStatus(deviceId);
				// The loop stops early once the device is in either performing state or its state
				// cannot be read.
				if (status == BackupState.PERFORMING_A_BACKUP || status == BackupState.PERFORMING_A_RESTORE || status == BackupState.UNKNOWN)
					done = true;
			}
		}
		return status;
	}

	private BackupState checkBackupRestoreStatus(String deviceId) throws CommException
	{
		BackupState status = BackupState.IDLE;

		try
		{
			// 338 = backup and restore state
			ASNBuffer buf = BACnetServiceUtility.readProperty(service, doSync, deviceId, deviceId, (short) 338, -1);
			int tmpval = buf.decodeEnumerated(-1);
			// The enumerated value is used directly as an ordinal, for example 3 gives
			// PERFORMING_A_BACKUP.
			status = BackupState.values()[tmpval];
		}
		catch (CJException ex)
		{
			if (trace.on)
				trace.info("Error reading backup status assume IDLE");
			// A read error yields UNKNOWN, not IDLE; callers treat UNKNOWN as ready to proceed.
			status = BackupState.UNKNOWN;
		}
		// Either failure state becomes a CommException, so any poll can end a backup or restore.
		if (status == BackupState.BACKUP_FAILURE || status == BackupState.RESTORE_FAILURE)
			throw new CommException("Backup/Restore status is in failure.", 0);
		return status;
	}

	private int readPreparationTimeout(String deviceId, int propertyId)
	{
		int timeout = 0;
		try
		{
			ASNBuffer buf = BACnetServiceUtility.readProperty(service, doSync, deviceId, deviceId, (short) propertyId, -1);
			timeout = buf.decodeUnsigned(-1);
		}
		catch (CommException ex)
		{
			if (trace.on)
				trace.info("Error reading preparation time - assume 0");
			// Property 339 takes the backup key; any other id, including 340, takes the restore
			// preparation key.
			if (propertyId == 339)
			{
				timeout = CJProduct.getIntProperty("bacnet.backup.preparation.timeout", 0);
			}
			else
			{
				timeout = CJProduct.getIntProperty("bacnet.restore.preparation.timeout", 0);
			}
		}
		catch (CJException e)
		{
			// Errors other than CommException leave the timeout at 0, which
			// waitOnModuleReadyOrTimeout turns into 5 seconds.
			trace.error("Error while trying to read preparation timeout - default = 0: " + e.getMessage(), e);
		}
		return timeout;
	}

}
