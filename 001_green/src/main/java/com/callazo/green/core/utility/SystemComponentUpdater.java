/*
 * Applies system updates and uploads for an operator. The first apply hands an update file to
 * CommonSystemComponentUpdater together with a CoreInteraction, whose callbacks write audit-log
 * entries for updates that were applied or are pending a restart, and turn each rejection into an
 * exception that ends the update. The second apply places an uploaded file, or the entries of an
 * uploaded zip, into a directory inside the system directory and records the upload in the audit
 * log under the same operator.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CommonSystemComponentUpdater;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.UpdateFile;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;

public class SystemComponentUpdater {
    /**
     * Applies an update file to the current system.
     *
     * @param file  the file containing the update
     * @param oper  the operator performing the update
     * @throws Exception in case of any error
     */
    public static void apply(File file, Operator oper) throws Exception {
        // The operator is held by the interaction so every audit entry it writes is attributed to
        // that operator.
        CommonSystemComponentUpdater.apply(file, new CoreInteraction(oper));
    }

    public static class CoreInteraction implements CommonSystemComponentUpdater.UpdaterInteraction {
        private Operator oper;

        public CoreInteraction(Operator oper) {
            this.oper = oper;
        }

        /**
         * The update notes become the single detail line of the audit comment.
         */
        public void reportProductWillBeUpdatedAfterRestart(UpdateFile updateFile) {
            AuditLog.logCommentWithDetails(
                    oper, null, "Product will be updated after restart with: " + updateFile.getDescription() + '.',
                    Collections.singletonList(updateFile.getUpdateNotes()), "");
        }

        public void reportProductUpdatedApplied(UpdateFile updateFile) {
            AuditLog.logCommentWithDetails(
                    oper, null, "Product updated with: " + updateFile.getDescription() + '.',
                    Collections.singletonList(updateFile.getUpdateNotes()), "");
        }

        /**
         * Each rejection report throws a CJException with its own code (1002 already applied, 1003
         * wrong version, 1004 other product), so the caller can tell the cases apart.
         */
        public void reportUpdateHasAlreadyBeenApplied(UpdateFile updateFile) throws Exception {
            throw new CJException(1002, "Update has already been applied to this product.");
        }

        public void reportUpdateCannotBeAppliedToThisProductVersion() throws Exception {
            throw new CJException(1003, "Update cannot be applied to this product version.");
        }

        public void reportUpdateIsForDifferentProduct() throws Exception {
            throw new CJException(1004, "Update is for a different product.");
        }

        public void reportFailedToReadUpdateFile(Exception e, File file) throws Exception {
            // The message carries only the file's name, not its path.
            throw new CJException("Failed to read update file " + file.getName());
        }

        public void reportError(Exception e) throws Exception {
            // Any other error is rethrown unchanged to the caller of apply.
            throw e;
        }
    }

    /**
     * Rejects a missing or empty file, then checks containment on canonical paths, which resolves
     * ".." and links first; Path.startsWith compares whole name elements, so a directory named
     * "sys2" is not inside "sys".
     */
    public static void apply(File file, File target, boolean extract, Operator oper) throws Exception {
        //First verify that the file exists, and has a non-zero length.
        if (!file.exists() || file.length() == 0)
            throw new FileNotFoundException("Update file not found");

        //Validate that the target is within the system directory, otherwise fail
        if (!target.getCanonicalFile().toPath().startsWith(Core.getSystemDirectory().getCanonicalFile().toPath()))
            throw new IOException("Cannot copy files to target location.  '" + target.getPath() + "' is not in a system directory");

        // A target that names an existing file means its parent directory, so "config/a.txt"
        // places the upload in "config".
        if (target.isFile()) target = target.getParentFile();

        if (extract) {
            ZippedFile sourceZip = new ZippedFile(file.getPath());
            try {
                // Every zip entry is extracted under the target directory.
                sourceZip.extractAllEntries(target);
                AuditLog.logComment(oper, null, "Uploaded zip '" + file.getName() + "' to '" + target.getAbsolutePath() + "'", "");
            } finally {
                // The zip is closed in finally even when extraction throws, and in that case no
                // audit entry is written.
                FileHelper.closeQuiet(sourceZip);
            }
        } else {
            // The copy keeps the uploaded file's own name inside the target directory.
            FileHelper.fileCopy(file, new File(target, file.getName()), true, false);
            AuditLog.logComment(oper, null, "Uploaded file '" + file.getName() + "' to '" + target.getAbsolutePath() + "'", "");
        }
    }

}
