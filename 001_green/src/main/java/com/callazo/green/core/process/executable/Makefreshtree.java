/*
 * Implements makefreshtree, which walks the current node and everything below it, making each node
 * fresh with the default options. MakeFreshWalker handles one node at a time, refreshing the node
 * before walking its children, so each parent is refreshed before its subtree. The first
 * CJException stops the walk, and its message is printed along with an EXEC_ERROR result.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Makefreshtree extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description =
            "Makes current node and those below it fresh.";
        info.usage =
            "makefreshtree          : Makes current node and those below it fresh.\r\n";
    }

    public final static CoreProcInfo getProcInfo() { return info; }

    public static class MakeFreshWalker extends TreeWalker
    {
        public void start(CoreNode node) throws TreeWalkerException
        {
            super.start(node);
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
			try
			{
	            node.makeFresh(MakeFreshConstants.DEFAULT);
				// The walk descends into the children only after the node itself was refreshed
				// without an exception.
				walkChildrenList(node.getChildren());
			}
			catch (CJException e)
			{
				// The exception is wrapped because process may throw only TreeWalkerException;
				// builtinMain prints its message.
				throw new TreeWalkerException(e);
			}
        }
    }

    public int builtinMain()
    {
		try
		{
			MakeFreshWalker mfw = new MakeFreshWalker();

			mfw.start(getCurrentNode());
			return CoreProcess.EXEC_OK;
		}
		catch (TreeWalkerException e)
		{
			stdout.println("Error: " + e.getMessage());
			return CoreProcess.EXEC_ERROR;
		}
    }
}
