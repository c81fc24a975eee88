/*
 * Opens a file as a zip stream and wraps it in a SecureSignedZipStreamDataInputter that uses the
 * caller's interaction.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

public class SecureSignedZipStreamDataInputterFactory {
    /**
     * The file is opened at once, so a missing or unreadable file fails here with an IOException.
     * The returned inputter holds the only reference to the opened stream.
     */
    public SecureSignedZipStreamDataInputter create(File file, SignedZipStreamInputterInteraction interaction) throws IOException, NoSuchAlgorithmException {
        InputStream inputStream = new FileInputStream(file);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        return new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
    }
}
