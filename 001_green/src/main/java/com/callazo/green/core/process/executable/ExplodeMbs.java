/*
 * Copies the data of every child of the current node with type code 28 into /tmp. For each such
 * child that has a "data" child, the single node under "data" is cloned beneath the /tmp node,
 * named after the child's reference name. Children without "data" are skipped. A
 * CoreNotFoundException for one child is reported on stderr, and the loop moves on to the next.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.Iterator;
import java.util.List;

/* $categories: dev*/
public class ExplodeMbs extends CoreBuiltinBase
{
    /**
     * Core process info.
     */
    public static final CoreProcInfo info=new CoreProcInfo();
    static
    {
        
        info.userType=CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType=CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv=PrivilegeSet.FUNC_MANUAL_CMD_UNRESTRICTED;
        info.description="Explodes all microblocks under current location into /tmp";
        info.usage="explodembs";
    }
    
    
    /**
     * Gets process info.
     * @return CoreProcInfo
     */
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }
    
    /**
     * Clones the data of each microblock child of the current node into /tmp.
     */
    public int builtinMain()
    {

		CoreDataSession     s = getCurrentNode().getSession();
		CoreNode      tmpNode = s.getExpectedNode("/tmp");
		List             blkdList = getCurrentNode().getChildrenByType((short) 28);
		Iterator     iterator = blkdList.iterator();
        
        while ( iterator.hasNext() )
        {
            CoreNode    blkd = (CoreNode) iterator.next();
            
            if ( blkd.hasChild("data") )
            {
            	try
            	{
            		// The local named info shadows the static CoreProcInfo field inside this
            		// block. It is the one child under "data", and its clone in /tmp is named
            		// after the block's reference name.
            		CoreNode info = blkd.getExpectedChild("data").getOnlyChild();
			        info.clone(tmpNode, blkd.getReferenceName());
            	}
            	catch ( CoreNotFoundException enf )
            	{
            		stderr.println("Cannot clone "+blkd+": "+enf.getMessage());
            	}
            }
        }
        return CoreProcess.EXEC_OK;
    }   
}
