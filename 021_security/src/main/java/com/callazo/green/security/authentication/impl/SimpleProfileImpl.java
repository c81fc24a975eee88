/*
 * Supplies the concrete steps behind the base profile through standard JCA services. Signatures
 * come from signatureInstance and secret keys from a KeyGenerator; the secret key is wrapped with
 * the asymmetric key pair through keyCipherInstance, and data is ciphered with cipherInstance. The
 * encoding side signs with and wraps under the private key, while the decoding side verifies with
 * and unwraps under the public key. No cipher parameters are attached here; the IV and GCM
 * subclasses add them on top of the key generated here.
 */
package com.callazo.green.security.authentication.impl;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SimpleProfileImpl extends ProfileBase
{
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

    protected final int id;
    protected final String signatureInstance;
    protected final String keyGeneratorInstance;
    /**
     * Key size passed to the generator, or -1 to keep the generator's default.
     */
    protected final int keySize;
    protected final String keyCipherInstance;
    protected final String cipherInstance;

    public SimpleProfileImpl(int id, String signatureInstance, String keyGeneratorInstance, int keySize, String keyCipherInstance, String cipherInstance)
    {
        this.id = id;
        this.signatureInstance = signatureInstance;
        this.keyGeneratorInstance = keyGeneratorInstance;
        this.keySize = keySize;
        this.keyCipherInstance = keyCipherInstance;
        this.cipherInstance = cipherInstance;
    }

    public SimpleProfileImpl(int id, String signatureInstance)
    {
        // Null key generator and ciphers make this a sign-only profile: no key is generated and
        // getCipher falls back to a NullCipher.
        this(id, signatureInstance, null, -1, null, null);
    }

    @Override
    protected KeyAndParameters generateEncryptionKey() throws Exception
    {
        if (keyGeneratorInstance == null)
        {
            // With no generator configured, the encoder's plain key bytes are empty, and the
            // decoder's setEncryptionKey ignores empty input.
            return new KeyAndParameters(emptyKey, null);
        }

        KeyGenerator generator = KeyGenerator.getInstance(keyGeneratorInstance);
        if (keySize != -1)
        {
            generator.init(keySize);
        }

        return new KeyAndParameters(generator.generateKey(), null);
    }

    @Override
    protected Signature getSigner(PrivateKey privateKey) throws Exception
    {
        Signature dsa = Signature.getInstance(signatureInstance);
        dsa.initSign(privateKey);
        return dsa;
    }

    @Override
    protected byte[] getEncryptionKey(KeyAndParameters encryptionKey) throws Exception
    {
        return encryptionKey.key.getEncoded();
    }

    @Override
    protected byte[] encryptKey(PrivateKey privateKey, byte[] keyBytes) throws Exception
    {
        Cipher cipher = getCipher(keyCipherInstance);

        // Encrypt mode with the private key; decryptKey mirrors this with the public key, so the
        // two must belong to one key pair.
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);

        return cipher.doFinal(keyBytes);
    }

    @Override
    protected Cipher getEncryptionCipher(KeyAndParameters encryptionKey) throws Exception
    {
        Cipher cipher = getCipher(cipherInstance);

        // Key and parameters come from the same KeyAndParameters the encoder exports, so the
        // decoder can rebuild the identical setup.
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey.key, encryptionKey.params);

        return cipher;
    }

    @Override
    protected Signature getVerifier(PublicKey publicKey) throws Exception
    {
        Signature dsa = Signature.getInstance(signatureInstance);
        dsa.initVerify(publicKey);
        return dsa;
    }

    @Override
    protected KeyAndParameters getEncryptionKey(byte[] encryptionKey) throws Exception
    {
        // Rebuilds the key from raw bytes, naming its algorithm after the key generator; the
        // result carries no parameters.
        return new KeyAndParameters(new SecretKeySpec(encryptionKey, keyGeneratorInstance), null);
    }

    @Override
    protected byte[] decryptKey(PublicKey publicKey, byte[] keyBytes) throws Exception
    {
        Cipher cipher = getCipher(keyCipherInstance);

        cipher.init(Cipher.DECRYPT_MODE, publicKey);

        return cipher.doFinal(keyBytes);
    }

    @Override
    protected Cipher getDecryptionCipher(KeyAndParameters encryptionKey) throws Exception
    {
        Cipher cipher = getCipher(cipherInstance);

        cipher.init(Cipher.DECRYPT_MODE, encryptionKey.key, encryptionKey.params);

        return cipher;
    }

    public int getProfileId()
    {
        return id;
    }
}
