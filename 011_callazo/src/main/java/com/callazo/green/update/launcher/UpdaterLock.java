/*
 * Holds a single-process lock on a named file so that only one updater run goes ahead at a time.
 * lockForUpdate opens the file and tries a non-blocking lock. If another process holds the lock,
 * or the file can't be opened, it logs an error and exits with status 2. unlockForUpdate releases
 * the lock, closes the stream and deletes the file, so it belongs after a successful
 * lockForUpdate.
 */
package com.callazo.green.update.launcher;

import com.callazo.green.update.wrapper.WrapperManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

class UpdaterLock {

    private FileLock lock = null;
    private File file;
    private FileOutputStream fos;

    private static final String LOCK_RELEASE_FAIL_MESSAGE = "Failure to release the lock.  This may cause problems with subsequent runs.";
    private static final String UPDATE_IN_PROGRESS_MESSAGE = "System is being updated.  Please wait until updates are complete before starting new processes.";
    private static final String LOCK_ATTEMPT_FAILED_MESSAGE = "Unable to establish a process lock.  Shutting down.";

    UpdaterLock(String filename) {
        file = new File(filename);
    }

    private void setFileLock() {
        try {
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();        
            }
            // Opening for output truncates the file, and the stream is kept in fos because the
            // lock lasts only while its channel stays open.
            fos = new FileOutputStream(file);
            FileChannel channel = fos.getChannel();

            // tryLock returns null rather than waiting when another process holds an overlapping
            // lock, and lockForUpdate treats that as an update in progress.
            lock = channel.tryLock();

        } catch (IOException e) {
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(LOCK_ATTEMPT_FAILED_MESSAGE);
            exitOnError();
        }

    }

    void lockForUpdate( ) {
        setFileLock();
        if (lock == null) {
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(UPDATE_IN_PROGRESS_MESSAGE);
            exitOnError();
        }
    }

    void unlockForUpdate() {
        if (lock != null) {
            try {
                lock.release();

            } catch (IOException e) {
                WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(LOCK_RELEASE_FAIL_MESSAGE);
            } finally {
                closeQuiet(fos);
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
        else {
            // Reached when no lock is held, for example when lockForUpdate was never called.
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(LOCK_RELEASE_FAIL_MESSAGE);
        }
    }

    void exitOnError() {
        // Closing the stream also closes its channel, which releases any lock taken on it.
        closeQuiet(fos);
        System.exit(2);
    }

    void closeQuiet(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

}
