/*
 * Static file-system helpers cover several jobs: copying files and directory trees with optional
 * progress and cancel feedback, streaming copies, reading and rewriting property files, wildcard
 * and regex file searches, recursive deletes, zip extraction that refuses paths outside the target
 * directory, null-tolerant closing, and checksums. A copy runs through one of the public fileCopy
 * overloads, then checkCopy, then recursiveFileCopy walking the tree, then streamCopy, which
 * reports one step per buffer read. The determinate overload first totals the steps with
 * recursiveDetermineCopyAmount so its feedback knows the size of the job. The only shared state is
 * the COPY_BUFFER_SIZE constant, which ties that step estimate to the buffer reads.
 */
package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileHelper
{
    /**
     * Named values for the recurse argument, so calls read as fileCopy(a, b, true, DoNotRecurse)
     * rather than a bare boolean.
     */
    public static final boolean Recurse = true;
    public static final boolean DoNotRecurse = false;

    /**
     * copy a source file to a destination file
     * @param source input file
     * @param destination where to put the output of the copy
     * @param writeOver is it ok to write over a file that already exists
     * @param recurse should contains sub directories be copied
     * @throws IOException thrown if the destination file cannot be created
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse) throws IOException
    {
        // The cast picks the indeterminate overload, since a bare null would match both
        // five-argument overloads. With null feedback no adapter is built, so the copy runs with
        // no progress reports and no cancel checks.
        fileCopy(source, destination, writeOver, recurse, (IndeterminateLongOperationInteractionInterface)null);
    }

    /**
     * Computes no step total. It wraps the indeterminate feedback in a
     * LongOperationInteractionInterface so that streamCopy can drive it like any other feedback.
     */
    public static void fileCopy(final File source, final File destination, boolean writeOver, boolean recurse, final IndeterminateLongOperationInteractionInterface feedback) throws IOException
    {
        if (checkCopy(source, destination, writeOver))
            return;
        LongOperationInteractionInterface interactionAdapter = null;
        if (feedback != null)
        {
            // addSteps and endingOperation do nothing because indeterminate feedback has no total.
            // Each completed buffer becomes a reportProgress call, and cancel queries pass
            // straight through.
            interactionAdapter = new LongOperationInteractionInterface()
            {
                public void addSteps(int numberOfSteps)
                {
                }

                public void stepComplete()
                {
                    feedback.reportProgress();
                }

                public void endingOperation()
                {
                }

                public boolean hasCancelled()
                {
                    return feedback.hasCancelled();
                }

                public void operationHasBeenCanceled()
                {
                    feedback.operationHasBeenCanceled();
                }
            };
        }
        recursiveFileCopy(source, destination, recurse, writeOver, interactionAdapter);
    }


    /**
     * Here the feedback is dereferenced directly, so it must not be null. The steps are counted
     * before any byte is copied. endingOperation is reached only when the copy finishes; if
     * streamCopy throws, for example on cancel, it is not called.
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse, LongOperationInteractionInterface feedback) throws IOException
    {
        if (checkCopy(source, destination, writeOver))
            return;
        int steps = recursiveDetermineCopyAmount(source, destination, recurse, writeOver);
        feedback.addSteps(steps);
        recursiveFileCopy(source, destination, recurse, writeOver, feedback);
        feedback.endingOperation();
    }

    /**
     * Returns true when the whole copy should be skipped, which happens only when the destination
     * is an existing file and writeOver is false. An existing destination directory with writeOver
     * false returns false, so the tree copy still runs and skips existing files one by one. It
     * throws if the source is missing, if an existing destination is not writable while
     * overwriting, or if the missing parent directory cannot be created.
     */
    private static boolean checkCopy(File source, File destination, boolean writeOver) throws IOException
    {
        if (!source.exists())
        {
            throw new IOException("Source file :" + source.getAbsolutePath() + " not found");
        }

        if (destination.exists())
        {
            if (destination.isFile() && !writeOver)
                return true;
            if (!destination.canWrite() && writeOver)
                throw new IOException("Destination file '" + destination.getAbsolutePath() + "' does not have write permission");
        } else
        {
            File parentDir = destination.getParentFile();
            // getParentFile is null for a bare relative name, so no directory is needed then.
            // mkdirs creates every missing ancestor, not just the immediate parent.
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
            {
                throw new IOException("Destination directory '" + parentDir.getAbsolutePath() + "' cannot be created");
            }
        }
        return false;
    }

    private static void recursiveFileCopy(File source, File destination, boolean recurse, boolean writeOver, LongOperationInteractionInterface feedback) throws IOException
    {
        if (source.isDirectory())
        {
            // mkdir rather than mkdirs is enough here, because checkCopy created the top-level
            // parent and each recursion level creates its own directory before descending.
            if (!destination.exists())
                destination.mkdir();
            // copy the subdirectories
            File[] filesToCopy = source.listFiles();
            for (int i = 0; i < filesToCopy.length; i++)
            {
                File sourceFile = filesToCopy[i];
                File destFile = new File(destination, sourceFile.getName());
                // Plain files are always copied. Subdirectories are entered only when recurse is
                // true, so DoNotRecurse copies just the direct files of a directory.
                if (!sourceFile.isDirectory() || recurse) // recurse the copy
                {
                    recursiveFileCopy(sourceFile, destFile, recurse, writeOver, feedback);
                }
            }
        } else // it is a file
        {
            // An existing file is left untouched unless writeOver is set. This is the same test
            // recursiveDetermineCopyAmount uses, so the counted steps and the copied files agree.
            if (!destination.exists() || writeOver)
            {
                // copy the file
                InputStream in = null;
                OutputStream out = null;
                try
                {
                    in = new FileInputStream(source);
                    out = new FileOutputStream(destination);
                    streamCopy(in, out, feedback);
                } finally
                {
                    // Closing in finally releases both streams even when streamCopy throws,
                    // including the InterruptedIOException raised on cancel.
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                }
            }
            else
                return;
        }
    }

    /**
     * Buffer size in bytes, 10 KiB. The byte and char stream copies, the checksum loop and the
     * copy step estimate all use it.
     */
    private static final int COPY_BUFFER_SIZE = 10240;

    /**
     * Mirrors the skip and recurse rules of recursiveFileCopy so that the estimate covers only
     * files that will really be written.
     */
    private static int recursiveDetermineCopyAmount(File source, File destination, boolean recurse, boolean writeOver)
    {
        if (!source.isDirectory()) // it is a file
        {
            // in question is if we are actually going to copy this file then add up the amount of data
            if (!destination.exists() || writeOver)
            {
               // The step count is an estimate of buffer reads. For example, 25,000 bytes gives
               // 25000/10240 = 2, plus 1, so 3 steps. An empty file still counts 1 step even
               // though streamCopy reports none.
               return (int) (source.length()/COPY_BUFFER_SIZE) + 1;  // the + 1 is to take into account for files less than the buffer size
            } else
                return 0;
        }
        File[] filesToCopy = source.listFiles();
        int size = 0;
        for (int i = 0; i < filesToCopy.length; i++)
        {
            File sourceFile = filesToCopy[i];
            File destFile = new File(destination, sourceFile.getName());
            if (!sourceFile.isDirectory() || recurse) // recurse the copy
            {
                size += recursiveDetermineCopyAmount(sourceFile, destFile, recurse, writeOver);
            }
        }
        return size;
    }

    public static void streamCopy(InputStream in, OutputStream out) throws IOException
    {
        streamCopy(in, out, null);
    }

    /**
     * Neither stream is closed; the caller owns both. Cancel is checked only after each write, so
     * the buffer just read is always written before the InterruptedIOException. Each buffer
     * reports one stepComplete.
     */
    public static void streamCopy(InputStream in, OutputStream out, LongOperationInteractionInterface feedback) throws IOException
    {
        int bytesRead;
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        while ((bytesRead = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, bytesRead);
            if (feedback != null)
            {
                if (feedback.hasCancelled())
                    throw new InterruptedIOException("Operation cancelled");
                feedback.stepComplete();
            }
        }
    }

    /**
     * Character counterpart with no feedback. It also leaves both the reader and the writer open.
     */
    public static void streamCopy(Reader in, Writer out) throws IOException
    {
        int bytesRead;
        char[] buffer = new char[COPY_BUFFER_SIZE];
        while ((bytesRead = in.read(buffer)) != -1)
        {
            out.write(buffer,0, bytesRead);
        }
    }

    /**
     * A failure to open the file propagates. Once the file is open, the stream is closed quietly
     * in finally, even when load throws on malformed input.
     */
    public static Properties loadPropertyFile(File propFile) throws IOException
    {
        InputStream propIs = null;
        try
        {
            propIs = getStreamFromFile(propFile);
            Properties p = new Properties();
            p.load(propIs);
            return p;
        }
        finally
        {
            closeQuiet(propIs);
        }
    }

    /**
     * Updates an existing property file using the given properties.<p>
     * Rules governing properties quite complicated. Rules governing update to property files even more complicated.
     * @param propertyFile the file to be updated. The file should exist.
     * @param newProperties the properties to be changed. If a property does not exist in the file then it will be added as a single value.
     * @throws IOException thrown if the file cannot be updated.
     */
    public static void updatePropertyFile(File propertyFile, Properties newProperties) throws IOException
    {
        // The new content is written to tmp.properties beside the target. Any existing file of
        // that name is overwritten, and the finally block deletes it in every case.
        File directory = propertyFile.getParentFile();
        File tmpFile = new File (directory, "tmp.properties");
        try
        {
            // The old values are used only to decide whether a commented-out key may be revived.
            Properties oldProperties = loadPropertyFile(propertyFile);
            FileReader fileReader = new FileReader(propertyFile);
            BufferedReader reader = new BufferedReader(fileReader);
            FileWriter fileWriter = new FileWriter(tmpFile);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            // Holds the keys still to be written. Each key is removed once it is matched, so only
            // its first matching line is rewritten.
            List propsToChange = new ArrayList(newProperties.size());
            for (Enumeration e = newProperties.propertyNames(); e.hasMoreElements();)
            {
                propsToChange.add(e.nextElement());
            }
            String aLine = null;
            while ((aLine = reader.readLine()) != null)
            {
                // Only lines containing '=' are examined. A key written with ':' or a whitespace
                // separator is not matched here and is appended at the end instead. Once every key
                // has been matched, the remaining lines are copied verbatim.
                int endIndex = aLine.indexOf('=');
                if (endIndex != -1 && !propsToChange.isEmpty())
                {
                    int startIdx = 0;
                    boolean isCommented = false;
                    // Skips the '#' and any whitespace after it so the key of a commented-out line
                    // can be compared.
                    if (aLine.startsWith("#")) // we will handle comments in a simple fashion.
                    {
                        isCommented = true;
                        do
                        {
                            startIdx++;
                        } while (Character.isWhitespace(aLine.charAt(startIdx)));
                        // we will do something if the property is not contained by oldProperties
                    }
                    String lhs = aLine.substring(startIdx, endIndex);
                    String propToFind = lhs.trim();
                    int idx = propsToChange.indexOf(propToFind);
                    // A commented line is replaced only when the key has no active value in the
                    // file. lhs starts after the '#', so the replacement uncomments the line: "#
                    // port = 80" becomes "port = 8080". If the key is already active, the
                    // commented line stays and the active line is rewritten.
                    if (idx != -1 && !(isCommented && oldProperties.getProperty(propToFind) != null)) // we found one
                    {
                        String name = (String) propsToChange.remove(idx);
                        aLine = lhs + "= " + newProperties.getProperty(name);
                    }
                }
                writer.write(aLine);
                writer.newLine();
            }
            // Keys never found are appended after a blank line, in the order newProperties
            // enumerated them.
            if (!propsToChange.isEmpty()) // not everything was changed so write it out at the end.
            {
                writer.newLine();
                for (Iterator it = propsToChange.iterator(); it.hasNext();)
                {
                    String prop = (String) it.next();
                    writer.write(prop + "= " + newProperties.getProperty(prop));
                    writer.newLine();
                }
            }
            // Both files are closed before the delete and rename so that every handle is released.
            // If renameTo fails, the content is copied over the original instead.
            reader.close();
            writer.close();
            propertyFile.delete();
            if (!tmpFile.renameTo(propertyFile))
            {
                // if the rename wouldn't work then try a simple copy
                fileCopy(tmpFile, propertyFile, true, DoNotRecurse);
            }
        }
        finally
        {
            tmpFile.delete();
        }
    }


    /**
     * Only the first '*' acts as a wildcard; a later '*' is treated literally as part of the
     * suffix. For "log*.txt" the prefix is "log" and the suffix is ".txt", which matches
     * "log1.txt" and "log.txt". A pattern without '*' matches any name that starts with it.
     */
    public static String[] getFilesMatchingPattern(File parentDirectory, final String pattern)
    {
        final String startPart;
        final String endPart;

        int idx = pattern.indexOf("*");
        if (idx == -1)
        {
            startPart = pattern;
            endPart = "";
        }
        else
        {
            startPart = pattern.substring(0, idx);
            endPart = pattern.substring(idx+1);
        }

        String[] files = parentDirectory.list(new FilenameFilter()
        {
            public boolean accept(File parentDirectory, final String fileName)
            {
                return fileName.startsWith(startPart) && fileName.endsWith(endPart);
            }
        });

        // File.list returns null when the path is not a directory or cannot be read, so the caller
        // gets an empty array instead.
        if (files == null)
            return new String[0];
        else
            return files;
    }

    /**
     * Best-effort delete that ignores failed deletions. A plain file passed in is deleted too,
     * because listFiles returns null for it.
     */
    public static void deleteDirectory(File directoryToDelete)
    {
        File[] filesInDir = directoryToDelete.listFiles();
        if (filesInDir != null) {
            int numFiles = filesInDir.length;
            for (int i = 0; i < numFiles; i++)
            {
                File aFile = filesInDir[i];
                if (aFile.isDirectory())
                {
                    deleteDirectory(aFile);
                }
                else
                {
                    aFile.delete();
                }
            }
        }
        directoryToDelete.delete();
    }

    /**
     * deletes a file
     * removes a directory and all sub directories and files
     *
     * @param fileOrDirectory the file to delete.
     * @throws java.io.IOException thrown if a file or directory cannot be deleted.
     */
    public static void delete(File fileOrDirectory) throws IOException {
        // Unlike deleteDirectory, this stops at the first entry that cannot be deleted and throws,
        // possibly leaving the tree partly removed.
        if (fileOrDirectory.isDirectory()) {
            File[] filesInDir = fileOrDirectory.listFiles();
            if (filesInDir != null) {
                for (int i = 0; i < filesInDir.length; i++) {
                    final File file = filesInDir[i];
                    delete(file);
                }
            }
            if (!fileOrDirectory.delete())
                throw new IOException("Cannot delete directory " + fileOrDirectory);
        } else {
            if (!fileOrDirectory.delete())
                throw new IOException("Cannot delete file " + fileOrDirectory);
        }
    }

    /**
     * The new directory is named prefix + "_" + the current time in milliseconds written in base
     * 36. A failed listing of an existing baseDir, or a failed mkdirs, throws CJRuntimeException.
     * mkdirs also reports failure when the directory already exists, for example on a second call
     * with the same prefix in the same millisecond.
     */
    public static File createTempDirectory(File baseDir, final String prefix) throws CJRuntimeException
    {
        File[] currentTemps;
        if (baseDir.exists())
            currentTemps = baseDir.listFiles(new FileFilter() { public boolean accept(File pathname) { return pathname.isDirectory() && pathname.getName().startsWith(prefix + "_"); }});
        else
            currentTemps = new File[0];

        if (currentTemps == null)
            throw new CJRuntimeException("i/o error occurred");

        File temp = new File(baseDir, prefix + "_" + Long.toString(new Date().getTime(), 36));
        if (!temp.mkdirs())
            throw new CJRuntimeException("mkdir failed");

        return temp;
    }

    /**
     * A missing entry raises ZipEntryNotFoundException, which this method throws as an
     * IOException. The returned stream must be closed by the caller.
     */
    public static InputStream getStreamFromZip(ZipFile zfile, String entryName) throws IOException
    {
        ZipEntry entry = zfile.getEntry(entryName);
        if(entry == null)
        {
            throw new ZipEntryNotFoundException("Can not find " + entryName + " in " + zfile.getName());
        }
        else
        {
            return zfile.getInputStream(entry);
        }
    }

    public static InputStream getStreamFromFile(File file) throws IOException
    {
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * The extension is compared case-insensitively as a suffix of the full entry name, so ".JAR"
     * matches "lib/a.jar". The destination is created only when some entry matches. The boolean
     * result of each extraction is ignored.
     */
    public static void extractZipFiles(ZipFile zipFile, String extension, File destinationDirectory)
    {
        Enumeration fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements())
        {
            ZipEntry file = (ZipEntry)fileEnumerator.nextElement();

            String name = file.getName();
            name = name.toLowerCase();
            if (name.endsWith(extension.toLowerCase()))
            {
                if (!destinationDirectory.exists())
                    destinationDirectory.mkdirs();
                extractZipFile(zipFile, file, destinationDirectory);
            }
        }
    }

    /**
     * Every entry, directories included, is extracted. Entries that fail or resolve outside the
     * destination are skipped silently.
     */
    public static void extractAllFilesFromZip(ZipFile zipFile, File destinationDirectory)
    {
        Enumeration fileEnumerator = zipFile.entries();
        while (fileEnumerator.hasMoreElements())
        {
            ZipEntry file = (ZipEntry)fileEnumerator.nextElement();

            extractZipFile(zipFile, file, destinationDirectory);
        }
    }

    /**
     * Returns true when the entry was written and false when it was refused or any IOException
     * occurred. The canonical target path must lie inside destinationDirectory, so a name such as
     * "../x" is not written. When unescape is set, the name first passes through
     * CJIO.unescapeSpacesInURL.
     */
    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory, boolean unescape)
    {
        try
        {
            InputStream streamOfInput = zipFile.getInputStream(zippedEntry);
            String zipFileName = zippedEntry.getName();
            if (unescape)
                zipFileName = CJIO.unescapeSpacesInURL(zippedEntry.getName());
            if (!isDescendantOfFile(destinationDirectory, new File(destinationDirectory, zipFileName).getCanonicalFile()))
            {
                streamOfInput.close();
                return false;
            }
            if (zippedEntry.isDirectory())
            {
                File zippedDir = new File(destinationDirectory, zipFileName);
                zippedDir.mkdirs();
            }
            else
            {
                File target = new File(destinationDirectory, zipFileName);
                File parentDir = target.getParentFile();
                // The parent is never null here, because target was built as a child of
                // destinationDirectory.
                if (!parentDir.exists())
                    parentDir.mkdirs();
                OutputStream streamOfOutput = new BufferedOutputStream(new FileOutputStream(target));

                streamCopy(streamOfInput, streamOfOutput);

                streamOfOutput.close();
            }
            streamOfInput.close();
            return true;
        }
        catch (IOException exception)
        {
            return false;
        }
    }

    public static boolean extractZipFile(ZipFile zipFile, ZipEntry zippedEntry, File destinationDirectory)
    {
        return extractZipFile(zipFile, zippedEntry, destinationDirectory, false);
    }

    /**
     * testFile should already be canonical; the parent is canonicalized on each call. The method
     * climbs testFile's ancestors until one equals the parent. For parent /data and test
     * /data/a/b, it checks /data/a/b, then /data/a, then /data, and returns true. /tmp/x climbs to
     * the root, where getParentFile gives null, and returns false. A file equal to the parent
     * counts as a descendant, and any canonicalization error gives false.
     */
    public static boolean isDescendantOfFile(File parentDirectory, File testFile)
    {
        try
        {
            if (testFile == null)
                return false;
            parentDirectory = parentDirectory.getCanonicalFile();
            if (parentDirectory.equals(testFile))
                return true;
            testFile = testFile.getParentFile();
            return testFile != null && isDescendantOfFile(parentDirectory, testFile.getCanonicalFile());
        } catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Builds the path by prepending each name while walking up from testFile. For parent /data and
     * /data/a/b.txt it gives "b.txt", then "a" + separator + "b.txt". The comparison uses
     * File.equals on the paths as given, not canonical forms, so both arguments should be written
     * alike. Equal arguments give an empty string, and the walk stops if the parent chain runs
     * out.
     */
    public static String getRelativePath(File parentDirectory, File testFile)
    {
        StringBuilder result = new StringBuilder();
        while(!testFile.equals(parentDirectory))
        {
            if (result.length() > 0)
            {
                result.insert(0, File.separatorChar);
            }
            result.insert(0, testFile.getName());
            testFile = testFile.getParentFile();
            if (testFile == null)
                break;
        }
        return result.toString();
    }

    /**
     * The filter applies to directories as well. A directory the filter rejects is neither counted
     * nor entered, and an accepted directory adds only the files beneath it, never itself.
     */
    public static int getRecursiveFileCount(File parentDirectory, FileFilter filter)
    {
        if (!parentDirectory.isDirectory() || !parentDirectory.exists())
            return 0;

        int count = 0;
        File[] files = parentDirectory.listFiles(filter);
        for (int index = 0; index < files.length; index++)
        {
            count += files[index].isDirectory() ? getRecursiveFileCount(files[index], filter) : 1;
        }
        return count;
    }

    /**
     * Each level lists its direct entries first, followed by the results from each subdirectory in
     * turn.
     */
    public static List getRecursiveFileList(File parentDirectory, FileFilter filter, boolean keepDirs)
    {
        List results = new ArrayList();
        if (!parentDirectory.isDirectory() || !parentDirectory.exists())
            return results;

        File[] files = parentDirectory.listFiles(filter);
        results.addAll(Arrays.asList(files));
        for (int index = 0; index < files.length; index++)
        {
            if (files[index].isDirectory())
                results.addAll(getRecursiveFileList(files[index], filter, keepDirs));
        }
        // The loop runs backwards so that removing an entry does not shift the indexes still to be
        // visited. With keepDirs true the loop never runs.
        for (int i = results.size() - 1; !keepDirs && i >= 0; i--)
            if (((File) results.get(i)).isDirectory())
                results.remove(i);
        return results;
    }

    /**
     * pattern is a case-insensitive regular expression that must match the whole file name, so use
     * ".*\\.txt" and not "*.txt", which fails to compile. Directories themselves are never
     * returned, only searched.
     */
    public static ArrayList findFiles (File parentDirectory, String pattern, boolean recurse)
    {
        ArrayList matchedList = new ArrayList();
        findFilesHelper(parentDirectory, Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), true, recurse, matchedList);
        return matchedList;
    }

    /**
     * With matchPattern false the test is inverted and collects the files whose names do not
     * match.
     */
    public static ArrayList findFiles (File parentDirectory, String pattern, boolean matchPattern, boolean recurse)
    {
        ArrayList matchedList = new ArrayList();
        findFilesHelper(parentDirectory, Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), matchPattern, recurse, matchedList);
        return matchedList;
    }

    public static File[] findFileArray (File parentDirectory, String pattern, boolean recurse)
    {
        List matchedList = findFiles(parentDirectory, pattern, recurse);
        File[] fileList = new File[matchedList.size()];
        for (int i = 0; i < fileList.length; i++)
            fileList[i] = (File) matchedList.get(i);
        return fileList;
    }

    /**
     * The pattern is compiled once for all roots. Results follow the order of parentDirectories.
     */
    public static ArrayList findFiles (String[] parentDirectories, String pattern, boolean recurse)
    {
        ArrayList matchedList = new ArrayList();
        Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < parentDirectories.length; i++)
        {
            findFilesHelper(new File(parentDirectories[i]), ptrn, true, recurse, matchedList);
        }
        return matchedList;
    }

    /**
     * listFiles is null for a path that is not a directory or cannot be read, so that root adds
     * nothing. A directory's own matching files are added before any of its subdirectories are
     * searched.
     */
    private static void findFilesHelper (File parentDirectory, Pattern pattern, boolean matchPattern, boolean recurse, List results)
    {
        File[] files = parentDirectory.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                File file = files[i];
                if (!file.isDirectory() && pattern.matcher(file.getName()).matches() == matchPattern)
                    results.add(file);
            }
            if (recurse)
            {
                for (int i = 0; i < files.length; i++)
                {
                    File subDir = files[i];
                    if (subDir.isDirectory())
                        findFilesHelper(subDir, pattern, matchPattern, recurse, results);
                }
            }
        }
    }

    /**
     * Each closeQuiet overload accepts null and swallows the IOException from close, for use in
     * finally blocks where a close failure should not hide the earlier result or exception.
     */
    public static void closeQuiet(OutputStream ostream)
    {
        if (ostream != null)
        {
            try
            {
                ostream.close();
            } catch (IOException ignore) {}
        }
    }

    public static void closeQuiet(Reader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            } catch (IOException ignore) {}
        }
    }

    public static void closeQuiet(InputStream istream)
    {
        if (istream != null)
        {
            try
            {
                istream.close();
            } catch (IOException ignore) {}
        }
    }

    public static void closeQuiet(Writer writer)
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            } catch (IOException ignore) {}
        }
    }

    public static void closeQuiet(ZipFile zfile)
    {
        if (zfile != null)
        {
            try
            {
                zfile.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Same null check and swallowed IOException for a ZippedFile.
     */
    public static void closeQuiet(ZippedFile zfile)
    {
        if (zfile != null)
        {
            try
            {
                zfile.close();
            } catch (IOException ignore) {}
        }
    }

    /**
     * Reads to the end without closing the stream. It returns the value of the supplied Checksum,
     * so passing an instance that was already updated continues from its earlier state.
     */
    public static long checkSum(InputStream in, Checksum checksumImpl) throws IOException
    {
        int bytesRead;
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        while ((bytesRead = in.read(buffer)) != -1)
            checksumImpl.update(buffer, 0, bytesRead);
        return checksumImpl.getValue();
    }

    public static long crc32Checksum(InputStream in) throws IOException
    {
        return checkSum(in, new CRC32());
    }

    /**
     * Opens a buffered stream on the file and closes it quietly whether or not the checksum
     * succeeds. An open failure propagates as an IOException.
     */
    public static long crc32Checksum(File in) throws IOException
    {
        InputStream is = null;
        try
        {
            is = FileHelper.getStreamFromFile(in);
            return crc32Checksum(is);
        }
        finally
        {
            FileHelper.closeQuiet(is);
        }
    }

    public static long adler32Checksum(InputStream in) throws IOException
    {
        return checkSum(in, new Adler32());
    }

    public static long adler32Checksum(File in) throws IOException
    {
        InputStream is = null;
        try
        {
            is = FileHelper.getStreamFromFile(in);
            return adler32Checksum(is);
        }
        finally
        {
            FileHelper.closeQuiet(is);
        }
    }

    /**
     * A private constructor, because only static methods are offered and no instance is ever
     * needed.
     */
    private FileHelper()
    {
    }
}
