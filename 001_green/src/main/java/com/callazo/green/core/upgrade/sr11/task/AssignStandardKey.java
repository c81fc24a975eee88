/*
 * Reuses the sr7 standard-key assignment unchanged, handing the source element straight to it.
 */
package com.callazo.green.core.upgrade.sr11.task;

import org.jdom.Element;

public class AssignStandardKey extends com.callazo.green.core.upgrade.sr7.task.AssignStandardKey
{

    public AssignStandardKey(Element sourceElem)
    {
        super(sourceElem);
    }
}
