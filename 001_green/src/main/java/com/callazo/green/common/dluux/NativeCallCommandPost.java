/*
 * Loads the JobBuilder native library on class initialization and declares one native method.
 */
package com.callazo.green.common.dluux;

public class NativeCallCommandPost {

    static {
        System.loadLibrary("JobBuilder");
    }

    public native void FreeNativeBlocker();

}
