/*
 * Extracts the entries of a ZipFile onto disk and opens single entries as streams. The bulk
 * extractors walk the entries and pass each one to extractZipFile. That method uses
 * isInsideDirectory to confirm the resolved target stays under the destination before it creates
 * directories or copies bytes. extractEntryToFile applies the same check to a stream that is
 * already open. getEntryFromFile prefers a plain entry and otherwise decrypts and inflates a "_z"
 * sibling. The extract methods turn an IOException into a false result instead of throwing it.
 */
package com.callazo.green.common;

import com.callazo.green.encryptpermissions.CipherUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * A missing name throws ZipEntryNotFoundException rather than returning null, and the caller
     * must close the returned stream.
     */
    public static InputStream getStreamFromZip(ZipFile zfile, String entryName) throws IOException {
        ZipEntry entry = zfile.getEntry(entryName);

        if (entry == null) {
            throw new ZipEntryNotFoundException("Can not find " + entryName + " in " + zfile.getName());
        }

        return zfile.getInputStream(entry);
    }


    /**
     * Matching is a case-insensitive suffix test, so ".XML" matches "a/b.xml", and an empty
     * extension matches every entry. The destination is created only once some entry matches.
     * Per-entry results are ignored, so rejected or failed entries are skipped silently.
     */
    public static void extractZipFiles(ZipFile zipFile, String extension, File destinationDirectory) {
        Enumeration fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements()) {
            ZipEntry file = (ZipEntry) fileEnumerator.nextElement();
            String name = file.getName().toLowerCase();
            if (name.endsWith(extension.toLowerCase())) {
                if (!destinationDirectory.exists()) {
                    destinationDirectory.mkdirs();
                }
                extractZipFile(zipFile, file, destinationDirectory);

            }
        }
    }


    /**
     * No directory is created up front here, since extractZipFile makes each file's parent
     * directories itself.
     */
    public static void extractAllFilesFromZip(ZipFile zipFile, File destinationDirectory) {
        Enumeration fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements()) {
            ZipEntry file = (ZipEntry) fileEnumerator.nextElement();
            extractZipFile(zipFile, file, destinationDirectory);
        }
    }

    // True if target resolves to the directory itself or a path below it
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator suffix keeps a sibling such as "/out2" from passing as inside "/out".
        return targetPath.equals(dirPath) || targetPath.startsWith(dirPath + File.separator);
    }

    /**
     * The containment check runs on the name after optional unescaping. For example, with
     * destination /out, the entry "../etc/x" resolves to /etc/x and returns false without writing
     * anything.
     */
    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory, boolean unescape) {
        try {
            // The stream is opened before the name check, and try-with-resources closes it on
            // every exit, including the early false.
            try (InputStream streamOfInput = zipFile.getInputStream(zippedEntry)) {
                String zipFileName = zippedEntry.getName();
                if (unescape) {
                    zipFileName = CJIO.unescapeSpacesInURL(zippedEntry.getName());
                }
                if (!isInsideDirectory(destinationDirectory, new File(destinationDirectory, zipFileName))) {
                    return false;
                }
                if (zippedEntry.isDirectory()) {
                    File zippedDir = new File(destinationDirectory, zipFileName);
                    zippedDir.mkdirs();
                } else {
                    File target = new File(destinationDirectory, zipFileName);
                    File parentDir = target.getParentFile();
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    try (OutputStream streamOfOutput = new BufferedOutputStream(new FileOutputStream(target))) {
                        CJIoUtils.streamCopy(streamOfInput, streamOfOutput);
                    }
                }
                return true;
            }
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Delegates with unescape false, so entry names are used exactly as stored.
     */
    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory) {
        return extractZipFile(zipFile, zippedEntry, destinationDirectory, false);
    }

    public static InputStream getEntryFromFile(ZipFile zipFile, String entryPath) throws Exception {
        ZipEntry entry = zipFile.getEntry(entryPath);
        if (entry != null)
            return zipFile.getInputStream(entry);
        // Reached only when no plain entry exists. The "_z" form is decrypted and then inflated,
        // so callers receive decompressed content from either form. If neither entry exists, an
        // IOException is thrown.
        entry = zipFile.getEntry(entryPath + "_z");
        if (entry != null) {
            InputStream clearStream = CipherUtility.decrypt(zipFile.getInputStream(entry));
            return new InflaterInputStream(clearStream);
        }
        throw new IOException("Failed to find entry " + entryPath + " in " + zipFile.getName());
    }

    /**
     * The directory test uses the raw entryName's trailing "/", not the unescaped name. The
     * finally block closes inputStream on every outcome, including rejection, so callers must not
     * reuse it.
     */
    public static boolean extractEntryToFile(String entryName, InputStream inputStream, File destinationDirectory, boolean unescape) {
        OutputStream streamOfOutput = null;
        try {
            String fileName = entryName;
            if (unescape)
                fileName = CJIO.unescapeSpacesInURL(entryName);
            if (!isInsideDirectory(destinationDirectory, new File(destinationDirectory, fileName)))
                return false;
            if (entryName.endsWith("/")) {
                File dir = new File(destinationDirectory, fileName);
                dir.mkdirs();
            } else {
                File target = new File(destinationDirectory, fileName);
                File parentDir = target.getParentFile();
                if (!parentDir.exists())
                    parentDir.mkdirs();
                // Assigned here so the finally block can close the stream. If FileOutputStream
                // throws, the variable stays null and nothing is closed.
                streamOfOutput = new BufferedOutputStream(new FileOutputStream(target));
                CJIoUtils.streamCopy(inputStream, streamOfOutput);
            }
            return true;
        } catch (IOException exception) {
            return false;
        } finally {
            if (streamOfOutput != null)
                CJFileUtils.closeQuiet(streamOfOutput);
            if (inputStream != null)
                CJFileUtils.closeQuiet(inputStream);
        }
    }
}
