/*
 * Extends the simple profile so each generated secret key comes with a fresh random IV of
 * blockSize bytes, and packs the pair into a single array with the IV first and the encoded key
 * after it. Decoding splits that array at blockSize, so both sides must be built with the same
 * blockSize.
 */
package com.callazo.green.security.authentication.impl;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IvParameterProfileImpl extends SimpleProfileImpl
{
    private final int blockSize;

    public IvParameterProfileImpl(int id, String signatureInstance, String keyGeneratorInstance, int keySize, String keyCipherInstance, String cipherInstance, int blockSize)
    {
        super(id, signatureInstance, keyGeneratorInstance, keySize, keyCipherInstance, cipherInstance);
        this.blockSize = blockSize;
    }

    @Override
    protected KeyAndParameters generateEncryptionKey() throws Exception
    {
        // Only the parent's key is kept; its null parameters are replaced by the new IV.
        Key key = super.generateEncryptionKey().key;

        byte[] ivData = new byte[blockSize];
        new SecureRandom().nextBytes(ivData);

        IvParameterSpec params = new IvParameterSpec(ivData);

        return new KeyAndParameters(key, params);
    }

    @Override
    protected byte[] getEncryptionKey(KeyAndParameters encryptionKey) throws Exception
    {
        byte[] keyBytes = encryptionKey.key.getEncoded();
        byte[] paramBytes = ((IvParameterSpec)encryptionKey.params).getIV();

        // Layout is IV then key: a 16-byte IV and a 16-byte key give 32 bytes, with the key
        // starting at offset 16.
        byte[] keyAndParamBytes = new byte[paramBytes.length+keyBytes.length];
        System.arraycopy(paramBytes, 0, keyAndParamBytes, 0, paramBytes.length);
        System.arraycopy(keyBytes, 0, keyAndParamBytes, paramBytes.length, keyBytes.length);

        return keyAndParamBytes;
    }

    @Override
    protected KeyAndParameters getEncryptionKey(byte[] encryptionKey) throws Exception
    {
        byte[] paramBytes = new byte[blockSize];
        // Input shorter than blockSize gives a negative length here and throws.
        byte[] keyBytes = new byte[encryptionKey.length-paramBytes.length];

        System.arraycopy(encryptionKey, 0, paramBytes, 0, paramBytes.length);
        System.arraycopy(encryptionKey, paramBytes.length, keyBytes, 0, keyBytes.length);

        SecretKeySpec key = new SecretKeySpec(keyBytes, keyGeneratorInstance);
        IvParameterSpec params = new IvParameterSpec(paramBytes);

        return new KeyAndParameters(key, params);
    }

}
