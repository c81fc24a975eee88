package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.ArchiveTableEntry;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides the ability to edit archive files using the DataExtractor interface.
 */
public class DataExtractorEditor implements DataExtractor {
    // delegate class for extracting archive data
    private DataExtractor dataExtractor;
    // list of table entries marked for deletion
    private List<ArchiveTableEntry> removedEntries = new ArrayList<ArchiveTableEntry>();
    // HashMap of entries whose data is to be saved as separate byte[]
    private HashMap<ArchiveTableEntry, byte[]> overriddenEntries = new HashMap<ArchiveTableEntry, byte[]>();

    /**
     * Snapshot of the inputter's entries taken in open(); save() and getDataEntryBytes() read
     * original bytes from here because the inputter is closed by then.
     */
    private Map<String, DataEntry> originalDataEntries;

    private File file;
    /**
     * Chooses the outputter type in save(), so a file opened in one format is written back in the
     * same format.
     */
    private boolean isArchive = false;
    


    /**
     * Does nothing when the file does not exist, leaving any earlier extractor and pending edits
     * in place.
     */
    public void open(File file) throws Exception{
        this.file = file;
        
        if(file.exists()) {           // make sure we won't open a non existing file
            // Pending deletions and overrides belong to the previously opened file and are dropped
            // before the new one is read.
            removedEntries.clear();
            overriddenEntries.clear();
            originalDataEntries = null;
            
            try {
                // instantiate a dataExtractor for extracting entries
                FileInputStream inputStream = new FileInputStream(file);
                // The plain archive format is tried first; an IOException here is the signal to
                // retry as a compressed archive.
                dataExtractor = new ArchiveDataExtractor(inputStream);
                isArchive = true;
            }
            catch (IOException ioException){
                // Can't open as a plain archive, try the compressed archive format
                try{
                    // A fresh stream is needed because the failed attempt may already have
                    // consumed bytes from the first one.
                    FileInputStream inputStream = new FileInputStream(file);
                    dataExtractor = new CompressedArchiveDataExtractor(inputStream);
                    isArchive = false;
                } catch(Exception e){
                    throw e;
                }
            }
            
            // Keep the original DataEntries, since the inputter is closed
            // right after reading them
            originalDataEntries = dataExtractor.getDataInputter().getDataEntries();
            // The delegate's inputter is closed here, so later reads of original bytes must come
            // from originalDataEntries.
            dataExtractor.getDataInputter().close();
        }
    }

    public File getFile(){
        return file;
    }

    /**
     * Marks a list of entries for deletion
     * @param selectedItems list of ArchiveTableEntry to be deleted
     * @return a new list containing all of the original entries, minus
     * the entries just marked for deletion.
     */
    public List<DataEntry> deleteEntries(List<DataEntry> selectedItems){
        for (DataEntry selectedItem : selectedItems) {
            // Entries are expected to be ArchiveTableEntry instances; any other DataEntry throws
            // ClassCastException.
            ArchiveTableEntry tableEntry = (ArchiveTableEntry) selectedItem;
            removedEntries.add(tableEntry);
            // Deleting an entry also discards any pending replacement bytes, so the delete takes
            // effect on save.
            overriddenEntries.remove(tableEntry);
        }
        return getTableEntries();
    }
    
    /**
     * return an ArchiveTableEntry from the list that matches entryName
     * @param entryName - the name of the ArchiveTableEntry to be returned
     * @return the ArchiveTableEntry that matches entryName, null otherwise
     */
    public ArchiveTableEntry getTableEntry(String entryName){
        // Searches the edited view, so deleted entries are not found and pending overrides are.
        List originalEntries = getTableEntries();
        for (Object originalEntry : originalEntries) {
            ArchiveTableEntry entry = (ArchiveTableEntry) originalEntry;
            // With duplicate names the first match wins, which is an original entry before an
            // override.
            if(entryName.equals(entry.getName()))
                return entry;
        }
        return null;
    }

    /**
     * Recursively search all subfolders of the supplied file
     * @param parentDirectory folder to start recursive search
     * @return List of all nested files
     */
    private List<File> getRecursiveFileList(File parentDirectory){
        List<File> results = new ArrayList<File>();

        // Returns an empty list for a plain file or a missing path; only regular files are
        // collected, never directory entries.
        if (parentDirectory.isDirectory() && parentDirectory.exists()){
            File[] files = parentDirectory.listFiles();
            for (File file : files) {
                if(file.isDirectory()){
                    results.addAll(getRecursiveFileList(file));
                }else{
                    results.add(file);
                }
            }
            return results;
        }else
            return results;
    }    

    /**
     * Add the supplied files into the Extractor with the supplied entry path.
     * If a directory is supplied then recursively add all of its nested files
     * as well.
     * @param files List of all files to add
     * @param entryPath Path (e.g. resources/graphics) to save the files as in the extractor
     * @throws IOException exception during any file operation
     */
    public void overrideEntries(File[] files, String entryPath, boolean encrypted) throws IOException {
        for (File file : files) {
            if(file.isDirectory()){
                List<File> fileList = getRecursiveFileList(file);

                for (File next : fileList) {
                    // Entry paths keep the selected directory's own name, so adding "gfx" yields
                    // names such as "gfx/sub/a.png".
                    String path = convertPath(file, next);

                    if(entryPath != null && !"".equals(entryPath))
                        path = entryPath+"/"+path;

                    overrideEntry(next, path);
                }
            }else{
                // The encrypted flag is ignored here; this editor writes every entry unencrypted.
                overrideEntry(file, entryPath);    
            }
        }
    }

    /**
     * Strip off the parent directory, keep only the subfolders of the supplied File
     * @param parentDirectory folder to strip
     * @param file to modify
     * @return String with the parent folder stripped
     */
    private String convertPath(File parentDirectory, File file){
        String path = file.getParent();
        path = path.replaceAll("\\\\", "/");
        // Starts at the directory's own name, right after its parent path; for a file directly
        // inside the directory the result is just that name.
        return path.substring(parentDirectory.getPath().length() - parentDirectory.getName().length(), path.length());
    }
    
    /**
     * add a file to overriddenEntries list for writing out upon final save
     * @param file - the file to be added to overriddenEntries
     * @throws IOException excpetion while opening a FileInputStream
     */
    public void overrideEntry(File file, String entryPath) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        // The buffer is sized from available() and filled with a single read().
        byte[] buffer = new byte[fileInputStream.available()];
        fileInputStream.read(buffer);
        fileInputStream.close();

        if(entryPath == null)
            entryPath = "";
        
        // A blank or whitespace-only path puts the file at the archive root with no leading slash.
        if(entryPath.trim().length() > 0) entryPath += "/";

        String entryName = entryPath + file.getName();
        overrideEntry(entryName, buffer);
    }
    
    /**
     * Add a byte[] to the overriddenEntries list for writring out upon final save
     * @param entryName name of the entry
     * @param buffer a chunk of data to be copied for the entry in the new archive
     */
    public void overrideEntry(String entryName, byte[] buffer){
        List<ArchiveTableEntry> tableEntries = getTableEntries();
        // The new entry's offset is the last listed entry's offset plus the new buffer length;
        // with no entries it equals the buffer length.
        long entryOffset = 0;
        if (tableEntries.size() > 0) {
            ArchiveTableEntry lastTableEntry = tableEntries.get(tableEntries.size() - 1);
            entryOffset = lastTableEntry.getEntryOffset();
        }

        ArchiveTableEntry tableEntry = getTableEntry(entryName);

        // An existing entry of the same name is reused as the map key, so its bytes are replaced
        // instead of adding a second entry.
        if(tableEntry == null)
            tableEntry = new ArchiveTableEntry(entryName, entryName.length(), entryOffset + buffer.length, buffer.length);

        overriddenEntries.put(tableEntry, buffer);
        // Re-adding a deleted name cancels its pending deletion.
        removedEntries.remove(getTableEntry(entryName));
    }
    
    /**
     * Writes out a new archive file reflecting the removedEntries and overriddenEntries
     * @param file the resulting archive file to be written out
     * @throws Exception exception during any file operation
     */
    public void save(File file) throws Exception {
        // With no pending edits nothing is written, and the target file is left untouched or not
        // created.
        if(removedEntries.isEmpty() && overriddenEntries.isEmpty())
            return;

        
        DataOutputter dataOutputter;
        
        // change the type of DataOutputter, based on the type of file
        // being saved.
        if(isArchive)
            dataOutputter = new ArchiveDataOutputter(new FileOutputStream(file));
        else
            dataOutputter = new CompressedArchiveDataOutputter(new FileOutputStream(file));
        
        // entries marked for deletion are already excluded by this point
        List<ArchiveTableEntry> tableEntries = getTableEntries();
        for (ArchiveTableEntry tableEntry : tableEntries) {
            byte[] buffer = overriddenEntries.get(tableEntry);
            if (buffer == null) {
                // Names without an override must exist in the snapshot from open(); otherwise
                // dataEntry is null and this throws.
                DataEntry dataEntry = originalDataEntries.get(tableEntry.getName());
                buffer = dataEntry.getBuffer();
            }
            dataOutputter.writeEntry(tableEntry.getName(), buffer);
        }

        // write the output
        dataOutputter.close();
    }
    
    /**
     * @return a new list containing all of the original entries, minus
     * entries marked for deletion, plus new entries marked for addition.
     */
    public List getTableEntries() {
        List original;
        try{
            // Any failure from the delegate, including no file having been opened, is treated as
            // an empty archive.
            original =  dataExtractor.getTableEntries();
        } catch (Exception e){
            original = Collections.emptyList();
        }

        List filtered = new ArrayList();
        for (Object entry : original) {
            ArchiveTableEntry tableEntry = (ArchiveTableEntry) entry;
            // Matching depends on ArchiveTableEntry equality, since removedEntries holds the
            // objects passed to deleteEntries().
            if (!removedEntries.contains(tableEntry))
                filtered.add(tableEntry);
        }

        // Overrides are appended after all original entries in HashMap order, so their position in
        // the list is not stable.
        Set<ArchiveTableEntry> archiveTableEntries = overriddenEntries.keySet();
        for (ArchiveTableEntry entry : archiveTableEntries) {
            filtered.add(entry);
        }

        return filtered;
    }
    
    public int getArchiveVersion() {
        try {
            return dataExtractor.getArchiveVersion();
        } catch (Exception e) {
            // Falls back to version 1 when the delegate cannot report a version.
            return 1;
        }
    }

    public long getArchiveSize() {
        try {
            return dataExtractor.getArchiveSize();
        } catch (Exception e) {
            return 0;
        }
    }

    public File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception {
        return dataExtractor.dumpEntryToFile(entryName, destinationDirectory);
    }

    public byte[] getDataEntryBytes(String entryName) throws Exception {
        // Pending overrides take precedence over the original bytes for the same name.
        Set<ArchiveTableEntry> archiveTableEntries = overriddenEntries.keySet();
        for (ArchiveTableEntry tableEntry : archiveTableEntries) {
            if (tableEntry.getName().equals(entryName))
                return overriddenEntries.get(tableEntry);
        }
        // Throws NullPointerException when the name is neither overridden nor in the original
        // snapshot.
        DataEntry dataEntry = originalDataEntries.get(entryName);
        return dataEntry.getBuffer();
    }

    /**
     * The returned inputter was closed in open().
     */
    public ExtendedDataInputter getDataInputter() {
        return dataExtractor.getDataInputter();
    }

    public void dumpEntryToTempFile(String name, File temp) throws Exception {
        dataExtractor.dumpEntryToTempFile(name, temp);
    }

    public boolean isEncrypted(String entryName) {
        return dataExtractor.isEncrypted(entryName);
    }

    public boolean hasEncryptedEntries() {
        return dataExtractor.hasEncryptedEntries();
    }
}
