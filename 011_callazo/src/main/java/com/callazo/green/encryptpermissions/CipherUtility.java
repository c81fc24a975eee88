package com.callazo.green.encryptpermissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES (PBKDF2 with HMAC-SHA256, AES/CBC/PKCS5Padding) over the passphrase the
 * caller passes. Ciphered bytes are salt (16) + IV (16) + cipher text; ciphered text is those
 * bytes as hexadecimal (UnicodeFormatter).
 */
public class CipherUtility
{
    /**
     * Setting that holds the passphrase for decrypt(InputStream), whose callers pass none. There
     * is no default: without the setting decrypt fails.
     */
    public static final String PASSPHRASE_PROPERTY = "com.callazo.cipher.passphrase";

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int ITERATIONS = 10000;

    public static String getCipheredText(String clearText, String passphrase) throws Exception
    {
        return UnicodeFormatter.convertBytesToString(cipher(clearText.getBytes(StandardCharsets.UTF_8), passphrase));
    }

    public static String getClearText(String cipheredText, String passphrase) throws Exception
    {
        return new String(decipher(UnicodeFormatter.convertStringToBytes(cipheredText), passphrase), StandardCharsets.UTF_8);
    }

    /**
     * The stream holds ciphered bytes (not hexadecimal text).
     */
    public static String getClearText(InputStream cipheredStream, String passphrase) throws Exception
    {
        return new String(getClearTextBytes(cipheredStream, passphrase), StandardCharsets.UTF_8);
    }

    public static byte[] getCipheredBytes(InputStream clearStream, String passphrase) throws Exception
    {
        return cipher(readAll(clearStream), passphrase);
    }

    public static byte[] getClearTextBytes(InputStream cipheredStream, String passphrase) throws Exception
    {
        return decipher(readAll(cipheredStream), passphrase);
    }

    /**
     * Deciphers a stream with the passphrase of the PASSPHRASE_PROPERTY setting.
     */
    public static InputStream decrypt(InputStream cipheredStream) throws IOException
    {
        String passphrase = System.getProperty(PASSPHRASE_PROPERTY);
        if (passphrase == null)
            throw new IOException("No passphrase set in " + PASSPHRASE_PROPERTY);
        try
        {
            return new ByteArrayInputStream(getClearTextBytes(cipheredStream, passphrase));
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    private static byte[] cipher(byte[] clear, String passphrase) throws GeneralSecurityException
    {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(clear);
        byte[] result = new byte[SALT_LENGTH + IV_LENGTH + body.length];
        System.arraycopy(salt, 0, result, 0, SALT_LENGTH);
        System.arraycopy(iv, 0, result, SALT_LENGTH, IV_LENGTH);
        System.arraycopy(body, 0, result, SALT_LENGTH + IV_LENGTH, body.length);
        return result;
    }

    private static byte[] decipher(byte[] ciphered, String passphrase) throws GeneralSecurityException
    {
        if (ciphered.length < SALT_LENGTH + IV_LENGTH)
            throw new GeneralSecurityException("Ciphered data too short");
        byte[] salt = new byte[SALT_LENGTH];
        System.arraycopy(ciphered, 0, salt, 0, SALT_LENGTH);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), new IvParameterSpec(ciphered, SALT_LENGTH, IV_LENGTH));
        return cipher.doFinal(ciphered, SALT_LENGTH + IV_LENGTH, ciphered.length - SALT_LENGTH - IV_LENGTH);
    }

    private static SecretKeySpec deriveKey(String passphrase, byte[] salt) throws GeneralSecurityException
    {
        PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, 128);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] readAll(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer)) != -1)
            output.write(buffer, 0, length);
        return output.toByteArray();
    }
}
