/*
 * Gives a node a file path attribute when it has none, unless its reference name is phantom. Nodes
 * whose type is bdrv or cdrv, in any case, get drivers/<name>.driver, and all others get
 * programs/<name>.equipment. For example, reference name x with type CDRV gives drivers/x.driver.
 */
package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

public class SetFilePath implements Processor {
    public void execute(CoreNode node) {
        if (node.hasAttribute(CoreNode.FILE_PATH) || node.getReferenceName().equals("phantom"))
            return;
        String gcpType = node.getAttribute(CoreNode.GCP_TYPE);
        String path;
        // Calling equalsIgnoreCase on the literal means a null type falls through to the programs
        // path.
        if ("bdrv".equalsIgnoreCase(gcpType) || "cdrv".equalsIgnoreCase(gcpType))
            path = "drivers/" + node.getReferenceName() + ".driver";
        else
            path = "programs/" + node.getReferenceName() + ".equipment";
        try {
            node.setAttribute(CoreNode.FILE_PATH, path);
        } catch (CJDataValueException ignored) { }
    }
}
