/*
 * Reuses the sr7 display-name reduction unchanged, passing the source element straight to it.
 */
package com.callazo.green.core.upgrade.sr11.processor;

import org.jdom.Element;

public class ReduceDisplayNames extends com.callazo.green.core.upgrade.sr7.processor.ReduceDisplayNames
{

    public ReduceDisplayNames(Element sourceElem)
    {
        super(sourceElem);
    }
}
