/*
 * Creates the single WFORMAT addin instance, calling setDeterminant during construction.
 */
package com.callazo.green.f1j;

public class WFORMAT extends AddinBase {

    private static AddinBase _instance = new WFORMAT();

    private WFORMAT() {
        super("WFORMAT", 4, 4);
        setDeterminant();
    }
}
