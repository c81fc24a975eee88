/*
 * Verifies the signature of a properties file under a given signature property base name, passing
 * the product base directory, and prints whether it holds.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Checkfilesig extends CoreBuiltinBase
{
    static public final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Checks the signature of an signed properties file.";
        info.usage = "checkfilesig < file> <sigbase>    \r\nsigbase is the base name of the signature property (usualy the same\r\nas the base name of the file, e.g. license for license.properties)";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    public int builtinMain() {
        // Missing arguments fall back to a placeholder text rather than stopping, so the check
        // still runs with that text as the file or base name.
        String file = nextStringArg("<not specified!>");
        String sigBase = nextStringArg("<not specified!>");
        if (Core.verifySecuredPropertiesFile(CJProduct.baseDir,file,sigBase))
            stdout.println("signature on "+file+" is good");
        else
            stdout.println("signature on "+file+" is bad or the signature property basename of "+sigBase+" is not correct for this file");
       // Returns success whether or not the signature verified; only the printed message carries
       // the verdict.
       return CoreProcess.EXEC_OK;
    }
}
