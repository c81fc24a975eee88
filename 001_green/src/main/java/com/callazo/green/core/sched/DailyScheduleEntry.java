/*
 * Models one day of a schedule as an ordered list of Transition objects, each holding a
 * minute-of-day, the value that starts then and the value in force just before it. An entry is
 * built empty, from a category's default value, or from time-value nodes. applySchedules builds a
 * day by merging a list of schedule nodes in turn through mergeSchedule, which walks two
 * transition lists in time order and combines them with getUseValue. replaceNulls then fills gaps
 * with a default, and compressDuplicates drops transitions that repeat the previous value.
 * getTransitionForTime and mergeSchedule expect the transitions in ascending time order.
 */
package com.callazo.green.core.sched;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.data.CoreTimeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

//TODO: Need double-sided relationship between DailyScheduleEntry and ScheduleCategory?????

public class DailyScheduleEntry
{
	private static final CJTrace trace = new CJTrace(DailyScheduleEntry.class);

	/**
	 * Transitions in ascending minute order; each prevValue is expected to match the value of the
	 * transition before it.
	 */
	private ArrayList tvSet;	// list of Transition
	private CJDateContent effectiveDate = null;
	private ScheduleCategory cat = null;
	
	public DailyScheduleEntry()
	{
		tvSet = new ArrayList();
	}
	
	/**
	 * Starts the day with one transition at minute 0 holding the category's default; if the
	 * category has no default, the list stays empty but the category is still kept.
	 */
	public DailyScheduleEntry(ScheduleCategory cat)
	{
		this.cat = cat;
		tvSet = new ArrayList(1);
		CoreNode defaultValueNode;
		try
		{
			defaultValueNode = cat.getDefaultValueNode();
			tvSet.add(new Transition(0, defaultValueNode, null));		// start of day, default value
		}
		catch (CoreNotFoundException e)
		{
			return;
		}
	}
	
	/**
	 * A node with no DEFINITION attribute yields a null value, an explicit clear from that time. A
	 * node that fails is logged and skipped, and lastValue is not advanced, so the next good node
	 * chains to the last good value.
	 */
	public DailyScheduleEntry(List timeNodes)		// takes content of daily entry (time-value nodes)
	{
		tvSet = new ArrayList();
		CoreNode lastValue = null;
		
		Iterator e = timeNodes.iterator();
		while(e.hasNext())
		{
			CoreTimeNode tNode = (CoreTimeNode)e.next();
			try
			{
				CoreNode valNode = null;
				if (tNode.hasAttribute(CoreNode.DEFINITION))
				{
					valNode = tNode.getCoreNodeAttribute(CoreNode.DEFINITION);
				}
				CJTimeContent tc = tNode.getValue();
				// Times become minutes after midnight, so 07:30 gives 450.
				tvSet.add(new Transition(tc.hour * 60 + tc.minute, valNode, lastValue));
				lastValue = valNode;
			}
			catch (CJDataValueException ex)
			{
				tNode.getSession().logError(ErrorNumber.UNKNOWN, new StringBuilder().append("Invalid time for node ").append(tNode.getFullPath()).append(": ").append(ex).toString());
			}
			catch (CoreNotFoundException ex2)
			{
				tNode.getSession().logError(ErrorNumber.UNKNOWN, new StringBuilder().append("Invalid value definition for node ").append(tNode.getFullPath()).append(": ").append(ex2).toString());
			}

		}
	}

	/**
	 * Compares element by element with Transition.equals, so order matters as well as content.
	 */
	boolean assertContentsEqual(List testList)
	{
		if (testList.size() != tvSet.size())
			return false;

		for (int i=0; i<tvSet.size(); i++)
		{
			Transition t1 = (Transition)tvSet.get(i);
			Transition t2 = (Transition)testList.get(i);
			if (!t1.equals(t2))
				return false;
		}

		return true;
	}
	
	/**
	 * Returns the live list, so callers that change it change this entry.
	 */
	public List getTransitions()
	{
		return tvSet;
	}
	
	/**
	 * Copies into the existing list rather than keeping the caller's list.
	 */
	public void setTransitions(List transitions)
	{
		tvSet.clear();
		tvSet.addAll(transitions);
	}
	
	/**
	 * Returns the last transition at or before the given time, or null if the list is empty or
	 * starts later. With transitions at 0, 480 and 1020, 09:00 (540) returns the one at 480.
	 */
	public Transition getTransitionForTime(CJTimeContent tc)
	{
		int testTime = tc.hour * 60 + tc.minute;
		Transition lastT = null;
		for (Object o: tvSet)
		{
			Transition t = (Transition)o;
			if (t.getTime() > testTime)
				break;
			lastT = t;
		}
		return lastT;
	}
	
	/**
	 * A day is partial if any transition clears its value, or if any transition after minute 0 has
	 * nothing in force before it.
	 */
	public boolean isPartialDay()
	{
		ListIterator l = tvSet.listIterator();
		while(l.hasNext())
		{
			Transition tv = (Transition)l.next();
			CoreNode valueNode = tv.getValue();
			if (valueNode == null)		// explicit null to clear this time
				return true;
			if (tv.getPrevValue() == null && tv.getTime() != 0)		// prev cell cleared or wasn't assigned
				return true;
		}
		return false;
	}
	
	/**
	 * Substitutes useValue for null values and rebuilds every prevValue from the new sequence. It
	 * does nothing on a full day, and merges equal neighbours afterwards.
	 */
	public void replaceNulls(CoreNode useValue)	// where a node is null or without a prev, replace with useValue
	{
		CoreNode prevVal = null;
		if (isPartialDay())
		{
			for (int i=0; i<tvSet.size(); i++)
			{
				Transition t = (Transition)tvSet.get(i);
				if (t.getValue() == null)
				{
					t = new Transition(t.getTime(), useValue, prevVal);
					tvSet.set(i, t);
				}
				else if (t.getPrevValue() == null)
				{
					t = new Transition(t.getTime(), t.getValue(), prevVal);
					tvSet.set(i, t);
				}
				prevVal = t.getValue();
			}
			compressDuplicates();
		}
	}
	
	/**
	 * The category comes from the first schedule. Schedules are merged in list order, so later
	 * ones override earlier ones, except weekly schedules, which combine by maximum. A non-null
	 * default fills any remaining gaps.
	 */
	public static DailyScheduleEntry applySchedules(List/*<CoreScheduleNode>*/ schedules, CoreNode defaultVal, CJDateContent date)
	{
		DailyScheduleEntry resultant = new DailyScheduleEntry();
		if (!schedules.isEmpty())
		{
			CoreScheduleNode sched = (CoreScheduleNode)schedules.get(0);
			resultant.cat = determineScheduleCategory(sched);
		}
		
		resultant.effectiveDate = date;
		int size = schedules.size();
		for (int i=0; i<size; i++)
		{
			CoreScheduleNode sn = (CoreScheduleNode)schedules.get(i);
			DailyScheduleEntry ds = new DailyScheduleEntry();
			ds.setTransitions(sn.getEffectiveTransitions(date));
			boolean doThisByMax = sn instanceof CoreScheduleWeeklyNode;
			resultant.mergeSchedule(ds, doThisByMax);
		}
		
		if (defaultVal != null)
			resultant.replaceNulls(defaultVal);

		return resultant;
	}

	/**
	 * Yields null, after tracing the error, when the schedule has no usable category definition.
	 */
	private static ScheduleCategory determineScheduleCategory(CoreScheduleNode sched)
	{
		ScheduleCategory cat = null;
		try
		{
			CoreNode catDef = sched.getCoreNodeAttribute(CoreNode.DEFINITION);
			cat = new ScheduleCategory(catDef);
		}
		catch (CJException e)
		{
			trace.error("Schedule doesn't have category", e);
		}
		
		return cat;
	}

	public CJDateContent getEffectiveDate()
	{
		return effectiveDate;
	}
	
	public ScheduleCategory getScheduleCategory()
	{
		return cat;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		ListIterator l = tvSet.listIterator();
		while(l.hasNext())
		{
			Transition tv = (Transition)l.next();
			CoreNode valueNode = tv.getValue();
			
			int hour = tv.getTime() / 60;
			int min = tv.getTime() % 60;

			buf.append(hour);
			buf.append(':');
			buf.append(min);
			buf.append('=');

			buf.append(valueNode == null ? "null" : valueNode.getValueString());
			buf.append('(');
			buf.append(valueNode == null ? "" : valueNode.getDisplayName());
			buf.append(')');
			buf.append(' ');
		}
		return buf.toString();
	}
	
	/**
	 * Appends without sorting, chaining prevValue to the current last transition, so callers must
	 * add transitions in time order.
	 */
	public void addTransition(Transition tv)
	{
		if (tvSet.isEmpty())
		{
			tv.setPrevValue(null);
		}
		else
		{
			tv.setPrevValue(((Transition)tvSet.get(tvSet.size() - 1)).getValue());
		}
		tvSet.add(tv);
	}
	
	/**
	 * Equality is by reference, so two distinct nodes with the same content both stay. The later
	 * of two equal neighbours is removed, keeping the earlier start time.
	 */
	private void compressDuplicates()
	{
		int size = tvSet.size();
		for (int i=0; i<size-1; i++)
		{
			Transition currItem = (Transition)tvSet.get(i);
			Transition nextItem = (Transition)tvSet.get(i+1);
			
			if (currItem.getValue() == nextItem.getValue())		//same reference, or both null
			{
				tvSet.remove(i+1);
				size--;
				// Stepping back re-checks the same item against its new neighbour, so a run of
				// three equal values collapses to one.
				i--;		// compare the same item with its new neighbour
			}
		}
	}

	/**
	 * An empty incoming day changes nothing. A full incoming day in override mode, or any day when
	 * this one is empty, replaces the list with a shallow copy of the incoming list.
	 */
	protected void mergeSchedule(DailyScheduleEntry ds, boolean byMax)
	{
		if ((ds.tvSet.size()) == 0)
			return;
		
		if ((tvSet.size()) == 0 || (byMax == false && ds.isPartialDay() == false)) //this is entire day
		{
			tvSet = (ArrayList)ds.tvSet.clone();
			return;
		}
		
		//merge sched into existing member list
		ArrayList mergSet = ds.tvSet;
		ArrayList outputSet = new ArrayList();

		int sizeThis = tvSet.size();
		int sizeMerg = mergSet.size();
		
		int mergPos = 0;
		int thisPos = 0;
		Transition thisItem = (Transition)tvSet.get(0);
		Transition mergItem = (Transition)ds.tvSet.get(0);
		CoreNode prevValue = null;
		CoreNode useValue = null;
		CoreNode thisVal = null;
		CoreNode mergVal = null;
		// Two-pointer merge. Each step emits the earlier transition. For the side that has no
		// transition at that time, the value in force is taken from its next transition's
		// prevValue. Equal times consume both sides. Example in override mode: this [0→A, 1020→B]
		// with incoming [480→X] gives A at 0, X at 480, then at 1020 X still wins over B, which
		// compression drops.
		while (mergItem != null || thisItem != null)
		{
			// This side is exhausted; thisVal still holds the last value seen from it.
			if (thisItem == null)
			{
				mergVal = mergItem.getValue();
				useValue = getUseValue(byMax, thisVal, mergVal);
				outputSet.add(new Transition(mergItem.getTime(), useValue, prevValue));
				mergItem = null;
			}
			else if (mergItem == null)
			{
				thisVal = thisItem.getValue();
				useValue = getUseValue(byMax, thisVal, mergVal);
				outputSet.add(new Transition(thisItem.getTime(), useValue, prevValue));
				thisItem = null;
			}
			else if (mergItem.getTime() > thisItem.getTime())
			{
				thisVal = thisItem.getValue();
				mergVal = mergItem.getPrevValue();
				useValue = getUseValue(byMax, thisVal, mergVal);
				outputSet.add(new Transition(thisItem.getTime(), useValue, prevValue));
				thisItem = null;
			}
			else if (mergItem.getTime() == thisItem.getTime())
			{
				thisVal = thisItem.getValue();
				mergVal = mergItem.getValue();
				useValue = getUseValue(byMax, thisVal, mergVal);
				outputSet.add(new Transition(thisItem.getTime(), useValue, prevValue));
				thisItem = null;
				mergItem = null;
			}
			else 
			{
				thisVal = thisItem.getPrevValue();
				mergVal = mergItem.getValue();
				useValue = getUseValue(byMax, thisVal, mergVal);
				outputSet.add(new Transition(mergItem.getTime(), useValue, prevValue));
				mergItem = null;
			}

			if (mergItem == null)
			{
				mergPos++;
				if (mergPos < sizeMerg)
					mergItem = (Transition)mergSet.get(mergPos);
			}
				
			if (thisItem == null)
			{
				thisPos++;
				if (thisPos < sizeThis)
					thisItem = (Transition)tvSet.get(thisPos);
			}
			
			// Each emitted transition's prevValue is the value emitted just before it.
			prevValue = useValue;
		}
		
		this.tvSet = outputSet;
		compressDuplicates();
	}
	
	/**
	 * In override mode the second value wins unless it is null. In max mode a null loses.
	 * Otherwise equal value strings keep the first; for booleans true wins; for enumerations the
	 * larger number wins, ties keeping the first; other types compare by value string; mismatched
	 * types compare by type code; any error keeps the first.
	 */
	private CoreNode getUseValue(boolean byMax, CoreNode first, CoreNode second)
	{
		CoreNode useValue = null;
		if (!byMax)
		{
			useValue = (second == null) ? first : second;
		}
		else if (first == null)
		{
			useValue = second;
		}
		else if (second == null)
		{
			useValue = first;
		}
		else		//if both non-null; compare content
		{
			try
			{
				if (first.getValueString().equals(second.getValueString()))
				{
					useValue = first;
				}
				else
				{
					if (first.getNodeType() == second.getNodeType())
					{
						if (first.getNodeType() == 401)		// boolean node
						{
							useValue = ((CoreBooleanNode)first).getValue() ? first : second;
						}
						else if (first.getNodeType() == 409)		// enumerated node
						{
							int aEnum = ((CoreEnumeratedNode)first).getValue();
							int bEnum = ((CoreEnumeratedNode)second).getValue();
							useValue = (aEnum - bEnum >= 0) ? first : second;
						}
						else
						{
							if (trace.general)
								trace.error("Transition.compareTo not right: unexpected node type. " + first + " vs. " + second);
							useValue = (first.getValueString().compareTo(second.getValueString()) >= 0) ? first : second;
						}
					}
					else
					{
						if (trace.general)
							trace.error("Transition.compareTo failed: values differ by node type. " + first + " vs. " + second);
		
						useValue = (first.getNodeType() - second.getNodeType() >= 0) ? first : second;
					}
				}
			}
			catch (CJException ex)
			{
				if (trace.general)
					trace.error("Transition.compareTo failed:", ex);

				useValue = first;
			}
		}
		return useValue;
	}
}
