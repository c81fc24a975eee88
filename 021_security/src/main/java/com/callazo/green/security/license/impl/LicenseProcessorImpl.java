/*
 * Reads and writes license blobs: a four-byte ALLF marker, a big-endian version and profile id,
 * then a body produced by the processor for that version. encode and the byte-array decode frame
 * this header and hand the body to a VersionedLicenseProcessor together with the profile's encoder
 * or decoder. The file decode loads the authority's certificate, reads the whole file and decodes
 * it with that certificate's public key. Inside the framing, failures other than
 * GeneralSecurityException are wrapped in one.
 */
package com.callazo.green.security.license.impl;

import com.callazo.green.security.Authority;
import com.callazo.green.security.authentication.Profile;
import com.callazo.green.security.authentication.Profiles;
import com.callazo.green.security.impl.CertificateAuthority;
import com.callazo.green.security.license.LicenseProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class LicenseProcessorImpl extends LicenseProcessor {

    /**
     * The index is version minus one, so version 1 maps to V1LicenseProcessor and only that
     * version has an entry.
     */
    private static VersionedLicenseProcessor[] processorsByVersion = new VersionedLicenseProcessor[]{
            new V1LicenseProcessor()
    };

    private VersionedLicenseProcessor getByVersion(int version) {
        // Version 0 or above 1 throws ArrayIndexOutOfBoundsException; in encode this call comes
        // before the try, so that exception is not wrapped.
        return processorsByVersion[version - 1];
    }

    @Override
    public byte[] encode(byte[] inputData, short version, short profileId, PrivateKey privateKey) throws GeneralSecurityException {
        VersionedLicenseProcessor versionedLicenseProcessor = getByVersion(version);
        Profile profile = Profiles.getProfile(profileId);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream outputStream = new DataOutputStream(baos);

        try {
            // writeBytes keeps the low byte of each char, giving exactly the four bytes decode
            // checks one at a time.
            outputStream.writeBytes("ALLF");
            outputStream.writeShort(version);
            outputStream.writeShort(profileId);

            // The body follows the eight-byte header: 4 marker bytes, 2 version bytes, 2 profile
            // bytes.
            versionedLicenseProcessor.encode(outputStream, inputData, profile.getEncoder(privateKey));

            outputStream.flush();
            return baos.toByteArray();
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    @Override
    public byte[] decode(byte[] inputData, int supportedVersion, int supportedProfileId, PublicKey publicKey) throws GeneralSecurityException {
        final ByteArrayInputStream bais = new ByteArrayInputStream(inputData);
        final DataInputStream inputStream = new DataInputStream(bais);

        try {
            // Stops at the first wrong byte; input shorter than four bytes raises EOFException,
            // which is wrapped below.
            if (inputStream.readByte() != 'A' || inputStream.readByte() != 'L' || inputStream.readByte() != 'L' || inputStream.readByte() != 'F') {
                throw new GeneralSecurityException("Not a valid license file");
            }

            short version = inputStream.readShort();
            // Only the exact version and profile the caller names are accepted; a version 1 file
            // is rejected when the caller passes 2.
            if (version != supportedVersion) {
                throw new GeneralSecurityException("License file version not supported");
            }

            short profileId = inputStream.readShort();
            if (profileId != supportedProfileId) {
                throw new GeneralSecurityException("License file profile not supported");
            }

            // Same indexing as getByVersion, reached only once version equals supportedVersion.
            VersionedLicenseProcessor versionedLicenseProcessor = processorsByVersion[version - 1];
            Profile profile = Profiles.getProfile(profileId);

            return versionedLicenseProcessor.decode(inputStream, profile.getDecoder(publicKey));
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
    }

    @Override
    public InputStream decode(File licenseFile, int supportedVersion, int supportedProfileId, Authority authority) throws IOException, GeneralSecurityException {
        CertificateAuthority certificateAuthority = CertificateAuthority.get(authority);
        // getCertificate caches its first attempt, so an absent or unparsable resource stays null
        // for this instance, and the later call returns the same object.
        if (certificateAuthority.getCertificate() == null)
            throw new GeneralSecurityException("Error reading certificate");

        byte[] licenseBytes;
        try (InputStream is = Files.newInputStream(licenseFile.toPath())) {
            // The whole file is buffered because the byte-array decode needs all of it at once.
            licenseBytes = drainInputStream(is);
        }

        final byte[] decodedBytes = decode(licenseBytes, supportedVersion, supportedProfileId, certificateAuthority.getCertificate().getPublicKey());

        return new ByteArrayInputStream(decodedBytes);
    }

    private static final int BUFFER_SIZE = 4096;

    /**
     * Copies all bytes from the input stream to the output stream.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies up to 4096 bytes per read until end of stream; neither stream is flushed or
        // closed here.
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = input.read(buffer)) != -1)
            output.write(buffer, 0, n);
    }

    /**
     * Returns the bytes of the input stream as a ByteArray
     */
    public static byte[] drainInputStream(final InputStream input)
            throws IOException {
        // Grows in memory with the input, and the caller keeps ownership of the input stream.
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }
}
