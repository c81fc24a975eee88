/*
 * Upgrade processor that strips a trailing newline followed by "$message_details$" from a node's
 * string value, writing the shortened value back only when that suffix was present.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

public class CleanShortText implements Processor
{
    private static final String REMOVE_STRING = "\n$message_details$";

    public void execute(CoreNode node)
    {
        String val = node.getValueString();
        if (val.endsWith(REMOVE_STRING))
        {
            // The cut removes exactly the suffix length, so "Alarm\n$message_details$" becomes
            // "Alarm", and a value that is only the suffix becomes empty.
            val = val.substring(0, val.length() - REMOVE_STRING.length());
            node.setValueString(val);
        }

    }
}
