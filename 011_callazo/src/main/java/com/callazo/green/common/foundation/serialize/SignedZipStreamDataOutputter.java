/*
 * Writes entries into a ZIP stream while recording a SHA digest of each entry's uncompressed
 * bytes, then on close appends the digests and an info document so a reader can check them. Every
 * entry passes through writeEntryInternal, which rejects repeated names and records the digest
 * before writing the ZIP entry. Close must be the last call: it stores the digests as properties,
 * compresses them and writes them as the signatures entry. It then writes the info entry with
 * their uncompressed size and closes the ZIP stream.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import java.nio.charset.StandardCharsets;

/*
	Signed Zip File Container Format

	The format of this signed container is a standard ZIP archive with added components:

                       - resources/sign/signatures
                        contains the compressed signatures for all the entries in the archive in the properties format
                        as from java.util.Properties.

                       - resources/sign/info.xml
                        Contains information about the archive. Currently only the uncompressed size of the
                        signatures entry, as the "value" attribute of a source-size element.

 */
public class SignedZipStreamDataOutputter implements DataOutputter
{
    private ZipOutputStream zipOutputStream;
    private MessageDigest digest;

    /**
     * Entry name to its digest decoded as a UTF-8 string; also the record of names already
     * written.
     */
    private Properties properties = new Properties();


    public static final String SOURCE_SIZE   = "source-size";
    public static final String INFO_ENTRY    = "resources/sign/info.xml";
    public static final String SIGNATURES    = "resources/sign/signatures";

    /**
     * Overwritten by every entry written, including the two written by close.
     */
    private byte[] signature;


    public SignedZipStreamDataOutputter(ZipOutputStream osZip) throws NoSuchAlgorithmException
    {
        this.zipOutputStream = osZip;
        this.zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
        this.zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
        this.digest = MessageDigest.getInstance("SHA");
    }

    public void writeEntry(String entryName, byte[] bytes) throws Exception
    {
        // The two reserved names are silently ignored here so callers cannot replace the entries
        // written by close.
        if( entryName.equals(INFO_ENTRY) || entryName.equals(SIGNATURES) )
            return;
        writeEntryInternal(entryName, bytes);
    }

    protected void writeEntryInternal(String name, byte[] bytesToCompress) throws Exception
    {


        // A name already written, including one added by close, raises an IOException instead of
        // writing a second entry.
        if (properties.getProperty(name) != null)
        {
            throw new IOException("Duplicate entry: " + name);
        }

        signature = digest.digest(bytesToCompress);
        properties.setProperty(name, new String(signature, StandardCharsets.UTF_8));


        ZipEntry zipEntry = new ZipEntry(name);
        writeZipEntry(zipEntry, bytesToCompress);

    }


    private void writeZipEntry(final ZipEntry zipEntry, final byte[] byteArray) throws IOException
    {
        int byteArraySize = byteArray.length;

        final CRC32 crc = new CRC32();
        crc.update(byteArray, 0, byteArraySize);


        // Size and CRC are set before putNextEntry; ZipOutputStream checks them against the bytes
        // written when the entry closes.
        zipEntry.setSize(byteArraySize);
        zipEntry.setCrc(crc.getValue());

        zipOutputStream.putNextEntry(zipEntry);

        zipOutputStream.write(byteArray, 0, byteArraySize); // contents

        zipOutputStream.closeEntry();

    }


    public void close() throws IOException
    {
        try
        {
            // The properties are stored before the signatures and info entries are added to them,
            // so the stored list holds only the entries written by callers.
            final byte[] uncompressedBytes = writeSignaturesToByteArray();
            final int uncompressedSize = uncompressedBytes.length;

            // The reader needs this uncompressed length from info.xml to decompress the
            // signatures.
            final byte[] compressedBytes = SignedCompressedArchiveDataOutputter.compressByteArray(uncompressedBytes);

            final String entryName = SIGNATURES;

            writeEntryInternal(entryName, compressedBytes);
            writeOutSourceSizeInfo(uncompressedSize);
        }
        catch (Exception e)
        {
            // Only the original error's message is kept; the ZIP stream is closed in finally
            // whether or not writing succeeded.
            throw new IOException(e.getMessage());
        }
        finally
        {
            zipOutputStream.close();
        }
	}

    private byte[] writeSignaturesToByteArray() throws IOException
    {
        //  write signatures to a byte array
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        properties.store(byteArrayOutputStream,null);

        return byteArrayOutputStream.toByteArray();
    }

    private void writeOutSourceSizeInfo(final int size) throws Exception
    {
        final Element root = new Element("info");
        final Document document = new Document(root);
        final Element sizeElement = new Element(SOURCE_SIZE);
        sizeElement.setAttribute("value", Integer.toString(size));
        root.addContent(sizeElement);

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        saveDocumentToByteArrayStream(document, byteArrayOutputStream);

        writeEntryInternal(INFO_ENTRY, byteArrayOutputStream.toByteArray());

    }

    protected void saveDocumentToByteArrayStream(Document document, ByteArrayOutputStream byteArrayOutputStream) throws IOException
    {
        XMLOutputter outputter = new XMLOutputter();
        outputter.output(document, byteArrayOutputStream);
    }

    /*
        getSignature
        Returns the signature of the last entry written to the archive.

    */

    public byte[] getSignature()
    {
        // After close this is the digest of the info entry; the field's array itself is returned.
        return signature;
    }
}
