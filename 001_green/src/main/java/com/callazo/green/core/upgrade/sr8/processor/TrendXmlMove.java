/*
 * Upgrade processor that rewrites path prefixes in three node attributes: definition, target and
 * action instance. In each of them a leading "$dcc" becomes "$dct". In the definition alone, a
 * leading "/defs/BACnet/cjc/datatypes" also becomes "$dbcd". Attributes that are absent or match
 * neither prefix are left as they are, and a failed write is rethrown as UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class TrendXmlMove implements Processor
{
    private static final CJTrace trace = new CJTrace(TrendXmlMove.class);

    /**
     * Full path prefix in definition attributes that is replaced by the shorter "$dbcd" form.
     */
    private static final String DBCD = "/defs/BACnet/cjc/datatypes";

    public void execute(CoreNode node)
    {
        try
        {
            if (node.hasAttribute(CoreNode.DEFINITION))
            {
                String value = node.getAttribute(CoreNode.DEFINITION);

                if (value.startsWith("$dcc"))
                {
                    // substring(4) drops exactly the four characters of "$dcc", so "$dcc/alarm"
                    // becomes "$dct/alarm".
                    value = "$dct" + value.substring(4);
                    if (trace.verbose) trace.info("Changed definition attribute on " + node + " to " + value);
                    node.setAttribute(CoreNode.DEFINITION, value);
                }
                else if (value.startsWith(DBCD))
                {
                    // Whatever follows the full prefix is kept, so
                    // "/defs/BACnet/cjc/datatypes/real" becomes "$dbcd/real".
                    value = "$dbcd" + value.substring(DBCD.length());
                    if (trace.verbose) trace.info("Changed definition attribute on " + node + " to " + value);
                    node.setAttribute(CoreNode.DEFINITION, value);
                }
            }

            // Target and action instance get only the $dcc rename, never the DBCD one.
            if (node.hasAttribute(CoreNode.TARGET))
            {
                String value = node.getAttribute(CoreNode.TARGET);
                if (value.startsWith("$dcc"))
                {
                    value = "$dct" + value.substring(4);
                    if (trace.verbose) trace.info("Changed target attribute on " + node + " to " + value);
                    node.setAttribute(CoreNode.TARGET, value);
                }
            }

            if (node.hasAttribute(CoreNode.ACTION_INSTANCE))
            {
                String value = node.getAttribute(CoreNode.ACTION_INSTANCE);
                if (value.startsWith("$dcc"))
                {
                    value = "$dct" + value.substring(4);
                    if (trace.verbose) trace.info("Changed action_instance attribute on " + node + " to " + value);
                    node.setAttribute(CoreNode.ACTION_INSTANCE, value);
                }
            }
        }
        catch (CJDataValueException e)
        {
            // Only CJDataValueException is caught here, and the message names the node but not
            // which attribute failed.
            throw new UpgradeFailedException("Failed to set attribute on " + node, e);
        }
    }
}
