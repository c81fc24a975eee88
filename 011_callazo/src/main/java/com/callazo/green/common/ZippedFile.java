package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A class implementing a File containing entries with the ability to add, remove and extracting data from, entries.
 */
public class ZippedFile extends File implements Closeable {
    /**
     * Null while the file is missing or empty, or after close(); in those states every entry in
     * entryList must be an added entry, or zfile.getInputStream would be called on null.
     */
    private ZipFile zfile;
    /**
     * The working view of the archive: original entries plus pending additions, minus removals.
     * Changes reach disk only in commit().
     */
    private List<ZipEntry> entryList = new ArrayList<ZipEntry>();
    private List<ZipEntry> unmodifiableEntryList;
    /**
     * Kept index-aligned with addedEntrySources: the entry at position i takes its content from
     * the file at position i. Both lists are created together and are always changed together.
     */
    private List<ZipEntry> addedEntries;
    private List<File> addedEntrySources;
    /**
     * Streams handed out for added entries, tracked so close() can release them.
     */
    private List<InputStream> addedEntryInputStreams;
    private boolean preserveTime = true;

    /**
     * Constructs a ZippedFile object using the specified file path.
     *
     * @param pathname Path to file
     * @throws java.io.IOException Thrown if entries in the zip file are not readable.
     */
    public ZippedFile(String pathname) throws IOException {
        super(pathname);
        open();
    }

    /**
     * Constructors equivalent to File methods.
     */
    public ZippedFile(String parent, String child) throws IOException {
        super(parent, child);
        open();
    }

    /**
     * Constructors equivalent to File methods.
     */
    public ZippedFile(File parent, String child) throws IOException {
        super(parent, child);
        open();
    }

    /**
     * Constructor equivalent to File method.
     *
     * @param file The file.
     * @throws IOException If a problem occurs
     */
    public ZippedFile(File file) throws IOException {
        this(file.getPath());
    }

    /**
     * Instructs this class to preserve or not preserve the file times when extracting entries.
     *
     * @param preserveTime preserved file time
     */
    public void setPreserveTime(boolean preserveTime) {
        this.preserveTime = preserveTime;
    }

    /**
     * {@inheritDoc}
     *
     * @throws java.io.IOException is something goes wrong
     */
    @Override
    public void close() throws IOException {
        // Close the streams opened for added entries first, then drop all pending additions and
        // the zip handle. Uncommitted changes are lost.
        if (addedEntryInputStreams != null) {
            for (InputStream is : addedEntryInputStreams) {
                FileHelper.closeQuiet(is);
            }
            addedEntryInputStreams = null;
        }
        // A new list rather than clear(), so a list handed out by getEntries() before the close
        // keeps its old contents.
        entryList = new ArrayList<ZipEntry>();
        unmodifiableEntryList = null;
        addedEntries = null;
        addedEntrySources = null;


        FileHelper.closeQuiet(zfile);
        zfile = null;
    }

    /**
     * Get a list of entries contained within the zip file.
     *
     * @return A list of entries.
     */
    public List<ZipEntry> getEntries() {
        // The view is created lazily over entryList. open() and close() replace entryList, so the
        // cached view is reset wherever the list is replaced.
        if (unmodifiableEntryList == null)
            unmodifiableEntryList = Collections.unmodifiableList(entryList);

        return unmodifiableEntryList;
    }

    /**
     * Gets an entry with the specified name
     *
     * @param name The name of the entry
     * @return The entry, or null if it was not found
     */
    public ZipEntry getEntry(String name) {
        // Linear scan with an exact, case-sensitive match. It returns the first match, and
        // addEntry refuses duplicates, so names stay unique.
        for (ZipEntry entry : entryList)
            if (entry.getName().equals(name))
                return entry;

        return null;
    }

    /**
     * Gets a reader for the given entry name (looks up the entry first).
     *
     * @param name the entry name as a string (not wildcard)
     * @return A Reader for the entry
     * @throws java.io.IOException If read error occurs
     * @throws com.callazo.green.common.ZipEntryNotFoundException if the entry does not exist
     */
    public Reader getReader(String name) throws IOException {
        return new InputStreamReader(getInputStream(name));
    }

    /**
     * Gets an InputStream for the given entry name (looks up the entry first).
     *
     * @param name the entry name as a string (not wildcard)
     * @return The input stream
     * @throws java.io.IOException If read error occurs
     * @throws com.callazo.green.common.ZipEntryNotFoundException if the entry does not exist
     */
    public InputStream getInputStream(String name) throws IOException {
        ZipEntry entry = getEntry(name);
        if (entry == null)
            throw new ZipEntryNotFoundException("entry \"" + name + "\" not found");

        return getInputStream(entry);
    }

    /**
     * Gets an InputStream for the given entry.
     *
     * @param entry The entry
     * @return The input stream, or null if the entry does not exist
     * @throws java.io.IOException If read error occurs
     */
    public InputStream getInputStream(ZipEntry entry) throws IOException {
        InputStream is;
        // indexOf uses ZipEntry.equals, which is object identity, so only the entry objects
        // created by addEntryHelper are found here.
        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
        if (addIdx == -1)
            is = zfile.getInputStream(entry);
        else {
            File source = addedEntrySources.get(addIdx);
            is = new BufferedInputStream(new FileInputStream(source));

            if (addedEntryInputStreams == null)
                addedEntryInputStreams = new ArrayList<InputStream>();
            // These streams are tracked so close() releases them even if the caller never does.
            addedEntryInputStreams.add(is);
        }
        return is;
    }

    /**
     * Adds an entry with the specified name, setting the last modified date of entry to
     * the last modified date of the source content file
     *
     * @param name    The name of the new entry
     * @param content The file containing the content
     * @return The added ZipEntry
     * @throws java.io.IOException if the source file is not found
     * @throws com.callazo.green.common.ZipEntryAlreadyExistsException
     *                             if an entry with the specified name already exists
     */
    public ZipEntry addEntry(String name, File content) throws IOException {
        if (getEntry(name) != null)
            throw new ZipEntryAlreadyExistsException("Entry already exists:'" + name + "'");

        // Checked now because the content file is read only later, in commit().
        if (!content.exists() || !content.canRead())
            throw new FileNotFoundException("Data source (" + content.getAbsolutePath() + ") is not available");

        // The content file is referenced, not copied, so changes to it before commit() end up in
        // the archive.
        return addEntryHelper(name, content);
    }

    /**
     * Adds an entry by copying the contents of the specified input stream.
     * <p>Implementation note: The specified InputStream
     * is copied to a temporary file and *not* closed.
     *
     * @param name   The name of the new entry
     * @param sourceStream The source input stream
     * @return The added ZipEntry
     * @throws java.io.IOException                 if a read error occured
     * @throws com.callazo.green.common.ZipEntryAlreadyExistsException
     *                             if an entry with the specified name already exists
     */
    public ZipEntry addEntry(String name, InputStream sourceStream) throws IOException {
        if (getEntry(name) != null)
            throw new ZipEntryAlreadyExistsException("Entry already exists");

        // The temp file stays referenced until commit(), so it is only deleted at JVM exit.
        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            FileHelper.streamCopy(sourceStream, os);
        } finally {
            FileHelper.closeQuiet(os);
        }

        return addEntryHelper(name, tmpFile);
    }


    /**
     * Adds an entry by using a temporary file and returning an output stream for the file. The data written
     * to the returned stream becomes the content of the new entry.
     *
     * @param entryName   The name of the new entry
     * @return an OutputStream that you can use to for writing data to.
     * @throws java.io.IOException                 if a read error occured
     * @throws com.callazo.green.common.ZipEntryAlreadyExistsException
     *                             if an entry with the specified name already exists.
     * @throws java.io.FileNotFoundException if the temporary file is not created
     */
    public OutputStream addEntryUsingTempFile(String entryName) throws IOException {
        if (getEntry(entryName) != null)
            throw new ZipEntryAlreadyExistsException("Entry already exists");

        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();
        // The entry is registered before any data is written, so its content is whatever the
        // caller has written and closed by the time of commit().
        addEntryHelper(entryName, tmpFile);
        return new BufferedOutputStream(new FileOutputStream(tmpFile));
    }

    /**
     * Adds an entry by copying the contents of the specified reader. The contents are written to the entry
     * using the default encoding.
     * <p>Implementation note: The specified Reader
     * is copied to a temporary file and *not* closed.
     *
     * @param name   The name of the new entry
     * @param reader The source reader
     * @return The added ZipEntry
     * @throws java.io.IOException                 if a read error occured
     * @throws com.callazo.green.common.ZipEntryAlreadyExistsException
     *                             if an entry with the specified name already exists
     */
    public ZipEntry addEntry(String name, Reader reader) throws IOException {
        return addEntry(name, reader, null);
    }

    /**
     * Adds an entry by copying the contents of the specified reader. The contents are written to the entry
     * using the specified encoding character set.
     * <p>Implementation note: The specified Reader
     * is copied to a temporary file and *not* closed.
     *
     * @param name     The name of the new entry
     * @param reader   The source reader
     * @param encoding The encoding (null for default encoding)
     * @return The added ZipEntry
     * @throws java.io.IOException                 if a read error occured
     * @throws com.callazo.green.common.ZipEntryAlreadyExistsException
     *                             if an entry with the specified name already exists
     */
    public ZipEntry addEntry(String name, Reader reader, String encoding) throws IOException {
        if (getEntry(name) != null)
            throw new ZipEntryAlreadyExistsException("Entry already exists");

        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();

        OutputStream os = null;
        Writer writer = null;
        try {
            os = new FileOutputStream(tmpFile);
            // A null encoding falls back to the platform default charset.
            writer = new BufferedWriter(encoding == null ? new OutputStreamWriter(os) : new OutputStreamWriter(os, encoding));
            FileHelper.streamCopy(reader, writer);
        } finally {
            // The writer is closed first so its buffered characters are flushed into os. Closing
            // os afterwards is then harmless.
            FileHelper.closeQuiet(writer);
            FileHelper.closeQuiet(os);
        }

        return addEntryHelper(name, tmpFile);
    }

    /**
     * Removes an entry. Nothing happens if the entry does not exist.
     * <p/>
     * If the name parameter refers to a zip directory entry (ends with '/'),
     * all entries within that directory as well as the directory entry itself will be removed.
     * For example if an entry "/dir1/dir2/" exists plus some entries withing dir2 (/dir1/dir2/myfile.txt)
     * then calling this method using the name "/dir1/dir2/" will remove all those entries.
     *
     * @param name The name of the entry to remove.
     */
    public void removeEntry(String name) {
        // A trailing "/" switches to prefix matching. "dir/" also removes "dir/a.txt", but "dir"
        // without the slash removes only an exact match.
        boolean isDir = name.endsWith("/");
        for (Iterator<ZipEntry> it = entryList.iterator(); it.hasNext();) {
            ZipEntry entry = it.next();

            boolean match;
            if (isDir)
                match = entry.getName().startsWith(name);
                else
                match = entry.getName().equals(name);

            if (match) {
                // The iterator's remove() is used because the loop is iterating over entryList.
                it.remove();
                // Also drop the pending content, so the list positions stay aligned. A removed
                // added entry is never written.
                int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
                if (addIdx != -1) {
                    addedEntries.remove(addIdx);
                    addedEntrySources.remove(addIdx);
                }
            }
        }
    }

    /**
     * Finds all entries matching a given pattern. Since the pattern is a regular expression, you can use standard
     * regular expressions, such as "*"
     * <p/>
     * See {@link java.util.regex.Pattern} for a description of the syntax.
     *
     * @param pattern            A precompiled pattern
     * @param includeDirectories true to include directories in search
     * @return A list of all matching entries or a empty list if no matches were found.
     * @see java.util.regex.Pattern
     */
    public List<ZipEntry> findEntries(Pattern pattern, boolean includeDirectories) {
        List<ZipEntry> results = new ArrayList<ZipEntry>();
        for (ZipEntry entry : entryList)
            if (!(!includeDirectories && entry.isDirectory()) && pattern.matcher(entry.getName()).matches())
                results.add(entry);

        return results;
    }

    /**
     * Finds all entries with matching a given regular expression pattern (case insensitive). Directories are excluded.
     * <p/>
     * See {@link java.util.regex.Pattern} for a description of the syntax.
     *
     * @param pattern A regular expression pattern
     * @return A list of all matching entries or a empty list if no matches were found.
     * @see java.util.regex.Pattern
     */
    public List<ZipEntry> findEntries(String pattern) {
        return findEntries(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), false);
    }

    /**
     * Copies the <i>content</i> of the specified entry to the destination file
     * Note: this method will always overwrite the contents of the
     * named file if it exists.
     *
     * @param contentDestination The destination file
     * @param entry              The entry to be copied
     * @throws java.io.IOException If a read or write error occurs
     */
    public void extractEntry(File contentDestination, ZipEntry entry) throws IOException {
        // Directory entries only create the directory. They carry no content, and an existing
        // directory is left as it is.
        if (entry.isDirectory()) {
            if (!contentDestination.exists()) {
                if (!contentDestination.mkdirs())
                    throw new IOException("Error creating directory '" + contentDestination.getAbsolutePath() + "'");
            }
            return;
        }

        // If the destination file already exists, we delete it
        OutputStream contentOstream = null;
        InputStream contentIstream = null;
        try {
            // The result of delete() is ignored. If the file cannot be deleted, opening the output
            // stream below will overwrite it or fail.
            if (contentDestination.exists())
                contentDestination.delete();
            File parentDir = contentDestination.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs())
                    throw new IOException("Error creating directory '" + parentDir.getAbsolutePath() + "'");
            }
            contentOstream = new BufferedOutputStream(new FileOutputStream(contentDestination));
            // The entry is looked up again by name, so an entry object that is no longer in the
            // list throws ZipEntryNotFoundException.
            contentIstream = getInputStream(entry.getName());
            FileHelper.streamCopy(contentIstream, contentOstream);
        } finally {
            FileHelper.closeQuiet(contentIstream);
            FileHelper.closeQuiet(contentOstream);
        }

        // The time is set after both streams are closed, so the final write cannot bump it again.
        if (preserveTime && entry.getTime() != -1)
            contentDestination.setLastModified(entry.getTime());
    }

    /**
     * Copies the <i>content</i> of the specified entry to the destination file
     * Note: this method will always overwrite the contents of the
     * named file if it exists.
     *
     * @param contentDestination The destination file
     * @param entryName          The name of the entry to be copied
     * @throws java.io.IOException If a read or write error occurs
     */
    public void extractEntry(File contentDestination, String entryName) throws IOException {
        ZipEntry entry = getEntry(entryName);
        if (entry == null)
            throw new ZipEntryNotFoundException("entry \"" + entryName + "\" not found");

        extractEntry(contentDestination, entry);
    }

    /**
     * Extracts all entries to the supplied directory.
     *
     * @param contentDestination A directory
     * @throws java.io.IOException if an IO error occurs
     */
    public void extractAllEntries(File contentDestination) throws IOException {
        for (ZipEntry entry : entryList) {
            // Every entry name is checked to stay inside the target directory before any file is
            // written.
            File destFile = resolveEntryFile(contentDestination, entry.getName());
            extractEntry(destFile, entry);
        }
    }

    private static File resolveEntryFile(File directory, String entryName) throws IOException {
        // Appending "." and canonicalising gives the resolved base path; the trailing separator
        // stops "/out" from also matching "/outside".
        String basePath = new File(directory, ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        File destFile = new File(directory, entryName);
        // The separator is appended to the entry path too, so an entry that resolves to the base
        // directory itself still passes.
        if (!(destFile.getCanonicalPath() + File.separator).startsWith(basePath))
            throw new ZipException("entry \"" + entryName + "\" is outside of the target directory");
        return destFile;
    }

    /**
     * The commit method saves changes to the zip file.
     * <p/>
     * After successfully saving the file, internal structures will be updated with newly added data.
     * <p/>
     * Note: Modifications only take effect after a successful call to the commit() method.
     *
     * @throws java.io.IOException if an IO error occurs
     */
    public void commit() throws IOException {
        // With no entries, the file is replaced by an empty one rather than an empty zip, because
        // open() treats a zero-length file as having no entries.
        if (entryList.isEmpty()) {
            // empty file
            close();
            if (exists() && !delete())
                throw new IOException("Cannot delete old file");

            if (!createNewFile())
                throw new IOException("Cannot create new file");

            open();

            return;
        }

        // The archive is written to a sibling temp file first, so a failure partway through leaves
        // the original untouched.
        File tmpZipFile = new File(getPath() + ".TMP_ZPDCMT");
        File parentDir = tmpZipFile.getParentFile();
        if (parentDir != null && !parentDir.exists())
            if (!parentDir.mkdirs())
                throw new IOException("Cannot create directory " + parentDir.getAbsolutePath());
        boolean oldDeleted = false;
        try {
            ZipOutputStream zos = null;
            try {
                zos = new ZipOutputStream(new FileOutputStream(tmpZipFile));
                for (ZipEntry entry : entryList) {
                    // Directory entries are not written. After commit() and reopen, only
                    // directories implied by file paths remain.
                    if (entry.isDirectory())
                        continue;

                    InputStream is = null;
                    try {
                        long modTime;
                        // Added entries take their timestamp from the source file's last-modified
                        // time; existing entries keep their stored time.
                        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
                        if (addIdx != -1) {
                            File source = addedEntrySources.get(addIdx);
                            modTime = source.lastModified();
                            is = new BufferedInputStream(new FileInputStream(source));
                        } else {
                            modTime = entry.getTime();
                            is = zfile.getInputStream(entry);
                        }
                        // A fresh ZipEntry is used, so sizes, CRC and compression are computed
                        // again instead of being copied from the old entry.
                        ZipEntry newEntry = new ZipEntry(entry.getName());
                        newEntry.setTime(modTime);
                        zos.putNextEntry(newEntry);
                        FileHelper.streamCopy(is, zos);
                    } finally {
                        FileHelper.closeQuiet(is);
                    }
                }
            } finally {
                FileHelper.closeQuiet(zos);
            }

            // zfile must be closed before the old file is deleted, and it is still needed up to
            // this point to read unchanged entries.
            close();

            if (exists() && !delete())
                throw new IOException("Cannot delete old file");
            oldDeleted = true;

            // This is not atomic: if the rename fails after the delete, the original is gone, and
            // the temp file is kept.
            if (!tmpZipFile.renameTo(this))
                throw new IOException("Cannot rename temporary file");

            // Reopening resets the added-entry lists, which close() already cleared, and reloads
            // entries from the new file.
            open();
        } finally {
            if (!oldDeleted && tmpZipFile.exists())
                tmpZipFile.delete();
        }
    }

    /**
     * This method opens the existing zip file.
     *
     * @throws java.io.IOException thrown if file found to be invalid or cannot be opened
     */
    private void open() throws IOException {
        // A missing or empty file has no entries yet, so there is nothing to open.
        if (!exists())
            return;

        // A zero-length file counts as an empty archive, matching how commit() writes one.
        if (length() == 0)
            return; // empty file

        // Proceed to open the zip file. If the file is corrupt, an exception will be thrown.
        // Else, just continue on and create the zip file object and read it's entries.
        try {
            zfile = openZipFile();

            // Every entry is read and its CRC checked on open, so opening costs a full read of the
            // archive.
            validate(zfile);

            entryList = new ArrayList<ZipEntry>(Collections.list(zfile.entries()));
        } catch (IOException e) {
            // On failure the handle is released and the entry list emptied before rethrowing, so
            // the object is not left half-opened.
            FileHelper.closeQuiet(zfile);
            entryList = new ArrayList<ZipEntry>();
            throw e;
        }
    }

    private ZipFile openZipFile() throws IOException {
        try {
            return new ZipFile(this);
        } catch (IOException e) {
            // One repair attempt. If it succeeds, the file is reopened; otherwise the original
            // exception is rethrown.
            if (ZipConvert.convertIfMissingCEN(this)) {
                CJProduct.logFault("Found corrupt zip file " + this + " and fixed it (missing CEN problem)");
                return new ZipFile(this);
            } else
                throw e;
        }
    }

    private static void validate(ZipFile zfile) throws IOException {
        Enumeration entries = zfile.entries();

        while (entries.hasMoreElements()) {
            InputStream is = null;
            try {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                is = zfile.getInputStream(entry);
                long crc = FileHelper.crc32Checksum(is);
                if (crc != entry.getCrc())
                    throw new ZipFileInvalidException(zfile.getName()
                            + " invalid because CRC for " + entry.getName()
                            + " does not match expected value");

            } catch (InternalError e) {
                throw new ZipException(e.getMessage());
            } finally {
                FileHelper.closeQuiet(is);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // close() runs after super.finalize(). Relying on finalization is only a fallback to an
        // explicit close().
        super.finalize();
        // Release the underlying zip file in case the caller never closed it.
        close();
    }

    /**
     * Appends to both parallel lists at the same index and to entryList. Callers check for
     * duplicate names first.
     */
    private ZipEntry addEntryHelper(String name, File source) {
        ZipEntry newEntry = new ZipEntry(name);
        if (addedEntries == null) {
            addedEntries = new ArrayList<ZipEntry>();
            addedEntrySources = new ArrayList<File>();
        }
        addedEntries.add(newEntry);
        addedEntrySources.add(source);
        entryList.add(newEntry);
        return newEntry;
    }

    /** Wrap a stream so that when it is closed, this ZippedFile is also closed.
     *
     * @param stream - the stream to close this on.
     * @return the new stream which wraps it.
     */
    public InputStream closeZipWhenStreamClosed(final InputStream stream)
    {
        return new FilterInputStream(stream) {
            @Override
            public void close() throws IOException {
                try {
                    // The ZippedFile is closed in finally, so it is released even if closing the
                    // wrapped stream throws.
                    super.close();
                } finally {
                    ZippedFile.this.close();
                }
            }
        };
    }
}
