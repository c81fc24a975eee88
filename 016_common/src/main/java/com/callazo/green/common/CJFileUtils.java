package com.callazo.green.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A few simple routines for dealing with files.
 *
 */
public class CJFileUtils {
    protected static final int COPY_BUFFER_SIZE =  10 * 1024;


    /**
     * Callback used by findFilesHelper for each matching entry, so one directory walk serves both
     * listing and size summing.
     */
    private interface FileHelperVisitor {
        void visit(File visitMe);
    }

    private CJFileUtils() {
        //disabling default constructor
    }

    /**
     * Only the first '*' is a wildcard; a second '*' is matched literally as part of the end part.
     * Example: "log*.txt" keeps names starting "log" and ending ".txt". A pattern with no '*'
     * accepts names that start with the whole pattern, so "app" matches "app.log" too.
     */
    public static String[] getFilesMatchingPattern(File parentDirectory, String pattern){
        int idx = pattern.indexOf("*");
        final String startPart;
        final String endPart;
        if(idx == -1){
            startPart = pattern;
            endPart = "";
        } else {
            startPart = pattern.substring(0, idx);
            endPart = pattern.substring(idx + 1);
        }

        // Both parts are tested on the same name and may overlap, so "ab*ba" accepts "aba".
        // Returns names only, not paths.
        String[] files = parentDirectory.list((dir, fileName) -> (fileName.startsWith(startPart) && fileName.endsWith(endPart)));
        // list() yields null when the directory is missing or unreadable; an empty array is
        // returned instead so callers can always iterate.
        return files != null ? files : new String[]{};
    }

    
    /**
     * Recursively deletes a directory and all contents.
     *
     * @param directoryToDelete directory to delete 
     */
    public static void deleteDirectory(File directoryToDelete) {
         // Failures are ignored throughout; a file that cannot be deleted leaves its directory
         // non-empty, so the final delete quietly fails too.
         File[] filesInDir = directoryToDelete.listFiles();

         if (filesInDir != null) {
             for (File aFile : filesInDir) {
                 if (aFile.isDirectory()) {
                     deleteDirectory(aFile);
                 } else {
                     aFile.delete();
                 }
             }
         }
         directoryToDelete.delete();
     }

    /**
     * Recursively deletes a file or directory and all contents.
     * 
     * @param fileOrDirectory the file or directory to delete 
     */
    public static void delete(File fileOrDirectory) throws IOException {
        // Children must go first because a directory can only be deleted once it is empty.
        if (fileOrDirectory.isDirectory()) {
            delete(fileOrDirectory.listFiles());
        }

        // A failed delete is only an error if the entry is still there, so a path that never
        // existed or vanished meanwhile passes silently.
        if(!fileOrDirectory.delete() && fileOrDirectory.exists()) {
            throw new IOException("Cannot delete "
                    + (fileOrDirectory.isDirectory() ? "directory " : "file ")
                    + fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * Recursively deletes all contents of the array and if a directory also deletes any
     * child files/directories, and child directories and children files and so on.
     * 
     * @param files list of files to delete.
     */
    public static void delete(File... files) throws IOException {
        // A null listFiles() result from the caller above arrives here as a null array.
        delete(files == null ? null : Arrays.asList(files));
    }

    /**
     * Recursively deletes all contents of the array and if a directory also deletes any
     * child files/directories, and child directories and children files and so on.
     *
     * @param files list of files to delete if found.
     */
    public static void delete(List<File> files) throws IOException {
        // Null is tolerated because listFiles() returns null for unreadable directories.
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    /**
     * Never throws; anything that cannot be removed now is queued for removal at JVM exit.
     * Children are queued before their parent.
     */
    public static void deleteWithDeleteOnExitFallback(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            deleteWithDeleteOnExitFallback(fileOrDirectory.listFiles());
        }

        // Directories queued for exit-time deletion are only removed then if their contents are
        // gone first.
        if(!fileOrDirectory.delete()) {
            fileOrDirectory.deleteOnExit();
        }
    }
    public static void deleteWithDeleteOnExitFallback(File... files) {
        deleteWithDeleteOnExitFallback(files == null ? null : Arrays.asList(files));
    }
    public static void deleteWithDeleteOnExitFallback(List<File> files) {
        if (files != null) {
            for (File file : files) {
                deleteWithDeleteOnExitFallback(file);
            }
        }
    }

    /**
     * Renames a file.
     *
     * @param  from the source file.
     * @param  to the destination file. Must not exist.
     * @throws IOException if something goes wrong.
     */
    public static void renameTo(File from, File to) throws IOException {
        // Checked up front because File.renameTo may replace an existing target on some platforms;
        // this keeps behaviour uniform.
        if (to.exists()) {
            throw new IOException("Cannot rename file \"" + from + "\" to \"" + to + "\" : destination file already exists");
        }

        if(!from.renameTo(to)) {
            String msg = "Cannot rename file \"" + from + "\" to \"" + to + '"';
            // The source is only checked after failure, to give a more useful message.
            if (!from.exists()) msg += ": source file does not exist";
            throw new IOException(msg);
        }
    }

    
    /**
     * Name is prefix + "_" + current millis in base 36, so two calls in the same millisecond
     * collide and the second fails in mkdirs.
     */
    public static File createTempDirectory(File baseDir, final String prefix) throws CJRuntimeException {
        // The listing of existing temp directories is only used to detect an I/O error; its
        // contents are not otherwise read.
        final File[] currentTemps = baseDir.exists() ? baseDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && pathname.getName().startsWith(prefix + "_");
            }
        }) : new File[]{};
        // listFiles returns null on an I/O error even when baseDir exists.
        if (currentTemps == null) {
            throw new CJRuntimeException("i/o error occurred");
        }

        File temp = new File(baseDir, prefix+"_"+ Long.toString(new Date().getTime(), 36));
        // mkdirs also creates a missing baseDir; it returns false if the directory already exists.
        if (!temp.mkdirs()) {
            throw new CJRuntimeException("mkdir failed");
        }

        return temp;
    }

    public static File createTempDirectory(String prefix) throws CJRuntimeException {
        String systemTemporaryDirectory = System.getProperty("java.io.tmpdir");
        File baseDirectory = new File(systemTemporaryDirectory);
        return createTempDirectory( baseDirectory, prefix);
    }

    /**
     * Returns true when the copy should be skipped entirely (destination is an existing file and
     * overwriting is off); throws when the copy cannot proceed.
     */
    private static boolean checkCopy( File source, File destination, boolean writeOver )
                                                                            throws IOException {
        if (!source.exists()) {
            throw new IOException("Source file :" + source.getAbsolutePath() + " not found");
        }

        if (destination.exists()) {
            if( destination.isFile() && !writeOver ) {  //No over write, and destination exists so just return
                return true;
            }

            // An existing directory destination falls through here and is merged into, not
            // replaced.
            if (!destination.canWrite() && writeOver) {
                throw new IOException("Destination file '" + destination.getAbsolutePath() + "' does not have write permission");
            }
        } else {
            //need to make sure intermediate directories exist
            File parentDir = destination.getParentFile();
            // getParentFile is null for a bare relative name, which needs no directory created.
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                throw new IOException("Destination directory '" + parentDir.getAbsolutePath() + "' cannot be created");
            }
        }
        return false;
    }

    /**
     *
     * @param source File pointing to the file or directory to be copied.
     * @param destination File pointing to the destination of where to copy the source.  In the case of a
     *        directory this can be a directory that does not yet exist.
     * @param recurse should we recurse into subdirectories
     * @param writeOver if a file with the same name exists then should we override it?
     * @param feedback progress feedback, may be null
     * @param includeOnTrueLambda a lambda that returns true if the File object should be included in the copy
     *        operation.
     *
     * @throws IOException if there is an I/O error during the copy operation
     */
    private static void recursiveFileCopy(File source, File destination, boolean recurse, boolean writeOver,
                                          LongOperationInteractionInterface feedback,
                                          FilenameFilter includeOnTrueLambda)
            throws IOException{

        // Only the top directory is created with mkdir; deeper levels are created as the recursion
        // reaches them, each with its parent already present.
        if (source.isDirectory()) {
            if (!destination.exists()) {
                //noinspection ResultOfMethodCallIgnored
                destination.mkdir(); //It is assumed that something upstream has made sure this doesn't fail
            }

            // The filter applies to directories as well, so an excluded directory hides its whole
            // subtree.
            File[] filesToCopy = source.listFiles(includeOnTrueLambda);

            // listFiles returns null if the source directory cannot be read.
            for(int i = 0; i < filesToCopy.length; i++) {
                File sourceFile = filesToCopy[i];
                File destFile = new File(destination, sourceFile .getName());

                // When recurse is false, subdirectories are skipped but files at this level are
                // still copied.
                if (!sourceFile .isDirectory() || recurse) {
                    recursiveFileCopy(sourceFile, destFile, recurse, writeOver, feedback, includeOnTrueLambda);
                }
            }
        } else {
            //copy file to destination
            if (destination.exists() && !writeOver) {
                return;   //The file exists and we do not want to write over it
            }

            // Both streams are closed in finally; if in.close() throws, out is not closed.
            InputStream in=null;
            OutputStream out=null;
            try {
                in = new FileInputStream(source);
                out = new FileOutputStream(destination);
                CJIoUtils.streamCopy(in, out, feedback);
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     *
     * @param source File pointing to the file or directory to be copied.
     * @param destination File pointing to the destination of where to copy the source.  In the case of a
     *        directory this can be a directory that does not yet exist.
     * @param recurse should we recurse into subdirectories
     * @param writeOver if a file with the same name exists then should we override it?
     * @param includeOnTrueLambda a lambda that returns true if the File object should be included in the copy
     *        operation.
     *
     * @return the estimated size of the files to copy.
     */
    private static int recursiveDetermineCopyAmount(File source, File destination, boolean recurse,
                                               boolean writeOver, FilenameFilter includeOnTrueLambda){
        // Mirrors recursiveFileCopy's skip rules so the step total matches the stepComplete calls
        // made while copying.
        if (!source.isDirectory()) {
            // copy file to destination
            if (destination.exists() && !writeOver) {
                return 0;   //The file exists and we do not want to write over it
            }

            //One step per copy buffer, plus one so that every file counts for at least one step.
            return (int)((source.length()/CJFileUtils.COPY_BUFFER_SIZE) + 1);
        }

        File[] filesToCopy = source.listFiles(includeOnTrueLambda);
        int size = 0;

        // Same null listFiles exposure as in recursiveFileCopy.
        for(int i = 0; i < filesToCopy.length; i++) {
            File sourceFile = filesToCopy[i];
            File destFile = new File(destination, sourceFile.getName());

            if (!sourceFile .isDirectory() || recurse) {
                size += recursiveDetermineCopyAmount(sourceFile, destFile, recurse, writeOver, includeOnTrueLambda);
            }
        }
        return size;
    }

    /**
     * Copies without progress feedback.
     *
     * @param source File pointing to the file or directory to be copied.
     * @param destination File pointing to the destination of where to copy the source. In the case of a
     *        directory this can be a directory that does not yet exist.
     * @param writeOver if a file with the same name exists then should we override it?
     * @param recurse if source is a directory should we recurse into subdirectories
     * @throws IOException if there is an I/O error during the copy operation.
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse)
            throws IOException {
        // The cast selects the indeterminate overload, which accepts null feedback.
        fileCopy(source, destination, writeOver, recurse, (IndeterminateLongOperationInteractionInterface) null);
    }

    /**
     *
     * @param source File pointing to the file or directory to be copied.
     * @param destination File pointing to the destination of where to copy the source. In the case of a
     *        directory this can be a directory that does not yet exist.
     * @param writeOver if a file with the same name exists then should we override it?
     * @param recurse if source is a directory should we recurse into subdirectories
     * @param feedback to allow the progress to be communicated to the client along with the ability to cancel
     *        the operation.
     * @throws IOException if there is an I/O error during the copy operation.
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse, final IndeterminateLongOperationInteractionInterface feedback)
            throws IOException {

        // Skipping here also skips the progress adapter, so no progress is reported at all.
        if (checkCopy(source, destination, writeOver)) {
            return;
        }

        LongOperationInteractionInterface interactionAdapter = null;

        if(feedback != null) {
            //Adapter class for API simplicity.
            interactionAdapter = new LongOperationInteractionInterface() {
                @Override
                public void addSteps(int numberOfSteps) {
                    // We drop out this call on the floor.
                }

                @Override
                public void stepComplete() {
                    feedback.reportProgress();
                }
                @Override
                public void endingOperation() {
                    //this operation is intentionally blank
                }

                @Override
                public boolean hasCancelled() {
                    return feedback.hasCancelled();
                }

                public void operationHasBeenCanceled() {
                    feedback.operationHasBeenCanceled();
                }
            };
        }
        // Accept-all filter, so every entry is copied.
        recursiveFileCopy(source, destination, recurse, writeOver, interactionAdapter, (dir, name) -> true);
    }

    /**
    *
    * @param source File pointing to the file or directory to be copied.
    * @param destination File pointing to the destination of where to copy the source. In the case of a
    *        directory this can be a directory that does not yet exist.
    * @param writeOver if a file with the same name exists then should we override it?
    * @param recurse if source is a directory should we recurse into subdirectories
    * @param feedback to allow the progress to be communicated to the client along with the ability to cancel
    *        the operation.
    * @throws IOException if there is an I/O error during the copy operation.
    */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse, LongOperationInteractionInterface feedback)
           throws IOException {

        fileCopy(source, destination, writeOver, recurse, feedback, (dir, name) -> true);
    }

    /**
     *
     * @param source File pointing to the file or directory to be copied.
     * @param destination File pointing to the destination of where to copy the source. In the case of a
     *        directory this can be a directory that does not yet exist.
     * @param writeOver if a file with the same name exists then should we override it?
     * @param recurse if source is a directory should we recurse into subdirectories
     * @param feedback to allow the progress to be communicated to the client along with the ability to cancel
     *        the operation.
     * @param includeOnTrueLambda a lambda that returns true if the File object should be included in the copy
     *        operation.
     * 
     * @throws IOException if there is an I/O error during the copy operation.
     */
    public static void fileCopy(File source, File destination,
                                boolean writeOver, boolean recurse,
                                final LongOperationInteractionInterface feedback,
                                FilenameFilter includeOnTrueLambda)
                               throws IOException {

        // This overload dereferences feedback, so it must not be null; use the indeterminate one
        // for no feedback.
        if (checkCopy(source, destination, writeOver)) {
            return;
        }
        // Steps are announced before copying starts, one per buffer per file plus one. Example: a
        // 25 KiB file is 25600/10240 + 1 = 3 steps.
        int steps = recursiveDetermineCopyAmount(source, destination, recurse, writeOver, includeOnTrueLambda);
        feedback.addSteps(steps);
        recursiveFileCopy(source, destination, recurse, writeOver, feedback, includeOnTrueLambda);
        // endingOperation is not reached if the copy throws, including on cancellation.
        feedback.endingOperation();
    }

    /**
     *
     * @param parentDirectory should be a directory.
     * @param testFile should be a file that might be a descendant directly or indirectly of parentDirectory.
     * @return true if the path of testFile starts with the path of parentDirectory, name by name, false otherwise.
     */
    public static boolean isDescendantOfFile(File parentDirectory, File testFile) {
       //A descendant's path starts with the names of its ancestor's path, so "a/bc" is not under "a/b".
       return testFile.toPath().startsWith(parentDirectory.toPath());
    }

     /**
     *
     * @param parentDirectory should be a directory.
     * @param testFile should be a file that might be a descendant directly or indirectly of parentDirectory.
     * @return A string that will identify path relative to the parent.
     */
    public static String getRelativePath(File parentDirectory, File testFile) {
        StringBuilder result = new StringBuilder();

        // Walks up from testFile, prepending each name. If parentDirectory is not an ancestor, it
        // runs to the root and returns the full path without the root.
        while(!testFile.equals(parentDirectory)) {
                if(result.length() > 0) {
                    result.insert(0, File.separatorChar);
                }

                result.insert(0, testFile.getName());
                testFile = testFile.getParentFile();
                if(testFile == null) {
                    break;
                }
        }

        return result.toString();
    }

    /**
     *
     * @param parentDirectory The directory where the search will start from.
     * @param filter a file filter to restrict what files are counted in the number of recursive files.
     * @return number of files recursively under the parentDirectory
     */
    public static int getRecursiveFileCount(File parentDirectory, FileFilter filter) {
        // listFiles below can still return null on a read error.
        if(!(parentDirectory.isDirectory() && parentDirectory.exists())) {
            return 0;
        }

        int count = 0;

        File[] files = parentDirectory.listFiles(filter);

        // Directories add their own count, not 1, so only files are counted.
        for(int index = 0; index < files.length; index++) {
            count += (files[index].isDirectory()) ?
                	getRecursiveFileCount(files[index], filter) : 1;
        }

        return count;
    }

    /**
     *
     * @param parentDirectory The directory where the search will start from.
     * @param filter a file filter to restrict what files will be included in other words include or exclude files based on criteria defined in the filter parameter.
     *               This is an important point because if a file does not match the filter, then the file will be excluded from the makeup of child structures, which
     *               especially apply to directories.  a directory in this case will be empty just like if no files in it were to match criteria.  Therefore, if you were
     *               interested in a file like log.log that lives under /project1/log then if the filter excludes the project1 directory then log.log will also be excluded
     *               from the result even if the filter wouldn't exclude it normally.
     * @param keepDirs a boolean that influences whether the directories should also be returned in the result.
     * @return A List of Files, recursively under the parentDirectory
     */
     public static List<File> getRecursiveFileList(@NotNull File parentDirectory, @Nullable  FileFilter filter, boolean keepDirs) {
        List<File> results = new ArrayList<>();

        // Null filter means every entry is included.
        if(!(parentDirectory.isDirectory() && parentDirectory.exists())) {
            return results;
        }

        File[] files = parentDirectory.listFiles(filter);

        // Directories are added before recursion so parents precede children in the result.
        results.addAll(Arrays.asList(files));

        for(File file : files) {
            if(file.isDirectory()) {
               results.addAll(getRecursiveFileList(file, filter, keepDirs));
            }
        }

        // Runs backward so removals do not shift entries still to be checked; the !keepDirs test
        // in the condition skips the loop entirely when directories are kept.
        for(int i = results.size() - 1; !keepDirs && i >= 0; i--) {
            if(results.get(i).isDirectory()) {
                       results.remove(i);
            }
        }

        return results;
    }

     /**
     * @see #getRecursiveFileList(File, FileFilter, boolean)
     * @param parentDirectory The directory where the search will start from.
     * @param filter a file filter to restrict what files will be included.
     * @param keepDirs a boolean that influences whether the directories should also be returned in the result.
     * @return A List of Strings that are the paths, recursively under the parentDirectory
     */
    public static List<String> getRecursiveFileListAsStrings(@NotNull File parentDirectory, @Nullable FileFilter filter, boolean keepDirs) {
        List<String> results = new ArrayList<>();

        for(File nextFile : getRecursiveFileList(parentDirectory, filter, keepDirs)) {
            results.add(nextFile.getPath());
        }

        return results;
    }

    /**
     * Returns a list of files whose names match a given regex, ignoring case.
     *
     * @param parentDirectory a directory that contains or contains in an ancestor directory entries that might match pattern.
     * @param pattern expected to be a regular expression string that files must match.
     * @param recurse is a boolean that determines if the search should terminate in the parentDirectory or search recursively.
     * @return List of File objects matching the pattern in the parent directory.
     */
    public static List<File> findFiles(File parentDirectory, String pattern, boolean recurse) {
        return findFiles(parentDirectory, pattern, true, recurse);
    }

    /**
     * Returns a list of files whose names match, or do not match, a given regex, ignoring case.
     *
     * @param parentDirectory a directory that contains or contains in an ancestor directory entries that might match pattern.
     * @param pattern expected to be a regular expression string that files must match.
     * @param matchPattern true then the pattern must match for the file to be accepted
     * @param recurse is a boolean that determines if the search should terminate in the parentDirectory or search recursively.
     * @return List of File objects matching the pattern in the parent directory.
     */
    public static List<File> findFiles(File parentDirectory, String pattern, boolean matchPattern, boolean recurse) {
        FileListVisitor matchFilesVisitor = new FileListVisitor();
        // The regex must match the whole file name, not just a part of it.
        findFilesHelper(parentDirectory, Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), matchPattern, recurse, matchFilesVisitor);
        return matchFilesVisitor.getMatchedFilesList();
    }

    public static File[] findFileArray(File parentDirectory, String pattern, boolean recurse) {
        List<File> matchedList = findFiles(parentDirectory, pattern, recurse);

        // Returns an empty array when nothing matches.
        return matchedList.toArray(new File[matchedList.size()]);
    }


    /**
     * Returns a list of files whose names match a given regex, ignoring case.
     *
     * @param parentDirectories An array of strings that are directories that directly contain, or in an ancestory directory that equals an element in parentDirectory, contain entries that the pattern might match.
     * @param pattern A Regular Expression Pattern that files must match.
     * @param recurse is a boolean that determines if the search should terminate in the parentDirectory or search recursively.
     * @return List of File objects matching the pattern in the parent directory.
     */
    public static List<File> findFiles(String[] parentDirectories, String pattern, boolean recurse) {
        FileListVisitor matchFilesVisitor = new FileListVisitor();

        Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

        // A file reached from two listed directories, such as nested ones with recurse on, is
        // reported twice.
        for(String parentDirectory : parentDirectories) {
            findFilesHelper(new File(parentDirectory), ptrn, true, recurse, matchFilesVisitor);
        }

        return matchFilesVisitor.getMatchedFilesList();
   }


   private static class FileListVisitor implements FileHelperVisitor {
       private List<File> matchedFilesList = new ArrayList<>();

       @Override
       public void visit(File visitMe) {
           matchedFilesList.add(visitMe);
       }

       public List<File> getMatchedFilesList() {
           return matchedFilesList;
       }
   }

   /**
    *
    * @param parentDirectory A directory that contains some entries.
    * @param pattern A pattern that is a regular expression such that the entries that match it will be added to the result array.
    * @param matchPattern true then the pattern must match for the file to be accepted
    * @param recurse whether to search subdirectories as well
    * @param visitor A visitor that is called whenever a pattern match is found.
    */
   private static void findFilesHelper (File parentDirectory, Pattern pattern, boolean matchPattern, boolean recurse, FileHelperVisitor visitor) {
         // Unreadable or missing directories yield null and contribute nothing.
         File[] files = parentDirectory.listFiles();

         if (files != null) {
             for (File file : files) {
                 // Directories are never passed to the visitor, so FileSizeVisitor's directory
                 // handling never takes effect here.
                 if (!file.isDirectory() && pattern.matcher(file.getName()).matches() == matchPattern){
                     visitor.visit(file);
                 }
             }
             // All files at a level are visited before any subdirectory, giving breadth-then-depth
             // order.
             if (recurse) {
                 for (File subDir : files) {
                     if (subDir.isDirectory()) {
                         findFilesHelper(subDir, pattern, matchPattern, recurse, visitor);
                     }
                 }
             }
         }
   }

   /**
    * Sums the lengths of the visited files, optionally skipping directories.
    * This is only the size as reported by the OS not how much space is allocated on the disk.
    */
   private static class FileSizeVisitor implements CJFileUtils.FileHelperVisitor {
      long sizeInBytes = 0;
      boolean includeDirectoriesInCalc = true;
      public FileSizeVisitor(boolean includeDirectoriesInCalc){
          this.includeDirectoriesInCalc = includeDirectoriesInCalc;
      }

      @Override
      public void visit(File visitMe) {
          if( visitMe.isDirectory() && !includeDirectoriesInCalc) {
              return;
          }
          sizeInBytes += visitMe.length();
      }

      public long getSizeInBytes() {
          return sizeInBytes;
      }
   }

   /**
    * Determines the number of bytes taken by the files under a parent directory whose names match a pattern,
    * ignoring case.
    *
    * @param parentDirectory A path to a directory that contains some entries.
    * @param pattern A pattern that is a regular expression such that the entries that match it will be counted
    * @param recurse whether to search subdirectories as well
    * @param includeDirsInCalc true then include the size of directories as well as files
    *
    * @return The size of the files in bytes from the set of files selected from the parameters.
    */
   public static long sizeInBytes(String parentDirectory, String pattern, boolean recurse, boolean includeDirsInCalc) {
       CJFileUtils.FileSizeVisitor sizeVisitor = new CJFileUtils.FileSizeVisitor(includeDirsInCalc);

       Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

       findFilesHelper(new File(parentDirectory), ptrn, true, recurse, sizeVisitor);

       return sizeVisitor.getSizeInBytes();
   }

   /**
    *
    * @param parentDirectories the directories to search
    * @param pattern A pattern that is a regular expression such that the entries that match it will be counted
    * @param recurse whether to search subdirectories as well
    * @param includeDirsInCalc true then include the size of directories as well as files
    * @return the size in bytes of the files that match the criteria.
    */
   static public long sizeInBytes(String[] parentDirectories, String pattern, boolean recurse, boolean includeDirsInCalc) {
       CJFileUtils.FileSizeVisitor sizeVisitor = new CJFileUtils.FileSizeVisitor(includeDirsInCalc);

       Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);

       for (String parentDirectory : parentDirectories) {
           findFilesHelper(new File(parentDirectory), ptrn, true, recurse, sizeVisitor);
       }

       return sizeVisitor.getSizeInBytes();
   }

   @SuppressWarnings("unused")
   public static String sizeInBytesPretty(String parentDirectory, String pattern, boolean recurse, boolean includeDirsInCalc) {
       long size = sizeInBytes(parentDirectory, pattern, recurse, includeDirsInCalc);
       // Above 1 MiB (1048576 bytes) the figure is whole MiB, otherwise whole KiB, both truncated;
       // example: 1500000 bytes gives "1 MB", 900 bytes "0 KB".
       if(size > 1 << 20) {
           return Long.toString(size >> 10 >> 10) + " MB";
       } else {
           return Long.toString(size >> 10) + " KB";
       }
   }

    @SuppressWarnings("unused")
    public static void closeQuiet(Closeable closable) {
        if (closable != null) {
            try {
                // Close failures are swallowed; use only where a close error cannot matter.
                closable.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static File canonicalize(File parent, String path) {
        File file = new File(parent, path);
        try {
            // Falls back to the plain joined path when canonical resolution fails.
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file;
        }
    }
}
