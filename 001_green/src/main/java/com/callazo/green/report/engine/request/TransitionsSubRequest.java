/*
 * Writes a schedule node's transitions as "list-item" records inside a deferred "transitions"
 * list, each with a state, a start time and a stop time of day. For node type 50 only the first
 * transition's state is written, with no times. For other types, consecutive transition nodes are
 * paired so that each non-null transition runs until the next node, and the last non-null one is
 * given a stop time of 00:00. The three fields are shared state, set just before each
 * testAndOutput call.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;
import com.callazo.green.report.engine.TimeOfDayField;

import java.util.Iterator;
import java.util.List;

class TransitionsSubRequest extends SubRequest
{
	/**
	 * Kept as members because doOutput pushes their values in directly before each item.
	 */
	private Field stateField;
	private TimeOfDayField startTimeField;
	private TimeOfDayField stopTimeField;

	public TransitionsSubRequest(Request parent)
	{
		super(parent);
		stateField = createField("state", STRING, EvaluationCost.LOW, null, null);
		startTimeField = (TimeOfDayField) createField("start-time", TIMEOFDAY, EvaluationCost.LOW, null, null);
		stopTimeField = (TimeOfDayField) createField("stop-time", TIMEOFDAY, EvaluationCost.LOW, null, null);
	}

	public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
	{
		CoreScheduleNode schedule = (CoreScheduleNode) targetObject;
		List transitions = schedule.getTransitionNodes();
		// A null list writes nothing; for a type other than 50, an empty list writes the wrapper
		// with no items.
		if (transitions != null)
		{
			Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "transitions");

			Iterator iter = transitions.iterator();
			if (schedule.getNodeType() == 50)
			{
				// Only the first transition is read, and the times are cleared so they do not
				// carry over from an earlier item.
				CoreTimeNode nextNode = (CoreTimeNode) iter.next();
				stateField.setValue(nextNode.getTransitionType());
				startTimeField.setValue(null);
				stopTimeField.setValue(null);
				testAndOutput(context, "list-item", location, schedule);
			}
			else if (iter.hasNext())
			{
				CoreTimeNode startNode = (CoreTimeNode) iter.next();
				CoreTimeNode stopNode = null;
				// For example, transitions at 08:00 on, 12:00 null and 13:00 off give on
				// 08:00–12:00, skip the null pair, and leave off at 13:00 for the open-ended step
				// below.
				while (iter.hasNext())
				{
					stopNode = (CoreTimeNode) iter.next();
					if (!startNode.isNullTransition())
					{
						stateField.setValue(startNode.getTransitionType());
						startTimeField.setValue(startNode.getValue());
						stopTimeField.setValue(stopNode.getValue());
						testAndOutput(context, "list-item", location, schedule);
					}

					// Every node becomes the start of the next pair, so a null transition still
					// ends the interval before it.
					startNode = stopNode;
				}

				// Handle an open-ended transition
				if (!startNode.isNullTransition())
				{
					stateField.setValue(startNode.getTransitionType());
					startTimeField.setValue(startNode.getValue());
					// The last interval has no following node, so its stop time is built with all
					// four time parts set to zero.
					stopTimeField.setValue(new CJTimeContent(0, 0, 0, 0));
					testAndOutput(context, "list-item", location, schedule);
				}
			}
			// Closes the "transitions" wrapper after all items have been written.
			context.endDeferredItem(deferred);
		}
	}

	protected Class getTargetObjectClass()
	{
		return CoreNode.class;
	}
}
