package com.callazo.green.comm.bacnet.service;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * This class handles the backups and restores of the configuration files of a BACnet device.
 */
public class BACnetBackupRestore {
    private static final CJTrace  trace = new CJTrace(BACnetBackupRestore.class);
    Service service;

    /**
     * The flag is static and shared by every instance. A new instance clears it, and a failed
     * restore sets it, which stops any other run in progress.
     */
    private static boolean abort;
    /**
     * The default is 10*60*60*1000 = 36,000,000 ms, ten hours, unless bacnet.backup.dosync_timeout
     * overrides it.
     */
    private static int backup_timeout = CJProduct.getIntProperty("bacnet.backup.dosync_timeout", 10*60*60*1000); // 10 hours default
    private static TuningParameter doSync = new TuningParameter("backup_dosync", backup_timeout);
    public BACnetBackupRestore(Service service){
        this.service = service;
        abort = false;
    }

    /**
     * Creates or overwrites destination directory
     * @param backupTo
     * @throws BackupRestoreException
     */
    public void prepareDestinationDirectory(File backupTo) throws BackupRestoreException {
        // If directory exists, delete it
        if(backupTo.exists()){
            // If the delete fails, the check below reports it instead of going on into an old
            // directory.
            FileHelper.deleteDirectory(backupTo);
            if (backupTo.exists()){
                throw new BackupRestoreException(0, "Could not delete existing directory " + backupTo, null, null);
            }
        }

        if (!backupTo.mkdir()){
            throw new BackupRestoreException(0, "Could not create directory " + backupTo, null, null);
        }
    }


    /**
     * Backs up all the configuration files of a device.
     *
     * @param strdevid device object Identifier in String format
     * @param backupTo
     * @param password optional password to send
     * @throws IOException
     */
    public void backup(String strdevid, File backupTo, String password) throws BackupRestoreException, IOException{
        int backup_preparation_timeout = 0;

        BackupState status = BackupState.IDLE;
        prepareDestinationDirectory(backupTo);

        try
        {
            // See if backup needs time to prepare.  We need
            // to get this timeout before we disable communication in the next step
            backup_preparation_timeout = readPreparationTimeout(strdevid, 0x153);

             // Tell device to prepare for backup.  It should stop communication shortly after.
            BACnetServiceUtility.reinitializeDevice(service, doSync,  strdevid, 2, password, 5000);

            // Wait for it the device to be ready or timeout
            if (backup_preparation_timeout > 0)
            {
                status = waitOnModuleReadyOrTimeout(backup_preparation_timeout, strdevid);
                if (trace.detail)
                    trace.info("Status of backup: " + status);
            }

            // Get a list of the configuration files
            ASNBuffer buffer  = BACnetServiceUtility.readProperty(service, doSync, strdevid, strdevid, (short) 154, 0);
            // Array index 0 of property 154 holds the element count; the file identifiers follow
            // at indices 1 to num_config.
            int       num_config = buffer.decodeUnsigned(-1);

            // Save all those files.
            for (int i = 1; i <= num_config; i++){
                // Get the bacnet objectId for the file object
                ASNBuffer buffer1 = BACnetServiceUtility.readProperty(service, doSync, strdevid, strdevid, (short) 154, i);
                int objid = buffer1.decodeObjectId(-1);

                // Read the file from the module, and save the file to backupTo
                readAndSaveFile(strdevid, BACnet.intToString(objid), backupTo, -1);

                // Throws as soon as the device reports a failure state, so the loop does not go on
                // copying.
                status = checkBackupRestoreStatus(strdevid);
            }
        }
        catch (CommException e)
        {
            throw new BackupRestoreException(0, "Error on backup for " + strdevid + ": " + e.getMessage(), e, null);
        }
        catch(CJException ex)
        {
            throw new BackupRestoreException(0, "Error on backup for " + strdevid + ": " + ex.getMessage(), ex, null);
        }
        finally
        {
            try
            {
                BACnetServiceUtility.reinitializeDevice(service, doSync,  strdevid, 3, password, 0);
            } catch (CJException e){
                // Failures while finishing the backup are ignored.
            }
        }
    }

    /**
     * Restore all the configuration files for a module.
     *
     * @param strdevid
     * @param restoreFrom
     * @param password optional password
     */
    public void restore(String strdevid, File restoreFrom, String password)  throws BackupRestoreException, IOException{

        boolean needAbort = false;
        int restore_preparation_timeout = 0;
        int completion_timeout = 0;
        BackupState status = BackupState.IDLE;
        // Parses the id only to fail early on a bad device string; the result is not used.
        BACnet.stringToInt(strdevid);

        if (!restoreFrom.exists()){
            throw new BackupRestoreException(0, "Directory " + restoreFrom + " does not exist.", null, null);
        }
        BufferedReader reader = null;
        try {
            restore_preparation_timeout = readPreparationTimeout(strdevid, 0x155);
            completion_timeout = readPreparationTimeout(strdevid, 0x154);

            // Reinitialize state 4 starts the restore. From here on, the finally block sends 6
            // (abort) unless needAbort was cleared, or 5 (end) on success.
            BACnetServiceUtility.reinitializeDevice(service, doSync, strdevid,  4, password, 5000);
            needAbort = true; // Anything after this will require restore to be aborted in a finally block.

            // Wait for the device to be ready for restore or timeout
            if (restore_preparation_timeout > 0)
                status = waitOnModuleReadyOrTimeout(restore_preparation_timeout, strdevid);

            // Create a filter which only allows files with the extension .backupdata to be processed.
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".backupdata");
                }
            };

            // Get a list of files that end with .backupdata
            File[] filelist = restoreFrom.listFiles(filter);

            // listFiles returns null if the directory cannot be read, which ends in a
            // NullPointerException here.
            for (int i = 0; i < filelist.length; i++){
                if (abort)
                    throw new BackupRestoreException(0, "Restore aborted by user", null, null);

                File restorefile = filelist[i];
                reader = new BufferedReader(new FileReader(restorefile));

                // Get the bacnet identifier from the file name and create the objid string
                String filename = restorefile.getName();
                // File names come from readAndSaveFile as "file<instance>.backupdata", so the
                // instance starts at index 4. For example "file12.backupdata" gives instance 12.
                String strInstance = filename.substring(4, filename.indexOf("."));
                int    instance = Integer.parseInt(strInstance);
                int    objid = BACnet.makeObjid(10, instance);
                String strobjid = BACnet.intToString(objid);

                // The first line of the backup file holds the file size
                String sizeStr = reader.readLine();
                int restoreSize = Integer.parseInt(sizeStr);

                /**
                 * before doing anything, we need to see if the objects exist with this instance.  If
                 * it does not exist then same as if fileSize is 0
                 */
                int fileSize = 0;
                try
                {
                    ASNBuffer buffer1 = BACnetServiceUtility.readProperty(service, doSync, strdevid, strobjid, (short) 42, -1);
                    fileSize = buffer1.decodeUnsigned(-1);
                } catch(CommException e)
                {
                    // Error number 4003 means the object is missing; the file object is then
                    // created and fileSize stays 0. Any other error ends the restore.
                    if (e.getErrorNumber() != 4003)
                    {
                        throw new BackupRestoreException(0, "Restore not supported because configuration files don't exist reader module.  They" +
                        " are expected to exist", e, null);
                    }
                    else
                    {
                        // The module does not contain the object.  Let's create the file object.
                        BACnetServiceUtility.createObject(service, doSync, strdevid, 10, instance);
                    }
                }

                // Check for issues with the filesize. The file must exactly match the
                // filesize unless the filesize is 0 which indicates a file that can grow.
                if (fileSize != 0 && restoreSize != fileSize){
                    // Try to set the file size to 0.
                    ASNBuffer buffer2 = new ASNBuffer(10);
                    buffer2.encodeUnsigned(-1,0);
                    BACnetServiceUtility.writeProperty(service, doSync, strdevid, strobjid, 42, -1, -1, buffer2);
                }


                ASNBuffer buffer1 = BACnetServiceUtility.readProperty(service, doSync, strdevid, strobjid, (short) 41, -1);
                int method =buffer1.decodeEnumerated(-1);

                // Access method 0 is record access; each line of the backup file becomes one
                // record, numbered from 0.
                if (method == 0){   // Record File
                    /**
                     * Each record is written as an OctetString.
                     * A large buffer allows up to 512 bytes worth of record data.
                     */
                    int j = 0;
                    // The 540-byte buffer holds up to 512 bytes of data plus the encoding
                    // overhead.
                    ASNBuffer buffer = new ASNBuffer(540);
                    while (true){
                        String line = reader.readLine();

                        if (line == null){
                            reader.close();
                            break;
                        }

                        byte[] bytes = CJIO.stringToByteArray(line);
                        int numRead = bytes.length;

                        // Write ASN encoding of input buffer
                        buffer.resetWritePointers(0, 0);
                        // Each call overwrites the buffer from the start, so only the current
                        // record is sent.
                        buffer.encodeOctetString(-1,bytes,numRead);

                        // Write data to module
                        BACnetServiceUtility.writeAtomicRecordFile(service, doSync, strdevid, strobjid, j, 1, buffer);
                        j++;
                    }
                }
                else
                {   // Stream File
                    int j = 0;
                    ASNBuffer buffer = new ASNBuffer(540);

                    while (true){
                        String line = reader.readLine();

                        if (line == null){
                            reader.close();
                            break;
                        }

                        byte[] bytes = CJIO.stringToByteArray(line);
                        int numRead = bytes.length;

                        buffer.resetWritePointers(0, 0);
                        buffer.writeBytes_fast(bytes,0,numRead);

                        // Write data to module
                        BACnetServiceUtility.writeAtomicStreamFile(service, doSync, strdevid, strobjid, j, buffer);
                        // The stream position moves forward by the decoded byte count, not by the
                        // line length.
                        j+=numRead;
                    }
                }
            }

            needAbort = false; // Tell finally block to complete the restore normally
            // needAbort is cleared before the final status check, so a failure found there still
            // ends with state 5, not an abort.
            status = checkBackupRestoreStatus(strdevid);
        } catch(CJException e) {
            // What ever happens make sure to abort backup
            // Also if any other restore is going on, we need to abort.
            abort = true;
            throw new BackupRestoreException(0, "Restore failed for " + strdevid + ": " + e.getMessage(),  e, null);
        } finally  {
            if (reader != null){
                // Each reader is also closed at end of file; this covers a failure in the middle
                // of a file. Only the last reader opened is closed here.
                reader.close();
            }

            try {
                if (needAbort)
                    BACnetServiceUtility.reinitializeDevice(service, doSync, strdevid, 6, password, 0);
                else
                    BACnetServiceUtility.reinitializeDevice(service, doSync, strdevid, 5, password, 0);
            } catch (CJException e){
                // An error here takes the place of any exception already thrown in the try block.
                throw new BackupRestoreException(0, "Could not end restore properly for " + strdevid + ": " + e.getMessage(), e, null);
            }
        }
    }

    /**
     * Aborts any backup or configuration restore in progress
     */
    public static void abort()
    {
        abort = true;
    }

    /**
     * Reads a file using either atomic read file or atomic read file streaming and stores it
     * as a text file
     *
     * @param strdevid
     * @param strobjid
     * @param backupTo
     * @throws CJException
     * @throws IOException
     */
    public void readAndSaveFile(String strdevid, String strobjid, File backupTo, int maxAPDU) throws CJException, IOException, BackupRestoreException {
        PrintWriter out = null;
        // With maxAPDU -1 this is -31, but the stream branch then uses the whole file size
        // instead.
        int streamChunk = maxAPDU - 30;

        // Read object method
        ASNBuffer buffer1 = BACnetServiceUtility.readProperty(service, doSync, strdevid, strobjid, (short) 41, -1);
        int method = buffer1.decodeEnumerated(-1);

        // Read object filesize
        buffer1 = BACnetServiceUtility.readProperty(service, doSync, strdevid, strobjid, (short) 42, -1);
        int fileSize = buffer1.decodeUnsigned(-1);

        String filename = "file" + BACnet.getObjidInstance(BACnet.stringToInt(strobjid)) + ".backupdata" ;
        File backupfile = new File(backupTo, filename);
        backupfile.createNewFile();
        out = new PrintWriter(backupfile);

        try {
            // First line of file has filesize written. This will be important when restoring the file
            out.println(fileSize);

            int nrec;
            if (method == 0) {  // Record File

                // Get # of records in file
                buffer1 = BACnetServiceUtility.readProperty(service, doSync, strdevid, strobjid, (short) 141, -1);
                int recordCount = buffer1.decodeUnsigned(-1);

                // Read each record requested
                for (nrec = 0; nrec < recordCount; nrec++) {

                    // Read a single record
                    buffer1 = BACnetServiceUtility.readAtomicRecordFile(service, doSync, strdevid, strobjid, nrec, 1);

                    boolean endOfFile = buffer1.decodeBoolean(-1);
                    // Context 0 in the reply means stream access; a record read expects the record
                    // form, opening tag 1.
                    if (buffer1.isContext(0))
                        throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Expected stream access");
                    else
                        buffer1.decodeOpen(1);

                    // Skip file start record and returned record count
                    buffer1.decodeInteger(-1);
                    buffer1.decodeUnsigned(-1);

                    byte[] data = buffer1.decodeOctetString(-1);
                    String dataStr = CJIO.byteArrayToString(data);

                    out.println(dataStr);

                    if (abort)
                        throw new BackupRestoreException(0, "Backup aborted by user", null, null);

                    // The loop stops early when the device reports end of file, even if fewer
                    // records came back than recordCount.
                    if (endOfFile)
                        break;
                }
            } else {

                int j = 0;
                if (fileSize == 0){
                    // A size of 0 means the file can grow, so reads go on to position 9000 or
                    // until end of file.
                    fileSize = 9000;
                }

                if (maxAPDU < 0 ){
                    streamChunk = fileSize;
                }

                BACnetServiceUtility.StreamContainer sc;

                // Read chunks of the <= maxAPDU
                while (j < fileSize){

                    sc = BACnetServiceUtility.readAtomicStreamFile(service, doSync, strdevid, strobjid, j, streamChunk);

                    buffer1 = sc.getBuffer();
                    byte [] data = buffer1.getData();
                    // The position moves by the bytes actually returned, which may be fewer than
                    // requested.
                    j+=data.length;

                    String dataStr =  CJIO.byteArrayToString(data);
                    out.println(dataStr);

                    if (abort)
                        throw new BackupRestoreException(0, "Backup aborted by user", null, null);

                    if (sc.getEndOfFile())
                        break;
                }
            }
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Backup and  Restore readiness
     */
    enum BackupState
    {
        /**
         * Ordinal order must match the device's enumerated values; checkBackupRestoreStatus
         * indexes values() by the raw number.
         */
        IDLE(0, "IDLE"),
        PREPARING_FOR_BACKUP(1, "preparing-for-backup"),
        PREPARING_FOR_RESTORE(2, "preparing-for-restore"),
        PERFORMING_A_BACKUP(3, "performing-a-backup"),
        PERFORMING_A_RESTORE(4, "performing-a-restore"),
        BACKUP_FAILURE(5, "backup-failure"),
        RESTORE_FAILURE(6, "restore-failure");

        private int value;
        private String name;
        BackupState(int val, String name) {
            this.value = val;
            this.name = name;
        }
    }

    /**
     * Checks to see if module is ready for configuration operations.  It has a timeout aspect, so
     * we do not wait forever.
     *
     * @param timeout
     * @param strdevid
     */
    private BackupState waitOnModuleReadyOrTimeout(int timeout, String strdevid) throws CommException
    {
        boolean done = false;
        BackupState status = BackupState.IDLE;

        Object obj = new Object();
        CJTimer time = new CJTimer();

        synchronized(obj)
        {
            while (!done)
            {
                try
                {
                    // timeout is in seconds. Each wait lasts one timeout, and the loop gives up
                    // after 2×timeout seconds. For example 30 gives waits of 30 s and a 60 s
                    // limit.
                    obj.wait(timeout * 1000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                // The status is polled again after each wait even when the time is up, so the
                // returned state is always the latest one.
                if(time.elapsed(TimeUnit.SECONDS) >= timeout * 2)
                    done = true;

                status = checkBackupRestoreStatus(strdevid);
                if ( status == BackupState.PERFORMING_A_BACKUP || status == BackupState.PERFORMING_A_RESTORE )
                    done = true;
            }
        }
        return status;
    }

    /**
     * We want to check if operations failed because doing so will allow us to gracefully abort
     * operations if necessary.  Otherwise their is no point in blocking to a timeout.
     *
     */
    private BackupState checkBackupRestoreStatus(String strdevid) throws CommException {
        BackupState status = BackupState.IDLE;

        try {
            ASNBuffer buf = BACnetServiceUtility.readProperty(service, doSync,  strdevid, strdevid, (short) 0x152, -1);
            int tmpval = buf.decodeEnumerated(-1);
            // A value above 6 throws ArrayIndexOutOfBoundsException, which is not caught here.
            status = BackupState.values()[tmpval];
        } catch (CJException ex)    {
            if (trace.on)
                trace.info("Error reading backup status assume IDLE");
        }

        // The failure states are raised as exceptions whether the status came from a wait or a
        // loop check.
        if (status == BackupState.BACKUP_FAILURE || status == BackupState.RESTORE_FAILURE)  // Backup failed
            throw new com.callazo.green.comm.CommException("Backup/Restore status is in failure.", 0);

        return status;
    }

    /**
     *  Read the time that it may take to backup or restore from a device.
     *
     * @param strdevid
     * @param propid
     * @return the timeout, or the configured default if it could not be read
     */
    private int readPreparationTimeout(String strdevid, int propid){
        int timeout = 0;
        try {
            ASNBuffer buf = BACnetServiceUtility.readProperty(service, doSync,  strdevid, strdevid, (short) propid, -1);
            timeout = buf.decodeUnsigned(-1);
        } catch (CommException ex)    {
            if (trace.on)
                trace.info("Error reading preparation time - assume 0");

            // On a communication error, 0x153 falls back to the backup timeout property and any
            // other propid to the restore one. Other errors give 0.
            if (propid == 0x153)
                timeout = CJProduct.getIntProperty("bacnet.backup.preparation.timeout", 0);
            else
                timeout = CJProduct.getIntProperty("bacnet.restore.preparation.timeout", 0);

        } catch (CJException e) {
            trace.error("Error while trying to read preparation timeout - default = 0: " + e.getMessage(), e);
        }
        return timeout;
    }
}
