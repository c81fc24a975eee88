package com.callazo.green.common.foundation.touchview;

import tea.TEA;

/**
 * Every instance is built from the same key literal, so any instance can decrypt another's output.
 */
public class TeaByteEncryptor {
    private TEA tea;

    public TeaByteEncryptor(){
        tea = new TEA("REPLACE_WITH_KEY".getBytes());
    }


    /**
     *
     * @param value to encrypt
     * @return encrypted
     */
    public byte[] encrypt(byte []value){
        return tea.encrypt(value);
    }

    /**
     *
     * @param value to decrypt
     * @return value decrypted
     */
    public byte[] decrypt(byte[] value){
        return tea.decrypt(value);
    }
}
