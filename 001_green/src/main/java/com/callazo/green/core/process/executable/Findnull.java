/*
 * Walks the tree from the current node down and prints the full path of each node whose value is
 * null while it is downloaded, not uploaded and does not allow null, leaving out one node type and
 * one base data type. FindNullWalker tests a node and then walks its children, so every node in
 * the subtree below the start is visited.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

public class Findnull extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();

	static
	{
		info.userType = info.USERTYPE_DEVELOPER;
		info.helpType = info.HELPTYPE_DEVELOPER;
		info.description = "Find all null value fields from current location on down when: Flags=D, Value=null, AllowNull=false";
		info.usage = "findnull";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	private class FindNullWalker extends TreeWalker
	{
		protected void process(CoreNode node) throws Exception
		{
			// A CJException from any test or from the child walk is printed to stderr; that skips
			// the rest of this node's subtree without stopping the walk above it.
			try
			{
				boolean allowsNull = node.getBooleanAttribute(CoreNodeConstants.ALLOWNULL);
				if (node.getIsDownloaded() && !node.getIsUploaded() && node.getValueString() == null 
					&& allowsNull == false && node.getNodeType() != 400 && node.getBaseDataType() != 0)
				{
					stdout.println("Found invalid null: " + node.getFullPath());
				}
				//recurse
				walkChildrenList(node.getChildren());
			}
			catch (CJException ex)
			{
				stderr.println(ex.toString());
			}
		}
	}

	public int builtinMain()
	{
		TreeWalker walker = new FindNullWalker();
		try
		{
			// A TreeWalkerException is printed, yet the done message and EXEC_OK still follow.
			walker.start(getCurrentNode());
		}
		catch (TreeWalkerException ex)
		{
			stderr.println(ex.toString());
		}
		stdout.println("Done finding all invalid null values.");
		return CoreProcess.EXEC_OK;
	}
}
