/*
 * Checks that no two sites in the network tree share a site number, visiting the type-105 children
 * of the network node in one data session. The first site seen with a number is kept, so sites X
 * and Y both numbered 3 give "Site number 3 has been assigned to multiple sites: X and Y".
 */
package com.callazo.green.core.integrity;

import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SiteIntegrityCheck implements IntegrityCheck
{
	public boolean doCheck( IntegrityProgressReporter reporter )
	{
		boolean success = true;
		CoreDataSession session = null;
        Map siteMap = new HashMap();
		try
		{
            session = CoreDataSession.open();
            // If evaluating this path throws CoreExpressionException, the check ends with no error
            // and success still true, which the code treats as there being no network tree.
            CoreNode network = session.getRoot().evalToNode("/trees/network");
			java.util.List sites = network.getChildrenByType((short) 105);
            Iterator it = sites.iterator();
			while(it.hasNext())
			{
				CoreNode site = (CoreNode)it.next();
                Integer siteNum = new Integer(site.getIntAttribute(CoreNode.SITE_NUMBER));
                if(siteMap.containsKey(siteNum))
                {
                    reporter.reportError(ErrorNumber.DATABASE_INTEGRITY_ERROR,
                                                    "Site number "+siteNum+" has been assigned to multiple sites: "+
                                                    ((CoreNode)siteMap.get(siteNum)).toString() + " and "+site.toString(), true);
                    success = false;
                }
                else
                   siteMap.put(siteNum, site);
			}
		}
        catch(CoreExpressionException e)
        {
            //no network tree
        }
		catch(CoreDatabaseException e)
		{
			reporter.reportError(ErrorNumber.UNKNOWN, "Unexpected error: " + e, true);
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
		return "Site Integrity Check" ;
	}
}
