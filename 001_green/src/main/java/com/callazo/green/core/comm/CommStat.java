/*
 * Prints to standard output the statistics of every connection known to ConnectionManager.
 * Statistic groups from all connections are collected first. Then each group's name is printed,
 * followed by one line per accumulator giving its label and its raw, per-minute and per-hour
 * values separated by colons.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.IStatAccumulator;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommStat {

	public static void view()
	{
		List/*<IStatGroup>*/ stats = new ArrayList();
		// All groups are gathered before any printing, so the output lists groups in connection
		// order.
		for(Iterator iter1 = ConnectionManager.getConnectionsIterator();iter1.hasNext();)
		{
			Connection conn = (Connection)iter1.next();
			java.util.List/*<IStatGroup>*/ groups = conn.getStatistics();
			stats.addAll(groups);
		}

		for(Iterator iter=stats.iterator();iter.hasNext();)
		{
			IStatGroup group = (IStatGroup)iter.next();
			System.out.println("Statistics for " + group.getName());
			List/*<IStatAccumulator>*/ statValues = group.getAccumulators(true);
			IStatAccumulator acc;
			CJObservableValue rawvalue;
			CJObservableValue minvalue;
			CJObservableValue hrvalue;

			for(int i=0;i<statValues.size();i++)											   
			{
				acc = (IStatAccumulator)statValues.get(i);
				rawvalue = acc.getRawValue();
				minvalue = acc.getMinuteValue();
				hrvalue = acc.getHourValue();
				// Each line reads label=raw : minute : hour, using the values of the three
				// observable values fetched just above.
				System.out.println(acc.getLabel() + "=" + rawvalue.getValue() + 
						" : " + minvalue.getValue() + " : " + hrvalue.getValue());
			}
		}
	}
}
