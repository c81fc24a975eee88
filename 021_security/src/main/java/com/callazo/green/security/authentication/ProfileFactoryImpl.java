/*
 * Builds Profile objects for the three profile kinds by passing every argument straight to the
 * matching constructor, so all key, signature and cipher handling happens in the implementation
 * classes.
 */
package com.callazo.green.security.authentication;

import com.callazo.green.security.authentication.impl.GCMParameterProfileImpl;
import com.callazo.green.security.authentication.impl.IvParameterProfileImpl;
import com.callazo.green.security.authentication.impl.SimpleProfileImpl;

public class ProfileFactoryImpl implements Profiles.ProfileFactory
{
    /**
     * Yields a sign-only profile: the key generator and ciphers are left null, so any cipher it
     * hands out is a pass-through NullCipher.
     */
    public Profile simpleProfile(int id, String signatureInstance)
    {
        return new SimpleProfileImpl(id, signatureInstance);
    }

    public Profile ivParameterProfile(int id, String signatureInstance, String keyGeneratorInstance, int keySize, String keyCipherInstance, String cipherInstance, int blockSize)
    {
        return new IvParameterProfileImpl(id, signatureInstance, keyGeneratorInstance, keySize, keyCipherInstance, cipherInstance, blockSize);
    }

    public Profile gcmParameterProfile(int id, String signatureInstance, String keyGeneratorInstance, int keySize, String keyCipherInstance, String cipherInstance, int blockSize)
    {
        return new GCMParameterProfileImpl(id, signatureInstance, keyGeneratorInstance, keySize, keyCipherInstance, cipherInstance, blockSize);
    }
}
