/*
 * Reads a signed compressed archive straight from a file through a read-only random-access handle,
 * finding each entry's data only when it is asked for. The constructor wires a file-backed data
 * source into the inherited reading steps, then loads and validates signatures. It records the
 * outcome in the inherited validity flag and tells the interaction when no signatures exist. Named
 * entries are found by a linear search of the inherited table entries and returned as in-memory
 * streams.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveTableEntry;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

public class SignedCompressedArchiveDataLazyInputter extends
        SignedCompressedArchiveDataInputter {

    /**
     * Opened read-only by the constructor and released only through the data source's close.
     */
    private RandomAccessFile randomFile;

    public SignedCompressedArchiveDataLazyInputter(final File inputFile, final SignedZipStreamInputterInteraction interaction)
            throws Exception
    {
        this.interaction = interaction;
        try {
            randomFile = new RandomAccessFile(inputFile, "r");
            // Assigned before the inherited initialize, loadSignatures and validate calls, which
            // follow it in that order.
            dataSource = new DataSource() {

                public int read(byte[] bytes) throws IOException {
                    return randomFile.read(bytes);
                }

                public int read(byte[] bytes, int offset, int length) throws IOException {
                    randomFile.seek(offset);
                    return read(bytes);
                }

                public void close() {
                    FileHelper.closeQuiet(randomFile);
                }
            };

            initialize();

            // When signatures cannot be loaded the archive is still marked valid and only the
            // interaction is told; validate runs, and can clear the flag, only after a successful
            // load.
            boolean signaturesLoaded = false;
            try {
                loadSignatures();
                signaturesLoaded = true;
            } catch (Exception e) {
                signatureValid = true;
                interaction.noSignaturesFound();
            }

            if (signaturesLoaded) {
                try {
                    validate();
                } catch (Exception e) {
                    signatureValid = false;
                }
            }
        }
        catch (IOException e) {
            // The handle may already be open when a later step fails with an IOException, so it is
            // closed before the error is passed on.
            if (randomFile != null)
                randomFile.close();
            throw e;
        }

    }

    @Override
    public void close() {
        dataSource.close();
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName) {
        try {
            CompressedArchiveTableEntry tableEntry = getEntryWithName(entryName);

            if (tableEntry == null) {
                return null;
            }

            CompressedArchiveDataEntry entry = getDataEntry(tableEntry);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(entry.getBuffer());
            // The reported length is that of the entry's buffer, so it matches exactly what the
            // stream will yield.
            return new EntryInputStreamInfo(inputStream, entry.getBuffer().length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the first table entry whose name matches, or null; name must not be null because
     * equals is called on it.
     */
    private CompressedArchiveTableEntry getEntryWithName(String name) {
        for (CompressedArchiveTableEntry tableEntry : tableEntries) {
            if (name.equals(tableEntry.getName())) {
                return tableEntry;
            }
        }

        return null;
    }

    @Override
    public Map<String, DataEntry> getDataEntries() {
        return null;
    }
}
