/*
 * Walks the tree from the current node down and calls InstanceOverride.setNotificationRecipient on
 * each node whose type is 204 or 233, printing every node it updates. builtinMain calls ncsquirt,
 * which builds an anonymous TreeWalker and starts it on the current node. Walk errors are printed
 * on stderr, and the command always returns EXEC_OK.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

/**
 * This class is a builtin which sets all the notification class objects from here and down.
 */
public class updatenc extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(updatenc.class);
    public final static CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.description = "Update notification classes from here down.";
        info.usage = "udpatenc ............. sets notification class 1 with current parameters\r\n";
    }

    /**
     * Method getProcInfo  returns the help information.
     *
     * @return CoreProcInfo
     */
    public
    static
    final
    CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {

        try
        {
            // Errors from the walk itself are handled inside ncsquirt, so this catch only sees
            // exceptions that escape it.
            ncsquirt();
        }
        catch (Exception e)
        {
            if (trace.general) trace.error("Invoke failed.", e);
            stderr.println("Invoke failed: " + e);
        }

        return CoreProcess.EXEC_OK;
    }

    private void ncsquirt()
    {
        TreeWalker walker = new TreeWalker()
        {

            protected void process(CoreNode node)
                    throws Exception
            {
                // node types 204 and 233 are the notification class objects
                if (node.getNodeType() == 204 || node.getNodeType() == 233)
                {
                    InstanceOverride.setNotificationRecipient(node);
                    stdout.println("Notification class set for " + node);
                }
                // Nodes in category 8192 are still processed themselves, but their children are
                // not visited, so the walk does not go below them.
                if (!node.isInCategory(8192))
                    walkChildrenList(node.getChildren());
            }
        };

        try
        {
            walker.start(getCurrentNode());
        }
        catch (Exception ex)
        {
            // Only the message is printed; the nodes updated before the failure keep their new
            // recipient.
            stderr.println(ex.getMessage());
        }

    }

}
