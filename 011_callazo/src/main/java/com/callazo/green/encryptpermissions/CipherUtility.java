package com.callazo.green.encryptpermissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers the "_z" entries of archive files: AES over a key hashed from the passphrase the caller
 * passes, with a random IV written ahead of the ciphered bytes.
 */
public class CipherUtility
{
    /**
     * The passphrase the secure archive outputter ciphers its "_z" entries with; decrypt reads
     * them back with it.
     */
    private static final String ENTRY_PASSPHRASE = "<CIPHER_PASSPHRASE>";

    /**
     * PKCS5 always adds padding, so the body is the clear length rounded up past the next multiple
     * of 16: 0 gives 16, 20 gives 32 and 32 gives 48. The output is 16 bytes longer than that.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static byte[] getCipheredBytes(InputStream clearStream, String passphrase) throws IOException, GeneralSecurityException
    {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call makes two cipherings of the same text differ.
        new SecureRandom().nextBytes(iv);
        byte[] ciphered = cipher(Cipher.ENCRYPT_MODE, passphrase, iv).doFinal(readAll(clearStream));
        // The IV comes first, then the ciphered bytes; getClearTextBytes splits on this layout.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + ciphered.length);
        System.arraycopy(ciphered, 0, result, IV_LENGTH, ciphered.length);
        return result;
    }

    public static byte[] getClearTextBytes(InputStream cipheredStream, String passphrase) throws IOException, GeneralSecurityException
    {
        byte[] ciphered = readAll(cipheredStream);
        // Fewer than 16 bytes cannot hold an IV; a body that is not whole blocks fails in doFinal
        // instead.
        if (ciphered.length < IV_LENGTH)
            throw new IOException("Ciphered data is too short");
        return cipher(Cipher.DECRYPT_MODE, passphrase, Arrays.copyOf(ciphered, IV_LENGTH))
                .doFinal(ciphered, IV_LENGTH, ciphered.length - IV_LENGTH);
    }

    /**
     * Returns the ciphered form of the text as a string of hex digits.
     */
    public static String getCipheredText(String clearText, String passphrase) throws IOException, GeneralSecurityException
    {
        // The hex text is lowercase with two characters per byte, so its length is 2 × (16 +
        // body).
        return HexFormat.of().formatHex(getCipheredBytes(new ByteArrayInputStream(clearText.getBytes(StandardCharsets.UTF_8)), passphrase));
    }

    /**
     * Reverses getCipheredText.
     */
    public static String getClearText(String cipheredText, String passphrase) throws IOException, GeneralSecurityException
    {
        // parseHex throws IllegalArgumentException for odd-length or non-hex text.
        return getClearText(new ByteArrayInputStream(HexFormat.of().parseHex(cipheredText)), passphrase);
    }

    public static String getClearText(InputStream cipheredStream, String passphrase) throws IOException, GeneralSecurityException
    {
        return new String(getClearTextBytes(cipheredStream, passphrase), StandardCharsets.UTF_8);
    }

    /**
     * Returns the clear bytes of a "_z" archive entry.
     */
    public static InputStream decrypt(InputStream cipheredStream) throws IOException, GeneralSecurityException
    {
        // This works only for entries ciphered with ENTRY_PASSPHRASE.
        return new ByteArrayInputStream(getClearTextBytes(cipheredStream, ENTRY_PASSPHRASE));
    }

    private static Cipher cipher(int mode, String passphrase, byte[] iv) throws GeneralSecurityException
    {
        // The key is the first 16 bytes of the SHA-256 of the UTF-8 passphrase, which makes it
        // AES-128. Both directions must derive it the same way.
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The whole stream is held in memory, and it is left open for the caller to close.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
