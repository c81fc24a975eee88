package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveTableEntry;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jdom.JDOMException;

/**
 * Purpose: The purpose of this class is to extract the different data entries in a signed compressed archive,
 * with signature verification and compression support.
 */
public class SignedCompressedArchiveDataInputter implements DataInputter {
    protected int tableSize;
    List<CompressedArchiveTableEntry> tableEntries = new ArrayList<CompressedArchiveTableEntry>();
    int version;
    long archiveSize;
    Map<String, DataEntry> dataEntries = new HashMap<String, DataEntry>();

    private Properties properties;
    private MessageDigest digest;

    SignedZipStreamInputterInteraction interaction;
    boolean signatureValid;

    protected DataSource dataSource;

    /**
     * Static, so the count is shared by all instances and never reset. A read returning -1 at end
     * of stream lowers it by one.
     */
    static int TOTAL = 0;

    /**
     * Constructs an instance of our archive inputter.  The constructor blocks while it reads in the entire file
     * to make it available.  It calls the initialize method which loads the header, the allocation table and
     * all the data entries.
     * <p/>
     * Then just before leaving, it attempts to loadSignatures and validate the entries of the file.  If this fails
     * (which is likely because the version 1 input file probably does not contain the extra signature info, then
     * we simply leave the valid flag set to true to indicate it's OK to use and then informs the interation
     * so that it may pass a message to the user.
     *
     * @param inputStream inputStream to use to access compressed data with signatures
     */
    public SignedCompressedArchiveDataInputter(final InputStream inputStream, SignedZipStreamInputterInteraction interaction) throws Exception {
        // Both read methods fill the whole array from the stream in sequence and ignore offset and
        // length. Entries are therefore read in stream order, not at their table offsets, so they
        // must follow the table in table order.
        this(new DataSource() {
            @Override
            public int read(byte[] bytes) throws IOException {
                return readFully(inputStream, bytes);
            }

            @Override
            public int read(byte[] bytes, int offset, int length) throws IOException {
                return readFully(inputStream, bytes);
            }

            @Override
            public void close() {
                FileHelper.closeQuiet(inputStream);
            }
        }, interaction);
    }

    public SignedCompressedArchiveDataInputter(DataSource dataSource, SignedZipStreamInputterInteraction interaction) throws Exception {
        this.dataSource = dataSource;
        this.interaction = interaction;
        properties = new Properties();
        // In the standard Java providers, "SHA" selects SHA-1.
        digest = MessageDigest.getInstance("SHA");
        /*
         * Set this to true always, so that we will be sure to return this status even if there are no signatures
         * in the file (i.e. version 1 file).
         */
        signatureValid = true;
        // Must precede loadSignatures, which reads the signatures entry from dataEntries.
        initialize();
        try {
            // A missing signatures entry throws NullPointerException inside loadSignatures. That
            // is caught below and reported as no signatures.
            loadSignatures();
            validate();
        } catch (Exception e) {
            /*
             * Failure here could be because this file is made by the old code that
             * didn't have the extra signature file, no problem, so don't do much about the
             * signature.  Just make sure it's true.
             * Still allow the program to continue.
             */
            signatureValid = true;
            interaction.noSignaturesFound();
        }
    }
    
    /**
     * Reads nothing and leaves dataSource, digest and properties null.
     */
    SignedCompressedArchiveDataInputter() {
    }

    /**
     * Initializes everything by loading the header info, the allocation table and all the data entries.  It is
     * called by the constructor which does a myriad of other things to finish things off.
     *
     * @throws IOException
     */
    void initialize() throws IOException {
        // The order is fixed: the header supplies tableSize, and the table supplies each entry's
        // sizes.
        loadHeader();
        loadAllocationTable();
        loadAllEntries();
    }

    /**
     * Obtain the inputstream for accessing an individual data entry within the archive.
     * @param entryName entry name within the archive to access.
     * @return  input stream and size of uncompressed data associated with entry.
     */
    @Override
    public EntryInputStreamInfo getInputStream(String entryName) {
        final DataEntry entry = dataEntries.get(entryName);
        if (entry == null) {
            return null;
        } else {
            ByteArrayInputStream dataSource = new ByteArrayInputStream(entry.getBuffer());
            // The size reported is that of the already inflated buffer.
            return new EntryInputStreamInfo(dataSource, entry.getBuffer().length);
        }
    }
    
    protected void loadAllEntries() throws IOException {
        for (CompressedArchiveTableEntry archiveTableEntry : tableEntries) {
            // If the table repeats a name, the later entry replaces the earlier one here, while
            // getEntryNames still lists both.
            dataEntries.put(archiveTableEntry.getName(), getDataEntry(archiveTableEntry));
        }
    }
    
    public Map<String, DataEntry> getDataEntries() {
        return dataEntries;
    }

    /**
     * Return list of entry names held in the inputter of inputstreams and object buffers.
     * @return names of the entries in the allocation table
     */
    @Override
    public List<String> getEntryNames() {
        List<String> entryNames = new ArrayList<String>();
        for (CompressedArchiveTableEntry tableEntry : tableEntries) {
            entryNames.add(tableEntry.getName());
        }

        return entryNames;
    }

    /**
     * Header loading reads the first 20 bytes and parses them with a ByteBuffer.
     * <p/>
     * The header has the following format: magicNumber, version, archiveSize, tableSize.
     *
     * @throws IOException
     */
    protected void loadHeader() throws IOException {
        // 4 bytes magic number + 4 version + 8 archiveSize + 4 tableSize = 20 bytes, in
        // ByteBuffer's default big-endian order.
        byte[] headerBytes = new byte[SignedCompressedArchiveDataOutputter.HEADER_SIZE];
        TOTAL += dataSource.read(headerBytes);
        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBytes);
        int magicNumber = byteBuffer.getInt();
        if (magicNumber != SignedCompressedArchiveDataOutputter.MAGIC_NUMBER) {
            throw new IOException("Invalid File Format.");
        }
        version = byteBuffer.getInt();
        archiveSize = byteBuffer.getLong();
        tableSize = byteBuffer.getInt();
    }

    protected void loadAllocationTable() throws IOException {
        byte[] tableBytes = new byte[tableSize];
        int numberOfBytesRead = 0;
        TOTAL += dataSource.read(tableBytes);
        ByteBuffer byteBuffer = ByteBuffer.wrap(tableBytes);
        /* The table entries vary in size because of the compressed names, so the bytes
           consumed are counted until the whole table has been read.
         */
        while (numberOfBytesRead < tableSize) {
            /*
             * Create Compressed Archive Table Entry.
             */
            int nameLength = byteBuffer.getInt();
            // Each record takes 4 + 4 + nameLength + 8 + 8 + 8 = 32 + nameLength bytes, so a
            // 12-byte compressed name gives a 44-byte record. A tableSize that is not a sum of
            // whole records ends in BufferUnderflowException.
            numberOfBytesRead += 4;
            int uncompressedNameLength = byteBuffer.getInt();
            numberOfBytesRead += 4;
            byte[] compressedName = new byte[nameLength];
            byteBuffer.get(compressedName);
            byte[] nameBytes = decompressByteArray(compressedName, uncompressedNameLength);
            // Decoded with the platform default charset.
            String entryName = new String(nameBytes);
            numberOfBytesRead += nameLength;
            long entryOffset = byteBuffer.getLong();
            numberOfBytesRead += 8;
            long compressedSize = byteBuffer.getLong();
            numberOfBytesRead += 8;
            long uncompressedSize = byteBuffer.getLong();
            numberOfBytesRead += 8;
            // The length passed is that of the compressed name, not the decoded one.
            tableEntries.add(new CompressedArchiveTableEntry(entryName, nameLength, entryOffset, compressedSize, uncompressedSize));
        }
    }

    public int getTotalBytesRead() {
        return TOTAL;
    }
    
    /**
     * Obtains a data entry from the archive by reading the entry's compressed data from the data source, then
     * decompressing it into a buffer of the entry's uncompressed size as specified in its table.
     *
     * @param tableEntry entry in allocation table of archive file providing associated entry info
     * @return DataEntry containing entry name and uncompressed data
     * @throws IOException
     */
    protected CompressedArchiveDataEntry getDataEntry(CompressedArchiveTableEntry tableEntry) throws IOException {
        try {

            /*
             * Extract an individual entry from the file.
             */
            int offset = (int) tableEntry.getEntryOffset();
            // Sizes above Integer.MAX_VALUE wrap when cast to int.
            int entrySize = (int) tableEntry.getEntrySize();
            byte[] entryBytes = new byte[entrySize];
            TOTAL += dataSource.read(entryBytes, offset, entrySize);
            /*
             * Decompress the data from the entry.
             */
            Inflater decompresser = new Inflater();
            decompresser.setInput(entryBytes);
            int uncompressedSize = (int) tableEntry.getUncompressedSize();
            byte[] result = new byte[uncompressedSize];
            try {
                // A single inflate call fills at most uncompressedSize bytes. If the data yields
                // fewer, the rest stays zero, because the returned count is not checked.
                decompresser.inflate(result);
            } catch (DataFormatException e) {
                e.printStackTrace();
                throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
            }
            decompresser.end();

            /*
             * Finally, create an instance of a data entry and return it.
             */
            return new CompressedArchiveDataEntry(tableEntry.getName(), result, uncompressedSize);

        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including inflate errors, is rethrown with the entry name and the
            // cause chained.
            throw new IOException("Error reading data entry " + tableEntry.getName(), e);
        }
    }

    /**
     * Decompress a byte buffer contained inside a data entry.  The output grows as needed.
     *
     * @param arrayToDecompress byte array to be decompressed
     * @return decompressed data
     * @throws java.io.IOException
     */
    public static byte[] decompressByteArray(byte[] arrayToDecompress) throws IOException {
        Inflater decompresser = new Inflater();
        decompresser.setInput(arrayToDecompress);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // At least 1, so an empty input still gives inflate a non-empty buffer.
        byte[] chunk = new byte[Math.max(1, arrayToDecompress.length)];
        try {
            while (!decompresser.finished()) {
                int count = decompresser.inflate(chunk);
                // Stops on truncated input or a required preset dictionary instead of looping
                // forever. The bytes produced so far are returned.
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    break;
                }
                output.write(chunk, 0, count);
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
            throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
        } finally {
            decompresser.end();
        }
        return output.toByteArray();
    }

    /**
     * Decompress a byte buffer contained inside a data entry.
     *
     * @param arrayToDecompress byte array to be decompressed
     * @return decompressed data
     * @throws java.io.IOException if there is a problem reading from the source
     */
    public static byte[] decompressByteArray(byte[] arrayToDecompress, int size) throws IOException {
        byte[] decompressedBytes = new byte[size];
        Inflater decompresser = new Inflater();
        decompresser.setInput(arrayToDecompress);
        int uncompressedSize;
        try {
            // Output beyond size is cut off. If less is produced, only the actual count is
            // returned: size 100 with 60 inflated bytes gives a 60-byte array.
            uncompressedSize = decompresser.inflate(decompressedBytes);
        } catch (DataFormatException e) {
            e.printStackTrace();
            throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
        }
        decompresser.end();
        ByteBuffer byteBuffer = ByteBuffer.wrap(decompressedBytes);
        byte[] destination = new byte[uncompressedSize];
        /**
         * Copy the inflated bytes into the destination array (the uncompressedSize specifies
         * the number of bytes to get).
         */
        byteBuffer.get(destination);
        return destination;
    }

    /*
     * Needed for use in validating signatures.
     */
    void loadSignatures() throws IOException, JDOMException {

        // Throws NullPointerException if the signatures entry is absent.
        byte[] signatures = dataEntries.get("resources/sign/signatures").getBuffer();
        // Properties.load(InputStream) decodes the file as ISO-8859-1.
        properties.load(new ByteArrayInputStream(signatures));

    }

    void validate() {
        // Only names listed in the signatures file are checked. Listed names absent from the
        // archive are skipped, and unlisted entries are never checked.
        Enumeration entryNames = properties.keys();
        while (entryNames.hasMoreElements()) {
            String entryName = (String) entryNames.nextElement();
            String storedHash = properties.getProperty(entryName);
            DataEntry dataEntry = dataEntries.get(entryName);
            byte[] entry = dataEntry == null ? null : dataEntry.getBuffer();
            if (entry != null) {
                byte[] newHash = digest.digest(entry);
                try {
                    // The digest bytes are decoded as UTF-8, then both strings are re-encoded with
                    // the platform charset. Stored hashes must have been produced the same way to
                    // match.
                    String stringHash = new String(newHash, "UTF-8");
                    boolean valid = MessageDigest.isEqual(stringHash.getBytes(), storedHash.getBytes());
                    if (!valid) {
                        signatureValid = false;
                        interaction.signatureMismatch(entryName);
                    }
                } catch (Exception e) {
                    signatureValid = false;
                    interaction.signatureMismatch(entryName);
                }
            }
        }
    }

    /**
     * @return whether all checked signatures matched
     */
    public boolean isSignatureValid() {
        return signatureValid;
    }

    @Override
    public boolean isValid() {
        return signatureValid;
    }

    /**
     * Static method created to facilitate adding the non-hidden XML files of a directory to our outputter as
     * entries.
     *
     * @param directory  reference to the directory to add
     * @param dataOutputter destination fo the new entries
     * @param fileNames receives the names of the added entries
     */
    public static void addDirectoryContents(File directory, DataOutputter dataOutputter, List<String> fileNames) {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only the top level is scanned, and the entry name is the bare file name.
            if (file.isFile() && !file.isHidden() && file.getName().toLowerCase().endsWith(".xml")) {
                String entryName = file.getName();
                addFileContents(file, entryName, dataOutputter);
                // The name is added even if addFileContents failed, because it reports no failure.
                fileNames.add(entryName);
            }
        }
    }

    /**
     * Small utility method for adding files to the archive when processing them outside of the file tables.  If
     * something like an exception occurs, it is currently just routed to the standard error stream.
     *
     * @param file file to add for association with the entryName
     * @param entryName entry name that will be associated with the file
     * @param dataOutputter data outputter receiving the entry
     */
    public static void addFileContents(File file, String entryName, DataOutputter dataOutputter) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            // Lengths over Integer.MAX_VALUE wrap when cast to int.
            dataOutputter.writeEntry(entryName, readInputStreamIntoByteArray(fileInputStream, (int) file.length()));
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception {
        byte[] buffer = new byte[length];
        // A single read call; any bytes it does not fill remain zero.
        inputStream.read(buffer);
        inputStream.close();
        return buffer;
    }

    private static int readFully(InputStream inputStream, byte[] bytes) throws IOException {
        int total = 0;
        while (total < bytes.length) {
            int count = inputStream.read(bytes, total, bytes.length - total);
            if (count < 0) {
                // Returns -1 only when nothing was read; otherwise returns the partial count,
                // matching the InputStream.read convention.
                return total == 0 ? -1 : total;
            }
            total += count;
        }
        return total;
    }

    @Override
    public void close() {
        dataSource.close();
    }

    @Override
    public boolean isEncrypted(String entryName) {
        // Archives read by this class never hold encrypted entries.
        return false;
    }

    @Override
    public boolean hasEncryptedEntries() {
        return false;
    }

    interface DataSource {
        int read(byte[] bytes) throws IOException;
        int read(byte[] bytes, int offset, int length) throws IOException;
        void close();
    }
}
