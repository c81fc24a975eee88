/*
 * Registers the WLABEL add-in function and marks it as determinant.
 */
package com.callazo.green.f1j;

public class WLABEL extends AddinBase
{
    private static AddinBase _instance = new WLABEL();

    private WLABEL()
    {
        super("WLABEL", 3, 3);
        setDeterminant();
    }
}
