package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.XMLUtility;
import com.callazo.green.encryptpermissions.CipherUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Extends regular archive file inputter class to add security features.
 *
 * @see SecureSignedZipStreamDataOutputter
 */
public class SecureSignedZipStreamDataInputter extends SignedZipStreamDataInputter {

    /*
     * This list indicates which entries are encoded, and the size of the uncompressed version.
     */
    private Map<String, Integer> cipheredEntryUncompressedSizes = new HashMap<String, Integer>();

    public SecureSignedZipStreamDataInputter(ZipInputStream zipInputStream, SignedZipStreamInputterInteraction interaction) throws NoSuchAlgorithmException, IOException {
        // The size table is read from the entry map that the base constructor fills, so it can
        // only be loaded after super returns. Any signature checking done there runs before any
        // entry is known to be encrypted.
        super(zipInputStream, interaction);
        /*
         * After standard loading of archive file and testing (if setup up), we determine if any
         * entries are encrypted and load up info about them.
         */
        loadCipheredEntryUncompressedSizes();
    }

    /**
     * Reads in info from XML meta-file, which defines which entries are encrypted and what their
     * uncompressed lengths are.
     *
     * @throws IOException
     */
    private void loadCipheredEntryUncompressedSizes() throws IOException {
        // If the archive has no size-values entry, the map stays empty and every entry is treated
        // as plain.
        byte[] buffer = entries.get("resources/sign/size-values");
        if (buffer != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            try {
                Document document = XMLUtility.loadDocument(bais);
                Element root = document.getRootElement();
                List entrySizes = root.getChildren();
                for (Object node : entrySizes) {
                    Element entrySize = (Element) node;
                    String name = entrySize.getAttributeValue("name");
                    String value = entrySize.getAttributeValue("value");
                    // Each child element maps an entry name without its "_z" suffix to its clear
                    // length. A repeated name keeps the last value, and a missing or non-numeric
                    // value throws.
                    cipheredEntryUncompressedSizes.put(name, new Integer(value));
                }
            } catch (Exception e) {
                // Only the message is carried over; the original exception is not chained.
                throw new IOException("Error reading entry uncompressed sizes! " + e.getMessage());
            }
        }
    }

    /**
     * Overriding base class type method to supply the correct info for an encrypted entry.  For
     * such entries, we need to update the length with the uncompressed value.
     *
     * @param entryName relative pathname name of entry to access
     * @return an uncompressed input stream for use in reading the entry data.
     */
    @Override
    public EntryInputStreamInfo getInputStream(String entryName) {
        byte[] bytes = getBytes(entryName);
        if (bytes != null) {
            return new EntryInputStreamInfo(new ByteArrayInputStream(bytes), bytes.length);
        }
        return null;
    }

    /**
     * Overrides base class method for accessing entry byte array to first decrypt data if necessary
     * since the base class method won't know.
     *
     * @param entryName name of entry, relative pathanme within archive
     * @return uncompressed clear version of byte array, or null if there was an error decrypting.
     */
    @Override
    public byte[] getBytes(String entryName) {
        try {
            if (isEncrypted(entryName)) {
                // Ciphered data is stored under the name plus "_z", while the size table is keyed
                // by the bare name. This reverses the outputter: decipher first, then inflate to
                // the recorded length.
                byte[] buffer = entries.get(entryName + "_z");
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                byte[] clearTextBytes = CipherUtility.getClearTextBytes(bais, "<CIPHER_PASSPHRASE>");
                int uncompressedSize = cipheredEntryUncompressedSizes.get(entryName);
                return CompressedArchiveDataInputter.decompressByteArray(clearTextBytes, uncompressedSize);
            } else {
                return super.getBytes(entryName);
            }
        } catch (Exception e) {
            // Any failure, including an absent "_z" entry (a null buffer), yields null, so
            // getInputStream also returns null for it.
            return null;
        }
    }

    /**
     * Return information about whether a particular entry is encrypted.
     *
     * @param entryName name of the entry.
     * @return True if entry is encrypted, false otherwise.
     */
    @Override
    public boolean isEncrypted(String entryName) {
        for (String name : cipheredEntryUncompressedSizes.keySet()) {
            // Exact name match, the same as a containsKey lookup on the size map.
            if (name.equals(entryName)) return true;
        }
        return false;
    }

    /**
     * Returns status of whether the archive contains any encrypted entries or not
     * @return True, if the zip archive has any entrypted entries; false if not.
     */
    @Override
    public boolean hasEncryptedEntries() {
        return cipheredEntryUncompressedSizes.size() > 0;
    }

    /**
     * Return names of entries in the archive.  This needs to override the base class method since the names
     * listed in the base class are the actual entry names w/ the extra "_z" strings on encrypted entries.
     *
     * @return List of relative pathname names of entries in the archive.
     */
    @Override
    public List<String> getEntryNames() {
        List<String> keys = super.getEntryNames();
        List<String> names = new ArrayList<String>();
        for (String key : keys) {
            if (key.endsWith("_z")) {
                // For example, "data/a.xml_z" becomes "data/a.xml", the name that isEncrypted and
                // getBytes expect.
                key = key.substring(0, key.length() - "_z".length());
            }
            names.add(key);
        }
        return names;
    }

    /**
     * Overrides validation status to include whether any encrypted entries were found or not.
     *
     * @return True, if the signatures are valid and either a signature was found or there are no
     * encrypted entries.
     */
    @Override
    public boolean isValid() {
        // Encrypted entries require that a signature was found. Without them, a missing signature
        // is accepted, but signatureValid must still be true.
        return (signatureFound || cipheredEntryUncompressedSizes.isEmpty()) && signatureValid;
    }
}
