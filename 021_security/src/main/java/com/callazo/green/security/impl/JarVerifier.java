package com.callazo.green.security.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Pattern;

/**
 * Code to verify that a JAR (or add-on file) is properly signed.
 * Note that the signature verification is not done directly here, instead we
 * rely on the built-in java.util.jar signature verification.
 */

public class JarVerifier {
    /**
     * Matches the manifest and signature-block entries, which carry no signer certificates
     * themselves and so are skipped before the check.
     */
    private static final Pattern UNSIGNED_FILES_PATTERN =
            Pattern.compile("/?META-INF/(?:MANIFEST\\.MF|.*\\.SF|.*\\.RSA|.*\\.DSA|.*\\.EC)?", Pattern.CASE_INSENSITIVE);

    /**
     * Verify that the jar file is properly signed and matches the passed certificate
     * or that the certificate is issued by the passed certificate.
     *
     * @param file the file to be installed to verify
     * @param ca the certificate authority to compare against
     * @return true if verified
     * @throws IOException if the file cannot be read
     */
    public boolean verifyAuthorized(File file, CertificateAuthority ca) throws IOException {
        JarInputStream is = null;

        try {
            is = new JarInputStream(new BufferedInputStream(new FileInputStream(file)));
            // Scratch buffer; the bytes are discarded, reading only drives the built-in signature
            // check.
            byte[] buf = new byte[8192];

            // abort if no manifest at all
            if (is.getManifest() == null)
                return false;

            // Every remaining non-directory entry must be signed by the authority; one unsigned or
            // foreign entry fails the whole file.
            for (JarEntry entry; (entry = is.getNextJarEntry()) != null; ) {
                // skip unsigned files
                if (UNSIGNED_FILES_PATTERN.matcher(entry.getName()).matches())
                    continue;

                // skip directories
                if (entry.isDirectory())
                    continue;

                // read the rest of the entry and verify it
                while (is.read(buf, 0, buf.length) != -1) {}

                // make sure it's signed
                Certificate[] entryCerts = entry.getCertificates();
                // Certificates are only available after the entry has been read to its end, so
                // this check must come after the read loop.
                if (entryCerts == null || !ca.isAuthorized(entryCerts)) {
                    return false;
                }
            }

            // A jar whose only entries are skipped ones also passes.
            return true;    // no problems found
        }
        finally {
            if (is != null) try {
                is.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }
    
}
