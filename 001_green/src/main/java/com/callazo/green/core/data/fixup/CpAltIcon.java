/*
 * Chooses an alternate icon for definitions in category 8192, copies a non-default icon image out
 * of the definition's GCP archive, and records the chosen name in the ALT_ICON attribute.
 * fixupDefinition picks the name and copyIcon writes the image file.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.pagebuilders.Icon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CpAltIcon implements EquipmentDefinitionFixup {
    public boolean isValid(int serverRevision) {
        return serverRevision >= 10;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (eqDef.isInCategory(8192)) {
            // Name order: the archive's icon name if it can be read, else generic_cr.gif for CR
            // equipment, else generic.gif; phantom.gif then overrides all of these.
            String name = "generic.gif";
            GcpFile gcpFile = null;
            try {
                gcpFile = new GcpFile(eqDef.getGCPDefinition());
                name = gcpFile.getIconImageName();
                gcpFile.closeZipFileQuiet();
            } catch (CJException ignored) {
                // can't get an icon name, fall back on the generic icons
                if (eqDef.isCREquipment()) {
                    name = "generic_cr.gif";
                }
            } finally {
                if (gcpFile != null) {
                    gcpFile.closeZipFileQuiet();
                }
            }
            if (eqDef.isPhantom())
                name = "phantom.gif";

            // Copy failures are swallowed, so the attribute below is still set even when no image
            // file was written.
            try {
                copyIcon(eqDef, name);
            } catch (Exception ignored) {
            }

            eqDef.setAttribute(CoreNode.ALT_ICON, name);
        }
    }

    private void copyIcon(CoreEquipmentNode eqDef, String name) throws Exception {
        // Icons that Icon.isDefaultIcon accepts are not copied; for the rest the parent directory
        // is created before the output stream is opened.
        if (!Icon.isDefaultIcon(name)) {
            GcpFile gcpFile = new GcpFile(eqDef.getGCPDefinition());
            OutputStream out = null;
            try {
                File destinationIcon = Icon.getAltIconFile(name);
                File destinationDir = destinationIcon.getParentFile();
                if (destinationDir != null) {
                    //noinspection ResultOfMethodCallIgnored
                    destinationDir.mkdirs();
                }
                InputStream iconStream = gcpFile.getIconImageInputStream();

                out = new BufferedOutputStream(new FileOutputStream(destinationIcon));
                FileHelper.streamCopy(iconStream, out);
            } finally {
                // The output stream and the zip file are both closed quietly whether or not the
                // copy succeeded.
                FileHelper.closeQuiet(out);
                gcpFile.closeZipFileQuiet();
            }
        }
    }
}
