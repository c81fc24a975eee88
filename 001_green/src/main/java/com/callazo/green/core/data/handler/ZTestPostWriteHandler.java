package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Post-write handler for tests, registered under "ztest-postwrite": it remembers the last write
 * it was fired for.
 */
public class ZTestPostWriteHandler
{
    public static class Handler implements PostWriteHandler
    {
        /**
         * These fields are static and overwritten on every call, so they hold only the latest
         * write from any instance. The NodeAttribute argument is not kept.
         */
        public static String lastKey;
        public static CoreNode lastNode;
        public static String lastOldValue;
        public static String lastArg;

        public void postWrite(String s, CoreNode node, NodeAttribute na, String oldValue, String arg)
        {
            lastKey = s;
            lastNode = node;
            lastOldValue = oldValue;
            lastArg = arg;
        }
    }
}
