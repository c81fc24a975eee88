/*
 * Finds a queued request by record ID, scanning the contents under the queue's own lock. It
 * returns the first request whose args record has that ID, or null if none does.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.service.CJServiceRequestQ;

import java.util.Iterator;

public class RAServiceRequestQ extends CJServiceRequestQ
{
	public RAServiceRequest findByID(long lRecordID)
	{
		synchronized (contents)
		{
			Iterator it = contents.iterator();
			while (it.hasNext())
			{
				RAServiceRequest request = (RAServiceRequest)it.next();
				if (request != null)
				{
					CoreRARecord record = (CoreRARecord)request.getArgs();
					if (record != null && record.getRecordID() == lRecordID)
					{
						return request;
					}
				}
			}
		}
		return null;
	}
}
