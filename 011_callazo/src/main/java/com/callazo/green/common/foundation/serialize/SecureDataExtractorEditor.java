package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor that hands deletes, overrides and saving to a SecureZipDataExtractor instead of tracking
 * them itself.
 */
public class SecureDataExtractorEditor implements DataExtractor {
    // delegate class for extracting archive data
    private SecureZipDataExtractor dataExtractor;

    private File file;
    private SignedZipStreamInputterInteraction interaction;

    public SecureDataExtractorEditor(SignedZipStreamInputterInteraction interaction){
        this.interaction = interaction;
    }

    /**
     * Unlike the archive editor, a missing file keeps the previous extractor; until a file is
     * opened, most methods throw NullPointerException.
     */
    public void open(File file) throws Exception{
        this.file = file;

        if(file.exists()) {           // make sure we won't open a non existing file
            FileInputStream inputStream = new FileInputStream(file);
            dataExtractor = new SecureZipDataExtractor(inputStream, interaction);
        }
    }

    public File getFile(){
        return file;
    }

    public List<DataEntry> deleteEntries(List<DataEntry> secureZipEntries){
        for (DataEntry secureZipEntry : secureZipEntries) {
            dataExtractor.deleteEntry(secureZipEntry);
        }
        return this.getTableEntries();
    }

    /**
     * Recursively search all subfolders of the supplied file
     * @param parentDirectory folder to start recursive search
     * @return List of all nested files
     */
    private List<File> getRecursiveFileList(File parentDirectory){
        List<File> results = new ArrayList<File>();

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
                    String path = convertPath(file, next);

                    if(entryPath != null && !"".equals(entryPath))
                        path = entryPath+"/"+path;

                    // Unlike the archive editor, the encrypted flag is passed through for every
                    // nested file.
                    overrideEntry(next, path, encrypted);
                }
            }else{
                overrideEntry(file, entryPath, encrypted);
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
        // Keeps the chosen directory's own name as the first path segment, matching the archive
        // editor.
        String parentPath = parentDirectory.getPath().replaceAll("\\\\", "/");
        return path.substring(parentPath.length() - parentDirectory.getName().length(), path.length());
    }

    /**
     * pass a file's contents to the extractor as an overridden entry
     * @param file - the file to be added as an entry
     * @throws IOException exception while opening a FileInputStream
     */
    public void overrideEntry(File file, String entryPath, boolean encrypted) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        // The buffer is sized from available() and filled with one read().
        byte[] buffer = new byte[fileInputStream.available()];
        fileInputStream.read(buffer);
        fileInputStream.close();

        if(entryPath == null)
            entryPath = "";

        // A blank path places the entry at the zip root.
        if(entryPath.trim().length() > 0) entryPath += "/";

        String entryName = entryPath + file.getName();
        overrideEntry(entryName, buffer, encrypted);
    }

    /**
     * Pass a byte[] to the extractor as an overridden entry
     * @param entryName name of the entry
     * @param buffer a chunk of data to be copied for the entry in the new zip
     */
    public void overrideEntry(String entryName, byte[] buffer, boolean encrypted){
        dataExtractor.overrideEntry(entryName, buffer, encrypted);
    }

    /**
     * Writes out a new zip file reflecting the deleted and overridden entries
     * @param file the resulting zip file to be written out
     * @throws Exception exception during any file operation
     */
    public void save(File file) throws Exception {
        dataExtractor.save(file);
    }

    /**
     * @return the entries of the underlying extractor
     */
    public List<DataEntry> getTableEntries() {
        return dataExtractor.getTableEntries();
    }

    public int getArchiveVersion() {
        // Reports version 5 for every file.
        return 5;
    }

    public long getArchiveSize() {
        // Reports the size of the opened file on disk, not the edited contents.
        return file.length();
    }

    public File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception {
        return dataExtractor.dumpEntryToFile(entryName, destinationDirectory);
    }

    public void dumpEntryToTempFile(String entryName, File tempFile) throws Exception {
        dataExtractor.dumpEntryToTempFile(entryName, tempFile);
    }

    public byte[] getDataEntryBytes(String entryName) throws Exception {
        return dataExtractor.getDataEntryBytes(entryName);
    }

    public ExtendedDataInputter getDataInputter() {
        return dataExtractor.getDataInputter();
    }

    public boolean isEncrypted(String entryName) {
        return dataExtractor.isEncrypted(entryName);
    }

    public boolean hasEncryptedEntries() {
        // Returns false before any file is opened instead of throwing.
        return dataExtractor != null && dataExtractor.hasEncryptedEntries();
    }
}
