/*
 * Passes one fixed string to a callback the caller supplies; the two init methods differ only in
 * whether that callback may throw a checked exception.
 */
package com.callazo.green.common;

public class CJHelp
{
    public static void initHelpContext(CJHelp.Context callback)
    {
        callback.setContext("gboqxi`qozipxknz");
    }

    public static void initHelpContext2(CJHelp.Context2 callback) throws Exception
    {
        // Nothing here catches, so any exception thrown by the callback propagates to the caller.
        callback.setContext("gboqxi`qozipxknz");
    }

    public interface Context
    {
        public void setContext(Object context);
    }

    public interface Context2
    {
        public void setContext(Object context) throws Exception;
    }
}
