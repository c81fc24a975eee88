/*
 * Keeps each of four embedded databases (core, event, trend, audit) readable and writable from a
 * RAMDisk directory while persisting its files to the system directory on flash. init resolves the
 * RAMDisk data directory and builds one DBHelper per database. preDatabaseOpen restores every
 * database's files from flash into RAMDisk and starts a repeating timed event. That event copies
 * changed files back to flash. postDatabaseClose does a final copy and stops the event, so calls
 * must run in the order init, preDatabaseOpen, postDatabaseClose. Flash writes go through a
 * write-new, verify-checksum, rename sequence, and per-database write counts and byte totals are
 * kept in a shared stats file under the product base directory.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.Adler32;

/*
This is a class to handle the concept of having the embedded database (HSQLDB) read from RAMDisk files
but write to Flash files. This class has no knowledge of HSQLDB, URLs, etc. The only thing it knows
is how to copy files from flash to RAMdisk (used by HSQLDB to read/write from),
how to copy RAMDisk files to Flash at a repeating interval and how to copy RAMDIsk files to Flash when the
database is shut down. Also, it maintains statistics on number of times flash written, number of bytes written etc.

 Each database is made up of a backup file, a log file, a script file and a properties file.
 Note that an empty data file is always created in the RAMDisk.
 */
public class EmbeddedDBManager {
    private final static CJTrace trace = new CJTrace(EmbeddedDBManager.class);
    private final static Object lock = new Object(); // locking for dataDirPath and isAlive
    /**
     * True only between preDatabaseOpen and postDatabaseClose; the timed event checks it under
     * lock so no copy runs after the final shutdown copy.
     */
    private static boolean isAlive;

    /**
     * Set by init only when the product uses flash storage; preDatabaseOpen and postDatabaseClose
     * do nothing while it is false.
     */
    private static boolean usesFlash;
    private static DBHelper coreDBHelper;
    private static DBHelper eventDBHelper;
    private static DBHelper trendDBHelper;
    private static DBHelper auditDBHelper;
    /**
     * Absolute path of the "data" subdirectory of the RAMDisk directory; set to null by
     * postDatabaseClose.
     */
    private static String dataDirPath;
    /**
     * Interval passed to the timed event's schedule and reschedule calls, read from
     * "copy.db.to.flash.interval" with a default of 300.
     */
    private static int repeatInterval;

    /**
     * Flash write counters for one database. Only the counts and totals are persisted; the
     * "recent" fields and the time taken live in memory and describe the last copy.
     */
    private static class FlashWriteStats {
        public FlashWriteStats(BaseDB.DBType dbType) {
            this.dbType = dbType;
        }

        BaseDB.DBType dbType;

        int numTimesDataWritten;
        int numTimesLogWritten;
        long recentDataBytesWritten;
        long recentLogBytesWritten;
        long recentTimeTaken;
        long totalDataBytesWritten;
        long totalLogBytesritten;

        /**
         * Loads counts and totals from the first line that starts with this database's type name,
         * and leaves all fields at zero when the file or a matching line is absent.
         */
        private void restoreFromDisk() {
            File statsFile = new File(CJProduct.baseDir, "flashWriteStats");
            if (!statsFile.exists()) {
                return;
            }
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(statsFile));

                // The expected line layout is "TYPE:dataCount,dataBytes,logCount,logBytes," with a
                // trailing comma after the last value, as written by saveToDisk.
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith(dbType.toString())) {
                        // With "X:3,4096,7,512," the first field runs from ':' to the first ',',
                        // giving 3. Each later step restarts at the previous comma and reads up to
                        // the next one, giving 4096, 7 and then 512.
                        int beginInd = line.indexOf(':',0);
                        int endInd = line.indexOf(',',beginInd);
                        numTimesDataWritten = Integer.parseInt(line.substring(beginInd+1,endInd));
                        beginInd = line.indexOf(',',endInd);
                        endInd = line.indexOf(',',beginInd+1);
                        totalDataBytesWritten = Long.parseLong(line.substring(beginInd+1,endInd));
                        beginInd = line.indexOf(',',endInd);
                        endInd = line.indexOf(',',beginInd+1);
                        numTimesLogWritten = Integer.parseInt(line.substring(beginInd+1,endInd));
                        beginInd = line.indexOf(',',endInd);
                        endInd = line.indexOf(',',beginInd+1);
                        totalLogBytesritten = Long.parseLong(line.substring(beginInd+1,endInd));
                        // Stops after the first matching line, so any later lines for the same
                        // type are ignored.
                        return;
                    }
                }
            } catch (IOException e) {
                CJProduct.logFault("Cannot write to " + statsFile.getPath(), e);
            } finally {
                FileHelper.closeQuiet(reader);
            }
        }



        /**
         * Writes one line in the layout restoreFromDisk parses, including the trailing comma that
         * the last value needs as its terminator.
         */
        private void saveToDisk() {
            StringBuffer buff = new StringBuffer(dbType.toString());
            buff.append(':');
            buff.append(numTimesDataWritten);
            buff.append(',');
            buff.append(totalDataBytesWritten);
            buff.append(',');
            buff.append(numTimesLogWritten);
            buff.append(',');
            buff.append(totalLogBytesritten);
            buff.append(',');
            File statsFile = new File(CJProduct.baseDir, "flashWriteStats");
            PrintWriter writer = null;
            try {
                // CoreDB's stats are written first and start the file; the others append to it
                boolean append = dbType != BaseDB.CORE_DB;
                writer = new PrintWriter(new FileWriter(statsFile, append));
                writer.println(buff.toString());
            } catch (IOException e) {
                CJProduct.logFault("Cannot write to " + statsFile.getPath(), e);
            } finally {
                FileHelper.closeQuiet(writer);
            }
        }
    }

    /**
     * Repeating task that pushes changed RAMDisk files of all four databases to flash.
     */
    private static final TimedEvent copyDbToFlashTimedEvent = new TimedEvent(){
        public String getName() {
            return "Copies database from RAMDisk to Flash";
        }

        // Holding lock keeps this run from overlapping postDatabaseClose, which clears dataDirPath
        // and isAlive under the same lock.
        public void run() {
            synchronized (lock) {
                // Does not copy to Flash once the databases have been closed
                if (isAlive) {
                    coreDBHelper.copyDbToFlash();
                    eventDBHelper.copyDbToFlash();
                    trendDBHelper.copyDbToFlash();
                    auditDBHelper.copyDbToFlash();
                    // The event reschedules itself each run, so once isAlive is false it stops
                    // repeating.
                    reschedule(repeatInterval);
                }
            }
        }
    };

    /**
     * Per-database worker holding that database's type, its flash write stats and the checksum of
     * the backup file last known to match flash.
     */
    private static class DBHelper {

        DBHelper(BaseDB.DBType dbType) {
            this.dbType = dbType;
            stats = new FlashWriteStats(dbType);
            stats.restoreFromDisk();
        }

        private BaseDB.DBType dbType;
        private FlashWriteStats stats;
        /**
         * Adler32 of the RAMDisk backup file as last copied from or to flash. A differing checksum
         * means the backup has changed and must be written out.
         */
        private long checksum;


        /**
         * Prints one block of the table started by writeFlashStatistics: a data file row, a log
         * file row and the most recent write time.
         */
        private void writeStatsHelper(PrintWriter pw) {
            pw.println(stats.dbType);
            pw.println ("   Datafile: " + CJIO.formatToLength(String.valueOf(stats.numTimesDataWritten), 17, false) + "   " +
                    CJIO.formatToLength(String.valueOf(stats.recentDataBytesWritten), 22, false) + "   "
                    + CJIO.formatToLength(String.valueOf(stats.totalDataBytesWritten), 19, false));
            pw.println("   Logfile : " + CJIO.formatToLength(String.valueOf(stats.numTimesLogWritten), 17, false) + "   " +
                  CJIO.formatToLength(String.valueOf(stats.recentLogBytesWritten), 22, false) + "   "
                    + CJIO.formatToLength(String.valueOf(stats.totalLogBytesritten), 19, false));
            pw.println();
            pw.println("   Rec. write time: " + CJIO.formatToLength(String.valueOf(stats.recentTimeTaken) + " millisecs", 20, false));
            pw.println();
        }




        // Compacts the database so that the backup file written to flash stays small
        private void defragDB() throws DatabaseException {
            getBaseDB().defragDB();
        }

        /**
         * Restores one database from flash into RAMDisk. It picks a backup file and a matching log
         * file, copies the script and properties files, and creates an empty data file.
         * IOExceptions become a DatabaseException, while a missing backup raises
         * CJRuntimeException.
         */
        private void copyToRAMDisk() throws DatabaseException {
        String dbName = HSQLBridge.getDbName(dbType);
        if (trace.on) {
            trace.info("Copying databases to RAMDisk for: " + dbName);
        }

        try {
            // First copy the data file
            File ramDiskBackupFile = new File(dataDirPath, dbName + ".backup");
            File flashBackupFile = new File(Core.getSystemDirectory(), dbName + ".backup");
            // Backup sources are tried in the order ".backup", ".backup.new", ".backup.old". These
            // are the names copyFileToFlash leaves behind at each stage of its rename sequence.
            if (flashBackupFile.exists()) {
                if (!copy(flashBackupFile, ramDiskBackupFile)) {
                    throw new IOException("Cannot copy " + flashBackupFile.getPath() + " to " + ramDiskBackupFile.getPath());
                }


                // Second, copy the log file
                File flashLogFile = new File(Core.getSystemDirectory(), dbName + ".log");
                // Log sources are tried in the same order, ".log", then ".log.new", then
                // ".log.old"; if none exists, no log is copied.
                if (!flashLogFile.exists()) {
                    flashLogFile = new File(Core.getSystemDirectory(), dbName + ".log.new");
                    System.out.println("Did not find log file for " + dbName + ", looking for " + flashLogFile.getName());
                    if (!flashLogFile.exists()) {
                        flashLogFile = new File(Core.getSystemDirectory(), dbName + ".log.old");
                        System.out.println("Did not find log file for " + dbName + ", looking for " + flashLogFile.getName());
                        if (!flashLogFile.exists())
                            flashLogFile = null;
                    }
                }

                if (flashLogFile != null) {
                    // A log is only replayed on top of a backup that it postdates.
                    if (flashLogFile.lastModified() > flashBackupFile.lastModified()) {
                        File ramDiskLogFile = new File(dataDirPath, dbName + ".log");
                        System.out.println("Using log file: " + flashLogFile.getName() + " for " + dbName
                                + ". Size of log file: " +  flashLogFile.length() +  ", Copying log file to: " + ramDiskLogFile.getPath());
                        if (!copy(flashLogFile, ramDiskLogFile)) {
                            throw new IOException("Cannot copy " + flashLogFile.getPath() + " to " + ramDiskLogFile.getPath());
                        }
                    } else {
                        // A log file older than the backup file is stale
                        System.out.println("Deleting stale log file " + flashLogFile.getName() + " for " + dbName);
                        flashLogFile.delete();
                    }
                }
            } else {
                // Reached when no ".backup" exists, which can happen if a copyFileToFlash run was
                // interrupted between its two renames.
                File flashDataFileNew = new File(Core.getSystemDirectory(), dbName + ".backup.new");
                if (flashDataFileNew.exists()) {
                    System.out.println ("Did not find backup file for " + dbName + ", using " + flashDataFileNew.getName());
                    if (!copy(flashDataFileNew, ramDiskBackupFile)) {
                        throw new IOException("Cannot copy " + flashDataFileNew.getPath() + " to " + ramDiskBackupFile.getPath());
                    }
                } else {
                    File flashDataFileOld = new File(Core.getSystemDirectory(), dbName + ".backup.old");
                    System.out.println ("Looking for old backup file: " + flashDataFileOld.getAbsolutePath());
                    if (flashDataFileOld.exists()) {
                        System.out.println ("Did not find datafile for " + dbName + ", using " + flashDataFileOld.getName());
                        if (!copy(flashDataFileOld, ramDiskBackupFile)) {
                            throw new IOException("Cannot copy " + flashDataFileOld.getPath() + " to " + ramDiskBackupFile.getPath());
                        }
                    } else {
                        // A RuntimeException, so it is not caught by the IOException handler below
                        // and reaches the caller unwrapped.
                        throw new CJRuntimeException( "Did not find backup file for " + dbName
                         + ", using  HSQL's backup datafile");
                    }
                }

                // The log file does not belong to the backup file that was used, so delete it
                File flashLogFile = new File(Core.getSystemDirectory(), dbName + ".log");
                if (flashLogFile.exists()) {
                    flashLogFile.delete();
                }
            }

            // Records the restored backup's checksum as the baseline, so unchanged data is not
            // written back to flash.
            checksum = getChecksum(ramDiskBackupFile);

            // Third copy the script file
            File ramDiskScriptFile = new File(dataDirPath, dbName + ".script");
            File flashScriptFile = new File(Core.getSystemDirectory(), dbName + ".script");
            // The script and properties files are copied with no existence check beforehand.
            FileHelper.fileCopy(flashScriptFile, ramDiskScriptFile, true, false);


            // Fourth copy the properties file
            File ramDiskPropertiesFile = new File(dataDirPath, dbName + ".properties");
            File flashPropertiesFile = new File(Core.getSystemDirectory(), dbName + ".properties");
            FileHelper.fileCopy(flashPropertiesFile, ramDiskPropertiesFile, true, false);

            // Finally create the empty data file on the RAMDisk
            File emptyDatafile = new File(dataDirPath, dbName + ".data");
            // The data file must start out empty on the RAMDisk; a leftover one is removed first,
            // and failing to remove it aborts the restore.
            if (emptyDatafile.exists()) {
                System.out.println("Deleting stale data file: " + emptyDatafile.getPath());

                boolean deleteSuccessful = emptyDatafile.delete();
                if (!deleteSuccessful) {
                    throw new CJRuntimeException("Cannot delete stale datafile " + emptyDatafile.getPath() +
                        " for " + dbName);
                }
            }
            // createNewFile only creates the file when it is absent, which the deletion above
            // ensures.
            emptyDatafile.createNewFile();

        } catch (IOException e) {
            String msg = "Cannot save data files to " + Core.getSystemDirectory();
            if (trace.on) {
                trace.error(msg, e);
            }
            throw new DatabaseException(msg, e);
        }

        if (trace.on) {
            trace.info("Copy database complete");
        }
    }

    // Only copies data files out if there have been changes made to them.
    private void copyDbToFlash() {
        // Holding the database write lock keeps the files stable while they are checksummed,
        // defragmented and copied. The finally block releases it on every path.
        getBaseDB().acquireWriteLock();

        try {

        String dbName = HSQLBridge.getDbName(dbType);

        File ramDiskLogFile = new File(dataDirPath, dbName + ".log");
        File flashLogFile = new File(Core.getSystemDirectory(), dbName + ".log");

        // Nothing is written unless the RAMDisk log changed after the flash log was last written.
        if (ramDiskLogFile.lastModified() > flashLogFile.lastModified()) {
            long start = System.currentTimeMillis();
            File ramDiskBackupFile = new File(dataDirPath, dbName + ".backup");
            File flashBackupFile = new File(Core.getSystemDirectory(), dbName + ".backup");
            long newChecksum = getChecksum(ramDiskBackupFile);
                // If the backup changed, the whole compacted backup goes to flash and the flash
                // log is deleted. Otherwise only the log is copied.
                if (checksum != newChecksum) {

                // Defrag the DB before storing it in flash
                defragDB();
                // Defragmentation rewrites the backup, so the checksum is taken again before it is
                // used to verify the flash copy.
                newChecksum = getChecksum(ramDiskBackupFile);

                copyFileToFlash (ramDiskBackupFile, flashBackupFile, newChecksum);
                    // The flash log is deleted once the new backup is in place, and the baseline
                    // checksum is then updated to the backup just written.
                    flashLogFile.delete();
                checksum = newChecksum;

                File ramDiskScriptFile = new File(dataDirPath, dbName + ".script");
                File flashScriptFile = new File(Core.getSystemDirectory(), dbName + ".script");
                long ramdiskChecksum = getChecksum(ramDiskScriptFile);
                long flashChecksum   = getChecksum(flashScriptFile);
                // The script file is copied only when its content differs from the flash copy.
                if (ramdiskChecksum != flashChecksum)
                    copyFileToFlash (ramDiskScriptFile, flashScriptFile, ramdiskChecksum);

                    // Counts one data write and stores the flash backup size as the recent data
                    // byte count.
                    updateFlashWriteStats(flashBackupFile.length(), true);
                    stats.recentDataBytesWritten = flashBackupFile.length();

            } else {
                // This local holds the log file's checksum; it shadows the field, so the backup
                // baseline is left unchanged.
                long checksum = getChecksum(ramDiskLogFile);
                copyFileToFlash (ramDiskLogFile, flashLogFile, checksum);
                    updateFlashWriteStats(flashLogFile.length(), false);
                    stats.recentLogBytesWritten = flashLogFile.length();
            }

                // Elapsed time covers checksumming, defragmentation and every copy in this run.
                // The stats are then persisted for this database.
                stats.recentTimeTaken = System.currentTimeMillis() - start;
                stats.saveToDisk();
        }
        } catch (Exception e) {
            // Failures here are logged rather than thrown, so one database failing does not stop
            // the timed event from copying the others.
            CJProduct.logFault("Cannot copy " + dbType + " database to flash. The flash will not have the latest changes", e );
        } finally {
            getBaseDB().releaseWriteLock();
        }

    }

    /**
     * Maps the helper's type to the live database object from CoreDatabaseServer. Any other type
     * raises CJRuntimeException.
     */
    private BaseDB getBaseDB()
    {
        if (dbType == BaseDB.CORE_DB) {
            return CoreDatabaseServer.getCoreDB();
        } else if (dbType == BaseDB.EVENT_DB) {
            return CoreDatabaseServer.getEventDB();
        } else if (dbType == BaseDB.TREND_DB) {
            return CoreDatabaseServer.getTrendDB();
        }
        else if (dbType == BaseDB.AUDIT_DB) {
            return CoreDatabaseServer.getAuditDB();
        } else {
            throw new CJRuntimeException("Unknown database type: " + dbType);
        }
    }

    /**
     * Final shutdown save of one database, with each file written only when it has changed. Unlike
     * copyDbToFlash it takes no database lock and does not defragment, and an IOException is
     * rethrown as DatabaseException.
     */
    private void copyToFlash() throws DatabaseException {
        String dbName = HSQLBridge.getDbName(dbType);
        if (trace.on) {
            trace.info("Saving databases to Flash for: " + dbName);
        }

        try {
            // CopyFile main data file, but only if it has changed
            File ramDiskBackupFile = new File(dataDirPath, dbName + ".backup");
            File flashBackupFile = new File(Core.getSystemDirectory(), dbName + ".backup");
            long newChecksum = getChecksum(ramDiskBackupFile);
        // Compares against the baseline from the last restore or copy; the baseline itself is not
        // updated here.
        if (newChecksum != checksum) {
                copyFileToFlash(ramDiskBackupFile, flashBackupFile, newChecksum);
            updateFlashWriteStats(flashBackupFile.length(), true);
        }
            //Copy log file only if it is non-zero length and it has changed since last save
            File ramDiskLogFile = new File(dataDirPath, dbName + ".log");
            File flashLogFile = new File(Core.getSystemDirectory(), dbName + ".log");
        // An empty RAMDisk log is never copied, even when it differs from flash.
        if (hasChecksumChanged(ramDiskLogFile, flashLogFile)) {
            if (ramDiskLogFile.length() > 0) {
                    copyFileToFlash(ramDiskLogFile, flashLogFile, getChecksum(ramDiskLogFile));
                updateFlashWriteStats(flashLogFile.length(), false);
            }
        }

            //Copy script file only if it has changed
            File ramDiskScriptFile = new File(dataDirPath, dbName + ".script");
            File flashScriptFile = new File(Core.getSystemDirectory(), dbName + ".script");
        if (hasChecksumChanged(ramDiskScriptFile, flashScriptFile)) {
                FileHelper.fileCopy(ramDiskScriptFile, flashScriptFile, true, false);
            }

            // copy properties file only if it does not exist
            File flashPropertiesFile = new File(Core.getSystemDirectory(), dbName + ".properties");
        // The properties file is copied only when flash has none, so an existing flash copy is
        // kept as is.
        if (!flashPropertiesFile.exists()) {
            File ramDiskPropertiesFile = new File(dataDirPath, dbName + ".properties");
                FileHelper.fileCopy(ramDiskPropertiesFile, flashPropertiesFile, true, false);
            }

            stats.saveToDisk();
        } catch (IOException e) {
            String msg = "Cannot save data files to " + Core.getSystemDirectory();
            if (trace.on) {
                trace.error(msg, e);
            }
            throw new DatabaseException(msg, e);
        }

        if (trace.on) {
            trace.info("Save database complete");
        }
    }

    /**
     * Adds one write and its byte count to either the data or the log totals.
     */
    private void updateFlashWriteStats(long bytesWritten, boolean dataFileWrite) {
        if (dataFileWrite) {
            stats.numTimesDataWritten++;
            stats.totalDataBytesWritten += bytesWritten;
        } else {
            stats.numTimesLogWritten++;
            stats.totalLogBytesritten+= bytesWritten;
        }
    }
    }


    /**
     * Prints a header and then one block per database, in the order core, event, trend, audit.
     */
    public static void writeFlashStatistics(PrintWriter pw) {
            pw.println("File             Times written     Recent bytes written   Total bytes written");
            pw.println("----------       -------------     --------------------   -------------------");

        //Write core db stats first

        coreDBHelper.writeStatsHelper(pw);
        eventDBHelper.writeStatsHelper(pw);
        trendDBHelper.writeStatsHelper(pw);
        auditDBHelper.writeStatsHelper(pw);
    }


    public static String getDataDirPath() {
        return dataDirPath;
    }

    /**
     * Must run before preDatabaseOpen. It fails if the configured RAMDisk directory is missing,
     * creates its "data" subdirectory when needed, and builds the four helpers, each loading its
     * saved stats.
     */
    public static void init() {
        if (CoreProduct.usesFlashStorage()) {
            usesFlash = true;

            // dataDirPath is protected by locking on lock
            String ramdiskDir = CJProduct.getProperty("ramdisk.data.dir", "/mnt/ramdisk/hsqldb");
            File ramDisk = new File(ramdiskDir);
            if (!ramDisk.exists()) {
                throw new CJRuntimeException("RAMDisk directory \"" + ramdiskDir + "\" does not exist");
            }
            File ramDiskDataDir = new File(ramDisk, "data");
            if (!ramDiskDataDir.exists()) {
                ramDiskDataDir.mkdir();
            }
            dataDirPath = ramDiskDataDir.getAbsolutePath();
            coreDBHelper = new DBHelper(BaseDB.CORE_DB);
            eventDBHelper = new DBHelper(BaseDB.EVENT_DB);
            trendDBHelper = new DBHelper(BaseDB.TREND_DB);
            auditDBHelper = new DBHelper(BaseDB.AUDIT_DB);
        }
    }

    /**
     * Restores all four databases into RAMDisk and then starts the periodic copy. If any restore
     * throws, the event is not scheduled and isAlive stays false.
     */
    public static void preDatabaseOpen() throws DatabaseException {
        if (usesFlash) {
            coreDBHelper.copyToRAMDisk();
            eventDBHelper.copyToRAMDisk();
            trendDBHelper.copyToRAMDisk();
            auditDBHelper.copyToRAMDisk();

            // Start the timed event for copying HSQL datafiles from ramDisk to flash
        repeatInterval = CoreProduct.getIntProperty("copy.db.to.flash.interval", 300);

        isAlive = true;
        // isAlive is set before scheduling so the first run of the event sees it as true.
        copyDbToFlashTimedEvent.schedule(repeatInterval);
        }

    }

    /**
     * Runs the final save for all four databases and then marks the manager closed. Because this
     * holds lock, an in-progress timed run finishes first and later runs see isAlive false.
     */
    public static void postDatabaseClose() throws DatabaseException {
        if (usesFlash) {
            // We must lock to ensure that there is no access to dataDirPath while the timer event is executing
            synchronized (lock) {
        coreDBHelper.copyToFlash();
        eventDBHelper.copyToFlash();
        trendDBHelper.copyToFlash();
        auditDBHelper.copyToFlash();

        dataDirPath = null;
        isAlive = false;
        copyDbToFlashTimedEvent.unschedule();
            }
        }
    }

    /**
     * Reports a change whenever either file is missing or cannot be read, so those cases lead to a
     * copy.
     */
    private static boolean hasChecksumChanged(File file1, File file2) {
        try {
            if (!file1.exists() || !file2.exists()) {
                return true;
            }
            return getChecksum(file1) != getChecksum(file2);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Writes to "<name>.new" and verifies it against correctChecksum. It then moves the current
     * file to "<name>.old", renames ".new" to the real name and deletes ".old". At each step at
     * least one of these three names holds a complete copy.
     */
    private static void copyFileToFlash (File ramDiskFile, File flashFile, long correctChecksum) throws IOException {
        // First copy file to flash with ".new" extension
        File flashFileNew = new File(Core.getSystemDirectory(), flashFile.getName() + ".new");
        // Up to 10 attempts with a 2000 ms pause after each failed one, so a file that never
        // verifies takes about 20 seconds before the IOException.
        int numTries=0;
        while (numTries<10) {
            System.out.println("Try " + numTries + " to copy " + ramDiskFile + " to flash");
            if (copy (ramDiskFile, flashFileNew)) {
                boolean assertSucceeded = assertChecksum(flashFileNew, correctChecksum);
                if (assertSucceeded) break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // just continue
            }
            ++numTries;
        }
        // The counter reaches 10 only when every attempt failed, since a verified copy breaks out
        // with a smaller count.
        if (numTries>=10) throw new IOException("Cannot copy RAMDisk files to Flash.");
        File flashFileOld   = new File(Core.getSystemDirectory(), flashFile.getName() + ".old");
        // A leftover ".old" must be removed first; otherwise the rename of the current file onto
        // that name could fail.
        if (flashFileOld.exists() && !flashFileOld.delete()) {
            throw new IOException("Cannot delete old data file: " + flashFileOld.getPath());
        } else if (flashFileOld.exists()) {
            System.out.println(flashFileOld.getName() + " still exists after delete");
        }
        System.out.println("Renaming flashFile to flashFileOld");
        // The rename is skipped when no current file exists, for example on the first write of a
        // log or script file.
        if (flashFile.exists() && !flashFile.renameTo(flashFileOld)) {
            throw new IOException("Cannot rename data file: " + flashFile.getPath() + " to " + flashFileOld.getPath());
        }
        System.out.println("Renaming flashFileNew to flashFile");
        if (!flashFileNew.renameTo(flashFile)) {
            throw new IOException("Cannot rename data file: " + flashFileNew.getPath() + " to " + flashFile.getPath());
        }
        System.out.println("Deleting old flash file");
        // After the new file is in place, the previous copy is no longer needed.
        flashFileOld.delete();
        System.out.println("Done copying to flash for " + flashFile.getPath());
    }

    /**
     * Copies the whole file and reports failure as false after logging it, so callers decide
     * whether to retry or throw.
     */
    private static boolean copy (File srcFile, File destFile) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new BufferedInputStream(new FileInputStream(srcFile));
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            FileHelper.streamCopy(is, os);
            return true;
        } catch (IOException e) {
            CJProduct.logFault("Error when copying data files to flash", e);
            return false;
        } finally {
            FileHelper.closeQuiet(is);
            FileHelper.closeQuiet(os);
        }
    }

    /**
     * Re-reads the written file and compares its Adler32 with the expected value. A read failure
     * counts as a mismatch.
     */
    private static boolean assertChecksum (File flashDataFile, long checksum) {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(flashDataFile));
            return checksum == getChecksumHelper(is);
        } catch (IOException e) {
            CJProduct.logFault("Error when computing checksum for flash file", e);
            return false;
        } finally {
            FileHelper.closeQuiet(is);
       }
    }


    /**
     * Unlike assertChecksum, read errors propagate, including a missing file.
     */
    private static long getChecksum(File datafile) throws IOException {
        InputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(datafile));
            return getChecksumHelper(is);
        } finally {
            FileHelper.closeQuiet(is);
        }
    }

    /**
     * Feeds the stream to Adler32 in chunks until end of stream; an empty stream yields Adler32's
     * initial value of 1.
     */
    private static long getChecksumHelper(InputStream is) throws IOException {
        Adler32 adler = new Adler32();
                        byte[] byteBuff = new byte[1024];
                int bytesRead = is.read(byteBuff);
                while (bytesRead != -1) {
                    adler.update(byteBuff, 0, bytesRead);
                    bytesRead = is.read(byteBuff);
                }
            return adler.getValue();

    }
}
