/*
 * For CMnet definitions (category 524288) on old server revision 7 or later, extracts firmware
 * files from the equipment archive into an m68 folder under the system directory. When a .fb entry
 * exists, only the first one is extracted; otherwise the sysv .dat file and the matching .obj
 * files are extracted. Nothing is written when neither is present.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;

public class ExtractCMnetFB implements EquipmentDefinitionFixup {
    private static final CJTrace trace = new CJTrace(ExtractCMnetFB.class);

    public boolean isValid(int serverRevision) {
        return serverRevision >= 7;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        if (!eqDef.isInCategory(524288)) {
            if (trace.general)
                trace.info("Cannot extract FB/obj files unless we are on a CMnet equipment/driver definition");

            return;
        }

        String destinationPath = Core.getSystemDirectory().getCanonicalPath() + File.separator + "m68" + File.separator;
        File destinationFile = new File(destinationPath);
        List<ZipEntry> fbList = context.eqFile.findEntries(".*\\.fb");
        if (!fbList.isEmpty()) {
            if (!destinationFile.exists() && !destinationFile.isDirectory())
                destinationFile.mkdir();

            ZipEntry fb = fbList.get(0);
            context.eqFile.extractEntry(entryFile(destinationFile, fb), fb);
        } else {
            // no FB file, check for the sysv dat file and the obj files
            String workingEqName = context.equipmentName;
            // One leading underscore is dropped, so an equipment named _abc looks for sysvabc.dat
            // and then for entries matching abc.*\\.obj.
            if (workingEqName.startsWith("_")) {
                workingEqName = workingEqName.substring(1);
            }
            fbList = context.eqFile.findEntries("sysv" + workingEqName + ".dat");
            if (!fbList.isEmpty()) {
                if (!destinationFile.exists() && !destinationFile.isDirectory())
                    destinationFile.mkdir();

                ZipEntry sysdat = fbList.get(0);
                context.eqFile.extractEntry(entryFile(destinationFile, sysdat), sysdat);
                // The .obj entries are only looked for once the .dat entry has been found and
                // extracted.
                fbList = context.eqFile.findEntries(workingEqName + ".*\\.obj");
                for (ZipEntry obj : fbList) {
                    context.eqFile.extractEntry(entryFile(destinationFile, obj), obj);
                }
            }
        }
    }

    /**
     * Resolves an entry name inside dir and throws IOException when its canonical path falls
     * outside dir, as a name starting with ../ does; that exception is not caught here, so it ends
     * the fixup.
     */
    private static File entryFile(File dir, ZipEntry entry) throws IOException {
        File target = new File(dir, entry.getName());
        String dirPath = dir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(dirPath))
            throw new IOException("Entry \"" + entry.getName() + "\" resolves outside of " + dirPath);
        return target;
    }
}
