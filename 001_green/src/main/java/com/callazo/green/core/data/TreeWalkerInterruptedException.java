/*
 * Marks a tree walk cut short by interruption, wrapping the exception that stopped it.
 */
package com.callazo.green.core.data;

public class TreeWalkerInterruptedException extends TreeWalkerException
{
    public TreeWalkerInterruptedException(Exception original)
    {
        super(original);
    }
}
