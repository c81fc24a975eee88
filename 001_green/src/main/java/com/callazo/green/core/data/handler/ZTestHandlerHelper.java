package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

/**
 * Post-write handler for tests, registered under "ztest-postwritehelper": it counts the writes
 * it was fired for.
 */
public class ZTestHandlerHelper
{
    public static class MyPostWriteHandler implements PostWriteHandler
    {
        /**
         * Static, so every instance adds to the same count. Nothing here resets it, so a test
         * zeroes it first or compares before and after.
         */
        public static int count;

        public void postWrite(String s, CoreNode node, NodeAttribute na, String oldValue, String arg)
        {
            count++;
        }
    }
}
