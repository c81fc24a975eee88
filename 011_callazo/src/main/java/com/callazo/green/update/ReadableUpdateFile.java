package com.callazo.green.update;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.ManifestFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Manages reading update files (or an update file embedded within a patch file).
 *
 */
public class ReadableUpdateFile
{
    /**
     * Base name of the scratch directory under the target directory that holds copies of
     * overwritten files while extracting; a numeric suffix is added if the name is taken.
     */
    private static final String UNDO_DIR_BASENAME = "update_undo";

    private Manifest manifest;
    /**
     * Chain of embedded entry names leading from the top-level file to this update; empty for the
     * top-level update itself.
     */
    private List<String> path;
    private List<ReadableUpdateFile> embedded = new ArrayList<ReadableUpdateFile>();
    private File updateFile;
    private boolean root = false;

    /**
     * Opens an update file for reading.  If an update is embedded within a patch, then
     * an object corresponding to that update file is created in the <code>getEmbedded</code>
     * collection.
     *
     * @param updateFile the update file or patch.
     * @throws UpdateException if an error occurs
     */
    public ReadableUpdateFile(@NotNull File updateFile) throws UpdateException
    {
        // Only this public constructor sets root; embedded updates built through the private
        // constructor keep it false.
        root = true;
        try
        {
            final FileInputStream in = new FileInputStream(updateFile);
            try
            {
                init(in, new ArrayList<String>(), updateFile);
            }
            finally
            {
                FileHelper.closeQuiet(in);
            }
        }
        catch (FileNotFoundException e)
        {
            throw new UpdateException("Can't find update file '" + updateFile + "'", e);
        }
    }

    /**
     * Builds an embedded update from the stream positioned at its entry in the parent zip; path
     * already includes this update's own name.
     */
    private ReadableUpdateFile(@NotNull InputStream in, @NotNull List<String> path, @NotNull File updateFile) throws UpdateException
    {
        init(in, path, updateFile);
    }

    /**
     * The stream is left open here; the public constructor closes it, and embedded streams belong
     * to the parent zip.
     */
    private void init(@NotNull InputStream in, @NotNull List<String> path, @NotNull File updateFile) throws UpdateException
    {
        final ZipInputStream zin = new ZipInputStream(in);
        this.path = path;
        this.updateFile = updateFile;
        parse(zin);
    }

    /**
     * Returns a list of the patches embedded within this update or patch.
     *
     * @return a list of <code>ReadableUpdateFile</code> objects that correspond to embedded patches.
     */
    @NotNull
    public List<ReadableUpdateFile> getEmbedded()
    {
        return Collections.unmodifiableList(embedded);
    }

    /**
     * Returns the file from which this update is being extracted.
     *
     * @return the file from which this update is being extracted.
     */
    @NotNull
    public File getFile()
    {
        return updateFile;
    }

    /**
     * Indicates whether or not this object roots a top level update file directly.
     *
     * @return true if <code>getFile</code> returns the same update file used to open this class.
     */
    public boolean isRoot()
    {
        return root;
    }

    /**
     * Extracts the contents of this update rooted at the specified <code>baseDirectory</code>.  If
     * this update is an embedded update, then only the contents of that update are extracted.
     *
     * @param baseDirectory the directory from which to root extracted files.
     * @throws UpdateException if there is a file error or if errors occurred and the changed were rolled back.
     */
    public void extract(File baseDirectory) throws UpdateException
    {
        final File undoDir = determineUndoDir(baseDirectory);
        final List<String> appliedEntries = new ArrayList<String>();

        try
        {
            ZipInputStream zin = null;
            try
            {
                // Reopens the file on disk instead of reusing the parsed stream, because zip
                // streams are read once, forwards only.
                zin = new ZipInputStream(new FileInputStream(updateFile));

                if (baseDirectory.exists() && baseDirectory.isFile())
                    throw new UpdateException("Target directory is a file");
                if (!baseDirectory.exists())
                    baseDirectory.mkdirs();
            }
            catch (FileNotFoundException e)
            {
                FileHelper.closeQuiet(zin);
                throw new UpdateException("Error opening update file '" + updateFile + "'", e);
            }
            try
            {
                // For an embedded update this walks down into the nested zip, so only that
                // update's own entries are extracted.
                final ZipInputStream embStream = findEmbeddedZipStream(path, zin);
                ZipEntry entry = null;
                while ((entry = embStream.getNextEntry()) != null)
                {
                    if (entry.isDirectory())
                        continue;
                    final String name = entry.getName();
                    // Every META-INF entry is skipped, which already covers embedded updates, so
                    // nested patches are never written as plain files.
                    if (name != null && name.startsWith("META-INF/embedded_updates/") || name != null && name.startsWith("META-INF/"))
                        continue; // skip all embedded updates and meta info
                    extractEntry(undoDir, baseDirectory, name, embStream);
                    // Recorded only after extraction returns; a failing entry is restored by
                    // extractEntry itself.
                    appliedEntries.add(name);
                }
            }
            catch (Throwable th)
            {
                // undo changes
                undo(baseDirectory, undoDir, appliedEntries);
                // Catches Throwable so that any failure, even an Error, restores the files already
                // written before it is reported.
                throw new UpdateException("Error applying update.  Changes have been reverted.", th);
            }
            finally
            {
                FileHelper.closeQuiet(zin);
            }
        }
        finally
        {
            // The undo copies are kept only while extraction runs; they are deleted on success and
            // after rollback.
            FileHelper.deleteDirectory(undoDir);
        }
    }

    @NotNull
    private ZipInputStream findEmbeddedZipStream(@NotNull List<String> path, @NotNull ZipInputStream parentStream) throws UpdateException
    {
        // Each step drops the first name, seeks META-INF/embedded_updates/<name> and wraps that
        // entry's data as a new zip stream. For example, path [a, b] gives zip(zip(entry a) entry
        // b).
        if (path.size() > 0)
        {
            final List<String> newPath = new ArrayList<String>(path);
            final String nextStep = newPath.remove(0);
            findEntry("META-INF/embedded_updates/" + nextStep, parentStream);
            return findEmbeddedZipStream(newPath, new ZipInputStream(parentStream));
        }
        return parentStream;
    }

    @NotNull
    private ZipEntry findEntry(@NotNull String entryName, @NotNull ZipInputStream zis) throws UpdateException
    {
        try
        {
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null)
            {
                if (entry.isDirectory())
                    continue;
                final String name = entry.getName();
                if (name != null && name.equals(entryName))
                    return entry;
            }
            // Reaching the end means the path named an entry that is absent; the stream has been
            // consumed and cannot be searched again.
            throw new UpdateException("Didn't find entry '" + entryName + "'");
        }
        catch (IOException e)
        {
            throw new UpdateException("Error reading update", e);
        }
    }

    private void extractEntry(File undoDir, File baseDir, String name, ZipInputStream zis) throws IOException
    {
        // Backslash separators in entry names are turned into the local separator, so that on Unix
        // "a\b" becomes a/b and not a single file name.
        if (File.separatorChar != '\\')
            name = name.replace('\\', File.separatorChar);

        final File destFile = new File(baseDir, name);
        final File undoFile = new File(undoDir, name);

        // Refuses names whose canonical path escapes the target or undo directory, for example
        // "../x", before anything is copied or written.
        if (!isWithin(baseDir, destFile) || !isWithin(undoDir, undoFile))
            throw new IOException("Entry [" + name + "] is outside of the target directory");

        // copy existing file to undo directory
        if (destFile.exists())
            FileHelper.fileCopy(destFile, undoFile, true, false);

        // Wrapped so that the helper closing its input does not close the shared zip stream, which
        // later entries still need.
        NonClosingInputStream ncis = new NonClosingInputStream(zis);
        boolean done = false;
        try
        {
            // A false result is logged and the entry restored below; extraction goes on.
            done = FileHelper.extractEntryToFile(name, ncis, baseDir, false);
            if (!done)
                MonitoredLauncher.logError("Failed to update [" + name + "]");
        }
        finally
        {
            if (!done)
            {
                if (undoFile.exists())
                    FileHelper.fileCopy(undoFile, destFile, true, false);
                else
                    FileHelper.delete(destFile);
            }
        }
    }

    private static boolean isWithin(File dir, File file) throws IOException
    {
        // Resolving "dir/." and adding a trailing separator stops a sibling such as "dir2" from
        // matching a prefix of "dir".
        final String base = new File(dir, ".").getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Reads every entry once: it records the manifest and builds embedded updates recursively from
     * their entries as it meets them.
     */
    private void parse(@NotNull ZipInputStream zin) throws UpdateException
    {
        try
        {
            ZipEntry entry = null;
            while ((entry = zin.getNextEntry()) != null)
            {
                if (entry.isDirectory())
                    continue;
                final String name = entry.getName();
                if ("META-INF/manifest.xml".equals(name))
                    handleManifest(name, zin);
                else if (name != null && name.startsWith("META-INF/embedded_updates/"))
                    handleEmbedded(name, zin);
            }
            if (manifest == null)
                throw new UpdateException("Update contains no manifest");
        }
        catch (IOException e)
        {
            throw new UpdateException("Error reading update", e);
        }
    }


    /**
     * Exactly one META-INF/manifest.xml is allowed; a second one fails the parse.
     */
    private void handleManifest(String entryName, InputStream in) throws UpdateException
    {
        if (manifest == null)
        {
            try
            {
                manifest = ManifestFactory.read(in);
            }
            catch (IOException e)
            {
                throw new UpdateException("Error reading manifest", e);
            }
        }
        else
            throw new UpdateException("Update contains multiple manifests");
    }

    private void handleEmbedded(@NotNull String entryName, @NotNull InputStream in) throws UpdateException
    {
        // The part after the prefix becomes the next path step; findEmbeddedZipStream later
        // matches it exactly.
        final String name = entryName.substring("META-INF/embedded_updates/".length());
        final List<String> newPath = new ArrayList<String>(path);
        newPath.add(name);
        embedded.add(new ReadableUpdateFile(in, newPath, updateFile));
    }


    /**
     * Returns the manifest for this update.
     *
     * @return the manifest for this update.
     */
    @NotNull
    public Manifest getManifest()
    {
        return manifest;
    }

    private File determineUndoDir(File productDir)
    {
        // Takes the first free name among update_undo, update_undo1, update_undo2 and so on, so
        // existing directories are never overwritten or deleted.
        File undoDir = new File(productDir, UNDO_DIR_BASENAME);
        int i = 0;
        while (undoDir.exists())
        {
            i++;
            undoDir = new File(productDir, UNDO_DIR_BASENAME + i);
        }
        return undoDir;
    }

    /**
     * Restores saved copies or deletes files that did not exist before. Each file is handled on
     * its own, so one failure is logged and the rest are still restored.
     */
    private void undo(File productDir, File undoDir, List<String> entryNames)
    {
        for (String entry : entryNames)
        {
            final String local = File.separatorChar != '\\' ? entry.replace('\\', File.separatorChar) : entry;
            final File undoFile = new File(undoDir, local);
            final File destFile = new File(productDir, local);
            try
            {
                if (undoFile.exists())
                    FileHelper.fileCopy(undoFile, destFile, true, false);
                else
                    FileHelper.delete(destFile);
            }
            catch (IOException e)
            {
                CJProduct.logFault("Error rolling back patch for file " + entry, e);
            }
        }
    }
}
