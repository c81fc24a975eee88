/*
 * Turns a set of abstract key, signature and cipher steps into per-message Encoder and Decoder
 * objects. An encoder creates its secret key once, when it is made, so the exported key bytes,
 * their encrypted form and the encryption cipher all come from the same key. A decoder starts with
 * a placeholder key and no parameters, and replaces it only when given non-empty key bytes, so
 * callers set the key before asking for the decryption cipher.
 */
package com.callazo.green.security.authentication.impl;

import com.callazo.green.security.authentication.Profile;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.NullCipher;

public abstract class ProfileBase implements Profile
{
    /**
     * Placeholder whose encoded form is zero bytes; the decoder holds it until real key bytes
     * arrive.
     */
    private static final Key emptyKey = new Key()
    {
        private final byte[] noBytes = new byte[0];

        public String getAlgorithm()
        {
            return "";
        }

        public String getFormat()
        {
            return "";
        }

        public byte[] getEncoded()
        {
            return noBytes;
        }
    };

    protected Cipher getCipher(String instance) throws NoSuchPaddingException, NoSuchAlgorithmException
    {
        // A null instance name yields a NullCipher, which passes data through unchanged, so
        // profiles with no cipher configured still return a Cipher object.
        return instance == null?new NullCipher():Cipher.getInstance(instance);
    }

    protected abstract KeyAndParameters generateEncryptionKey() throws Exception;

    protected abstract Signature getSigner(PrivateKey privateKey) throws Exception;

    protected abstract byte[] getEncryptionKey(KeyAndParameters encryptionKey) throws Exception;

    protected abstract byte[] encryptKey(PrivateKey privateKey, byte[] keyBytes) throws Exception;

    protected abstract Cipher getEncryptionCipher(KeyAndParameters encryptionKey) throws Exception;

    protected abstract Signature getVerifier(PublicKey publicKey) throws Exception;

    protected abstract KeyAndParameters getEncryptionKey(byte[] encryptionKey) throws Exception;

    protected abstract byte[] decryptKey(PublicKey publicKey, byte[] keyBytes) throws Exception;

    protected abstract Cipher getDecryptionCipher(KeyAndParameters encryptionKey) throws Exception;

    public Encoder getEncoder(final PrivateKey privateKey) throws Exception
    {
        // Generated here, not inside the encoder methods, so every call on the returned encoder
        // shares this one key.
        final KeyAndParameters encryptionKey = generateEncryptionKey();

        return new Encoder()
        {
            public Signature getSigner() throws Exception
            {
                return ProfileBase.this.getSigner(privateKey);
            }

            public byte[] getEncryptionKey() throws Exception
            {
                return ProfileBase.this.getEncryptionKey(encryptionKey);
            }

            public byte[] getEncryptedEncryptionKey() throws Exception
            {
                // Calls the encoder's own getEncryptionKey, so subclasses that prefix an IV have
                // the IV encrypted together with the key.
                return ProfileBase.this.encryptKey(privateKey, getEncryptionKey());
            }

            public Cipher getEncryptionCipher() throws Exception
            {
                return ProfileBase.this.getEncryptionCipher(encryptionKey);
            }
        };
    }

    public Decoder getDecoder(final PublicKey publicKey)
    {
        return new Decoder()
        {
            private KeyAndParameters encryptionKey = new KeyAndParameters(emptyKey, null);

            public Signature getVerifier() throws Exception
            {
                return ProfileBase.this.getVerifier(publicKey);
            }

            public void setEncryptionKey(byte[] keyBytes) throws Exception
            {
                // Zero-length input is ignored and the current key kept, so empty key bytes leave
                // the placeholder in use.
                if (keyBytes.length>0)
                    encryptionKey = ProfileBase.this.getEncryptionKey(keyBytes);
            }

            public void setEncryptedEncryptionKey(byte[] keyBytes) throws Exception
            {
                if (keyBytes.length>0)
                    setEncryptionKey(ProfileBase.this.decryptKey(publicKey, keyBytes));
            }

            public Cipher getDecryptionCipher() throws Exception
            {
                return ProfileBase.this.getDecryptionCipher(encryptionKey);
            }
        };
    }
}
