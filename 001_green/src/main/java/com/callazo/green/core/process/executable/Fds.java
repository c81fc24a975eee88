/*
 * Lists the entries of the current session's field data session unmod list and then prints the
 * total count. Each entry gets one line with its device, object, its own string form and its owner
 * node, separated by colons. An empty list prints only "0 items".
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.field.FieldDataSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

/*$categories: info*/
/** Shows field data session stuff
 */
public class Fds extends CoreBuiltinBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    static
    {
        info.userType=CoreProcInfo.USERTYPE_NORMAL;
        info.helpType=CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv=PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description="Shows field data session stuff.";
        info.usage="fds";
    }

    /**
     * Gets process info.
     * @return CoreProcInfo
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }


    public int builtinMain()
    {
        CoreDataSession session=getCurrentNode().getSession();
        FieldDataSession fds=session.getFieldDataSession();
        List defList=fds.getUnmodList();
        Iterator iterator=defList.iterator();
        while (iterator.hasNext())
        {
            // Every element of getUnmodList() is cast to AccessSpecifier, so the list must hold
            // only that type.
            AccessSpecifier a=(AccessSpecifier)iterator.next();
            CoreNode ownerNode=a.getOwner();
            // The owner is joined by string concatenation, so a null owner appears as "null".
            stdout.println(a.getDevice()+" : "+a.getObject()+" : "+a.toString()+" : "+ownerNode);
        }
        stdout.println(defList.size()+" items");
        return CoreProcess.EXEC_OK;
    }
}
