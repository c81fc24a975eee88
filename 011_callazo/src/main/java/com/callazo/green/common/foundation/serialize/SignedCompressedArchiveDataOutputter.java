package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.ExtendedCompressedArchiveTableEntry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.Deflater;

/*
	Signed Compressed File Container Format

	An archive is comprised of 3 sections
			* Header
			* Table
			* Data
		

	The amount of bytes used in each component is as following:

	HEADER
		MAGIC_NUMBER = 4 bytes
		VERSION_NUMBER = 4 bytes
		ARCHIVE_SIZE = 8 bytes
		OFFSET_TABLE_SIZE = 4 bytes

	TABLE
		ENTRY_NAME_LENGTH = 4 bytes
		UNCOMPRESSED_ENTRY_NAME_LENGTH = 4 bytes
		ENTRY_NAME = n (number of bytes per archive entry)
		DATA_OFFSET = 8 bytes
		DATA_LENGTH = 8 bytes
		UNCOMPRESSED_DATA_LENGTH = 8 bytes

	 DATA
		 ENTRY_0
			  ENTRY_BUFFER = 0 to DATA_LENGTH bytes

		ENTRY_1
			 ENTRY_BUFFER = 0 to DATA_LENGTH bytes

		ENTRY_2
			 ENTRY_BUFFER = 0 to DATA_LENGTH bytes

		ENTRY_3
			 ENTRY_BUFFER = 0 to DATA_LENGTH bytes

		...


 */
public class SignedCompressedArchiveDataOutputter implements DataOutputter {
    /**
     * DataOutputStream writes this as the first 4 bytes, big-endian, and the version follows it.
     */
    public static final int MAGIC_NUMBER = 0x99534341;
    public static final int VERSION_NUMBER = 2;

    // Header
    public static final int HEADER_SIZE = 20; // The number of bytes used to represent the header

    /**
     * Grows in writeEntryInternal by each entry's table size plus its compressed data. The
     * signatures entry is added in close before writeHeader, so the stored size includes it.
     */
    protected long archiveSize = HEADER_SIZE; // The overall size of the archive file including header information

    // Table
    public static final int TABLE_ENTRY_SIZE = 32; // The fixed number of bytes used for a table entry, excluding the name (4 + 4 for the name lengths, 8 for offset, 8 for length, 8 for uncompressed length)

    /**
     * Counts TABLE_ENTRY_SIZE plus the compressed name length for each entry. createTableEntries
     * takes HEADER_SIZE + tableSize as the first data offset, so writeTable must emit exactly that
     * many bytes per entry.
     */
    protected int tableSize = 0; // The overall size of the table

    // Entries
    protected List<CompressedArchiveDataEntry> dataEntries = new ArrayList<CompressedArchiveDataEntry>();
    protected List<ExtendedCompressedArchiveTableEntry> tableEntries = new ArrayList<ExtendedCompressedArchiveTableEntry>();

    protected OutputStream outputStream;
    private MessageDigest digest;
    private Properties properties;

    public static final String SIGNATURES = "resources/sign/signatures";
    public static final String ALLOCATION_TABLE = "_allocation_table";

        /**
     * Constructor which initializes the output stream.
     *
     * @param os the OutputStream to encode
     * @throws Exception general exception
     */
    public SignedCompressedArchiveDataOutputter(OutputStream os) throws Exception {
        this.outputStream = os;
        this.properties = new Properties();
        // "SHA" is SHA-1 with the standard providers, giving a 20-byte digest.
        this.digest = MessageDigest.getInstance("SHA");
    }

    public SignedCompressedArchiveDataOutputter(File file) throws Exception
    {
        this.outputStream = new FileOutputStream(file);
        this.properties = new Properties();
        this.digest = MessageDigest.getInstance("SHA");
    }

    /*
    close
        - Overrides the closing of this outputter.
        - Causes the file to be written.
     */

    public void close() throws IOException {
        // Order matters. The signatures entry must be added before createTableEntries, which
        // relies on the final tableSize and entry list. Header, table and data are then written in
        // file order.
        try
        {
            writeEntryInternal(SIGNATURES, writeSignaturesToByteArray());
            createTableEntries();

            writeHeader();
            writeTable();
            writeData();

            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
        catch (Exception ex)
        {
            throw new IOException("Error writing signatures.");
        }
    }

    /*
        writeHeader
            - Writes the header information to the file.
     */

    private void writeHeader() throws IOException {
        // The 4 + 4 + 8 + 4 bytes written here add up to HEADER_SIZE of 20. The wrapper is flushed
        // but not closed, because closing it would close outputStream.
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        dataOutputStream.writeInt(MAGIC_NUMBER);
        dataOutputStream.writeInt(VERSION_NUMBER);
        dataOutputStream.writeLong(archiveSize);
        dataOutputStream.writeInt(tableSize);

        dataOutputStream.flush();
    }

    /*
        writeTable
            - Writes the table entry information to the file.
     */

    private void writeTable() throws IOException {
        // Table entries follow the same order as the data entries, so the offsets increase along
        // the table.
        Iterator<ExtendedCompressedArchiveTableEntry> tableIterator = tableEntries.iterator();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        while (tableIterator.hasNext()) {
            ExtendedCompressedArchiveTableEntry archiveTableEntry = tableIterator.next();

            dataOutputStream.writeInt(archiveTableEntry.getNameLength());
            dataOutputStream.writeInt(archiveTableEntry.getUncompressedNameLength());
            dataOutputStream.write(archiveTableEntry.getNameBytes());
            dataOutputStream.writeLong(archiveTableEntry.getEntryOffset());
            dataOutputStream.writeLong(archiveTableEntry.getEntrySize());
            dataOutputStream.writeLong(archiveTableEntry.getUncompressedSize());
        }

        dataOutputStream.flush();
    }

    /*
        writeData
            - Writes the data entry information to the file.
     */

    private void writeData() throws IOException {
        // Buffers are written back to back with no padding, which is what the offsets from
        // createTableEntries assume.
        for (ArchiveDataEntry archiveDataEntry : dataEntries) {
            outputStream.write(archiveDataEntry.getBuffer());
        }
    }

    private void createTableEntries() throws Exception
    {
        // Example: two entries whose names compress to 10 and 12 bytes give a tableSize of 42 + 44
        // = 86, so the first data starts at 106. If that data is 300 bytes, the second starts at
        // 406.
        long dataOffset = HEADER_SIZE + tableSize;

        for (CompressedArchiveDataEntry archiveDataEntry : dataEntries) {
            ExtendedCompressedArchiveTableEntry archiveTableEntry =
                    new ExtendedCompressedArchiveTableEntry(archiveDataEntry.getName(),
                            archiveDataEntry.getName().getBytes().length,
                            dataOffset,
                            archiveDataEntry.getBuffer().length,
                            archiveDataEntry.getSize());

            tableEntries.add(archiveTableEntry);
            dataOffset = dataOffset + archiveDataEntry.getBuffer().length;
        }
    }

    /**
     * Writes a named entry of a byte array.
     *
     * @param entryName the name of the entry
     * @param entry     an array of bytes fully read, ready for archiving.
     *                  Compression should happen inside the implementing method.
     * @throws Exception general exception
     */
    @Override
    public void writeEntry(String entryName, byte[] entry) throws Exception
    {
        // The signatures entry is generated in close, so a caller's entry with that name is
        // ignored.
        if (SIGNATURES.equals(entryName))
        {
            return;
        }
        
        writeEntryInternal(entryName, entry);
    }

    private void writeEntryInternal(String entryName, byte[] bytesToCompress) throws Exception
    {                                                   
        // The hash covers the uncompressed bytes and is keyed by entry name. A repeated name
        // replaces the stored hash but still adds another data entry.
        byte[] signature = digest.digest(bytesToCompress);
        properties.setProperty(entryName, new String(signature, "UTF-8"));

        int length = compressByteArray(entryName.getBytes()).length;

        int tableEntrySize = TABLE_ENTRY_SIZE + length;

        tableSize += tableEntrySize;

        // Inputs under 100 bytes start with twice their length, since deflate output can be larger
        // than a small input. Example: 10 bytes get a 20-byte buffer, and an empty input gets 0
        // bytes.
        int bytesToCompressLength = bytesToCompress.length < 100 ? (bytesToCompress.length * 2) : bytesToCompress.length;
       
        byte[] tempByteArray = new byte[bytesToCompressLength];

        Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
        compresser.setInput(bytesToCompress);
        compresser.finish();
        int compressedDataLength = compresser.deflate(tempByteArray);
        // Each pass grows the buffer to 2n + 1, so even a zero-length buffer grows. Deflate
        // continues after the bytes it has already produced.
        while (!compresser.finished())
        {
            tempByteArray = Arrays.copyOf(tempByteArray, tempByteArray.length * 2 + 1);
            compressedDataLength += compresser.deflate(tempByteArray, compressedDataLength, tempByteArray.length - compressedDataLength);
        }

        if (!compresser.finished())
        {
            throw new Exception("ERROR: Compression length exceeds original length.");
        }

        // Only the first compressedDataLength bytes are kept.
        ByteBuffer byteBuffer = ByteBuffer.wrap(tempByteArray);

        byte[] destination = new byte[compressedDataLength];

        byteBuffer.get(destination);

        archiveSize += (tableEntrySize + compressedDataLength);

        // The uncompressed length is kept for the table's UNCOMPRESSED_DATA_LENGTH field.
        dataEntries.add(new CompressedArchiveDataEntry(entryName, destination, bytesToCompress.length));
    }

    /**
     * Same deflate steps as writeEntryInternal, but the buffer always starts at twice the input
     * length. Used for entry names and by SignedZipStreamDataOutputter for its signatures.
     */
    public static byte[] compressByteArray(byte[] bytesToCompress) throws Exception
    {
        int bytesToCompressLength = bytesToCompress.length * 2;

        byte[] tempByteArray = new byte[bytesToCompressLength];

        Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
        compresser.setInput(bytesToCompress);
        compresser.finish();
        int compressedDataLength = compresser.deflate(tempByteArray);
        while (!compresser.finished())
        {
            tempByteArray = Arrays.copyOf(tempByteArray, tempByteArray.length * 2 + 1);
            compressedDataLength += compresser.deflate(tempByteArray, compressedDataLength, tempByteArray.length - compressedDataLength);
        }

        if (!compresser.finished())
        {
            throw new Exception("ERROR: Compression length exceeds original length.");
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(tempByteArray);

        byte[] destination = new byte[compressedDataLength];

        byteBuffer.get(destination);

        return destination;
    }    

    /**
     * Properties.store writes ISO 8859-1 with escapes and a date comment line, so the bytes differ
     * from run to run.
     */
    private byte[] writeSignaturesToByteArray() throws IOException
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        properties.store(byteArrayOutputStream, null);
        byte[] buffer = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();

        return buffer;
    }

    /**
     * Shares the map that holds the entry hashes, so this value ends up in the signatures entry.
     * It must be called before close. A name equal to an entry name replaces that entry's hash.
     */
    public void putProperty(String name, String value)
    {
        properties.put(name, value);
    }
}
