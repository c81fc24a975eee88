/*
 * Registers the WMERGE add-in function as determinant, with argument 0 and arguments 3 through 9
 * marked as reference arguments.
 */
package com.callazo.green.f1j;

public class WMERGE extends AddinBase
{
    private static AddinBase _instance = new WMERGE();
    private WMERGE()
    {
        super("WMERGE", 5, 10);
        setReferenceArgument(0);
        setReferenceArgument(3);
        setReferenceArgument(4);
        setReferenceArgument(5);
        setReferenceArgument(6);
        setReferenceArgument(7);
        setReferenceArgument(8);
        setReferenceArgument(9);
        setDeterminant();
    }
}
