/*
 * Extends the simple profile so each generated secret key is paired with a fresh random GCM nonce.
 * The pair is serialized as one byte array with the nonce first and the key after it. One
 * blockSize value sets both the nonce length in bytes and the tag length in bits, and parsing
 * relies on that length to split the array again.
 */
package com.callazo.green.security.authentication.impl;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GCMParameterProfileImpl extends SimpleProfileImpl
{
    /**
     * Nonce length in bytes; times 8 it is also the tag length, so 16 gives a 16-byte nonce and a
     * 128-bit tag.
     */
    private final int blockSize;

    public GCMParameterProfileImpl(int id, String signatureInstance, String keyGeneratorInstance, int keySize, String keyCipherInstance, String cipherInstance, int blockSize)
    {
        super(id, signatureInstance, keyGeneratorInstance, keySize, keyCipherInstance, cipherInstance);
        this.blockSize = blockSize;
    }

    @Override
    protected KeyAndParameters generateEncryptionKey() throws Exception
    {
        Key key = super.generateEncryptionKey().key;

        byte[] ivData = new byte[blockSize];
        new SecureRandom().nextBytes(ivData);

        GCMParameterSpec params = new GCMParameterSpec(blockSize * 8, ivData);

        return new KeyAndParameters(key, params);
    }

    @Override
    protected byte[] getEncryptionKey(KeyAndParameters encryptionKey) throws Exception
    {
        byte[] keyBytes = encryptionKey.key.getEncoded();
        byte[] paramBytes = ((GCMParameterSpec)encryptionKey.params).getIV();

        byte[] keyAndParamBytes = new byte[paramBytes.length+keyBytes.length];
        System.arraycopy(paramBytes, 0, keyAndParamBytes, 0, paramBytes.length);
        System.arraycopy(keyBytes, 0, keyAndParamBytes, paramBytes.length, keyBytes.length);

        return keyAndParamBytes;
    }

    @Override
    protected KeyAndParameters getEncryptionKey(byte[] encryptionKey) throws Exception
    {
        byte[] paramBytes = new byte[blockSize];
        // Whatever follows the first blockSize bytes is the key; input shorter than blockSize
        // makes this size negative and throws.
        byte[] keyBytes = new byte[encryptionKey.length-paramBytes.length];

        System.arraycopy(encryptionKey, 0, paramBytes, 0, paramBytes.length);
        System.arraycopy(encryptionKey, paramBytes.length, keyBytes, 0, keyBytes.length);

        SecretKeySpec key = new SecretKeySpec(keyBytes, keyGeneratorInstance);
        GCMParameterSpec params = new GCMParameterSpec(blockSize * 8, paramBytes);

        return new KeyAndParameters(key, params);
    }

}
