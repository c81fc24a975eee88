package com.callazo.green.security.authentication;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

/**
 * A set of crypto steps, named by an id, used to sign and encrypt data and to decrypt and verify
 * it again.
 */
public interface Profile {
    /**
     * The same id the profile is stored under in Profiles.
     */
    int getProfileId();

    Encoder getEncoder(PrivateKey privateKey) throws Exception;

    Decoder getDecoder(PublicKey publicKey);

    interface Encoder {
        Signature getSigner() throws Exception;

        byte[] getEncryptionKey() throws Exception;

        byte[] getEncryptedEncryptionKey() throws Exception;

        Cipher getEncryptionCipher() throws Exception;
    }

    interface Decoder {
        Signature getVerifier() throws Exception;

        /**
         * The content key can be handed over either as is or in the form getEncryptedEncryptionKey
         * produced.
         */
        void setEncryptionKey(byte[] keyBytes) throws Exception;

        void setEncryptedEncryptionKey(byte[] keyBytes) throws Exception;

        Cipher getDecryptionCipher() throws Exception;
    }
}
