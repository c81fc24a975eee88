package com.callazo.green.security.license.impl;

import com.callazo.green.security.Authority;
import com.callazo.green.security.license.LicenseProcessor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The licence format parser on bytes made here: each header and body step refuses bad input. No
 * key or licence exists, so no input gets past the signature.
 */
public class LicenseProcessorImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LicenseProcessor processor = LicenseProcessor.getInstance();

    /**
     * Layout read by the parser: the magic at one byte per char, then version, profile and
     * signature length as big-endian 16-bit values, then bodyBytes zero bytes. For example,
     * licence("ALLF", 1, 1, 0, 2) is 4 + 2 + 2 + 2 + 2 = 12 bytes.
     */
    private static byte[] licence(String magic, int version, int profile, int signatureLength, int bodyBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic);
        out.writeShort(version);
        out.writeShort(profile);
        out.writeShort(signatureLength);
        out.write(new byte[bodyBytes]);
        return bytes.toByteArray();
    }

    /**
     * The message and cause show which step refused. The AssertionError from fail is not a
     * GeneralSecurityException, so it escapes the catch; return null only satisfies the compiler.
     */
    private String refusal(byte[] input) {
        try {
            // Version 1 and profile 1 are expected, matching the tests that refuse 2 for either.
            processor.decode(input, 1, 1, null);
            fail("accepted");
            return null;
        } catch (GeneralSecurityException e) {
            return e.getMessage() + " / " + e.getCause();
        }
    }

    @Test
    public void refusesBadHeader() throws Exception {
        // Only the magic differs from a valid header, so it is checked before version and profile.
        assertTrue(refusal(licence("ALLX", 1, 1, 0, 0)).startsWith("Not a valid license file"));
        // too short for the header at all
        assertTrue(refusal(new byte[]{'A', 'L'}).contains("EOFException"));
    }

    @Test
    public void refusesOtherVersionAndProfile() throws Exception {
        assertTrue(refusal(licence("ALLF", 2, 1, 0, 0)).startsWith("License file version not supported"));
        assertTrue(refusal(licence("ALLF", 1, 2, 0, 0)).startsWith("License file profile not supported"));
    }

    /**
     * writeShort keeps the low 16 bits, so 0xFFFF read back as a signed short is -1 and the
     * allocation fails before any read.
     */
    @Test
    public void refusesBadSignatureLength() throws Exception {
        // a length past the end of the data
        assertTrue(refusal(licence("ALLF", 1, 1, 64, 10)).contains("EOFException"));
        // a negative length
        assertTrue(refusal(licence("ALLF", 1, 1, 0xFFFF, 10)).contains("NegativeArraySizeException"));
    }

    @Test
    public void fileDecodeNeedsTheAuthorityCertificate() throws Exception {
        File file = folder.newFile("x.license");
        // A zero signature length and two body bytes get the file past the header steps, so the
        // refusal comes from loading the authority's certificate.
        Files.write(file.toPath(), licence("ALLF", 1, 1, 0, 2));
        try {
            processor.decode(file, 1, 1, Authority.ADDON_LICENSE);
            fail("accepted");
        } catch (GeneralSecurityException e) {
            assertEquals("Error reading certificate", e.getMessage());
        }
    }
}
