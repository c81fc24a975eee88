/*
 * Implements the link command, which prints entries from the current session's link table. With
 * -list it prints every link; otherwise it looks up one link by numeric id and adds why it changed
 * and, where one is kept, its earlier form. printLink prints each entry on one line as id, type
 * and the from and to ends.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Collection;
import java.util.Iterator;

public class Link extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description =
            "Show information about the link table";
        info.usage =
            "link [<id>|-list]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        // The -list option is checked first, and any other first argument is read as an id
        // instead.
        if (nextStringArgIs("-list"))
        {
            Collection links = currentNode.getSession().linkTable.getAllLinks();
            Iterator it = links.iterator();
            while (it.hasNext())
            {
                LinkTable.LinkData data = (LinkTable.LinkData) it.next();
                printLink(data);
            }
        }
        else
        {
            // A missing or non-numeric id falls back to -1, which is passed to the lookup
            // unchanged.
            int id = nextIntArg(-1);

            LinkTable.LinkData data = currentNode.getSession().linkTable.getLinkForDebug(id);
            if (data == null)
                stdout.println("No link found with id: " + id);
            else
            {
                printLink(data);

                String changes = data.getChangeReasons();
                if (changes != null)
                {
                    stdout.print("CHANGED (" + changes + ")");
                    LinkTable.LinkData olddata = data.getOldData();
                    // This is an identity comparison: when getOldData returns the same object,
                    // there is no separate original to show, so only a line break ends the CHANGED
                    // line.
                    if (olddata != data)
                    {
                        stdout.println(" ORIGINAL LINK:");
                        printLink(olddata);
                    }
                    else
                        stdout.println();
                }
            }
        }

        return CoreProcess.EXEC_OK;
    }

    private void printLink(LinkTable.LinkData data)
    {
        stdout.println(data.getId()+" ("+data.getType()+"): "+data.getFrom()+" -> "+data.getTo());
    }
}
