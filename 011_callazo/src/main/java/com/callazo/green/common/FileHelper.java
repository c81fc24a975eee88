package com.callazo.green.common;

import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.LogicBuilderInputterInteraction;
import com.callazo.green.common.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.encryptpermissions.CipherUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileHelper {
    public static final boolean Recurse = true;
    public static final boolean DoNotRecurse = false;

    private static final int COPY_BUFFER_SIZE = 1024 * 10;

    /**
     * Copy a the contents of <code>source</code> to <code>destination</code> without interaction
     *
     * @param source file or directory to copy from
     * @param destination file or directory to copy to.
     *             This parameter should be a file name without any wildcards.
     *             For instance, if you wanted to copy the directory 'foo'
     *             to 'bar', the 'source' and 'destination' parameters would be 'foo'
     *             and 'bar'. You wouldn't want to use a wildcard and copy 'foo/*' to 'bar/*'.
     *             In other words, there is no pattern matching, it is all or nothing.
     * @param writeOver true if the copy should overwrite existing files with the same name, false otherwise.
     *                  This does not apply to directories, those are always created and their contents are affected by this parameter.
     * @param recurse true if sub directories should also be copied, false otherwise.
     * @throws java.io.IOException if I/O exceptions occur or if the method parameters prevent the copy.
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse) throws IOException {
        // The cast picks the indeterminate overload, whose feedback may be null. The other
        // overload calls feedback without a null check.
        fileCopy(source, destination, writeOver, recurse, (IndeterminateLongOperationInteractionInterface)null);
    }

    /**
     * This method has the same functionality as  <link>fileCopy(File, File, boolean, boolean)</link> but also utilizes a
     * <code>IndeterminateLongOperationInteractionInterface</code> reference for activities such as displaying
     * progress information and checking for user-initated cancels.
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse,
                                final IndeterminateLongOperationInteractionInterface feedback) throws IOException {

        if(checkCopy(source, destination, writeOver)) return;

        LongOperationInteractionInterface interactionAdapter = null;

        if(feedback != null) {
            // Adapts the indeterminate callback to the step-based interface. Step counts are
            // ignored, and each completed buffer is reported as progress.
            interactionAdapter = new LongOperationInteractionInterface() {
                public void addSteps(int numberOfSteps) { }
                public void stepComplete() { feedback.reportProgress(); }
                public void endingOperation() { }

                public boolean hasCancelled() {
                    return feedback.hasCancelled();
                }

                public void operationHasBeenCanceled() {
                    feedback.operationHasBeenCanceled();
                }
            };
        }

        recursiveFileCopy(source, destination, recurse, writeOver, interactionAdapter);
    }

    /**
     * This method has the same functionality as  <link>fileCopy(File, File, boolean, boolean)</link> but also utilizes a
     * <code>LongOperationInteractionInterface</code> reference for activities such as displaying
     * progress information.
     *
     * This method will first make a pass recursively through 'source'
     * determining the "work" to be performed. Once the "work" required is determined
     * the "work" will be performed and progress updates will be emitted.
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse,
                                LongOperationInteractionInterface feedback) throws IOException {
        if(checkCopy(source, destination, writeOver)) return;

        int steps = recursiveDetermineCopyAmount(source, destination, recurse, writeOver);
        // The step total is announced before any data moves, so progress can be shown as a
        // fraction of the whole.
        feedback.addSteps(steps);

        recursiveFileCopy(source, destination, recurse, writeOver, feedback);
        feedback.endingOperation();
    }


    private static boolean checkCopy(File source, File dest, boolean writeOver) throws IOException {
        /* some quick sanity checks */
        if(!source.exists())
            throw new IOException("Source file :" + source.getAbsolutePath() + " not found");
        if(dest.exists()){
            // A true result tells callers to skip the whole copy. This happens only when the
            // destination is an existing file and writeOver is false.
            if(dest.isFile() && !writeOver) return true;
            // An existing destination directory is not rejected here. Its files are checked one by
            // one during the copy.
            if(!dest.canWrite() && writeOver)
                throw new IOException("Destination file '" + dest.getAbsolutePath() + "' does not have write permission");
        }
        else{
            File parentDir = dest.getParentFile();
            // Only the destination's parent is created. The destination itself is created later,
            // as a directory or a file.
            if(parentDir != null && !parentDir.exists()){
                if (parentDir.mkdirs() == false)
                    throw new IOException("Destination directory '" + parentDir.getAbsolutePath() + "' cannot be created");
            }
        }
        return false;
    }

    private static void recursiveFileCopy(File source, File dest, boolean recurse, boolean writeOver,
                                          LongOperationInteractionInterface feedback) throws IOException {

        if(source.isDirectory()){
            if(!dest.exists())
                dest.mkdir();

            File[] filesToCopy = source.listFiles();
            for(int i = 0; i < filesToCopy.length; i++) {
                File sourceFile = filesToCopy[i];
                File destFile = new File(dest, sourceFile.getName());

                // Without recursion, subdirectories are skipped entirely and are not even created.
                if(sourceFile.isDirectory() && recurse == false) continue;

                recursiveFileCopy(sourceFile, destFile, recurse, writeOver, feedback);
            }
        }
        else{
            // Existing files are kept when writeOver is false, even inside a directory that is
            // being copied.
            if(dest.exists() && !writeOver) return;

            InputStream in = null;
            OutputStream out = null;
            try{
                in = new FileInputStream(source);
                out = new FileOutputStream(dest);
                streamCopy(in, out, feedback);
            }
            finally{
                // The input stream is closed first. If closing it throws, the output stream is not
                // closed.
                if(in != null) in.close();
                if(out != null) out.close();
            }
        }
    }

    // this method decides how many "units" of work are required in a direct copy
    // doesn't account for the work required to copy a zip file, or deal with the "random" nature of I/O
    private static int recursiveDetermineCopyAmount(File source, File dest, boolean recurse, boolean writeOver){

        if(!source.isDirectory()){
            // Files that the copy will skip contribute no steps, keeping the total in line with
            // recursiveFileCopy.
            if(dest.exists() && !writeOver) return 0;
            // file copies aren't exact
            return (int)(source.length() / COPY_BUFFER_SIZE) + 1;
        }

        File[] filesToCopy = source.listFiles();
        int size = 0;
        for(int i = 0; i < filesToCopy.length; i++) {
            File sourceFile = filesToCopy[i];
            File destFile = new File(dest, sourceFile.getName());

            if(sourceFile.isDirectory() && recurse == false) continue;

            size += recursiveDetermineCopyAmount(sourceFile, destFile, recurse, writeOver);
        }
        return size;
    }

    /**
     * @param in a non-null reference to an <code>InputStream</code>.
     * @param out a non-null reference to an <code>OutputStream</code>.
     *
     * @throws IOException if I/O exceptions occur.
     */
    public static void streamCopy(InputStream in, OutputStream out) throws IOException{
        streamCopy(in, out, null);
    }

    public static void streamCopy(InputStream in, OutputStream out, LongOperationInteractionInterface feedback) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int bytesRead;
        // Both streams are left open, and the caller owns them.
        while((bytesRead = in.read(buffer)) != -1){
            out.write(buffer, 0, bytesRead);
            if(feedback != null){
                // Cancellation is checked after each buffer is written. Bytes already written stay
                // in the output, and the caller sees an InterruptedIOException.
                if(feedback.hasCancelled()) throw new InterruptedIOException("Operation cancelled");
                feedback.stepComplete();
            }
        }
    }

    /**
     * @param in a non-null reference to an <code>Reader</code>.
     * @param out a non-null reference to an <code>Writer</code>.
     *
     * @throws IOException if I/O exceptions occur.
     */
    public static void streamCopy(Reader in, Writer out) throws IOException{
        char[] buffer = new char[COPY_BUFFER_SIZE];
        int bytesRead;
        while((bytesRead = in.read(buffer)) != -1){
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Creates a new properties object and loads in the contents of <code>propFile</code>.
     *
     * @param propFile non-null property file to load into memory
     * @return Properties object with the contents of the parameter. Will never be null.
     * @throws IOException  if the file can't be read or a malformed entry is found in the properties file
     */
    public static Properties loadPropertyFile(File propFile) throws IOException {
        try (InputStream propIs = getStreamFromFile(propFile)) {
            Properties p;
            p = new Properties();
            p.load(propIs);
            return p;
        }
    }

    /**
     * The properties in <code>propertyFile</code> will be updated with the contents of <code>newProperties</code>.
     * Existing entries are edited in place, entries with the value "java.null" are commented out,
     * and entries not found in the file are appended at its end.
     */
    public static void updatePropertyFile(File propertyFile, Properties newProperties) throws IOException {
        // first check the current contents of the property file
        File directory = propertyFile.getParentFile();
        // The fixed name means two updates in the same directory share one temporary file.
        File tmpFile = new File(directory, "tmp.properties");
        boolean keepTmp = false;

        try{
            Properties oldProperties = loadPropertyFile(propertyFile);

            // break out early if the old properties and the new properties aren't different
            if(areSameProperties(oldProperties, newProperties) == true)
                return;

            // open a reader to the original property file and a writer to a tmp properties file
            BufferedReader reader = new BufferedReader(new FileReader(propertyFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile));

            writePropertiesToTmpFile(newProperties, oldProperties, reader, writer);

            reader.close();
            writer.close();

            // The original is deleted before the rename because renameTo may fail when the target
            // exists. If the rename still fails, a copy puts the new contents in place.
            propertyFile.delete();
            keepTmp = true;
            if(tmpFile.renameTo(propertyFile) == false ) {
                fileCopy(tmpFile, propertyFile, true, DoNotRecurse); // best effort
            }
            keepTmp = false;
        }
        finally {
            // The temporary file is removed unless a failed copy left it the only copy.
            if (!keepTmp)
                tmpFile.delete();
        }
    }

    private static void writePropertiesToTmpFile(Properties newProperties, Properties oldProperties, BufferedReader reader, BufferedWriter writer) throws IOException {
        // collect the names of all the properties that have to be written
        List propsToChange = new ArrayList(newProperties.size());
        for(Enumeration e = newProperties.propertyNames() ; e.hasMoreElements() ;) {
            propsToChange.add(e.nextElement());
        }

        for(String aLine = null ; (aLine = reader.readLine()) != null ; ) {
            int endIndex = aLine.indexOf('=');
            // Lines without '=' are copied as they are. Once every pending name is placed, the
            // remaining lines are copied without parsing.
            if(endIndex != -1 && propsToChange.isEmpty() == false) {
                int startIdx = 0;
                boolean isCommented = false;

                // For a commented line, lhs starts after the '#' and any whitespace that follows
                // it. "#  port=80" gives startIdx 3 and lhs "port". The rewritten line therefore
                // carries no leading '#'.
                if(aLine.startsWith("#")){
                    isCommented = true;
                    do{
                        startIdx++;
                    }while(Character.isWhitespace(aLine.charAt(startIdx)));
                }

                String lhs = aLine.substring(startIdx, endIndex);
                String propToFind = lhs.trim();
                int idx = propsToChange.indexOf(propToFind);

                // check to see if we are editing an entry here or uncommenting one
                if(idx != -1 && !(isCommented == true && oldProperties.getProperty(propToFind) != null)) {
                    // Removing the name means only its first matching line is edited. Later lines
                    // with the same key are copied unchanged, and the name is not appended again
                    // at the end.
                    String name = (String)propsToChange.remove(idx);

                    String value= newProperties.getProperty(name);
                    // "java.null" is a marker that comments the entry out while keeping its old
                    // value. With old value 80, "port=..." becomes "# port= 80". Names with this
                    // marker are also never appended.
                    if ("java.null".equals(value)) {
                        String oldValue = oldProperties.getProperty(name);
                        aLine = "# " + lhs + "= " + oldValue;
                    } else {
                        aLine = lhs + "= " + PropertyFileUtils.escapeValue(newProperties.getProperty(name));
                    }
                }

            }
            writer.write(aLine);
            writer.newLine();
        }

        /* append the properties that weren't found in the original propFile */
        if(propsToChange.isEmpty() == false){
            writer.newLine();
            for (Object aPropsToChange : propsToChange) {
                String prop = (String) aPropsToChange;
                String value = newProperties.getProperty(prop);
                if ("java.null".equals(value)) {
                    continue;
                }
                writer.write(prop + "= " + PropertyFileUtils.escapeValue(newProperties.getProperty(prop)));
                writer.newLine();
            }
        }
    }

    private static boolean areSameProperties(Properties oldProps, Properties newProps) {
        // Equal sizes together with every old name found in the new set imply the same key set, so
        // new-only keys need no separate check.
        if(oldProps.size() != newProps.size()) return false;

        for(Enumeration e = oldProps.propertyNames() ; e.hasMoreElements() ; ) {
            String name = (String)e.nextElement();
            
            String value = oldProps.getProperty(name);

            String valueInNewProps = newProps.getProperty(name);
            if(valueInNewProps == null) return false;
            if(valueInNewProps.equals(value) == false) return false;
        }
        return true;
    }



    /**
     * Find all files in <code>parentDirectory</code> that match <code>pattern</code>.
     *
     * The pattern is not a regex; the only special symbol is the first '*',
     * which separates a required prefix from a required suffix.
     *
     * For example, "abcd*" matches "abcdef.txt" but not "foobar.txt",
     * "bar*" doesn't match "foobar.txt", and "*" matches everything.
     *
     * @return the matching file names, never null.
     */
    public static String[] getFilesMatchingPattern(File parentDirectory, String pattern){
        // Only the first '*' is special. With "a*b*c" the prefix is "a", and the suffix must
        // literally end in "b*c". With no '*', any name starting with the pattern matches.
        int idx = pattern.indexOf("*");

        final String startPart;
        final String endPart;

        if(idx == -1){
            startPart = pattern;
            endPart = "";
        }
        else {
            startPart = pattern.substring(0, idx);
            endPart = pattern.substring(idx+1);
        }

        String[] files = parentDirectory.list(new FilenameFilter(){
            public boolean accept(File parentDirectory, String fileName) {
                return fileName.startsWith(startPart) && fileName.endsWith(endPart);
            }
        });
        // list returns null when the path is not a directory or cannot be read. That case maps to
        // an empty array.
        return files != null ? files : new String[0];
    }


    /**
     * This method can be used to delete a directory and its subdirectories.
     *
     * Note this method will not throw exceptions, nor will it
     * return <code>boolean</code> real success is determined by looking at the files that
     * where once in <code>directoryToDelete</code> that aren't there anymore.
     *
     * @param directoryToDelete
     */
    public static void deleteDirectory(File directoryToDelete) {
        File[] filesInDir = directoryToDelete.listFiles();
        if(filesInDir != null){
            for(int i = 0, numFiles = filesInDir.length ; i < numFiles; i++){
                File aFile = filesInDir[i];
                // Contents are removed before their directory, because a non-empty directory
                // cannot be deleted.
                if(aFile.isDirectory())
                    deleteDirectory(aFile);
                else
                    aFile.delete();
            }
        }
        directoryToDelete.delete();
    }

    /**
     * Deletes the file or directory <code>fileOrDirectory</code>.
     * If the provided file is a directory, all of its contents
     * (including other directories) will be deleted.
     * If for some reason the file can't be deleted, an exception will be thrown.
     *
     * @param fileOrDirectory a file or directory to delete
     * @throws IOException if the file can't be deleted.
     */
    public static void delete(File fileOrDirectory) throws IOException {

        if(fileOrDirectory.isDirectory())
            delete(fileOrDirectory.listFiles());

        // A failed delete is only an error if the path still exists, so an already missing path
        // passes.
        if(fileOrDirectory.delete() == false && fileOrDirectory.exists() == true)
            throw new IOException("Cannot delete " + (fileOrDirectory.isDirectory() ? "directory " : "file ")
                + fileOrDirectory.getAbsolutePath());
    }

    /**
     * Like <code>delete(File)</code> but with an array of <code>Files</code>.
     * @param files list of files to delete
     * @throws IOException if the file can't be deleted.
     */
    public static void delete(File... files) throws IOException{
        delete(files == null ? null : Arrays.asList(files));
    }

    /**
     * Like <code>delete(File)</code> but with a list of <code>Files</code>.
     * @param files list of files to delete
     * @throws IOException if the file can't be deleted.
     */
    public static void delete(List<File> files) throws IOException{
        // A null list is ignored. This also covers listFiles returning null for an unreadable
        // directory.
        if(files != null){
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Like <code>delete(File)</code> but no exceptions of delete failures.
     * If the file can't be deleted, <code>File.deleteOnExit()</code> will be called.
     * @param fileOrDirectory a file or directory to delete
     */
    public static void deleteWithDeleteOnExitFallback(File fileOrDirectory) {

        if(fileOrDirectory.isDirectory())
            deleteWithDeleteOnExitFallback(fileOrDirectory.listFiles());

        // A directory that still has undeletable children fails here and is scheduled for removal
        // at JVM exit instead.
        if(fileOrDirectory.delete() == false)
            fileOrDirectory.deleteOnExit();
    }

    /**
     *
     * Like <code>deleteWithDeleteOnExitFallback(File)</code> but with files.
     * @param files files or directories to delete
     */
    public static void deleteWithDeleteOnExitFallback(File... files) {
        deleteWithDeleteOnExitFallback(files == null ? null : Arrays.asList(files));
    }

    /**
     *
     * Like <code>deleteWithDeleteOnExitFallback(File)</code> but with files.
     * @param files list of files to delete
     */
    public static void deleteWithDeleteOnExitFallback(List<File> files) {
        if(files != null){
            for (File file : files) {
                deleteWithDeleteOnExitFallback(file);
            }
        }
    }

    public static void renameTo(File from, File to) throws IOException {
        // An existing target is refused up front rather than left to platform-specific renameTo
        // behaviour.
        if (to.exists())
            throw new IOException("Cannot rename file \"" + from + "\" to \"" + to + "\" : destination file already exists");
        if (!from.renameTo(to)) {
            String msg = "Cannot rename file \"" + from + "\" to \"" + to + '"';
            // The source is checked only after a failure, to give a more specific message.
            if (!from.exists())
                msg += ": source file does not exist";
            throw new IOException(msg);
        }
    }

    /**
     * Attempts to create a temporary directory with a formatted name like
     * <code>X_XXXXXXX</code> within the <code>baseDir</code>.
     * @param baseDir The directory into which the temporary directory will be created.
     * @param prefix The prefix of the temp directory name. The temp name will be "prefix_XXXXXXX".
     * @return A non-null File object corresponding to the created temporary directory.
     * @throws CJRuntimeException If the temporary directory could not be created.
     */
    public static File  createTempDirectory(File baseDir, final String prefix)
    throws CJRuntimeException
    {
        final File[] currentTemps = baseDir.exists() ? baseDir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return  pathname.isDirectory() &&
                        pathname.getName().startsWith(prefix + "_");
            }
        }) : new File[0];
        // listFiles returns null on an I/O error, which is reported as a runtime exception. A
        // missing base directory gives an empty array instead, and mkdirs creates it.
        if (currentTemps == null)
            throw new CJRuntimeException("i/o error occurred");
        // The name is the current time in milliseconds in base 36; for example, 1000 ms gives
        // "rs". Two calls within the same millisecond produce the same name, and the second mkdirs
        // then fails.
        final File temp = new File(baseDir, prefix + "_" + Long.toString(new Date().getTime(), 36));
        if (temp.mkdirs() == false)
            throw new CJRuntimeException("mkdir failed");
        return temp;
    }

    /**
     * Attempts to create a temporary directory with the specified prefix. The prefix
     * may be a simple name such as "bengie", in this case, the resulting directory name
     * will have the form bengie_TIMESTAMP where the TIMESTAMP is a base 36 numeric value
     * representative of the time that the directory was created. The parent directory
     * for the temporary directory is as returned by <code>java.io.tmpdir</code>.
     * @param prefix The prefix of the temp directory name. The temp name will be "prefix_TIMESTAMP".
     * @return A non-null File object corresponding to the created temporary directory.
     * @throws CJRuntimeException If the temporary directory could not be created.
     */
    public static File  createTempDirectory(final String prefix)
    throws CJRuntimeException
    {
        final String systemTemporaryDirectory =  System.getProperty("java.io.tmpdir");
        final File baseDirectory = new File(systemTemporaryDirectory);
        return createTempDirectory(baseDirectory, prefix);
    }


    public static InputStream getStreamFromZip(ZipFile zfile, String entryName) throws IOException {
        ZipEntry entry = zfile.getEntry(entryName);
        if(entry == null){
            throw new ZipEntryNotFoundException("Can not find " + entryName + " in " + zfile.getName() );
        }

        return zfile.getInputStream(entry);

    }

    /**
     * Opens a buffered stream on the file.
     */
    public static InputStream getStreamFromFile(File file) throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Reads the contents of <code>file<code> as an <code>byte[]</code>.
     *
     * @param file a valid file reference to read from
     * @return the entire contents of <code>file</code> as an array of bytes.
     * @throws java.io.IOException if the contents of <code>file</code> can't be read
     */
    public static byte[] getFileContentsAsByteArray(File file) throws IOException {
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {

            // The array is sized from the length read once, when the method starts. The read loop
            // copies into it at the running offset.
            int fileLength = (int)file.length();
            byte data[] = new byte[fileLength];

            // fill the data buffer
            int totalBytesRead = 0;
            for(byte buff[] = new byte[1024]; true ;) {
                int bytesRead = is.read(buff);
                if( bytesRead == -1 ) break;
                System.arraycopy(buff, 0, data, totalBytesRead, bytesRead);
                totalBytesRead += bytesRead;
            }
            return data;
        }
    }


    /**
     * Extracts all the files from the ZipFile<code>zipFile</code> with a given <code>extension</code>
     * and puts them in <code>destinationDirectory</code>.
     * If <code>destinationDirectory</code> doesn't exisit, it is created.
     *
     *
     * @param zipFile a non-null reference to a ZipFile object.
     * @param extension the extension of desired files
     * @param destinationDirectory a target directory to hold files being extracted
     */
    public static void extractZipFiles(ZipFile zipFile, String extension, File destinationDirectory) {
        Enumeration fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements()) {
            ZipEntry file = (ZipEntry) fileEnumerator.nextElement();
            // Matching ignores case on both sides, so ".XML" entries match the extension ".xml".
            String name = file.getName().toLowerCase();
            if (name.endsWith(extension.toLowerCase()))
            {
                // The directory is created only when at least one entry matches, so no empty
                // directory is left behind.
                if(!destinationDirectory.exists())
                    destinationDirectory.mkdirs();

                extractZipFile(zipFile, file, destinationDirectory);
            }
        }

    }

    public static void extractAllFilesFromZip(ZipFile zipFile, File destinationDirectory) {
        Enumeration fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements()) {
            ZipEntry file = (ZipEntry) fileEnumerator.nextElement();
            extractZipFile(zipFile, file, destinationDirectory);
        }
    }

    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory, boolean unescape) {
        try {
            try (InputStream streamOfInput = zipFile.getInputStream(zippedEntry)) {

                // First create any directories needed to preserve the hierarchy
                String zipFileName = zippedEntry.getName();

                // For html entries the file name in the zip file is escaped and it needs to be unescaped
                if(unescape){
                    zipFileName  = CJIO.unescapeSpacesInURL(zippedEntry.getName());
                }
                // refuse entries that would land outside the destination directory
                if(!isDescendantOfFile(destinationDirectory, new File(destinationDirectory, zipFileName).getCanonicalFile()))
                    return false;
                if(zippedEntry.isDirectory() == true) {
                    File zippedDir = new File(destinationDirectory, zipFileName);
                    zippedDir.mkdirs();
                }
                else {
                    // Extract the file from the zip file
                    File target = new File(destinationDirectory, zipFileName);
                    // Parents are created because a file entry may appear before its directory
                    // entry, or with no directory entry at all.
                    File parentDir = target.getParentFile();
                    if(!parentDir.exists())
                        parentDir.mkdirs();

                    try (OutputStream streamOfOutput = new BufferedOutputStream(new FileOutputStream(target))) {
                        streamCopy(streamOfInput, streamOfOutput);
                    }
                }
                return true;
            }
        }
        catch(IOException exception){
            // Any I/O failure, including an escaping path check, becomes false. Partial output may
            // remain on disk.
            return false;
        }
    }

    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory) {
        return extractZipFile(zipFile, zippedEntry, destinationDirectory, false);
    }

    /**
     * Determines if <code>testFile</code> is the direct or indirect descendant of
     * <code>parentDirectory</code>.
     * Returns true if they are the same canonical file.
     *
     * @param  parentDirectory a non-null reference to the "grandparent" directory
     * @param testFile a non-null reference to the "descendant" directory
     * @return true is testFile is the the direct or indirect descendant of parentDirectory
     */
    public static boolean isDescendantOfFile(File parentDirectory, File testFile){
        try{
            if(testFile == null) return false;

            parentDirectory = parentDirectory.getCanonicalFile();

            // Both sides are canonical here, so "a/./b" and a link to a are compared by their
            // resolved paths.
            if(parentDirectory.equals(testFile))
                return true;

            testFile = testFile.getParentFile();

            // Walks up one parent at a time until the directory is met or the root is passed.
            // "/d/x/y" under "/d" takes two steps. Any IOException counts as not a descendant.
            return testFile != null && isDescendantOfFile(parentDirectory, testFile.getCanonicalFile());
        }
        catch(IOException e){
            return false;
        }
    }

    public static String getRelativePath(File parentDirectory, File testFile){
        StringBuilder result = new StringBuilder();
        // The walk stops at parentDirectory or at the root. If testFile is not under it, the
        // result is the whole path without the root part. Comparison is by File.equals, with no
        // canonicalization.
        while(testFile.equals(parentDirectory) == false){
            if(result.length() > 0)
                result.insert(0, File.separatorChar);
            result.insert(0, testFile.getName());
            testFile = testFile.getParentFile();

            if(testFile == null)
                break;
        }
        return result.toString();
    }

    /**
     * Counts the files accepted by <code>filter</code> in <code>parentDirectory</code>
     * and, recursively, in its accepted subdirectories. Directories themselves are not counted.
     */
    public static int getRecursiveFileCount(File parentDirectory, FileFilter filter) {

        // The exists test is implied by isDirectory, which is false for a missing path.
        if(parentDirectory.isDirectory() == false
        || parentDirectory.exists() == false) {
            return 0;
        }

        int count = 0;
        File[] files = parentDirectory.listFiles(filter);

        for(int index = 0 ; index < files.length ; index++){
            // The filter applies to directories as well, so a rejected directory's contents are
            // never counted.
            count += files[index].isDirectory() ? getRecursiveFileCount(files[index],filter) : 1;
        }
        return count;
    }

    public static List<File> getRecursiveFileList(@NotNull File parentDirectory, @Nullable FileFilter filter, boolean keepDirs) {

        List<File> results = new ArrayList<File>();

        if(parentDirectory.isDirectory() == false
        || parentDirectory.exists() == false) {
            return results;
        }

        File[] files = parentDirectory.listFiles(filter);

        // Directories are kept during the walk so that recursion can use them. They are removed
        // afterwards if keepDirs is false.
        results.addAll(Arrays.asList(files));

        for (File file : files) {
            if (file.isDirectory())
                results.addAll(getRecursiveFileList(file, filter, keepDirs));
        }

        // The list is walked backwards so each removal leaves the indexes still to be checked
        // unchanged.
        for(int i = results.size() - 1 ; keepDirs == false && i >= 0; i--){
            if(results.get(i).isDirectory()){
                results.remove(i);
            }
        }

        return results;
    }

    public static List<String> getRecursiveFileListAsStrings(@NotNull File parentDirectory, @Nullable FileFilter filter, boolean keepDirs){
        List<String> results = new ArrayList<String>();

        for(File nextFile: getRecursiveFileList(parentDirectory, filter, keepDirs)){
            results.add(nextFile.getPath());
        }
        return results;
    }


    /**
     * Find all files in <code>parentDirectory</code> that match <code>pattern</code>.
     *
     * @param recurse true if sub directories of parentDirectory are to be traversed, false otherwise.
     * @return a non-null List of File objects that matched <code>pattern</code>.
     */
    public static List<File> findFiles(File parentDirectory, String pattern, boolean recurse){
        return findFiles(parentDirectory, pattern,true, recurse);
    }

    public static List<File> findFiles(File parentDirectory, String pattern, boolean matchPattern, boolean recurse){
        FileListVisitor matchFilesVisitor = new FileListVisitor();
        // The regex must match the whole name, ignoring case. "log" does not match "log.txt", but
        // "log.*" does.
        Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        findFilesHelper(parentDirectory, ptrn, matchPattern, recurse, matchFilesVisitor);

        return matchFilesVisitor.getMatchedFilesList();
    }

    /**
     * Find all files in <code>parentDirectory</code> that match <code>pattern</code>.
     *
     * @param recurse true if sub directories of parentDirectory are to be traversed, false otherwise.
     * @return An Array of <code>File</code> objects which matched pattern.
     */
    public static File[] findFileArray(File parentDirectory, String pattern, boolean recurse) {
        List<File> matchedList = findFiles(parentDirectory, pattern, recurse);
        return matchedList.toArray(new File[matchedList.size()]);
    }

    /**
     * Find all files in <code>parentDirectories</code> that match <code>pattern</code>.
     * The name of the parent directories are contained in the parentDirectories array.
     * @return a non-null List of File objects that matched <code>pattern</code>.
     */
    public static List<File> findFiles(String parentDirectories[], String pattern, boolean recurse){
        FileListVisitor matchFilesVisitor = new FileListVisitor();
        Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        for(int i = 0 ; i < parentDirectories.length ; i++){
            findFilesHelper(new File(parentDirectories[i]), ptrn, true, recurse, matchFilesVisitor);
        }

        return matchFilesVisitor.getMatchedFilesList();
    }


    /****************************************************************************************************
     * The FileHelperVisitor object to collect up files while
     * they are being looked ups for pattern matches.
     */

    private static class FileListVisitor implements FileHelperVisitor {
        private List<File> matchedFilesList = new ArrayList<File>();

        public void visit(File visitMe) {
            matchedFilesList.add(visitMe);
        }
        public List<File> getMatchedFilesList() {
            return matchedFilesList;
        }
    }

    /****************************************************************************************************
     * techincally <code>parentDirectory</code> doesn't need to be a directory, a logical parent
     * directory will suffice.
     */

    private static void findFilesHelper(
        File parentDirectory,
        Pattern pattern,
        boolean matchPattern,
        boolean recurse,
        FileHelperVisitor visitor) {

        File[] files = parentDirectory.listFiles();

        if(files != null){

            // traverse all the files in the current directory
            for(int i =0; i < files.length; i++)
            {
                File file = files[i];

                // Only files are visited. Directories are never passed to the visitor, so a
                // FileSizeVisitor never actually sees one.
                if (file.isDirectory())
                    continue;

                // With matchPattern false, the visitor receives the files that do not match
                // instead.
                if (pattern.matcher(file.getName()).matches() == matchPattern) {
                    visitor.visit(file);
                }
            }

            // All files of a directory are visited before any of its subdirectories.
            if(recurse == false) return;

            // traverse all the subdirectories in the current directory
            for(int i =0; i < files.length; i++)
            {
                File subDir = files[i];

                if(!subDir.isDirectory()) continue;

                findFilesHelper(subDir, pattern, matchPattern, recurse, visitor);
            }
        }
    }

    /****************************************************************************************************
     * The object used to suck up visitor events when looking for files that
     * match some pattern. This Visitor will count up the size of the files
     * passed off to <code>visit</code>.
     */

    private static class FileSizeVisitor implements FileHelperVisitor {
        long sizeInBytes = 0;
        boolean includeDirectoriesInCalc = true;
        public FileSizeVisitor(boolean includeDirectoriesInCalc){
            this.includeDirectoriesInCalc = includeDirectoriesInCalc;
        }

        public void visit(File visitMe) {
            if(visitMe.isDirectory() && includeDirectoriesInCalc == false)
                return;
            sizeInBytes += visitMe.length();
        }

        public long getSizeInBytes(){ return sizeInBytes; }
    }

    /**
     * Find all files in <code>parentDirectory</code> that match <code>pattern</code>.
     * and sum up their size in bytes.
     *
     * @param recurse true if sub directories of parentDirectory are to be traversed, false otherwise.
     * @param includeDirsInCalc true if directory file sizes are to be added into the individual file size.
     * @return the sum of filesizes in bytes of all files matching <code>pattern</code> in <code>parentDirectory</code>
     */

    public static long sizeInBytes(String parentDirectory, String pattern, boolean recurse, boolean includeDirsInCalc){
        FileSizeVisitor sizeVisitor = new FileSizeVisitor(includeDirsInCalc);
        Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        findFilesHelper(new File(parentDirectory), ptrn, true, recurse, sizeVisitor);

        return sizeVisitor.getSizeInBytes();
    }

    /**
     * Find all files in <code>parentDirectories</code> (an array of directories) that match
     * <code>pattern</code> and sum up their size in bytes.
     *
     * @param recurse true if sub directories of parentDirectory are to be traversed, false otherwise.
     * @param includeDirsInCalc true if directory file sizes are to be added into the individual file size.
     * @return the sum of filesizes in bytes of all files matching <code>pattern</code> in <code>parentDirectories</code>
     */
    public static long sizeInBytes(String parentDirectories[], String pattern, boolean recurse, boolean includeDirsInCalc){
        FileSizeVisitor sizeVisitor = new FileSizeVisitor(includeDirsInCalc);
        Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        for(int i = 0 ; i < parentDirectories.length ; i++){
            findFilesHelper(new File(parentDirectories[i]), ptrn, true, recurse, sizeVisitor);
        }

        return sizeVisitor.getSizeInBytes();
    }

    /**
     * Find all files in <code>parentDirectory</code> that match <code>pattern</code>.
     * and sum up their size in Megabytes or Kilobytes into a pretty String.
     *
     * @param recurse true if sub directories of parentDirectory are to be traversed, false otherwise.
     * @param includeDirsInCalc true if directory file sizes are to be added into the individual file size.
     * @return and user friendly display representation of the sum  of filesizes in bytes of all files matching <code>pattern</code> in <code>parentDirectory</code>
     * @see <code>sizeInBytes</code>
     */

    public static String sizeInBytesPretty(String parentDirectory, String pattern, boolean recurse, boolean includeDirsInCalc) {
        long size = sizeInBytes(parentDirectory, pattern, recurse, includeDirsInCalc);
        // if we are more into "megs" than kilos
        if(size > (1024 * 1024)) {
            // Integer division truncates. 1,572,864 bytes gives "1 MB", and exactly 1,048,576
            // bytes gives "1024 KB" because the test is strictly greater.
            return Long.toString((size / 1024 / 1024)) + " MB";
        }
        return Long.toString((size / 1024)) + " KB";
    }

    /**
     * Closes the closeable resource while swallowing errors.
     *
     * @param closable any valid Closeable, null is ok
     */
    public static void closeQuiet(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
                // swallow the error
            }
        }
    }

    public static long checkSum(InputStream in, Checksum checksumImpl) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int bytesRead;
        while((bytesRead = in.read(buffer)) != -1){
            checksumImpl.update(buffer, 0, bytesRead);
        }
        return checksumImpl.getValue();
    }

    public static long crc32Checksum(InputStream in) throws IOException {
        return FileHelper.checkSum(in, new CRC32());
    }

    public static long crc32Checksum(File in) throws IOException {
        try (InputStream is = FileHelper.getStreamFromFile(in)) {
            return crc32Checksum(is);
        }
    }

    public static long adler32Checksum(InputStream in) throws IOException {
        return FileHelper.checkSum(in, new Adler32());
    }

    public static long adler32Checksum(File in) throws IOException {
        try (InputStream is = FileHelper.getStreamFromFile(in)) {
            return adler32Checksum(is);
        }
    }

    /**
     * Only static helpers, so no instances are made.
     */
    private FileHelper() {}

    private interface FileHelperVisitor {
        public void visit(File visitMe);
    }


    /**
     * @param fileName - Name to operate upon
     * @return The substring of the filename up to but not including the final '.'.
     */
    public static String getFileNameMinusExtension(String fileName){
        if ( fileName == null )
            return null;

        String result = fileName;

        int indexOfDot = fileName.lastIndexOf('.');
        // The dot must be past the first character, so ".profile" is returned unchanged. "a.b.c"
        // gives "a.b".
        if(indexOfDot > 0){
            result = fileName.substring(0, indexOfDot);
        }
        return result;
    }

    /**
     * @param fileName - Name to operate upon
     * @return The substring of the filename after but not including the final File.separatorChar.
     */
    public static String getFileNameMinusPath(String fileName){
        String result = fileName;

        int indexOfSlash = fileName.lastIndexOf(File.separatorChar);
        // A separator only at position 0 is ignored, so "/a" comes back unchanged.
        if(indexOfSlash > 0) {
            result = fileName.substring(indexOfSlash + 1, fileName.length());
        }
        return result;
    }

    /**
     * @param fullPath - fullPath to operate upon
     * @return The substring of the full path up to but not including the final File.separatorChar.
     */
    public static String getPathNameMinusFile(String fullPath) {

        int indexOfSlash = fullPath.lastIndexOf(File.separatorChar);
        if (indexOfSlash > 0) {
            return fullPath.substring(0, indexOfSlash);
        }
        // With no separator, or only a leading one, the result is the separator itself.
        return new String(new char[] {File.separatorChar});
    }

    /**
     * @param fileName - Name to operate upon
     * @return The full extension of fileName including the final '.'.
     */
    public static String getFileNameExtension(String fileName)
    {
        String result = fileName;

        int indexOfDot = fileName.lastIndexOf('.');
        // With no usable dot, the whole name is returned, not "". getExtension returns "" in that
        // case.
        if(indexOfDot > 0) {
            result = fileName.substring(indexOfDot, fileName.length());
        }
        return result;
    }

    /**
     * Creates a new representation of the input file with the extension <code>requiredExtension</code>,
     * with the name lower cased if <code>forceToLowerCase</code> is true.
     *
     * This method is independent of I/O and won't create a file on disk.
     *
     * @param file a non-null reference to a file to be converted and used to supply the transforms path
     * @return a non-null reference to a file instance with the required extension, in the same directory as the input file.
     */
    public static File ensureFileHasCorrectExtensionAndCase(File file, String requiredExtension, boolean forceToLowerCase){
        String name = file.getName();
        // The old extension is removed before any lowercasing, so only the base name changes case.
        // The new extension is appended as given.
        name = FileHelper.getFileNameMinusExtension(name);
        if(forceToLowerCase) {
            name = name.toLowerCase();
        }
        return new File(file.getParentFile(), name + requiredExtension);
    }

    /**
     * Verify that the equipment file is valid and if
     * <code>checkIfCompiled</code> is <code>true</code>, also verifies that the compiled equipment xml exists in the file.
     * @param file the equipment file.
     * @param checkIfCompiled Will also verify that the Equipment has content.
     * @return <code>true</code> if the equipment file is valid, <code>false</code> otherwise.
     */
    public static boolean verifyEquipmentFileValidity(File file, boolean checkIfCompiled) {
        SignedZipStreamInputterInteraction zipStreamInputterInteraction = new LogicBuilderInputterInteraction();
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            try (ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                SignedZipStreamDataInputter dataInputter = new SignedZipStreamDataInputter(zipInputStream, zipStreamInputterInteraction);
                // The interaction's validity is read after the inputter has been built over the
                // stream. Any exception, including a missing file, yields false.
                boolean zipInputterValid = zipStreamInputterInteraction.isValid();
                boolean infoXmlExists = verifyEntry(dataInputter, "source/info.xml");
                boolean sourceXmlExists = verifyEntry(dataInputter, "source/source.xml");
                boolean compiledIfNeeded = true;
                if (checkIfCompiled) {
                    // The compiled entry is named after the file without its extension: "ahu.zip"
                    // needs "ahu.xml".
                    compiledIfNeeded = verifyEntry(dataInputter, FileHelper.getFileNameMinusExtension(file.getName()) + ".xml");
                }
                return zipInputterValid && infoXmlExists && sourceXmlExists && compiledIfNeeded;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean verifyEntry(DataInputter dataInputter, String entryName) {
        return dataInputter.getInputStream(entryName) != null;
    }

    public static InputStream getEntryFromFile(ZipFile zipFile, String entryPath) throws Exception {
        ZipEntry entry = zipFile.getEntry(entryPath);
        if (entry != null) {
            return zipFile.getInputStream(entry);
        }
        //In case we have a ciphered entry
        ZipEntry cypheredEntry = zipFile.getEntry(entryPath + "_z");
        if (cypheredEntry != null) {
            InputStream clearStream = CipherUtility.decrypt(zipFile.getInputStream(cypheredEntry));
            return new InflaterInputStream(clearStream);
        }
        throw new IOException("Failed to find entry " + entryPath + " in " + zipFile.getName());
    }

    /**
     * Extracts the entry associated with <code>inputStream</code> from a stream to
     * <code>destinationDirectory</code>.
     *
     * @param entryName the name of the entry or directory being extracted
     * @param inputStream a non-null reference to a stream for extracting from
     * @param destinationDirectory a non-null reference to a directory that exists for writing the output
     * @param unescape set true if the string is to be unescaped
     * @return true if the extract succeeded
     */
    public static boolean extractEntryToFile(String entryName, InputStream inputStream, File destinationDirectory, boolean unescape) {
        OutputStream streamOfOutput = null;
        try {
            // First create any directories needed to preserve the hierarchy
            String fileName = entryName;

            // For html entries the file name in the zip file is escaped and it needs to be unescaped
            if(unescape){
                fileName = CJIO.unescapeSpacesInURL(entryName);
            }
            // refuse entries that would land outside the destination directory
            if(!isDescendantOfFile(destinationDirectory, new File(destinationDirectory, fileName).getCanonicalFile()))
                return false;
            // A directory entry is recognized by the trailing '/' of the raw name, before any
            // unescaping.
            if(entryName.endsWith("/")){
                File dir = new File(destinationDirectory, fileName);
                dir.mkdirs();
            }
            else {
                // Extract the file from the zip file
                File target = new File(destinationDirectory, fileName);
                File parentDir = target.getParentFile();
                if(!parentDir.exists())
                    parentDir.mkdirs();

                streamOfOutput = new BufferedOutputStream(new FileOutputStream(target));
                streamCopy(inputStream, streamOfOutput);
            }
            return true;
        }
        catch(IOException exception){
            return false;
        }
        finally {
            if (streamOfOutput != null) closeQuiet(streamOfOutput);
            // The input stream is closed here even though the caller supplied it. Callers must not
            // read it afterwards.
            if (inputStream != null) closeQuiet(inputStream);
        }
    }

    public static String getExtension(File file) {
        String name = file.getName();
        // Unlike getFileNameExtension, a leading dot counts: ".profile" yields ".profile".
        int index = name.lastIndexOf(".");
        if (index == -1) {
            return "";
        }
        return name.substring(index);
    }

    public static String removeExtension(File file){
        return removeExtension(file.getName());
    }

    public static String removeExtension(String name) {
        int index = name.lastIndexOf(".");
        if (index == -1) {
            return name;
        }
        return name.substring(0, index);
    }
}
