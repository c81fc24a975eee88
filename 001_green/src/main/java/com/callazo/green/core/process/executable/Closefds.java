/*
 * Aborts the field data session held by the current node's data session. The command is hidden
 * from help and always returns EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Closefds extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Closes and removes the FieldDataSession";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        CoreNode node = getCurrentNode();
        node.getSession().abortFieldDataSession();

        return CoreProcess.EXEC_OK;
    }
}
