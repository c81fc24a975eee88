/*
 * Static helpers for an install4j installer: they load options.xml from the classpath, resolve and
 * check paths, copy files and streams, delete directory trees, report messages and build small
 * Swing components. The class holds no state, so each method works only through the Context or
 * InstallerContext passed to it. For a copy, copyFileAndDirectories first maps every source file
 * to its target with buildFilesToCopy, then hands each pair to copySingleFileInternal. That method
 * creates parent folders through mkdirs, which records new folders for uninstall, and then calls
 * installFile. Progress text and percentages go to the progress interface when one exists;
 * messages go to stdout in console mode and to Util.showMessage otherwise.
 */
package com.callazo.installer;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.UserCanceledException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("UnusedDeclaration")
public class Utility {
    /**
     * Chooses the output channel from the context, so callers can report errors the same way in
     * console and GUI installs.
     */
    public static void reportMessage (Context installerContext, String message) {
        if (installerContext.isConsole()) {
            System.out.println(message);
        } else {
            Util.showMessage(message);
        }
    }

    /**
     * The progress interface may be null, as in some console runs, so the call is skipped rather
     * than failing.
     */
    public static void setIndeterminateProgress(Context installerContext) {
        ProgressInterface progressInterface = installerContext.getProgressInterface();
        if (progressInterface != null) {
            progressInterface.setIndeterminateProgress(true);
        }
    }
    /**
     * Unlike setIndeterminateProgress, a missing progress interface does not drop the status: it
     * is printed to stdout instead.
     */
    public static void setInstallerStatus (InstallerContext installerContext, String status) {
        ProgressInterface progressInterface = installerContext.getProgressInterface();
        if (progressInterface != null) {
            progressInterface.setStatusMessage(status);
        } else {
            System.out.println(status);
        }
    }

    /**
     * This method read the file options.xml from the classpath into a DOM document
     * and returns it.
     * @return a DOM document created from options.xml found in the classpath.
     */
    public static Document getOptionsDocument() {
        // A missing resource gives a null stream, and the method returns null without parsing, so
        // callers must handle a null document.
        InputStream stream = Utility.class.getClassLoader().getResourceAsStream("options.xml");
        if(stream == null) {
            return null;
        };
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbFactory.newDocumentBuilder();
            return builder.parse(stream);
        } catch (Exception e) {
            e.printStackTrace();
            // After the error is printed and handed to Util.fatalError, control can still reach
            // the final return, which yields null.
            Util.fatalError(e);
        };
        return null;
    }

    /**
     * Takes the part after the last '/', so "lib/ext/a.jar" gives "a.jar"; a path with no slash is
     * returned whole, and a trailing slash gives "".
     */
    public static String getFileNameFromEntry(String entryPath) {
        int index = entryPath.lastIndexOf('/');
        if (index == -1) {
            return entryPath;
        }
        return entryPath.substring(index + 1);
    }

    /**
     * Requiring the dot index to be above 0 keeps names such as ".profile" whole; "setup.tar.gz"
     * gives "setup.tar".
     */
    public static String getFileNameMinusExtension(String fileName) {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot > 0) {
            result = fileName.substring(0,indexOfDot);
        }
        return result;
    }
    /**
     * "setup.tar.gz" gives "gz"; a name with no dot after its first character is returned
     * unchanged, not as an empty string.
     */
    public static String getFileNameExtension(String fileName) {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot > 0) {
            result = fileName.substring(indexOfDot + 1,result.length());
        }
        return result;
    }

    /**
     * Deletes childDirectory if it is empty, then climbs one level at a time and deletes each
     * parent that is now empty, stopping at the ancestor or at the first folder that still has
     * entries. For example, with ancestor /opt/app and child /opt/app/a/b, an empty b is removed,
     * then a if b was its only entry.
     */
    public static void deleteDirectoriesRecursivelyIfEmpty (File childDirectory, File excludeThisAncestorDirectory) {
        // The ancestor test compares absolute path strings by prefix, so the climb never starts
        // above the given ancestor.
        if (! childDirectory.getAbsolutePath().startsWith(excludeThisAncestorDirectory.getAbsolutePath())) {
            throw new RuntimeException("Internal Error: recursively deleting directories with illegal parent.");
        }
        // We never delete the ancestor directory
        if (childDirectory.equals(excludeThisAncestorDirectory)) {
            return;
        }

        File[] files = childDirectory.listFiles();
        // A null listing, as for a path that no longer exists, is handled like an empty folder. A
        // failed delete leaves the parent non-empty, which ends the climb at the next level.
        if (files == null || files.length == 0) {
            childDirectory.delete();
            Utility.deleteDirectoriesRecursivelyIfEmpty(childDirectory.getParentFile(), excludeThisAncestorDirectory);
        }
    }

    /**
     * Remove directoryToDelete, along with all its sub-directories and their sub-directories, recursively.
     * Does nothing if the parameter does not exist.
     * @param directoryToDelete the folder and its contents that will be recursively deleted.
     */
    public static void deleteDirectory(File directoryToDelete) {
        // Don't attempt to delete something that isn't a file or directory
        if (! directoryToDelete.exists()) {
            return;
        }
        // Depth first: children are emptied before their parent is deleted, since File.delete on a
        // directory removes only an empty one.
        File [] filesInDir = directoryToDelete.listFiles();
        // listFiles() returns null for a plain file or on an I/O error; then only the entry itself is deleted
        if (filesInDir != null) {
            int numFiles = filesInDir.length;
            for (int i = 0; i < numFiles; i++) {
                File aFile = filesInDir[i];
                if (aFile.isDirectory()) {
                    deleteDirectory(aFile);
                } else {
                    aFile.delete();
                }
            }
        }
        directoryToDelete.delete();
    }

    public static boolean validateNonBlankString (Context installerContext, String stringToTest, String errorMessage) {
        // Whitespace-only input counts as blank; the message is shown through reportMessage before
        // false is returned.
        if (stringToTest == null || stringToTest.trim().equals("")) {
            reportMessage(installerContext, errorMessage);
            return false;
        }
    return true;
    }

    /**
     * Copies a single file, or the contents of a directory, into destinationDirectory. The loop
     * stops early once the user cancels.
     */
    public static void copyFileAndDirectories(InstallerContext installerContext, String progressMessage, File sourceFile, File destinationDirectory) throws IOException {
        setProgressMessage(installerContext, progressMessage);
        HashMap<File,File> files = new HashMap<File,File>();
        // The map is filled completely before copying starts, so its size is known and the
        // percentage can be worked out.
        Utility.buildFilesToCopy(sourceFile, destinationDirectory, files);
        int index = 0;
        Iterator<File> iterator = files.keySet().iterator();
        // The loop body runs only when the map has at least one entry, so files.size() is never
        // zero in the division. With 4 files, the third copy shows 2 * 100 / 4 = 50 percent; the
        // value reaches 75 before the last copy and is not set to 100 here.
        while (iterator.hasNext() && ! installerContext.isCancelling()) {
            File sourceFileToCopy = iterator.next();
            File destinationFileToCopy = files.get(sourceFileToCopy);
            if (installerContext.getProgressInterface() != null) {
                installerContext.getProgressInterface().setPercentCompleted(index * 100 / files.size());
            }
            Utility.copySingleFileInternal(installerContext, sourceFileToCopy, destinationFileToCopy);
            index++;
        }
    }

    /**
     * Same path as copyFileAndDirectories for one known pair of files, without the cancel check or
     * percentage updates.
     */
    public static void copySingleFile(InstallerContext installerContext, String progressMessage, File sourceFileToCopy, File destinationFileToCopy) throws IOException {
        setProgressMessage(installerContext, progressMessage);
        Utility.copySingleFileInternal(installerContext, sourceFileToCopy, destinationFileToCopy);
    }

    /**
     * Sets both status and indeterminate mode, so any percentage left from an earlier copy no
     * longer shows.
     */
    private static void setProgressMessage(InstallerContext installerContext, String progressMessage) {
        if (installerContext.getProgressInterface() != null) {
            installerContext.getProgressInterface().setStatusMessage(progressMessage);
            setIndeterminateProgress(installerContext);
        }
    }


    /** Determine which files to copy.
     *
     * @param sourceFile - partial file path to the file to copy, i.e. could be a directory or a single file
     * @param destinationDirectory -the partial destination directory path in which the file should be copied.
     * @param fileInfo map of absolute file path entries. entry map <sourceFilePath,destinationFilePath>
     * @return the total size of the files to copy
     */
    private static long buildFilesToCopy(File sourceFile, File destinationDirectory, HashMap<File, File> fileInfo) {
        // A null or missing source adds nothing to the map and counts as size 0.
        if(sourceFile == null || ! sourceFile.exists()) {
            return 0;
        };
        long size = 0L;
        // For a directory, only its contents are mapped, so source "docs" holding "a.txt" and
        // "img/b.png" with target D gives D/a.txt and D/img/b.png. A single file is mapped to
        // D/<its name>. Only plain files go into the map, so empty subfolders produce no entries.
        if (sourceFile.isDirectory()) {
            File[] subFiles = sourceFile.listFiles();
            if (subFiles == null) {
                return size;
            }
            for (int index = 0; index < subFiles.length; index++) {
                File sourceSubFile = subFiles[index];
                File destinationSubFile = new File(destinationDirectory, sourceSubFile.getName());
                if (sourceSubFile.isDirectory()) {
                    // Recursion passes the matching target subfolder, keeping relative paths the
                    // same below the destination.
                    size += Utility.buildFilesToCopy(sourceSubFile, destinationSubFile, fileInfo);
                } else {
                    fileInfo.put(sourceSubFile, destinationSubFile);
                    size += sourceSubFile.length();
                }
            }
        } else {
            fileInfo.put(sourceFile, new File(destinationDirectory, sourceFile.getName()));
            size += sourceFile.length();
        }
        return size;
    }

    private static void copySingleFileInternal(InstallerContext installerContext, File sourceFile, File destinationFile) throws IOException {
        // Both branches create the target's parent first, because installFile needs an existing
        // folder to write into.
        if (sourceFile.isDirectory()) {
            Utility.mkdirs(installerContext, destinationFile.getParentFile());
        } else {
            Utility.mkdirs(installerContext, destinationFile.getParentFile());
            try {
                installerContext.installFile(sourceFile, destinationFile);
            } catch (UserCanceledException e) {
                // swallow the exception, we exit gracefully if user cancels the installation - already dealt with by isCancelling() call in copyFileAndDirectories()
            }
        }
    }

    /**
     * Writes an open stream to destinationFile and takes ownership of sourceStream: both streams
     * are closed in the finally block whether or not the copy succeeds.
     */
    public static void copyStream(InstallerContext installerContext, String progressMessage, InputStream sourceStream, File destinationFile) {
        if (installerContext.getProgressInterface() != null) {
            installerContext.getProgressInterface().setStatusMessage(progressMessage);
            setIndeterminateProgress(installerContext);
        }
        Utility.mkdirs(installerContext, destinationFile.getParentFile());
        FileOutputStream fileOutputStream = null;
        try {
            // The file is registered for uninstall before it is opened, so a partly written file
            // is still recorded if copying fails.
            installerContext.registerUninstallFile(destinationFile);
            fileOutputStream = new FileOutputStream(destinationFile);
            Utility.streamCopy(sourceStream, fileOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
            Utility.reportMessage(installerContext,"Internal Error. Failed to copy file: '" + destinationFile + "'\n"+ e.getMessage());
        } finally {
            closeQuiet(fileOutputStream);
            Utility.closeQuiet(sourceStream);
        }
        installerContext.registerUninstallFile(destinationFile);
    }

    /**
     * Copies everything in source to dest, using a 10k buffer.
     * NOTE: The destination stream is NOT closed when the copy is complete. The caller is responsible for
     * flushing and closing (if necessary) the dest stream.
     *
     * @param source the input stream to read from.
     * @param dest   the output stream to write to.
     * @throws java.io.IOException on any I/O error.
     */
    public static void streamCopy(InputStream source, OutputStream dest) throws IOException {
        // read may fill only part of the 10240-byte buffer, so only bytesRead bytes are written on
        // each pass; -1 marks end of stream.
        byte[] buffer = new byte[10240];
        int bytesRead;
        while ((bytesRead = source.read(buffer)) != -1) {
            dest.write(buffer, 0, bytesRead);
        }
    }

    /** quietly close the stream if it is not null, swallow any exceptions
     *
     * @param stream to close quietly, swallow any exceptions
     */
    public static void closeQuiet(Closeable stream) {
        // Accepts null so finally blocks can call it for a stream that was never opened.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Close quietly
            }
        }
    }

    /**
     * Creates directory and its missing parents. When directory lies inside the installation
     * directory, new folders are first registered for uninstall.
     */
    public static void mkdirs(InstallerContext installerContext, File directory) {
        try {
            // Canonical paths are compared so ".." segments or links cannot make a folder outside
            // the installation directory pass the prefix test.
            if (directory.getCanonicalPath().startsWith(installerContext.getInstallationDirectory().getCanonicalPath())) {
                File parentDirectory = directory;
                // Walks upward while the folder does not yet exist and is not the installation
                // directory itself; each step moves to the parent and registers it.
                while (parentDirectory != null && (! parentDirectory.exists()) && (! parentDirectory.equals(installerContext.getInstallationDirectory()))) {
                        parentDirectory = parentDirectory.getParentFile();
                        installerContext.registerUninstallFile(parentDirectory);
                    }
            }
        } catch (IOException e) {
            // Failure to resolve a canonical path only skips registration; the folders are still
            // created below.
            e.printStackTrace();
        }
        // create the multiple directories as required, not triggered and registered when calling above register file in loop.
        directory.mkdirs();
    }

    /**
     * Resolves a path against the folder holding the installer file. A blank path or a missing
     * file is reported using the caller's context text, and null is returned.
     */
    public static File convertToRequiredSourceFile(InstallerContext context, String filePath, String errorMessageContext) {
        if (filePath == null || filePath.trim().equals("")) {
            Utility.reportMessage(context,errorMessageContext + " Blank Path: '" + filePath + "'");
            return null;
        }
        File file = new File(context.getInstallerFile().getParentFile(),convertFilePathSeparators(filePath));
        if (! file.exists()) {
            Utility.reportMessage(context,errorMessageContext + " File doesn't exist: '" + file.getAbsolutePath() + "'");
            return null;
        }
        return file;
    }

    /**
     * Resolves against the installation directory. Unlike the source variant it does not check
     * existence, since the target usually does not exist yet.
     */
    public static File convertToRequiredDestinationFile(InstallerContext context, String filePath, String errorMessageContext) {
        if (filePath == null || filePath.trim().equals("")) {
            Utility.reportMessage(context,errorMessageContext + " Blank Path: '" + filePath + "'");
            return null;
        }
        File file = new File(context.getInstallationDirectory(),convertFilePathSeparators(filePath));
        return file;
    }

    /** change forward slashes and backslashes into the operating system's file separator
     *
     * @param path the path to convert, may be null
     * @return path similar to input path, correct file separators for operating system
     */
    public static String convertFilePathSeparators(String path) {
        if (path == null) {
            return null;
        }
        // All backslashes are first turned into '/', then every '/' becomes the platform
        // separator, so "a\b/c" becomes "a\b\c" on Windows and "a/b/c" on Linux.
        return path.replace('\\','/').replace('/',File.separatorChar);
    }

    /**
     * Reads the is-windows or is-linux attribute for the running OS, with false as the default.
     * Every other OS gets false, so the entry is not installed there.
     */
    public static boolean installBasedOnOS(Element element) {
        if (Util.isWindows()) {
            return DomUtility.getAttributeAsBoolean(element, "is-windows", false);
        } else if (Util.isLinux()) {
            return DomUtility.getAttributeAsBoolean(element, "is-linux", false);
        } else {
            return false;
        }

    }

    /**
     * Loads the banner image named by a compiler variable from the classpath. On any failure it
     * returns a read-only text panel showing the entry name and the collected reason.
     */
    public static Component getBannerImage(Context context) {
        // Each failure point appends its reason, so the fallback text says why the image is
        // missing; a null entry name shows up as 'null' with no reason.
        String problem = "";
        String entryName = context.getCompilerVariable("installer.ui.bannerEmbeddedEntry");
        if (entryName != null) {
            try {
                InputStream stream = Utility.class.getClassLoader().getResourceAsStream(entryName);
                if (stream == null) {
                    problem += "stream is null ";
                } else {
                    Image image = ImageIO.read(stream);
                    if (image != null) {
                        ImageIcon logoImage = new ImageIcon(image);
                        return new JLabel(logoImage);
                    } else {
                        problem += "image is null ";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                problem += "exception: " + e.getMessage();
            }
        }
        JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        textArea.setText("Missing Image. Entry: '" + entryName + "' " + problem);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // A fixed 170 x 450 size keeps the fallback panel in roughly the space a banner would
        // take, with wrapped text scrolling vertically.
        scrollPane.setPreferredSize(new Dimension(170,450));
        return scrollPane;
    }

    public static Component leftJustifyComponent(Component component) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        // Glue after the component takes all extra width in the X-axis box, so the component stays
        // at the left edge.
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * The flag picks the base folder: the installer's own folder, or the installation directory.
     */
    public static File getRelativeFile(InstallerContext installerContext, String relativePath, boolean isRelativeToInstaller) {
        relativePath = Utility.convertFilePathSeparators(relativePath);
        if (isRelativeToInstaller) {
            return new File(installerContext.getInstallerFile().getParentFile(), relativePath);
        } else {
            return new File(installerContext.getInstallationDirectory(), relativePath);
        }
    }

    public static boolean canPathContainSpaces (InstallerContext context) {
        String value = context.getCompilerVariable("installer.allows.spaces.in.path");
        // Only the exact string "true" enables spaces; a null, "TRUE" or any other value means
        // spaces are rejected.
        return "true".equals(value);
    }

    public static String getApplicationVersion(InstallerContext context) {
        return context.getCompilerVariable("application.version");
    }
    public static String getApplicationName(InstallerContext context) {
        return context.getCompilerVariable("application.fullName");
    }
    public static String getBuildTime(InstallerContext context) {
        return context.getCompilerVariable("build.start.date.time");
    }

    public static String getProgramGroup(InstallerContext context) {
        return context.getCompilerVariable("application.programGroup");
    }

    /**
     * Returns null when the directory is acceptable, otherwise the first failing rule's message:
     * no directory, then spaces, then an existing non-empty folder.
     */
    public static String validateDestinationDirectory(InstallerContext context) {
        File directory = context.getInstallationDirectory();

        if (directory == null) return "Must select an installation directory";

        boolean canContainSpaces = canPathContainSpaces(context);
        if ((!canContainSpaces) && (directory.getAbsolutePath().indexOf(' ') != -1)) {
            return "The installation directory must not contain spaces";
        }

        // A directory that does not exist yet passes, and so does an existing one whose listing is
        // null.
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null && files.length > 0) {
                return "The installation directory is not empty. You must select another directory";
            }
        }

        return null;
    }
}
