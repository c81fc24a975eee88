/*
 * For non-phantom definitions on old server revision 6 or later, extracts the resource files
 * listed under the definition's GCP node from the equipment archive into the web root, then builds
 * the equipment pages through EquipmentPageMaker. Resource errors that are caught are traced and
 * logged to the session and do not stop page building.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentPageMaker;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.URLUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MakeEquipmentPages implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(MakeEquipmentPages.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 6;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (!eqDef.isPhantom()) {
            CoreNode gcpsChild = eqDef.getGCPDefinition();
            extractDefinitionResources(gcpsChild, eqDef.isInCategory(1048576), context.eqFile);
            EquipmentPageMaker.makeEquipmentPages(gcpsChild, eqDef, context.equipmentName, context.defBuilder, context.mbOrderHelper);
        }
    }

    private void extractDefinitionResources(CoreNode gcpEntry, boolean isDriver, ZippedFile zfile) {
        if (!gcpEntry.hasChild("resources"))
            return;

        try {
            // A missing archive is logged once as a resource error, and every resource is then
            // skipped.
            if (!zfile.exists()) {
                String msg = (isDriver ? "Driver" : "Control program") + " file \"" + zfile + "\" does not exist on disk";

                if (trace.on)
                    trace.error(msg);

                gcpEntry.getSession().logError(ErrorNumber.EQUIPMENT_RESOURCE_ERROR, msg);
                return;
            }

            List resources = gcpEntry.getChild("resources").getChildren();

            int size = resources.size();

            for (int i = 0; i < size; ++i) {
                CoreNode entry = (CoreNode) resources.get(i);

                // Each resource child names its archive entry in its value string and its target
                // path in its URL attribute.
                String source = entry.getValueString();
                StringBuffer destination = new StringBuffer(entry.getAttribute(CoreNode.URL));

                // The traced destination is the raw URL attribute, taken before the lvl5 escape is
                // replaced.
                if (trace.detail) {
                    trace.info("Extracting resource \"" + source + "\" from \"" + zfile.getPath() + "\" to \"" + destination + "\"");
                }
                try {
                    // replacePathEscapes edits destination in place, which is why it is a
                    // StringBuffer read back with toString(). Its lvl5 escape becomes the system
                    // directory's name, and the result is taken relative to CJProduct.webrootDir.
                    URLUtilities.replacePathEscapes(destination, "lvl5", Core.getSystemDirectory().getName());
                    File dest = new File(CJProduct.webrootDir, destination.toString());
                    zfile.extractEntry(dest, source);
                } catch (IOException ex) {
                    String msg = "Error extracting resource \"" + source + "\" to \"" + destination + "\"";
                    if (trace.on) {
                        trace.error(msg, ex);
                    }
                    gcpEntry.getSession().logError(ErrorNumber.EQUIPMENT_RESOURCE_ERROR, msg + ": " + ex.getMessage());
                }
            }
        } catch (CoreNotFoundException ex) {
            if (trace.on) {
                trace.error("Exception :", ex);
            }
            gcpEntry.getSession().logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, ex.toString());
        }
    }

}
