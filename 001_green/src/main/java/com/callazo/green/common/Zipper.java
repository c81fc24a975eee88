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

/**
 *
<p>This is a utility for creating ZIP archives from the command line.</p>
 *
 <p>
 * General Usage:<br>
 * java Zipper [options] [fileSpecifications]</p>
 *
 * <p>
 * Options:
 * <ul>
 * <li>"-f" followed by buffered file that has these options. Options separated by line breaks</li>
 * <li>"-z" is going to the name of the destination name of the ZIP archive happen to be</li>
 * <li>"-d" delete files after zipping</li>
 * <li>"-a" append to destination zip file if it already exists.</li>
 * <li>"-s" starting directory to use as beginning of zip entries.</li>
 * </ul></p>
 *
 * <p>
 * You can zip by specifying any number of individual files like this:</p>
 *
 * <p>
 * java Zipper -z myzipfile.zip afile.txt zipTheFile.bat doubledude.doc <br>
 * java ZIPper "-z myzipfile.zip" "afile.txt" "zipTheFile.bat" "doubledude.doc" <br> </p>
 *
 * <p>
 * Or here is an example of using wildcards:</p>
 *
 * <p>
 * java Zipper -z myzipfile.zip "afile.*" "zipTheFile.*" "doubledude.doc" <br>
 * java Zipper "-z myzipfile.zip" "afile.*" "zipTheFile.*" "doubledude.doc" <br> </p>
 *
 * <p>
 * Or if you have a long list of files you must specify, you can have a buffered file
 * with the options, one per line.</p>
 *
 * <p>
 * Example of usage:<br>
 * java Zipper -f c:\test.txt</p>
 *
 */
public class Zipper {
    /*
     *  ************* VARIABLES *************
     */
    /**
     *  The destination file that the ZIP archive is going to be created in
     */
    private File destination = null;
    /**
     *  All the paths of the files that need to be zipped
     */
    private List filePathsToZip = new Vector();
    /**
     *  Buffered file (with options that have zipping options)
     */
    private File infoFile = null;
    /**
     *  Whether or not we should be deleting when through zipping...
     */
    private boolean deleteFilesAfterwards = false;
    /**
     *  Whether or not we should be appending files to an existing zip file...
     */
    private boolean appendFilesToZipFile = false;
    /**
     *  Whether or not we include starting dir when building path.
     */
    private boolean includeStartingDir = true;
    /**
     *  The starting directory used as the beginning of the zip entry names.
     */
    private File startingDirectory = null;

    /*
     *  ************* METHODS *************
     */
    /**
     *  Default Constructor
     *
     */
    public Zipper() {
    }

    /**
     *  This is the starting method that starts all the "zipping" action.
     *
     * @param  allArguments  All the arguments sent to the command line...
     */
    public static void main(String[] allArguments) {
        Zipper zip = new Zipper();
        // Arguments are parsed before startZip() reads the option file, whose options are then
        // parsed on top of these.
        zip.parseArguments(allArguments);
        zip.startZip();
    }

    /**
     *  This takes all the arguments passed and defined them to the correct "zipping"
     * inputs.
     *
     * @param  allArguments  All the arguments that were in the command line
     */
    private void parseArguments(String[] allArguments) {
        for (int index = 0; index < allArguments.length; index++) {
            String argument = allArguments[index];
            argument = removeQuotes(argument);

            if (argument.startsWith("-f")) {
                // Takes the next argument as the value; if the option is last, this throws
                // ArrayIndexOutOfBoundsException.
                infoFile = new File(removeQuotes(allArguments[index + 1]));
                // Increment the index since we use the next command
                index++;
            } else if (argument.startsWith("-z")) {
                destination = new File(removeQuotes(allArguments[index + 1]));
                index++;
            } else if (argument.startsWith("-d")) {
                deleteFilesAfterwards = true;
            } else if (argument.startsWith("-a")) {
                appendFilesToZipFile = true;
            } else if (argument.startsWith("-s")) {
                startingDirectory = new File(removeQuotes(allArguments[index + 1]));
                index++;
            } else {
                // Anything not recognised as an option is taken as a file specification, including
                // unknown "-x" flags.
                filePathsToZip.add(argument);
            }
        }
    }

    /**
     *  This method removes the quotes from a given parameter.
     *
     * @param  quotedStuff  The string that contains the quoted material.
     * @return              The string without the quotes...  :*)
     */
    private String removeQuotes(String quotedStuff) {
        // Quotes become spaces and are then trimmed, so only quotes at the ends vanish; a quote
        // inside the text leaves a space behind.
        return quotedStuff.replace('"', ' ').trim();
    }

    /**
     *  This method takes a given string and tests to see if it contains any wild
     * cards, such as '*'.
     *
     * @param  fileSpecification  Takes in a file name to test for wildcards.
     * @return                    True or False if there were wildcards in this file
     * string.
     */
    private boolean isWildcardedFileName(String fileSpecification) {
        if (fileSpecification.indexOf('*') == -1) {
            // there is no special wildcard "*" char so nope it is not a wildcard
            return false;
        }

        return true;
    }

    /**
     *  This is the method that creates the ZIP archive.  It goes out and gathers all the
     * different files that needs to be zipped and then sends it off to be ZIPped
     *
     */
    private void startZip() {
        // Start off by deciding if we need to read in an option file!
        if (infoFile != null) {
            // The option file's contents are parsed through parseArguments(), so its file entries
            // add to the list and its options override ones already set.
            readInfoFile();
        }

        // Now let's gather all the files to zip.
        List allFilesToZip = getFilesToZip();

        try {
            // Files are deleted only after internalZip returns normally and a destination was
            // given; a thrown exception skips deleteFiles.
            internalZip(destination, allFilesToZip);

            if (destination != null) {
                deleteFiles(allFilesToZip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  This is the big old routine for those that want to be using this as an API rather
     * than use this on the command line.
     *
     * @param  myDestination     Takes a file pointer to where the zip file should go.
     * @param  listOfFilePaths   Takes in a list of files that should be (or kinda) should
     * be zipped up
     *
     */
    public void zip(File myDestination, List listOfFilePaths) {
        destination = myDestination;
        // The list has to hold path Strings: getFilesToZip() casts each element to String.
        filePathsToZip = listOfFilePaths;
        startZip();
    }

    /**
     *  This is the big old routine for those that want to be using this as an api rather
     * than use this on the command line.
     *
     * @param  myDestination     Takes a file pointer to where the zip file should go.
     * @param  listOfFilePaths   Takes in a list of files that should be (or kinda) should
     * be zipped up
     * @param  startingDirectory Takes in the starting directory for zip entries.
     *
     */
    public void zip(File myDestination, List listOfFilePaths, File startingDirectory) {
        destination = myDestination;
        filePathsToZip = listOfFilePaths;
        this.startingDirectory = startingDirectory;
        startZip();
    }

    /**
     *  This is the big old routine for those that want to be using this as an api rather
     * than use this on the command line.
     *
     * @param  myDestination     Takes a file pointer to where the zip file should go.
     * @param  listOfFilePaths   Takes in a list of files that should be (or kinda) should
     * be zipped up
     * @param  startingDirectory Takes in the starting directory for zip entries.
     * @param  includeStartingDir  If true, then include starting directory in zip entry path 
     *
     */
    public void zip(File myDestination, List listOfFilePaths, File startingDirectory, boolean includeStartingDir) {
        this.includeStartingDir = includeStartingDir;
        // Set before the call, since that overload resets only the destination, list and starting
        // directory.
        zip(myDestination, listOfFilePaths, startingDirectory);
    }
    
    /**
     *  This utility method adds to the given list all the files and any sub files that are
     * in the given file path.  This is a recursive method so we can go through every
     * nook and cranny of a directory.  :)
     *
     * @param  file        The given file that should be read... whether to add it if
     * just a file or to find sub files if a directory.
     * @param  allTheFiles The list that the files should be added to
     *
     */
    public static void getSubFoldersAndFilePaths(File file, List allTheFiles) {
        if (file.isDirectory()) {
            // it is a directory, so let's call on the listFiles method which returns ALL
            // the files/directories in the given directory
            File[] files = file.listFiles();

            // we may have file type files AS well as directory type files so we need
            // to test if it's a directory or just a file.
            for (int i = 0; i < files.length; i++) {
                // if it's a directory enter in, if it's a file add to our files list
                if (files[i].isDirectory()) {
                    // Recursion is depth-first; directories themselves are never added, only the
                    // files found in them.
                    getSubFoldersAndFilePaths(files[i], allTheFiles);
                } else {
                    allTheFiles.add(files[i].getPath());
                }
            }
        } else {
            // not a directory, so just add the file itself
            allTheFiles.add(file.getPath());
        }
    }

    /**
     *  This is the main routine that does the zipping of these files!
     *
     * @param  destinationFile                      The destination of where the ZIP
     * file is going to be goin :)
     * @param  zippingFiles                         All the files that will be put into
     * this zip file.
     * @exception  java.io.IOException if a problem writing to the stream
     * @exception  java.io.FileNotFoundException if one of the files wasn't found...
     */
    protected void internalZip(File destinationFile, List zippingFiles)
            throws java.io.FileNotFoundException, java.io.IOException {
        if (destinationFile == null) {
            return;
        }

        if (zippingFiles.size() == 0) {
            return;
        }

        boolean renameResult = true;
        File renameItTo = null;

        // ok now let's get into the code...  First make a ZipOutputStream to work with
        ZipOutputStream streamOut = null;

        // To append, the old archive is renamed to ".bak" and its entries copied into a new file
        // of the same name; if the rename fails, nothing is written.
        if ((appendFilesToZipFile) && (destinationFile.exists())) {
            // ok, let's look at the file and see what we can do with it...
            String destinationFileName = destinationFile.getName();
            renameItTo = new File(destinationFile.getParentFile(), destinationFileName + ".bak");

            renameResult = destinationFile.renameTo(renameItTo);

            if (!renameResult) {
                throw new IOException("Could not rename " + destinationFile + " to " + renameItTo);
            }

            if ((renameResult) && (renameItTo != null)) {
                destinationFile = new File(destinationFile.getParentFile(), destinationFileName);
                // great we got it so let's make the new ZipOutputStream
                streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));
                // Old entries go first, so the new files follow them in the output.
                appendFilesToZip(renameItTo, streamOut, zippingFiles);
            }
        } // @todo need to find a nicer way to do the above
        else {
            // there was no destination file or we are just creating a new one...easy case
            streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));
        }

        if ((streamOut != null) && (renameResult)) {
            // Create a buffer for reading the files
            byte[] data = new byte[1024 * 4];

            File fileToZip = null;

            // now loop through all the files that make up this zip
            Iterator iterator = zippingFiles.iterator();

            while (iterator.hasNext()) {
                // Elements here are Files, as built by getFilesToZip().
                fileToZip = (File) iterator.next();

                if (fileToZip == null) {
                    continue;
                }

                // associate a file input stream for the current file
                FileInputStream streamIn = null;

                try {
                    streamIn = new FileInputStream(fileToZip);

                    // making a new zip entry for current file
                    ZipEntry entryName = new ZipEntry(getEntryName(fileToZip));

                    // Add ZIP entry to output stream.
                    streamOut.putNextEntry(entryName);

                    // Transfer bytes from the file to the ZIP file
                    int bytesRead;

                    // Read failures are printed and the loop moves on, so one bad file does not
                    // stop the rest of the archive.
                    while ((bytesRead = streamIn.read(data)) != -1) {
                        streamOut.write(data, 0, bytesRead);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // not archived, so keep it out of the list of files to delete
                    iterator.remove();
                }

                // Done with the current file
                if (streamIn != null) {
                    streamIn.close();
                }
            }

            // Close the ZIP file
            streamOut.close();
        }
    }

    /**
     *  The name of this zip entry
     *
     * @param fileToZip The name of this zip entry is based on this file
     * @return String The name of this entry
     */
    private String getEntryName(File fileToZip) {
        if (startingDirectory == null) {
            return fileToZip.getName();
        }

        String startingPath;

        if (includeStartingDir) {
            // With the starting directory included, paths are taken from its parent, so entry
            // names begin with the starting directory's own name.
            startingPath = startingDirectory.getAbsoluteFile().getParentFile().getAbsolutePath();
        } else {
            startingPath = startingDirectory.getAbsolutePath();
        }

        String zipDirectoryPath = fileToZip.getParentFile().getAbsolutePath();

        // A plain prefix test on strings: "/a/bc" counts as under "/a/b".
        if (!zipDirectoryPath.startsWith(startingPath)) {
            // just in case they gave a file that is not in the same folder
            // as the starting directory
            return fileToZip.getName();
        }

        // For a starting path "/a" and file "/a/b/c.txt" this gives "/b/c.txt", then "b/c.txt"
        // once the leading separator is removed below.
        String subPath = zipDirectoryPath.substring(startingPath.length()) + File.separator + fileToZip.getName();

        if (subPath.startsWith(File.separator)) {
            subPath = subPath.substring(File.separator.length());
        }

        // zip entry names use forward slashes
        subPath = subPath.replace('\\', '/');

        return subPath;
    }

    /**
     *  Returns the directory that the zip file is going to be in.
     *
     * @return    The destinationDirectory value
     */
    private File getDestinationDirectory() {
        return destination.getAbsoluteFile().getParentFile();
    }

    /**
     *  This method takes a given file and reads through all it's entries, creating a new
     * file with the sent in as well as all the entries read in here added into the
     * new zip file.
     *
     * @param  renamedFile               The original old zip file that is expected
     * to exist
     * @param  streamOut                 The output stream that is expecting the new
     * file that is a combination of both zips...
     * @param  zippedFiles               The list of all the files that should be zipped
     * up.  This is to be used to make sure not to duplicate files...
     * @exception  java.io.IOException             Standard IO exception
     * @exception  java.io.FileNotFoundException   In the case a file was not found!
     */
    private void appendFilesToZip(File renamedFile, ZipOutputStream streamOut, List zippedFiles) throws java.io.FileNotFoundException, java.io.IOException {
        if ((renamedFile == null) || (streamOut == null)) {
            return;
        }

        // Create a buffer for reading the files
        byte[] data = new byte[1024 * 4];

        // open the zip file stream
        ZipInputStream zipStreamIn = new ZipInputStream(new FileInputStream(renamedFile));

        ZipEntry zipEntry = null;

        boolean copiedAll = true;

        // Each old entry is copied unless a new file has the same name, ignoring case, so the new
        // file replaces it.
        while ((zipEntry = zipStreamIn.getNextEntry()) != null) {
            try {
                if (!hasThisFileAlreadyBeenIncluded(zipEntry.getName(), zippedFiles)) {
                    // Only the name and content are copied; the old entry's time and other fields
                    // are not kept.
                    streamOut.putNextEntry(new ZipEntry(zipEntry.getName()));

                    int bytesRead;

                    while ((bytesRead = zipStreamIn.read(data, 0, data.length)) != -1) {
                        streamOut.write(data, 0, bytesRead);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                copiedAll = false;
            }
        }

        zipStreamIn.close();
        // The backup is deleted only once all its entries have been copied into the new stream.
        if (copiedAll) {
            renamedFile.delete();
        }
    }

    /**
     *  This method tests if the given file name has already been added to the zip.  It
     * does this by comparing the name, ignoring case, with the names of the files
     * to be zipped and let's the sender know.
     *
     * @param  fileName     The fileName this is expected to be only the NAME of the
     * file.
     * @param  zippedFiles  The list of all the files that will be added to the zip.
     * @return              True or False that this has or has not been added to the
     * list of zips.
     */
    private boolean hasThisFileAlreadyBeenIncluded(String fileName, List zippedFiles) {
        Iterator iterator = zippedFiles.iterator();

        File fileToZip = null;

        // now loop through all the files that make up this zip
        while (iterator.hasNext()) {
            fileToZip = (File) iterator.next();

            if (fileToZip == null) {
                continue;
            }

            // this is really just testing if the file has been added to the given zipped
            // files already, by its bare name or by its entry name below the starting directory
            if (fileName.equalsIgnoreCase(fileToZip.getName()) || fileName.equalsIgnoreCase(getEntryName(fileToZip))) {
                return true;
            }
        }

        return false;
    }

    /**
     *  This method looks at the filePaths that were handed to this class and decides
     * whether they should be zipped or not.  If they are wildcarded then it gets the
     * multiple file by calling on another method that deals with those multiple cases.
     *
     * @return    The zippable files in a new list
     */
    private List getFilesToZip() {
        List files = new Vector();

        Iterator iterator = filePathsToZip.iterator();

        String fileName = null;
        File obtainedFile = null;

        while (iterator.hasNext()) {
            fileName = (String) iterator.next();

            // Any "*" sends the spec to the wildcard search; everything else has to name an
            // existing file.
            if (isWildcardedFileName(fileName)) {
                // ok, looks like we have a wildcarded fileName, so let's share that
                // and later deal with the multiple results we would receive
                files.addAll(getWildcardFiles(fileName));
            } else {
                // ok, call on the methods to get the "zippable" file
                obtainedFile = getFile(fileName);

                if (obtainedFile != null) {
                    files.add(obtainedFile);
                }
            }
        }

        return files;
    }

    /**
     *  This method takes a given wild carded file name (like "something.*") and returns
     * a list of all the files that start with "something" and ends with whatever is
     * after the "*".
     *
     * @param  fileSpecification  The file spec that should be used to find similar files.
     * @return                    All the files that have the given prefix or suffix (based
     * on if the "*" is on the end or beginning of the string)
     */
    private List getWildcardFiles(String fileSpecification) {
        // @todo The wildcard filter does not take path into account!
        // First let's use the wilcard file filter class
        SimpleWildCardFileFilter filter = new SimpleWildCardFileFilter(fileSpecification);

        // Now let's get the destination directory
        File directory = getDestinationDirectory();

        // Now let's get all the files based on our wilcard filter
        List filesList = new Vector();

        // Wildcards are searched only in the destination's directory, whatever path the spec
        // itself gives.
        File files[] = directory.listFiles(filter);

        for (int index = 0; index < files.length; index++) {
            filesList.add(files[index]);
        }

        return filesList;
    }

    /**
     *  This method takes a given file name and tries to determine if the file exists as
     * an absolute path or if it's a relative path based on the destination file name.
     * It does this by trying to take the given file name and "new" file it.  If it
     * exists then it returns it and if not then try as a relative path.
     *
     * @param  fileName  The fileName that is suppose to be a file. No wildcard nor
     * directory allow such as "*" or a path such as "c:\temp".
     * @return           The file if it exists and otherwise NULL if it doesn't exist.
     */
    private File getFile(String fileName) {
        // Blank lines from an option file end up here and are dropped.
        if ((fileName == null) || (fileName.trim().equals(""))) {
            return null;
        }

        // Ok so let's try out the new file ... right out the gate without path...
        // if that doesn't work, then try the destination file we are trying to make's
        // path
        File file = new File(fileName);

        // The name is tried as given first, then against the destination's directory.
        if (file.exists()) {
            return file;
        }

        file = new File(getDestinationDirectory(), fileName);

        if (file.exists()) {
            return file;
        }

        return null;
    }

    /**
     *  This method reads the info file.  An information file is one that has the
     * options of the zip, one per line, for example the list of files to zip.  :*)
     *
     */
    private void readInfoFile() {
        try {
            // read in the file
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));

            // need an adjustable length array (to strings when added as arguments...kind of)
            List arguments = new Vector();

            String singleLine = null;

            while ((singleLine = reader.readLine()) != null) {
                singleLine = singleLine.trim();
                // Each line becomes one argument, so an option and its value go on separate lines.
                arguments.add(singleLine);
            }

            // now that we have all the real arguments from our file, let's send it to
            // the parsing method so that it can do it's magic
            parseArguments((String[]) arguments.toArray(new String[] {}));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     *  This method takes all the files that are now zipped and deletes them!
     *
     * @param  zippedFiles  The list of all the files that have been zipped up.
     */
    private void deleteFiles(List zippedFiles) {
        if (!deleteFilesAfterwards) {
            return;
        }

        // let's get iterating...
        Iterator iterator = zippedFiles.iterator();

        File fileToDelete = null;

        while (iterator.hasNext()) {
            fileToDelete = (File) iterator.next();

            if (fileToDelete != null) {
                // Return value ignored; a file that cannot be deleted is skipped silently.
                fileToDelete.delete();
            }
        }
    }

    /**
     *  This nested class is very simple as far as file filters go.  It implements a
     * FileFilter that accepts file names starting with the text before the first
     * "*" wildcard, holding the texts between further ones in order, and ending with
     * the text after the last.
     *
     */
    private class SimpleWildCardFileFilter implements FileFilter {
        /**
         *  The comparing characters with the beginning of the given string
         */
        private String startingText = "";
        /**
         *  The comparing characters with the ending of the given string
         */
        private String endingText = "";
        /**
         *  The texts between the wildcards, when there is more than one
         */
        private String[] middleTexts = new String[0];

        /**
         *  Default Constructor not to be used
         *
         */
        private SimpleWildCardFileFilter() {
        }

        /**
         *  This is the constructor that should be used.  This does all the preparation
         * once so it is not repeated on every accept call.
         *
         * @param  fileSpecification  The file name specification.  Something like "dude*"
         * or "*dude" or "dude".  dude* would be that anything that starts with "dude"
         * would be considered valid.
         */
        public SimpleWildCardFileFilter(String fileSpecification) {
            // A spec with no "*" leaves both texts empty, so the filter then accepts every file.
            breakIntoStartingAndEndingText(fileSpecification);
        }

        /**
         *  This method takes the given file specification and look to see if something
         * like "dude*" or "*dude" is given... If so then breaks the dude out into the
         * comparable strings for the FileFilter.
         *
         * @param  fileSpecification  The file specification that tells us what to look
         * for in this filter.  Something like "dude*" or "*dude"
         */
        private void breakIntoStartingAndEndingText(String fileSpecification) {
            // now let's find a special char represented by asterix... * since that
            // is what we have decided to use as our "wildcard"
            int indexOfWildcard = fileSpecification.indexOf('*');

            if (indexOfWildcard == -1) {
                // there is no wild card so nothing we can do cuz it won't come into play
                return;
            }

            int indexOfLastWildcard = fileSpecification.lastIndexOf('*');
            if (indexOfLastWildcard != indexOfWildcard) {
                // they specified more than one wildcard... the texts between them must also be in
                // the name, in order
                middleTexts = fileSpecification.substring(indexOfWildcard + 1, indexOfLastWildcard).split("\\*");
            }

            startingText = fileSpecification.substring(0, indexOfWildcard);
            // For "a*.txt" this gives start "a" and end ".txt"; "a.txt" also matches, the "*"
            // standing for no text. The two texts may not overlap, so "ab*b" does not match "ab".
            endingText = fileSpecification.substring(indexOfLastWildcard + 1);
        }

        /**
         *  Implementing just the standard "accept" method for the FileFilter class...
         *  nothing all that much to talk about here.  Go onto... Yes sir!
         *
         * @param  pathname  The given path name to test.
         * @return           True or False that this is a valid file in this filter's
         * eyes. :*)
         */
        public boolean accept(File pathname) {
            if (pathname.getName().startsWith(startingText) && (pathname.getName().endsWith(endingText))
                    && (endOfMiddleTexts(pathname.getName()) <= pathname.getName().length() - endingText.length())) {
                return true;
            }

            return false;
        }

        /**
         * @return where the texts between the wildcards end in the name when found in order after
         * the starting text, or Integer.MAX_VALUE when one is missing
         */
        private int endOfMiddleTexts(String name) {
            int index = startingText.length();
            for (int i = 0; i < middleTexts.length; i++) {
                index = name.indexOf(middleTexts[i], index);
                if (index == -1) {
                    return Integer.MAX_VALUE;
                }
                index += middleTexts[i].length();
            }
            return index;
        }
    }
}
