/*
 * Registers the WREDUCEROW add-in function as determinant, with its first two arguments marked as
 * references.
 */
package com.callazo.green.f1j;

public class WREDUCEROW extends AddinBase
{
    private static AddinBase _instance = new WREDUCEROW();

    private WREDUCEROW()
    {
        super("WREDUCEROW", 3, 3);
        setReferenceArgument(0);
        setReferenceArgument(1);
        setDeterminant();
    }
}
