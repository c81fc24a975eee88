/*
 * Checked exception carrying only a message; DluuxRules catches it from engine lookups and prints
 * it.
 */
package com.callazo.green.common.dluux;

/**
 * Simple exception class
 */
public class DluuxException extends Exception
{
    public DluuxException(final String text)
    {
        super(text);
    }
}
