/*
 * Reads a whole signed ZIP stream into memory at construction and checks each entry against the
 * SHA hashes stored in the archive. The constructor caches every entry's bytes by name and
 * decompresses the signatures entry using the size recorded in the info XML entry. It loads those
 * signatures as properties and compares each listed hash with a fresh digest of the cached bytes.
 * Results are kept in two flags and reported through the interaction as they occur. Later reads
 * are served from the cache, since the ZIP stream is closed once caching ends.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.nio.charset.StandardCharsets;

/*
	Signed Zip File Reader

	The format of this signed container is a standard ZIP archive with added components
        - a signatures entry holding a hash for each entry in the archive
        - an info entry holding the uncompressed size of the signatures entry

	Important information:

	- Signatures:
		resources/sign/signatures

	- Info:
		resources/sign/info.xml


 */
public class SignedZipStreamDataInputter implements DataInputter
{
    private ZipInputStream zipInputStream;
    /**
     * Entry name to full uncompressed contents, filled once by cacheEntrys; a repeated name
     * replaces the earlier bytes.
     */
    protected HashMap<String, byte[]> entries;
    /**
     * Entry names mapped to their stored hash strings, as loaded from the signatures entry.
     */
    private Properties properties;
    private MessageDigest digest;
    protected SignedZipStreamInputterInteraction interaction;
    private static final int BYTE_ARRAY_SIZE = 100000;
    private static final int READ_CHUNK = 5000;

    /**
     * Both flags start true; signatureValid is cleared by any mismatch and signatureFound only
     * when signatures fail to load, so an archive without signatures still reports valid.
     */
    protected boolean signatureValid;
    protected boolean signatureFound;

    /*
    Signed Zip File Reader Constructor

    */
    public SignedZipStreamDataInputter(ZipInputStream zipInputStream, SignedZipStreamInputterInteraction interaction)
            throws NoSuchAlgorithmException, IOException
    {
        this.zipInputStream = zipInputStream;
        this.interaction = interaction;

        entries = new HashMap<String,byte[]>();
        properties = new Properties();

        this.digest = MessageDigest.getInstance("SHA");

        signatureValid = true;
        signatureFound = true;

        // Entries must be cached first, because loading signatures and validating both read from
        // the map rather than the stream.
        cacheEntrys();

        try
        {
            loadSignatures();
        }
        catch (Exception e)
        {
            // Any failure while loading, such as a missing info entry or a malformed size, counts
            // as no signatures; validate then has no keys to check.
            signatureFound = false;
            interaction.noSignaturesFound();
        }

        validate();
    }

    private void cacheEntrys() throws IOException
    {
        // A stream reporting nothing available leaves the map empty and the stream open.
        if (zipInputStream.available() <= 0)
        {
            return;
        }
        ZipEntry entry;
        while ( (entry = zipInputStream.getNextEntry()) != null)
        {
            readEntry( entry );
        }

        // Closed once every entry is read, so the later close finds the stream already closed.
        zipInputStream.close();
    }

    private void readEntry(ZipEntry entry) throws IOException
    {
        String name = entry.getName();
        byte[] destination = readEntry();
        entries.put(name, destination);
    }

    private byte[] readEntry() throws IOException
    {
        byte[] tempBytes = new byte[BYTE_ARRAY_SIZE];

        int byteCounter = 0;

        // ZipInputStream reports 0 available only once the current entry's end is reached, so this
        // loop reads one entry; a -1 read is not counted.
        while(zipInputStream.available() > 0)
        {
            // Grows the buffer when fewer than READ_CHUNK bytes of room remain, so the next read
            // always fits: with 100000 bytes, a count of 95001 triggers growth to 200000.
            if (byteCounter > tempBytes.length - READ_CHUNK)
            {
                tempBytes = reallocate(tempBytes);
            }
            int read = zipInputStream.read(tempBytes, byteCounter, READ_CHUNK);
            if (read != -1)
            {
                byteCounter += read;
            }
        }

        // Copies just the bytes read from the start of the oversized buffer.
        byte[] destination = new byte[byteCounter];
        ByteBuffer byteBuffer = ByteBuffer.wrap(tempBytes);
        byteBuffer.get(destination);

        return destination;
    }

    private byte[] reallocate(byte[] oldTempBytes)
    {
        // Keeps the old contents at the start of an array BYTE_ARRAY_SIZE longer.
        byte[] newTempByte = new byte[oldTempBytes.length + BYTE_ARRAY_SIZE];
        ByteBuffer byteBuffer = ByteBuffer.wrap(oldTempBytes);
        byteBuffer.get(newTempByte, 0, oldTempBytes.length);

        return newTempByte;
    }

    /*
        getInputStream
        Returns a stream over the cached bytes of the named entry, or null if there is no such entry.
    */

    public EntryInputStreamInfo getInputStream(String entryName)
    {
        byte[] buffer = entries.get(entryName);

        if (buffer == null)
        {
            return null;
        }

        return new EntryInputStreamInfo(new ByteArrayInputStream(buffer), buffer.length);
    }

    public byte[] getBytes(String entryName)
    {
        // Returns the cached array itself, or null for an unknown name, so changes to it show in
        // later reads.
        return entries.get(entryName);
    }


    /*
        getEntryNames
        Returns the names of the archive entries, excluding the signing entries.

    */

    public List<String> getEntryNames()
    {
        List<String> keys = new ArrayList<String>(entries.keySet());
        List<String> names = new ArrayList<String>();

        for (String key : keys)
        {
            // Order follows the hash map's key set, not the order of entries in the archive.
            if (!key.equals("resources/sign/size-values") && !key.equals(SignedZipStreamDataOutputter.INFO_ENTRY) && !key.equals(SignedZipStreamDataOutputter.SIGNATURES))
            {
                names.add(key);
            }
        }
        return names;
    }

    private void loadSignatures() throws IOException, JDOMException
    {
        byte[] info = entries.get(SignedZipStreamDataOutputter.INFO_ENTRY);
        int signatureSize = getSignatureSize(info);

        byte[] compressedSignatures = entries.get(SignedZipStreamDataOutputter.SIGNATURES);
        // The signatures entry holds properties text compressed by the outputter, and its
        // uncompressed length comes from info.xml.
        byte[] signatures = CompressedArchiveDataInputter.decompressByteArray(compressedSignatures, signatureSize);

        properties.load(new ByteArrayInputStream(signatures));
    }

    /**
     * Checks only the names listed in the signatures, so entries present in the archive but
     * unlisted are not flagged. Stored hashes are raw digest bytes decoded as UTF-8, so each fresh
     * digest is turned into a string the same way before comparing.
     */
    private void validate()
    {
        Enumeration entryNames = properties.keys();

        while (entryNames.hasMoreElements())
        {
            String entryName = (String) entryNames.nextElement();

            try
            {
                // Keys equal to a DataOutputterEx.Properties constant are skipped.
                if (entryNotStoredProperty(entryName))
                {
                    String storedHash = properties.getProperty(entryName);
                    byte[] entry = entries.get(entryName);
                    // Throws when the named entry is not in the cache, which the catch below
                    // reports as a mismatch.
                    byte[] newHash = digest.digest(entry);

                    String stringHash = new String(newHash, StandardCharsets.UTF_8);
                    boolean valid = MessageDigest.isEqual(stringHash.getBytes(), storedHash.getBytes());

                    if (!valid)
                    {
                        // A first mismatch is passed on for a second comparison of the same form,
                        // which clears the flag and reports the entry only if it fails too.
                        tryOldDecoder(storedHash, newHash, entryName);
                    }
                }
            }
            catch (Exception e)
            {
                signatureValid = false;
                interaction.signatureMismatch(entryName);
            }
        }
    }

    private void tryOldDecoder(String storedHash, byte[] newHash, String entryName)
    {
        try
        {
            String stringHash = new String(newHash, StandardCharsets.UTF_8);
            boolean valid = MessageDigest.isEqual(stringHash.getBytes(), storedHash.getBytes());

            if (!valid)
            {
                signatureValid = false;
                interaction.signatureMismatch(entryName);
            }
        }
        catch (Exception e)
        {
            signatureValid = false;
            interaction.signatureMismatch(entryName);
        }
    }

    /**
     * Returns false when the given key equals the string form of any DataOutputterEx.Properties
     * constant, true otherwise.
     */
    private boolean entryNotStoredProperty(String storedHash)
    {
        DataOutputterEx.Properties[] properties = DataOutputterEx.Properties.values();

        for (DataOutputterEx.Properties property : properties)
        {
            if (storedHash.equals(property.toString()))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the value attribute of the root's source-size child, e.g. <info><source-size
     * value="1234"/></info> gives 1234; a missing child or non-numeric value throws.
     */
    private int getSignatureSize(byte[] signatures) throws JDOMException, IOException
    {
        InputStream inputStream = new ByteArrayInputStream(signatures);
        Document document = loadXML(inputStream);
        Element element = document.getRootElement();
        Element size = element.getChild(SignedZipStreamDataOutputter.SOURCE_SIZE);
        String sizeAsString = size.getAttributeValue("value");

        return Integer.parseInt(sizeAsString);
    }

    private Document loadXML(InputStream inStream) throws JDOMException, IOException
    {
        SAXBuilder saxBuilder = new SAXBuilder();
        // external entities from the archive are never resolved
        saxBuilder.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
        return saxBuilder.build(inStream);
    }


    /**
     * False after any mismatch; stays true when no signatures were found.
     */
    public boolean isValid()
    {
        return signatureValid;
    }

    public void close()
    {
        // Usually already closed by cacheEntrys; closing quietly ignores any error.
        FileHelper.closeQuiet(zipInputStream);
    }

    public boolean isEncrypted(String entryName)
    {
        return false;
    }

    public boolean hasEncryptedEntries()
    {
        return false;
    }
}
