/*
 * Checks that every member reference in each schedule group resolves to a node in the database. It
 * opens one data session, takes the type-31 children of the schedule-groups node, and tests each
 * child of a group's members node. A target that cannot be found is reported and fails the check
 * without stopping it, while any other database error ends the check.
 */
package com.callazo.green.core.integrity;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Iterator;

public class ScheduleGroupIntegrityCheck implements IntegrityCheck
{
	public boolean doCheck( IntegrityProgressReporter reporter )
	{
		boolean success = true;
		CoreDataSession session = null;

        try
		{
			session = CoreDataSession.open();
			CoreNode node = session.getExpectedNode("/trees/groups/schedulegroups");
			java.util.List groups = node.getChildrenByType((short) 31);
			Iterator it = groups.iterator();
			while(it.hasNext())
			{
				CoreNode group = (CoreNode)it.next();
                java.util.List members = group.getChild(RefName.SCHED_GROUP_MEMBERS).getChildren();
                Iterator iter = members.iterator();
                while(iter.hasNext())
                {
                    CoreNode refNode = (CoreNode)iter.next();
                    try
                    {
                        // The resolved node is unused; only a CoreNotFoundException matters.
                        refNode.getCoreNodeAttribute(CoreNode.TARGET);
                    }
                    catch(CoreNotFoundException e)
                    {
                        // The raw TARGET attribute text is printed, since the node it names cannot
                        // be resolved.
                        reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                                        "Schedule group member "+refNode.getAttribute(CoreNode.TARGET)+
                                                        " doesn't exist in database.", true);
                        success = false;
                    }
                }
            }
		}
		catch(CoreDatabaseException ex)
		{
			reporter.reportError(ErrorNumber.UNKNOWN, "Unexpected error: " + ex, true);
			success = false;
		}
		finally
		{
            if(session != null)
               session.close();
		}
		return success;
	}

	public String toString()
	{
		return "Schedule Groups Integrity Check" ;
	}
}
