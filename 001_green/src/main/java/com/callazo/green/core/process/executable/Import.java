/*
 * Implements the import command, which reads the XML file named by the first argument through
 * CoreXml, resolving it against the product's XML files directory, and leaves the changes pending
 * until a separate "commit" command saves them.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.xml.CoreXml;

import java.io.File;

public class Import extends CoreBuiltinBase {
    public static final CoreProcInfo info;
    static {
        info = new CoreProcInfo();
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description = "Import xml into database.";
        info.usage = "import <filename>";
    }
    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        String fileName = nextStringArg("");
        // A missing argument defaults to the empty string, which is reported and ends with
        // EXEC_ERROR before any file is touched.
        if(fileName.equals("")) {
            stdout.println("you need to specify a file name");
            return CoreProcess.EXEC_ERROR;
        }
        try {
            CoreXml.readXML(new File(CJProduct.xmlfilesDir, fileName), null);
            stdout.println("Changes pending.    Use \"commit\" to save to the database.");
        } catch (Exception e) {
            stdout.println("Error importing XML:" + e.getLocalizedMessage());
            return CoreProcess.EXEC_ERROR;
        }
        return CoreProcess.EXEC_OK;
    }
}
