package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.encryptpermissions.CipherUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * SecureSignedZipStreamDataOutputter is specialized SignedZipStreamDataOutputter which can write entries to the archive that
 * can be ciphered so that the data within the entry will be encrypted.  Associated with the use/creation of this
 * type is a meta XML file that contains info about the entries and their uncompressed lengths.
 *
 * @see SecureSignedZipStreamDataInputter
 */
public class SecureSignedZipStreamDataOutputter extends SignedZipStreamDataOutputter implements DataOutputterEx {
    /*
     * Built in XML meta file along with a root to contain entries.
     */
    private Element sizeValuesRoot = new Element("ent");
    /**
     * The root "ent" collects one "size" child per ciphered entry and is written out as
     * "resources/sign/size-values" on close.
     */
    private Document sizeValuesDocument = new Document(sizeValuesRoot);

    /**
     * @param zipOutputStream  The underlying outputstream, e.g. a FileOutputStream, containing a new archive file to build.
     * @throws NoSuchAlgorithmException
     */
    public SecureSignedZipStreamDataOutputter(ZipOutputStream zipOutputStream) throws NoSuchAlgorithmException {
        super(zipOutputStream);
    }

    /**
     * Simply calls parent writeEntryInternal.
     *
     * @param name entry name, assumed to be a pathname and relative to the archive I assume.
     * @param buffer data from entry to be written
     * @throws Exception
     */
    @Override
    public void writeEntry(String name, byte[] buffer) throws Exception {
        // Entries written here are stored as given, neither ciphered nor listed in the size table.
        writeEntryInternal(name, buffer);
    }

    /**
     * This is simply a "convenience" method call that wraps a bunch of steps into one call:
     *   1) adding an entry to the meta XML cipher XML file
     *   2) compressing and ciphering the data in a clear text buffer
     *
     * @param name entry name, assumed to be a pathname and relative to the archive I assume.
     * @param buffer data from entry to be written (clear format, will be ciphered)
     * @throws Exception
     */
    @Override
    public void cipherEntry(String name, byte[] buffer) throws Exception {
        // The recorded size is the clear length before compression, which the inputter uses as the
        // inflate buffer size. A 5000-byte buffer records value "5000".
        writeUncompressedSizeInfo(name, buffer.length);
        writeCipheredEntry(name, buffer);
    }

    /**
     * When closing the outputter, we need to also write out the meta XML file that we've been building.
     *
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            saveDocumentToByteArrayStream(sizeValuesDocument, byteArrayOutputStream);
            // The size table is written last, so it lists only entries ciphered before close.
            writeEntryInternal("resources/sign/size-values", byteArrayOutputStream.toByteArray());
        } catch (Exception e) {
            throw new IOException("Error writing file: " + e.getMessage());
        } finally {
            // Runs in finally so the zip stream is closed even when writing the size table fails.
            super.close();
        }
    }

    /**
     * Compresses the clear provided incoming data into a byte array, then encodes it and writes another entry to the
     * archive file.  The name of the entry itself will be appended with the "_z" string to indicate it is encoded.
     *
     * @param name entry name, assumed to be a pathname and is relative to the archive
     * @param buffer data from entry to be written (clear format, will be compressed then ciphered)
     * @throws Exception
     */
    private void writeCipheredEntry(String name, byte[] buffer) throws Exception {
        // The order is compress, then cipher. The inputter must undo it as decipher, then
        // decompress.
        byte[] compressedBytes = CompressedArchiveDataOutputter.compressByteArray(buffer);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressedBytes);
        byte[] cipheredEntry = CipherUtility.getCipheredBytes(byteArrayInputStream, "<CIPHER_PASSPHRASE>");
        name = name + "_z";
        writeEntryInternal(name, cipheredEntry);
    }

    /**
     * Writes an XML element to the cipher xml file indicating an entry (without its "_z" suffix appended) and its
     * uncompressed size.  This element is needed for restoring the compressed data into the original clear buffer.
     *
     * @param entryName The entry name (no suffix)
     * @param uncompressedSize the size of the data after decompressing
     * @throws Exception
     */
    private void writeUncompressedSizeInfo(String entryName, int uncompressedSize) throws Exception {
        // When an element is returned for this name, its attributes are overwritten; otherwise a
        // new size element is appended.
        Element sizeElement = JDomUtility.getChild(sizeValuesRoot, "name", entryName);
        if (sizeElement == null) {
            sizeElement = new Element("size");
            sizeValuesRoot.addContent(sizeElement);
        }
        sizeElement.setAttribute("name", entryName);
        sizeElement.setAttribute("value", Integer.toString(uncompressedSize));
    }
}
