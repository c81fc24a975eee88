/*
 * Finds bad entries under the download tasks base and the failures base, prints each one and
 * deletes it, all in a data session of its own. builtinMain opens that session, and scanList
 * prints and deletes the entries of each list. The session is committed only when at least one
 * entry was found, and the finally block closes it on every path.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

public class Fixdownload extends CoreBuiltinBase
{

    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_COMMON;
        info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
        info.description = "Attempts to fix any problems with the download list.";
        info.usage = "fixnulls";
    }

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        CoreDataSession session = null;
        CoreNode current = getCurrentNode();
        try
        {
            // The work runs in a separate session opened from the current node's session.
            session = CoreDataSession.open(current.getSession());
            List badTasks = DownloadServiceUtility.findBadTasks(DownloadServiceUtility.getTasksBase(session));
            List badFailures = DownloadServiceUtility.findBadTasks(DownloadServiceUtility.getFailuresBase(session));
            scanList(badTasks);
            scanList(badFailures);
            // count sums both lists; for example, 2 bad tasks and 1 bad failure give 3 and lead to
            // a commit.
            int count = badTasks.size() + badFailures.size();
            if (count == 0)
                stdout.println("No problems found");
            else
            {
                stdout.println("*** " + count + " Problem(s) Found - please send output to technical support ***");
                session.commit();
            }
        }
        catch (Exception ex)
        {
            stderr.println(ex.toString());
            return CoreProcess.EXEC_ERROR;
        }
        finally
        {
            if (session != null)
                session.close();
        }
        return CoreProcess.EXEC_OK;
    }

    /**
     * Prints each entry's name, its TASK and TARGET attributes and its verbose form, then deletes
     * it; a failed delete stops the scan at that entry with a CoreDatabaseException.
     */
    private void scanList(List badTasks) throws CoreDatabaseException
    {
        for (Iterator iterator = badTasks.iterator(); iterator.hasNext();)
        {
            CoreNode badItem = (CoreNode) iterator.next();
            stdout.println(badItem.getReferenceName() + " TASK=" + badItem.getAttribute(CoreNode.TASK) + " TARGET=" + badItem.getAttribute(CoreNode.TARGET));
            stdout.println("    [ " + badItem.toStringVerbose() + " ] ");
            stdout.println();
            badItem.delete();
        }
    }

}
