/*
 * Version 1 license body: a length-prefixed signature over the plaintext, a length-prefixed
 * encryption key from the profile's encoder, then ciphertext to the end of the stream. decode
 * reads these in the same order, decrypts, and verifies the signature against the recovered
 * plaintext.
 */
package com.callazo.green.security.license.impl;

import com.callazo.green.security.authentication.Profile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;

import javax.crypto.Cipher;

public class V1LicenseProcessor implements VersionedLicenseProcessor {

    public V1LicenseProcessor() {
    }

    @Override
    public void encode(DataOutputStream outputStream, byte[] inputData, Profile.Encoder encoder) throws Exception {
        final Signature dsa = encoder.getSigner();

        // The signature covers the plaintext, so decode must decrypt before it can verify.
        dsa.update(inputData);
        byte[] signature = dsa.sign();
        // Both prefixes are two-byte big-endian lengths.
        outputStream.writeShort(signature.length);
        outputStream.write(signature);

        byte[] keyBytes = encoder.getEncryptedEncryptionKey();
        outputStream.writeShort(keyBytes.length);
        outputStream.write(keyBytes);

        Cipher cipher = encoder.getEncryptionCipher();
        byte[] ciphertext = cipher.doFinal(inputData);
        // No length prefix, so this must be the last field.
        outputStream.write(ciphertext);
    }

    @Override
    public byte[] decode(DataInputStream inputStream, Profile.Decoder decoder) throws Exception {
        // readShort is signed: a stored length above 32767 reads back negative and the allocation
        // throws.
        byte[] signatureArry = new byte[inputStream.readShort()];
        inputStream.readFully(signatureArry);

        byte[] keyArray = new byte[inputStream.readShort()];
        inputStream.readFully(keyArray);
        // The key reaches the decoder before the cipher is requested.
        decoder.setEncryptedEncryptionKey(keyArray);

        // Everything left is the ciphertext.
        byte[] ciphertextArray = LicenseProcessorImpl.drainInputStream(inputStream);

        Cipher cipher = decoder.getDecryptionCipher();
        byte[] plaintext = cipher.doFinal(ciphertextArray);

        final Signature dsa = decoder.getVerifier();
        dsa.update(plaintext);
        if (!dsa.verify(signatureArry)) {
            throw new GeneralSecurityException("Signature not valid");
        }

        return plaintext;
    }
}
