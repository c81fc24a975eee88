/*
 * Lets callers list, read, override, delete and re-save the entries of a secure signed zip
 * archive, and dump entries to disk. Each constructor builds a SecureSignedZipStreamDataInputter,
 * which decrypts and decompresses ciphered entries, and layers an OverridingDataInputter over it.
 * Listing, reading, dumping and saving all go through that overriding layer, as do overrideEntry
 * and deleteEntry. The inner DataInputter hands the same layer out through the
 * ExtendedDataInputter interface.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.XMLUtility;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;
import com.callazo.green.common.foundation.serialize.entries.SecureZipEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;

/**
 * SecureZipDataExtractor
 * --------------------------------------------------------------------------------------------------------
 * SecureZipDataExtractor reads entries from a secure signed zip archive, allows entries to be overridden and
 * deleted, saves the result to a new archive and dumps entries back to the file system.
 * --------------------------------------------------------------------------------------------------------
 */
public class SecureZipDataExtractor {
    /**
     * The decrypting inputter; it is only used as the base of the overriding layer.
     */
    private SecureSignedZipStreamDataInputter dataInputter;
    /**
     * Every listing, read, change and save in this class goes through this layer.
     */
    private OverridingDataInputter overridingDataInputter;
    /**
     * Adapter returned by getDataInputter and used by isEncrypted and hasEncryptedEntries.
     */
    private DataInputter inputter;

    /**
     * Building the secure inputter reads its size-values entry, so an unreadable size table
     * surfaces here as an exception.
     */
    public SecureZipDataExtractor(InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
        overridingDataInputter = new OverridingDataInputter(dataInputter);
        inputter = new DataInputter();
    }

    public SecureZipDataExtractor(File file, SignedZipStreamInputterInteraction interaction) throws Exception {
        final FileInputStream fileInputStream = new FileInputStream(file);
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
        overridingDataInputter = new OverridingDataInputter(dataInputter);
        inputter = new DataInputter();
    }

    /**
     * Returns the entries with their bytes, in the order the overriding layer names them.
     */
    public List<DataEntry> getTableEntries() {
        final List<DataEntry> secureZipEntries = new ArrayList<DataEntry>();
        final List<String> entryNames = overridingDataInputter.getEntryNames();
        for (String name : entryNames) {
            final EntryInputStreamInfo entryInputStreamInfo = overridingDataInputter.getInputStream(name);
            try {
                // Any entry whose bytes cannot be read is skipped, so the list may be shorter than
                // getEntryNames.
                secureZipEntries.add(new SecureZipEntry(name, DataIOUtility.getEntryBytes(entryInputStreamInfo)));
            } catch (Exception exception) {
                // Do nothing;
            }
        }
        return secureZipEntries;
    }

    public File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception {
        final EntryInputStreamInfo entryInputStreamInfo = overridingDataInputter.getInputStream(entryName);
        // The buffer is sized from the size in the entry info, which the secure inputter sets to
        // the decrypted length.
        final byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
        return writeByteArrayToFile(destinationDirectory, entryName, dataBytes);
    }

    /**
     * The temp file must have a parent directory, because getParentFile returns null otherwise and
     * mkdirs would then fail.
     */
    public void dumpEntryToTempFile(String entryName, File temp) throws Exception {
        final EntryInputStreamInfo entryInputStreamInfo = overridingDataInputter.getInputStream(entryName);
        temp.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(temp);
        // Entries ending in .xml, .cjv or .p are parsed and rewritten through XMLUtility; all
        // others are copied byte for byte.
        if (entryName.endsWith(".xml") || entryName.endsWith(".cjv") || entryName.endsWith(".p")) {
            final byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
            try {
                Document doc = XMLUtility.loadDocument(new ByteArrayInputStream(dataBytes));
                XMLUtility.write(outputStream, doc);
            } catch (Exception exception) {
                // Reopening the file truncates whatever the failed XML write left behind, so the
                // raw bytes replace it.
                outputStream.close();
                outputStream = new FileOutputStream(temp);
                outputStream.write(dataBytes);
            }
        } else {
            writeEntry(entryInputStreamInfo, outputStream);
        }
        outputStream.close();
    }

    private void writeEntry(EntryInputStreamInfo entryInputStreamInfo, FileOutputStream outputStream) throws Exception {
        final byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
        outputStream.write(dataBytes);
    }

    private File writeByteArrayToFile(final File dir, String name, final byte[] buffer) throws Exception {
        final File outFile = new File(dir, name);
        // Compares canonical paths, so a name such as "../a" under directory /out resolves to /a,
        // which does not start with "/out/", and is rejected.
        if (!outFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new Exception("Entry is outside the destination directory: " + name);
        }
        // Creates the subdirectories that a nested entry name needs.
        outFile.getParentFile().mkdirs();
        final FileOutputStream outputStream = new FileOutputStream(outFile);
        outputStream.write(buffer);
        outputStream.close();
        return outFile;
    }

    /**
     * Returns a buffer of exactly length bytes and closes the stream.
     */
    public byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception {
        byte[] buffer = new byte[length];
        int offset = 0;
        // A single read may return fewer bytes than asked for, so reading repeats until the buffer
        // is full.
        while (offset < length) {
            final int count = inputStream.read(buffer, offset, length - offset);
            // At end of stream the loop stops early. For a length of 10 and a 6-byte stream, the
            // last 4 bytes stay zero.
            if (count < 0) {
                break;
            }
            offset += count;
        }
        inputStream.close();
        return buffer;
    }

    public byte[] getDataEntryBytes(String entryName) throws Exception {
        final EntryInputStreamInfo entryInputStreamInfo = overridingDataInputter.getInputStream(entryName);
        return readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
    }

    /**
     * The encrypted flag goes to the overriding layer with the new bytes.
     */
    public void overrideEntry(String entryName, byte[] buffer, boolean encrypted) {
        overridingDataInputter.overrideEntry(entryName, buffer, encrypted);
    }

    /**
     * Removal is by the entry's name, so any entry with the same name is removed.
     */
    public void deleteEntry(DataEntry secureZipEntry) {
        overridingDataInputter.removeEntry(secureZipEntry.getName());
    }

    public void save(File file) throws Exception {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        final ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        // The outputter writes ciphered entries with a "_z" suffix and records their sizes for the
        // size-values entry.
        final SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream);
        DataIOUtility.writeOut(overridingDataInputter, dataOutputter);
        // Close must follow writeOut, because close appends the size-values entry and then closes
        // the zip stream.
        dataOutputter.close();
    }

    /**
     * Returns the adapter rather than the overriding layer, so callers get the
     * ExtendedDataInputter view.
     */
    public ExtendedDataInputter getDataInputter() {
        return inputter;
    }

    public boolean isEncrypted(String entryName) {
        return inputter.isEncrypted(entryName);
    }

    public boolean hasEncryptedEntries() {
        return inputter.hasEncryptedEntries();
    }

    /**
     * Exposes the overriding inputter through the ExtendedDataInputter interface.
     */
    private class DataInputter implements ExtendedDataInputter {
        /**
         * Builds a fresh map of entries on each call.
         */
        @Override
        public Map<String, DataEntry> getDataEntries() {
            Map<String, DataEntry> entries = new HashMap<String, DataEntry>();
            final List<String> entryNames = overridingDataInputter.getEntryNames();
            for (String entryName : entryNames) {
                final EntryInputStreamInfo entryInputStreamInfo = overridingDataInputter.getInputStream(entryName);
                try {
                    // Entries whose bytes fail to load are left out of the map.
                    entries.put(entryName, new SecureZipEntry(entryName, DataIOUtility.getEntryBytes(entryInputStreamInfo)));
                } catch (Exception exception) {
                    // Do nothing;
                }
            }
            return entries;
        }

        @Override
        public EntryInputStreamInfo getInputStream(String entryName) {
            return overridingDataInputter.getInputStream(entryName);
        }

        @Override
        public List<String> getEntryNames() {
            return overridingDataInputter.getEntryNames();
        }

        @Override
        public boolean isValid() {
            return overridingDataInputter.isValid();
        }

        @Override
        public void close() {
            overridingDataInputter.close();
        }

        @Override
        public boolean isEncrypted(String entryName) {
            return overridingDataInputter.isEncrypted(entryName);
        }

        @Override
        public boolean hasEncryptedEntries() {
            return overridingDataInputter.hasEncryptedEntries();
        }
    }
}
