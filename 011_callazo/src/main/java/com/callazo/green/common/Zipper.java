package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/*
 * Zips a list of files. Command line arguments:
 * -f infoFile   : read further arguments from the file, one per line
 * -z zipFile    : the destination zip file
 * -d            : delete the zipped files afterwards
 * -a            : append to an existing destination zip file
 * -s directory  : starting directory used to build the entry paths
 * Any other argument names a file to zip. A name containing '*' is matched as a wildcard
 * against the files in the destination's directory.
 */
public class Zipper {

    private File destination = null;
    /**
     * Holds String paths from parsing, but zip(...) replaces it with the caller's list, which
     * getFilesToZip() also casts to String.
     */
    private List filePathsToZip = new Vector();
    private File infoFile = null;
    private boolean deleteFilesAfterwards = false;

    private boolean appendFilesToZipFile = false;
    private boolean includeStartingDir = true;
    private File startingDirectory = null;

    public static void main(String[] allArguments)
    {
        Zipper zip = new Zipper();
        zip.parseArguments(allArguments);
        zip.startZip();
    }

    private void parseArguments(String[] allArguments)
    {
        for (int index = 0; index < allArguments.length; index++)
        {
            String argument = allArguments[index];
            argument = removeQuotes(argument);

            // Options are matched by prefix, so "-debug" counts as "-d". Options that take a value
            // read the next argument and throw ArrayIndexOutOfBoundsException if it is missing.
            if (argument.startsWith("-f")) //if it is a -f, the next argument must be the name of the file
            {
                infoFile = new File(removeQuotes(allArguments[index+1]));
                index++;

            }
            else if (argument.startsWith("-z")) //if it is a -z, the next argument must be the name of the destination .zip file
            {
                destination = new File(removeQuotes(allArguments[index+1]));
                index++;
            }
            else if (argument.startsWith("-d")) //the zipped files should be deleted afterwards
            {
                deleteFilesAfterwards = true;
            }
            else if (argument.startsWith("-a"))
            {
                appendFilesToZipFile = true;
            }
            else if (argument.startsWith("-s")) //get the starting directory
            {
                startingDirectory = new File(removeQuotes(allArguments[index+1]));
                index++;
            }
            else
            {
                // Anything that is not an option is taken as a file path or wildcard.
                filePathsToZip.add(argument);
            }

        }
    }

  private String removeQuotes(String quotedStuff)
    {
        //Replace every double quote with a space, then trim the result
      String someString = quotedStuff.replace('\"',' ');
      someString = someString.trim();
        return someString;
    }

    /**
     * This method determines whether or not the parameter is a wildcard filename.
     * This in no way is supposed to determine the validity of the filename.
     * For example "*ABC*.txt" and "ABCD*.txt" would be true, and "ABCD.txt" would not.
     * @param fileSpecification String with a wildcard (*)
     * @return true if wildcard, otherwise false
     */
    private boolean isWildcardedFileName(String fileSpecification)
    {
        if (fileSpecification.indexOf('*') == -1) { return false; } //means that there was no <b>*</b> anywhere
        return true; //must mean at least one <b>*</b> was somewhere
    }

    private void startZip()
    {
        // The info file's lines are parsed as more arguments, on top of the ones already set.
        if (infoFile != null) { readInfoFile(); }

        List allFilesToZip = getFilesToZip();

        try
        {
            internalZip(destination, allFilesToZip);
            // Runs only if zipping did not throw and a destination was given. Files are deleted only when -d was given.
            if (destination != null) { deleteFiles(allFilesToZip); }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void zip(File myDestination, List listOfFilePaths)
    {
        // Other settings, such as the append flag and startingDirectory, are kept from earlier
        // calls on the same instance.
        destination = myDestination;
        filePathsToZip = listOfFilePaths;
        startZip();
    }

    /**
     *
     * @param myDestination the destination of the zip file that will be created
     * @param listOfFilePaths the list of files that will be added to the zip
     * @param startingDirectory the previous directory that will be used to strip off name so that the zip entry is
     * a sub-directory of that starting directory.
     */
    public void zip(File myDestination, List listOfFilePaths, File startingDirectory)
    {
        destination = myDestination;
        filePathsToZip = listOfFilePaths;
        this.startingDirectory = startingDirectory;
        startZip();
    }

    public void zip(File myDestination, List listOfFilePaths, File startingDirectory, boolean includeStartingDir)
    {
        this.includeStartingDir = includeStartingDir;
        zip(myDestination, listOfFilePaths, startingDirectory);
    }

    /**
     * This method is used to obtain all files in a sub-directory given a specific directory.
     * @param file the directory (or single file) to collect paths from
     * @param listOfFilePaths the list the file paths are added to
     */
    public static void getSubFoldersAndFilePaths(File file, List listOfFilePaths)
    {
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            // listFiles() returns null if the directory cannot be read, which would throw here.
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory()) { getSubFoldersAndFilePaths(files[i], listOfFilePaths); }
                else { listOfFilePaths.add(files[i].getPath()); } //make into File Path to zip
            }
        }
        else //if it is a file, just add its path
        {
            listOfFilePaths.add(file.getPath());
        }

    }

    protected void internalZip(File destinationFile, List zippingFiles)
                                    throws FileNotFoundException, IOException
    {

        // With nothing to zip, an existing destination is left unchanged.
        if ((destinationFile == null) || (zippingFiles.size() == 0)) { return; }

        boolean renameResult = true;
        File renameItTo = null;

        ZipOutputStream streamOut = null;

        // In append mode the old archive is renamed to ".bak", copied into a new stream minus the
        // names being re-added, and then deleted.
        if (appendFilesToZipFile && destinationFile.exists()) //then rename it so we can add the close to it
        {
            String destinationFileName = destinationFile.getName();
            renameItTo = new File(destinationFile.getParentFile(), destinationFileName+".bak"); //not same name as destination file
            renameResult = destinationFile.renameTo(renameItTo);
            if (!renameResult) { throw new IOException("Could not rename " + destinationFile + " to " + renameItTo); }
            if (renameResult && (renameItTo != null))
            {
                destinationFile = new File(destinationFile.getParentFile(), destinationFileName);
                streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));
                appendFilesToZip(renameItTo, streamOut, zippingFiles);
            }
        }
        else
        {
            streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));
        }

        // If the rename failed, nothing is written and the original archive is left in place.
        if (streamOut == null || renameResult == false) { return; }

        byte[] data = new byte[4096]; //create byte data array
        File fileToZip = null;

        FileInputStream streamIn = null;

        for (Iterator iterator = zippingFiles.iterator(); iterator.hasNext(); )
        {
            // The list must hold File objects here, so getFilesToZip() has to run first.
            fileToZip = (File) iterator.next();
            if (fileToZip == null) { continue; }

            streamIn = null;

            ZipEntry entryName = null;
            try
            {
                streamIn = new FileInputStream(fileToZip); //open an input stream to file in directory to .zip
                entryName = new ZipEntry(getEntryName(fileToZip)); //make ZipEntry from file name
                streamOut.putNextEntry(entryName);
                int bytesRead;
                while ((bytesRead = streamIn.read(data)) != -1) { streamOut.write(data, 0, bytesRead); }
            }
            catch (Exception e) { e.printStackTrace(); iterator.remove(); } //bad zipped file, not archived so not deleted
            if (streamIn != null) { streamIn.close(); } //close file input stream
        }

        streamOut.close();
    }

    private String getEntryName(File fileToZip)
    {
        if (startingDirectory == null) { return (fileToZip.getName()); } //return name of the file without the previous directory portion

        String startingPath = "";

        if (includeStartingDir)
        {
            // With includeStartingDir, the path is made relative to the parent, so the starting
            // directory's own name begins each entry. For example, start "/a/b" and file
            // "/a/b/c/x.txt" gives "b/c/x.txt"; without the parent it gives "c/x.txt".
            startingPath = startingDirectory.getAbsoluteFile().getParentFile().getAbsolutePath();
        }
        else
        {
            startingPath = startingDirectory.getAbsolutePath();
        }

        String zipDirectoryPath = fileToZip.getParentFile().getAbsolutePath();
        // This is a plain string prefix test, so "/a/bc" also counts as being under "/a/b".
        if (zipDirectoryPath.startsWith(startingPath) == false) //then the destination path didn't contain the starting path
        {
            //so just return without stripping the directory...maybe a wildcard was included and the
            //user is pulling files from elsewhere on the disk.
            return (fileToZip.getName());
        }
        String subPath = zipDirectoryPath.substring(startingPath.length()) + File.separator + fileToZip.getName();
        if (subPath.startsWith(File.separator))
        {
            subPath = subPath.substring(File.separator.length());
        }
        subPath = subPath.replace('\\', '/'); //zip entry names use forward slashes
        return (subPath);
    }

    private File getDestinationDirectory()
    {
        // A destination given without a directory part is in the working directory.
        return (destination.getAbsoluteFile().getParentFile());
    }

    private void appendFilesToZip(File renamedFile, ZipOutputStream streamOut, List zippedFiles)
            throws FileNotFoundException, IOException
    {
        if ((renamedFile == null) || (streamOut == null)) { return; }

        byte[] data = new byte[4096]; //create byte data array
        ZipInputStream zipStreamIn = new ZipInputStream(new FileInputStream(renamedFile));
        ZipEntry zipEntry = null;
        boolean copiedAll = true;
        while ((zipEntry = zipStreamIn.getNextEntry()) != null)
        {
            try
            {
                // Old entries are compared to new files by base name and by entry name, ignoring
                // case, so an entry stored under a subdirectory path is replaced as well.
                if (hasThisFileAlreadyBeenIncluded(zipEntry.getName(), zippedFiles) == false)
                {
                    streamOut.putNextEntry(new ZipEntry(zipEntry.getName()));
                    int bytesRead;
                    // The read length is the buffer size, 4 * 1024 = 4096 bytes.
                    while ((bytesRead = zipStreamIn.read(data, 0, 4 * 1024)) != -1)
                    {
                        streamOut.write(data, 0, bytesRead);
                    }
                }
            }
            catch (Exception e) { e.printStackTrace(); copiedAll = false; }
        }
        zipStreamIn.close();
        //Once all the old contents have been copied, the renamed file is no longer needed.
        if (copiedAll) { renamedFile.delete(); }
    }

    private boolean hasThisFileAlreadyBeenIncluded(String fileName, List zippedFiles)
    {
        File fileToZip = null;
        for (Iterator iterator = zippedFiles.iterator(); iterator.hasNext(); )
        {
            fileToZip = (File) iterator.next();
            if (fileToZip == null) { continue; }
            // The bare file name and the entry name are compared, ignoring case.
            if (fileName.equalsIgnoreCase(fileToZip.getName()) || fileName.equalsIgnoreCase(getEntryName(fileToZip)))
            {
                return true;
            }
        }

        return false;
    }

    private List getFilesToZip()
    {
        List files = new Vector();

        File obtainedFile = null;
        for (Iterator iterator = filePathsToZip.iterator(); iterator.hasNext();)
        {
            String fileName = (String)iterator.next();
            // Wildcards are resolved against the destination's directory, not the working
            // directory.
            if (isWildcardedFileName(fileName)) { files.addAll(getWildcardFiles(fileName)); }
            else
            {
                obtainedFile = getFile(fileName);
                // Names that cannot be found are silently dropped.
                if (obtainedFile != null) { files.add(obtainedFile); }
            }
        }
       return files;
    }

    private List getWildcardFiles(String fileSpecification)
    {
        FileFilter filter = new SimpleWildCardFileFilter(fileSpecification);
        File directory = getDestinationDirectory();
        List filesList = new Vector();
        // Only a single directory level is listed. listFiles returns null if the directory cannot
        // be read.
        File[] files = directory.listFiles(filter);
        for (int index = 0; index < files.length; index++)
        {
            filesList.add(files[index]);
        }
        return filesList;
    }

    /**
     * Returns the file from the following paths (in this order)
     * <ol>
     * <li>If the file exists from the current directory.
     * <li>If the above path does not exist, it will try the destination directory followed by fileName
     * </ol>
     * If neither file exists, it just returns null.
     * @param fileName the fileName to get from the file system
     */
    private File getFile(String fileName)
    {

      if ((fileName == null) || (fileName.trim().equals(""))) { return null; }

      File file = new File(fileName);

      if (file.exists()) { return file; } //if it exists from the current working directory, return it

      //if file does not exist, then at least try the destination path and see if
      //the fileName exists there
      file = new File(getDestinationDirectory(), fileName);
      if (file.exists()) { return file; }
      return null;
    }

    private void readInfoFile()
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));

            String singleLine = null;
            List arguments = new Vector();
            while ((singleLine = reader.readLine()) != null)
            {
                singleLine = singleLine.trim();
                // Blank lines are kept as empty arguments, and getFile() later drops them.
                arguments.add(singleLine);
            }
            String[] allArguments = (String[])arguments.toArray(new String[0]);
            parseArguments(allArguments);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private void deleteFiles(List zippedFiles)
    {
        if (!deleteFilesAfterwards) { return; } //do not delete any files

        File fileToDelete = null;
        for (Iterator iterator = zippedFiles.iterator(); iterator.hasNext();)
        {
            fileToDelete = (File)iterator.next();
            if (fileToDelete == null) { continue; }
            fileToDelete.delete();
        }
    }

    private class SimpleWildCardFileFilter implements FileFilter
    {
        private String startingText = "";
        private String endingText = "";
        private String[] middleTexts = new String[0];

        private SimpleWildCardFileFilter()
        {
        }

        public SimpleWildCardFileFilter(String fileSpecification)
        {
          breakIntoStartingAndEndingText(fileSpecification);
        }

      /**
       * This method breaks up what the starting text is vs. the ending text
       * so that the FileFilter can determine what files to look for.
       * With more than one *, the texts between them are kept too, as in *ABC*.txt.
       * @param fileSpecification - the file specification in the format ABC*DEF.txt
       */
      private void breakIntoStartingAndEndingText(String fileSpecification)
      {
        int indexOfWildcard = fileSpecification.indexOf('*');

        if (indexOfWildcard == -1)
        { return; }//means that no * exists in the string

        // With two or more '*', the texts between them must also be in the name, in order.
        int indexOfLastWildcard = fileSpecification.lastIndexOf('*');
        if (indexOfLastWildcard != indexOfWildcard)
        { middleTexts = fileSpecification.substring(indexOfWildcard+1, indexOfLastWildcard).split("\\*"); }

        startingText = fileSpecification.substring(0,indexOfWildcard);
        endingText = fileSpecification.substring(indexOfLastWildcard+1);
      }

        /**
         *
         * @param pathname the pathname to look at if it starts with a startingText and ends with endingText
         * @return true, if it is accepted as a file
         */
        @Override
        public boolean accept(File pathname)
        {
            // The prefix, the texts between the asterisks and the suffix may not overlap: "ab*b"
            // does not accept "ab", though it starts with "ab" and ends with "b".
            if ((pathname.getName().startsWith(startingText)) && (pathname.getName().endsWith(endingText))
                && (endOfMiddleTexts(pathname.getName()) <= pathname.getName().length() - endingText.length()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * @return where the texts between the asterisks end in the name when found in order after
         * the starting text, or Integer.MAX_VALUE when one is missing
         */
        private int endOfMiddleTexts(String name)
        {
            int index = startingText.length();
            for (int i = 0; i < middleTexts.length; i++)
            {
                index = name.indexOf(middleTexts[i], index);
                if (index == -1) { return Integer.MAX_VALUE; }
                index += middleTexts[i].length();
            }
            return index;
        }
    }
}
