package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
 *
 * A File class that represents a ZIP file.
 *
 * <p>Entries in the ZIP file are avaiable as {@link java.util.zip.ZipEntry}.
 * In order to read the content of an entry, the name of the entry is used
 * on get methods.
 * {@link #commit()} needs to be called for any changes to
 * be committed to the file. It is recommended to call {@link #close()} after
 * {@link #commit()}.
 *
 * <p><b>Note:</b>
 * {@link #getInputStream(String)} will return a handle that is held by
 * ZippedFile until {@link #close()} or commit is called. It may be wise to
 * ensure that "old" input streams for entries whose content has been
 * replaced or deleted be properly closed as soon as possible (i.e., the
 * content of the entry is no longer required).
 *
 */
public class ZippedFile extends File{
    /**
     * Null until open() finds an existing, non-empty file; set back to null by close(), so every
     * read of it must allow for a missing archive.
     */
    private ZipFile zfile;
    /**
     * Working copy of the entries, built lazily from zfile by getEntriesList(); adds and removes
     * change only this list until commit() writes it out.
     */
    private List<ZipEntry> entryList;
    private List<ZipEntry> unmodifiableEntryList;
    /**
     * Parallel to addedEntrySources: index i of one matches index i of the other, so both lists
     * must always be added to and removed from together.
     */
    private List<ZipEntry> addedEntries;
    private List<File>     addedEntrySources;
    /**
     * Streams handed out for added entries, kept only so close() can close them; streams over
     * original entries come from zfile and close with it.
     */
    private List<InputStream> addedEntryInputStreams;
    private boolean preserveTime = true;


    /**
     *
     * Creates a ZippedFile object that corresponds to the path
     * given by pathname.
     * @param pathname target file that will or does contain
     * zipped content
     * @throws java.io.IOException if the pathname points to a directory
     *
     */
    public ZippedFile(String pathname) throws IOException {
        super(pathname);
        // Reads and CRC-checks the archive at once, so a corrupt existing file fails in the
        // constructor, not on later access.
        open();
    }

    /**
     *
     * Creates a ZippedFile object that corresponds to the path
     * given by parent and child.
     * If parent is empty, then the new File instance is created as if the
     * one-argument constructor were invoked with the given child pathname
     * as in parameter. Otherwise the new File instance is created as if the
     * two-argument constructor were invoked with the pathname of the parent
     * file (as paramter) and the given child pathname.
     * @param parent the parent directory. 
     * @param child path to target file that will or does contain
     * zipped content
     * @throws java.io.IOException if the pathname points to a directory
     *
     */
    public ZippedFile(String parent, String child) throws IOException {
        super(parent, child);
        open();
    }

    /**
     *
     * Creates a ZippedFile object that corresponds to the path
     * given by parent and child.
     * If child is empty then the new File instance is created as if by invoking
     * the single-argument File (parent) constructor. Otherwise the new File
     * instance is created as if by invoking the two-argument File (parent,child)
     * constructor.
     * @param parent the parent File object.
     * @param child path to target file that will or does contain
     * zipped content
     * @throws java.io.IOException if the pathname points to a directory
     *
     */
    public ZippedFile(File parent, String child) throws IOException {
        super(parent, child);
        open();
    }

    /**
     *
     * Instructs the last modified time of the extracted entries to be
     * the last modified time of the associated entry within the zipped file.
     * @param preserveTime if true, set modified time to the time of the zip entry
     * when extracting with extractEntry() or extractAllEntries(). Default value is
     * true.
     *
     */
    public void setPreserveTime(boolean preserveTime) {
        this.preserveTime = preserveTime;
    }

    /**
     *
     * Closes this ZippedFile.
     *
     * <p>any changes made to the contents of the ZippedFile are not committed
     * to file.
     * Any references to entries, InputStreams, etc are no longer valid.
     * Once a ZippedFile is closed, it CANNOT be reopened.
     */
    public void close() throws IOException{
        // Close the handed-out streams before the fields are cleared, or nothing would still refer
        // to them for closing.
        if (addedEntryInputStreams != null){
            for (InputStream is : addedEntryInputStreams)
                FileHelper.closeQuiet(is);
            addedEntryInputStreams = null;
        }
        entryList = null;
        unmodifiableEntryList = null;
        addedEntries = null;
        addedEntrySources = null;
        // Closing zfile makes every stream obtained from it unusable, which is why callers are
        // told their handles are no longer valid after close().
        if (zfile != null){
            zfile.close();
            zfile = null;
        }
    }

    /**
     *
     * Returns the list of entries in the ZippedFile.
     * The list is immutable, an attempt to alter the contents of the returned
     * list will result in an UnsupportedOperationException.
     * @return the list of entries as an unmodifiable List of {@link java.util.zip.ZipEntry}
     */
    @SuppressWarnings("unchecked") // getEntriesList() returns a list of ZipEntry
    public List<ZipEntry> getEntries(){
        if (unmodifiableEntryList == null){
            // Wraps the live list rather than copying it, so later adds and removes show through
            // this view until close() clears the cache.
            unmodifiableEntryList = Collections.unmodifiableList(getEntriesList());
        }
        return unmodifiableEntryList;
    }



    /**
     *
     * Returns the ZipEntry with the given name, or null if not found.
     * @param name the name of the entry
     * @return the ZipEntry, null if not found.
     */
    public ZipEntry getEntry(String name) {
        // Linear scan with case-sensitive name match; on a name that appears more than once, the
        // first one found wins.
        for (ZipEntry entry : getEntriesList())
            if (entry.getName().equals(name))
                return entry;

        return null;
    }

    /**
     *
     * Returns a Reader for the specified file name in the Zip archive.
     * The entry must already exist prior to the call to this function
     * @param name entry name
     * @return a Reader for the given entry
     * @throws java.io.IOException if an IO error has occurred or the entry is not found
     */
    public Reader getReader(String name) throws IOException{
        // Uses the platform default charset, matching addEntry(String, Reader) with a null
        // encoding.
        return new InputStreamReader(getInputStream(name));
    }

    /**
     *
     * Returns an input stream for reading the specified file in the Zip Archive.
     * The entry must already exist prior to the call to this function.
     * @param name the name of the entry
     * @return an input stream for reading the entry
     * @throws java.io.IOException if an I/O error has occurred or the entry is not found
     * @see #getInputStream(java.util.zip.ZipEntry)
     */
    public InputStream getInputStream(String name) throws IOException{
        ZipEntry entry = getEntry(name);
        if (entry == null)
            throw new ZipEntryNotFoundException("entry \"" + name + "\" not found");
        return getInputStream(entry);
    }

    /**
     *
     * Returns an input stream for reading the specified {@link java.util.zip.ZipEntry}.
     * The entry must already exist prior to the call to this function.
     * @param entry the ZipEntry object
     * @return an input stream for reading the entry
     * @throws java.io.IOException if an I/O error has occurred
     */
    public InputStream getInputStream(ZipEntry entry) throws IOException{
        // Entries added in this session have no data in zfile yet, so their content has to come
        // from the saved source file; indexOf relies on ZipEntry identity, since ZipEntry does not
        // override equals.
        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
        if (addIdx != -1){
            File source = addedEntrySources.get(addIdx);
            InputStream is = new BufferedInputStream(new FileInputStream(source));
            if (addedEntryInputStreams == null) {
                addedEntryInputStreams = new ArrayList<InputStream>();
            }
            // Remembered so close() can close it if the caller does not.
            addedEntryInputStreams.add(is);
            return is;
        }
        // Reaching here with zfile null (no archive on disk) throws a NullPointerException,
        // because every entry then comes from addedEntries.
        return zfile.getInputStream(entry);
    }

    /**
     *
     * Adds a new entry in the ZippedFile.
     * @param name the name of the entry to be added
     * @param source the file to be added as an entry
     * @return a ZipEntry that represents the newly added entry
     * @throws java.io.IOException if an I/O error has occurred
     * @throws ZipEntryAlreadyExistsException if an entry with name "name" already exists
     */
    public ZipEntry addEntry(String name, File source) throws IOException{

        if (getEntry(name) != null)
            throw new ZipEntryAlreadyExistsException("Entry already exists");

        // Checked here because the file is only read at commit() or getInputStream(), long after
        // this call returns.
        if (!source.exists() || !source.canRead())
            throw new FileNotFoundException("Data source (" + source.getAbsolutePath() + ") is not available");

        return addEntryHelper(name, source);
    }

    /**
     *
     * Adds a new entry in the ZippedFile.
     * @param name entry name to be created
     * @param source stream from where to source the contents from. After this method
     * returns, the calling code must properly close the stream.
     * @return a ZipEntry that represents the newly added entry
     * @throws java.io.IOException if an I/O error has occurred
     * @throws ZipEntryAlreadyExistsException if an entry with name "name" already exists
     */
    public ZipEntry addEntry(String name, InputStream source) throws IOException{

        if (getEntry(name) != null)
            throw new ZipEntryAlreadyExistsException("Entry already exists");

        // The stream's content is copied out now because the caller closes it after this returns,
        // while the data is not read again until commit().
        File tmpFile = File.createTempFile("zpdfile_src", null);
        // Removed only at JVM exit; the copy has to outlive commit() and any streams handed out
        // over it.
        tmpFile.deleteOnExit();
        OutputStream os = null;
        try{
            os = new BufferedOutputStream(new FileOutputStream(tmpFile));
            FileHelper.streamCopy(source, os);
        }finally{
            if (os != null)
                os.close();
        }
        return addEntryHelper(name, tmpFile);
    }

    /**
     *
     * Adds a new entry in the ZippedFile. The source content is read using the system default encoding.
     * @param name entry name to be created
     * @param source Reader from where to source the contents from. After this method
     * returns, the calling code must properly close the Reader.
     * @return a ZipEntry that represents the newly added entry
     * @throws java.io.IOException if an I/O error has occurred
     * @throws ZipEntryAlreadyExistsException if an entry with name "name" already exists
     * @see #addEntry(String, Reader, String)
     */
    public ZipEntry addEntry(String name, Reader source) throws IOException{
        return addEntry(name, source, null);
    }

    /**
     *
     * Adds a new entry in the ZippedFile. Before any copying of data is done, it is best to
     * wrap source with a BufferedReader unless it is already buffered.
     * @param name entry name to be created
     * @param source Reader from where to source the contents from. After this method
     * returns, the calling code must properly close the Reader.
     * @param encoding the encoding of the destination file. If null, the default platform
     * encoding is assumed.
     * @return a ZipEntry that represents the newly added entry
     * @throws java.io.UnsupportedEncodingException if encoding is not supported.
     * @throws java.io.IOException if an I/O error has occurred
     * @throws ZipEntryAlreadyExistsException if an entry with name "name" already exists
     */
    public ZipEntry addEntry(String name, Reader source, String encoding) throws IOException{

        if (getEntry(name) != null)
            throw new ZipEntryAlreadyExistsException("Entry already exists");

        File tmpFile = File.createTempFile("zpdfile_src", null);
        tmpFile.deleteOnExit();
        OutputStream os = null;
        Writer writer = null;
        try{
            os = new FileOutputStream(tmpFile);
            // A null encoding falls back to the platform default charset.
            writer = new BufferedWriter(encoding != null ? new OutputStreamWriter(os, encoding) : new OutputStreamWriter(os));
            FileHelper.streamCopy(source, writer);
        }finally{
            // Closing the writer flushes the BufferedWriter first; closing os afterwards is a
            // second close of the same stream and does nothing more.
            if (writer != null)
                writer.close();
            if (os != null)
                os.close();
        }
        return addEntryHelper(name, tmpFile);
    }

    /**
     *
     * Removes the given name from the ZippedFile.
     * The name is case sensitive. If the name ends with "/", it is treated
     * as a directory.
     * @param name the name of the entry to remove
     */
    @SuppressWarnings("unchecked") // getEntriesList() returns a list of ZipEntry
    public void removeEntry(String name) {

        // A trailing "/" switches to prefix matching, so "dir/" removes every entry under dir as
        // well as the directory entry itself.
        boolean isDir = name.endsWith("/");

        for (Iterator it = getEntriesList().iterator(); it.hasNext();){
            {
                ZipEntry entry = (ZipEntry)it.next();
                boolean match;
                if (isDir)
                    match = entry.getName().startsWith(name);
                else
                    match = entry.getName().equals(name);

                if (match){
                    // Removing through the iterator keeps the traversal valid; removing from the
                    // list directly here would throw ConcurrentModificationException.
                    it.remove();
                    // Both parallel lists are trimmed at the same index so they stay aligned; the
                    // temp file itself is left in place.
                    int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
                    if (addIdx != -1){
                        addedEntries.remove(addIdx);
                        addedEntrySources.remove(addIdx);
                    }
                }
            }
        }
    }

    /**
     *
     * Returns a List of entries that match the regular expression specified.
     * The list is a copy, meaning changes will not be reflected in the ZippedFile.
     * @param pattern regular expression pattern
     * @param includeDirectories if true the list will include directories, if false
     * directories will be excluded
     * @return a list of entries that match the given pattern
     */
    @SuppressWarnings("unchecked") // getEntriesList() returns a list of ZipEntry
    public  List<ZipEntry> findEntries(Pattern pattern, boolean includeDirectories){
        List<ZipEntry> results = new ArrayList<ZipEntry>();

        for (ZipEntry entry: getEntriesList()){
            // Directory entries are skipped before matching, so a pattern cannot bring them back
            // when includeDirectories is false.
            if (!includeDirectories && entry.isDirectory())
                continue;

            // matches() has to cover the whole name, not just part of it: "a.*" matches "a.txt"
            // but not "dir/a.txt".
            if (pattern.matcher(entry.getName()).matches())
                results.add(entry);
        }

        return results;
    }

    /**
     *
     * Returns a List of entries that match the regular expression specified.
     * The list is a copy, meaning changes will not be reflected in the ZippedFile.
     * Result will not include directories.
     * @param pattern regular expression pattern as a string, to be compiled via
     * {@link java.util.regex.Pattern#compile(java.lang.String, int)} with the
     * {@link Pattern#CASE_INSENSITIVE} flag.
     * @return a list of entries that match the given pattern
     */
    public List<ZipEntry> findEntries(String pattern){

        // Case-insensitive here, while getEntry() and removeEntry() compare names
        // case-sensitively.
        return findEntries(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), false);
    }

    /**
     *
     * Saves an entry into a file.
     * @param contentDestination File object that represents the destination for the content.
     * If the File points to a directory, it must always end with a path separator.
     * @param entry the ZipEntry (obtained via getEntry(name)) to be saved into a file.
     * @throws java.io.IOException if an I/O error has occurred
     */
    public void extractEntry(File contentDestination, ZipEntry entry) throws IOException {

        // Directory entries only create the folder; an existing directory is left alone.
        if (entry.isDirectory()){
            if (!contentDestination.exists() && !contentDestination.mkdirs())
                throw new IOException("Error creating directory '" + contentDestination.getAbsolutePath() + "'");
            return;
        }

        OutputStream contentOstream  = null;
        InputStream  contentIstream  = null;

        try{

            if (contentDestination.exists()){
                // The return value is ignored; if the delete fails, the FileOutputStream below
                // still truncates the file or throws.
                contentDestination.delete();
            }

            File parentDir = contentDestination.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
                throw new IOException("Error creating directory '" + parentDir.getAbsolutePath() + "'");

            contentOstream = new BufferedOutputStream(new FileOutputStream(contentDestination));
            // Goes through the name, so if two entries share a name the first one is read, which
            // may not be the entry passed in.
            contentIstream = getInputStream(entry.getName());

            FileHelper.streamCopy(contentIstream, contentOstream);
        }finally{
            FileHelper.closeQuiet(contentIstream);
            FileHelper.closeQuiet(contentOstream);
        }

        // Done after both streams are closed, since a later write would move the modified time
        // again.
        if (preserveTime)
            contentDestination.setLastModified(entry.getTime());
    }

    /**
     *
     * Saves an entry into a file.
     * @param contentDestination File object that represents the destination for the content.
     * If the File points to a directory, it must always end with a path separator.
     * @param entryName the name  of the ZipEntry to be saved into a file.
     * @throws java.io.IOException if an I/O error has occurred
     */
    public void extractEntry(File contentDestination, String entryName) throws IOException {

        ZipEntry entry = getEntry(entryName);
        if (entry == null)
            throw new ZipEntryNotFoundException("entry \"" + entryName + "\" not found");

        extractEntry(contentDestination, entry);
    }

    /**
     *
     * Saves the entries in the ZippedFile to the specified directory path.
     * If the destination directory does not exist, it will be created.
     * If any of the entries already happen to be a file in the destination
     * directory, the entry's contents will overwrite the old file.
     * @param contentDestination destination directory
     * @throws java.io.IOException if an I/O error has occurred
     */
    @SuppressWarnings("unchecked") //getEntriesList() returns a list of ZipEntry
    public void extractAllEntries(File contentDestination) throws IOException {

        // Canonical paths resolve ".." and links, so an entry like "../x" is caught by the prefix
        // test below.
        String destRoot = contentDestination.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/out2" from passing as being inside
        // "/out".
        String destPrefix = destRoot.endsWith(File.separator) ? destRoot : destRoot + File.separator;
        for (ZipEntry entry : getEntriesList()) {
            File destFile = new File(contentDestination, entry.getName());
            // keep entries from being written outside of the destination directory
            String destPath = destFile.getCanonicalPath();
            if (!destPath.equals(destRoot) && !destPath.startsWith(destPrefix))
                throw new IOException("Entry '" + entry.getName() + "' is outside of the destination directory");
            extractEntry(destFile, entry);
        }
    }



    /**
     *
     * Commits changes back to the zip file.
     * <p>Once commit() has been called, any references to entries, input streams, etc
     * that may have been previously obtained via the getEntry or getEntries functions
     * are no longer valid.
     * <p>If no entries remain in the archive, then a new ZIP file is created to replace
     * the original ZIP file: a valid empty ZIP file. If the original ZIP file did
     * not exist, then a new empty ZIP file is created on disk.
     * 
     * @throws java.io.IOException if an I/O error has occurred
     */
    public void commit() throws IOException{
        // With nothing left, the file is replaced by an empty one; open() then skips zero-length
        // files and leaves zfile null.
        if (getEntriesList().isEmpty()) {
            close();
            if (exists() && !delete())
                throw new IOException("Cannot delete old file");
            if (!createNewFile())
                throw new IOException("Cannot create new file");
            open();
            return;
        }

        // The archive is written beside the original, so renameTo stays on the same file system.
        File tmpZipFile = new File(getPath() + ".TMP_ZPDCMT");
        File parentDir = tmpZipFile.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
            throw new IOException("Cannot create directory " + parentDir.getAbsolutePath());

        boolean oldDeleted = false;
        try{
           ZipOutputStream zos  = null;
            try{
                // Data is read from zfile while the temp file is written, so the original cannot
                // be closed or deleted until this stream is done.
                zos = new ZipOutputStream(new FileOutputStream(tmpZipFile));

                for (ZipEntry entry : getEntriesList()){
                    // Directory entries are not written, so empty directories do not survive a
                    // commit.
                    if (entry.isDirectory())
                        continue;

                    InputStream is = null;
                    try{
                        int addIdx = addedEntries != null ? addedEntries.indexOf(entry) : -1;
                        long modTime;
                        if (addIdx != -1){
                            File source = addedEntrySources.get(addIdx);
                            // Added entries take the source file's modified time, not the time on
                            // the ZipEntry returned by addEntry.
                            modTime = source.lastModified();
                            is = new BufferedInputStream(new FileInputStream(source));
                        }
                        else {
                            modTime = entry.getTime();
                            is = zfile.getInputStream(entry);
                        }
                        // A fresh entry is made because copying the old entry's sizes and CRC into
                        // the new stream can fail once the data is compressed again.
                        ZipEntry newEntry = new ZipEntry(entry.getName());
                        newEntry.setTime(modTime);
                        zos.putNextEntry(newEntry);
                        FileHelper.streamCopy(is, zos);
                    }finally{
                        if (is != null)
                            is.close();
                    }
                }
            }finally{
                if (zos != null)
                    zos.close();
            }

            // zfile has to be closed before the original file can be deleted, and on some
            // platforms before it can be replaced.
            close();
            if (this.exists() && !this.delete())
                throw new IOException("Cannot delete old file");
            oldDeleted = true;

            // Between the delete above and this rename the archive exists only as the temp file;
            // if the rename fails, the temp file is kept.
            if (!tmpZipFile.renameTo(this))
                throw new IOException("Cannot rename temporary file");

            // Rebuilds zfile and validates the new file; entryList is null by now, so it is read
            // fresh from disk.
            open();

        }finally{
            // After a successful rename the temp file no longer exists, so this only cleans up
            // after a failure.
            if (!oldDeleted && tmpZipFile.exists())
                tmpZipFile.delete();
        }
    }

    private void open() throws IOException{
        // A missing or empty file is treated as an archive with no entries, with zfile left null.
        if (!exists() || length() == 0L)
            return;

        try{
            zfile = new ZipFile(this);
            validate(zfile);
        }catch(IOException ex){
            // Closes the half-opened archive when validation fails, so the handle does not leak
            // before the exception goes up.
            FileHelper.closeQuiet(zfile);
            throw ex;
        }
    }

    /**
     * Reads every entry in full, so opening costs time in proportion to the archive size.
     */
    private static void validate(ZipFile zfile) throws IOException, ZipFileInvalidException{
        for (Enumeration entries = zfile.entries(); entries.hasMoreElements();) {
            InputStream is = null;
            try{                
                ZipEntry entry = (ZipEntry)entries.nextElement();
                is = zfile.getInputStream(entry);
                long crc = FileHelper.crc32Checksum(is);
                if (crc != entry.getCrc())
                    throw new ZipFileInvalidException(zfile.getName()  + " invalid because CRC for " + entry.getName() + " does not match expected value");
            }catch(InternalError ex){
                // Some Zip implementations report corrupt data as InternalError; turning it into
                // ZipException keeps the failure an IOException for callers.
                throw new ZipException(ex.getMessage());
            }finally{
                FileHelper.closeQuiet(is);
            }
            
        }
    }

    @SuppressWarnings("unchecked") //Collections.list returns a list of ZipEntry
    private List<ZipEntry> getEntriesList(){
        if (entryList == null){
            // Copied into an ArrayList so entries can be added and removed without touching the
            // ZipFile.
            if (zfile != null)
                entryList = new ArrayList<ZipEntry>(Collections.list(zfile.entries()));
            else
                entryList = new ArrayList<ZipEntry>(0);
        }

        return entryList;
    }


    /**
     * No check for an existing name; the public addEntry methods make that check first.
     */
    private ZipEntry addEntryHelper(String name, File source){
        ZipEntry newEntry = new ZipEntry(name);
        if (addedEntries == null){
            addedEntries = new ArrayList<ZipEntry>();
            addedEntrySources = new ArrayList<File>();
        }

        addedEntries.add(newEntry);
        addedEntrySources.add(source);
        // Goes into the working list last, so getEntry() finds it only once both parallel lists
        // hold it.
        getEntriesList().add(newEntry);

        return newEntry;
    }

    @Override
    protected void finalize() throws Throwable{
        super.finalize();
        // Fallback so a ZippedFile that is dropped without close() still gets its handles closed;
        // it runs only when the collector finalizes the object.
        close();
    }
}
