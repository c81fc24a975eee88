/*
 * Trims one configured node attribute so that only the part from '#' onward remains. The
 * constructor resolves the attribute from the upgrade element's text, and execute then applies the
 * trim to each node it is given.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

public class CanonicalizePath implements Processor {
    private NodeAttribute attr;

    /**
     * An element naming no known attribute fails here, when the processor is built, rather than
     * once per node.
     */
    public CanonicalizePath(Element sourceElem)
    {
        attr =  NodeAttribute.lookup(sourceElem.getText());
        if ( attr == null ) {
            throw new UpgradeFailedException("Unknown attribute "+sourceElem.getText()+" specified in upgrade data.");
        }
    }

    public void execute(CoreNode node)
    {
        String value = node.getAttribute(attr);
        int poundIdx = value.indexOf('#');
        // Only a '#' at index 2 or later triggers the trim: "ab#x" becomes "#x", while "a#x" and
        // "#x" stay as they are, and a value without '#' gives -1 and is left alone.
        if ( poundIdx > 1 )
        {
            value = value.substring(poundIdx);
            try {
                node.setAttribute(attr, value);
            } catch (CJDataValueException e) {
                throw new UpgradeFailedException(e.getMessage(), e);
            }
        }
    }
}
