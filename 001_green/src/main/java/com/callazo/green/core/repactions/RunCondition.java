/*
 * Holds the conditions under which an alarm action runs: the alarm transition that triggers it, a
 * delay and what that delay waits on, and an optional schedule group with the occupancy state it
 * requires. A condition is built from integer codes in a notification node's children, or from the
 * default node read in a fresh data session. It is stored in the database as '|'-separated
 * name=value pairs whose values are enum constant names.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.StringTokenizer;

public class RunCondition
{
	private static final String NULL = "NULL";

	public enum AlarmType {
		ALWAYS,
		ON_ALARM,
		ON_RETURN_TO_NORMAL;

		/**
		 * Each code mapper throws IllegalStateException on an unknown code, so a bad integer stops
		 * construction instead of yielding null.
		 */
		static AlarmType getAlarmType(int type)
		{
			switch(type)
			{
				case 0:
					return ALWAYS;
				case 1:
					return ON_ALARM;
				case 2:
					return ON_RETURN_TO_NORMAL;
				default:
					throw new IllegalStateException("Illegal Alarm Type: " + type);
			}
		}
	}

	public enum DelayType {
		NOT_RETURNED_TO_NORMAL,
		NOT_ACKNOWLEDGED;

		static DelayType getDelayType(int type)
		{
			switch(type)
			{
				case 0:
					return NOT_RETURNED_TO_NORMAL;
				case 1:
					return NOT_ACKNOWLEDGED;
				default:
					throw new IllegalStateException("Illegal Delay Type: " + type);
			}
		}
	}

	public enum ScheduleState {
		OCCUPIED,
		UNOCCUPIED;

		/**
		 * These codes do not follow declaration order: 0 maps to UNOCCUPIED and 1 to OCCUPIED, so
		 * ordinal() cannot turn a state back into its code.
		 */
		static ScheduleState getScheduleState(int type)
		{
			switch(type)
			{
				case 0:
					return UNOCCUPIED;
				case 1:
					return OCCUPIED;
				default:
					throw new IllegalStateException("Illegal Schedule State: " + type);
			}
		}
	}

	private AlarmType alarmType;
	private int delayTime;
	private DelayType delayType;
	private String scheduleGroup;
	private ScheduleState scheduleState;

	/**
	 * Used only by fromDbString, which fills fields from tokens; a field whose token is absent
	 * stays null, or 0 for delayTime.
	 */
	private RunCondition() {}

	public RunCondition(int aType, int dTime, int dType, String sGroup, int sState)
	{
		this.alarmType = AlarmType.getAlarmType(aType);
		this.delayTime = dTime;
		this.delayType = DelayType.getDelayType(dType);
		this.scheduleGroup = sGroup;
		this.scheduleState = ScheduleState.getScheduleState(sState);
	}


	/**
	 * Reads four integer children plus the optional schedule_group target's reference name. A
	 * schedule_group without a TARGET attribute counts as absent, and any other missing child
	 * becomes an IllegalArgumentException naming the node's path.
	 */
	public static RunCondition createAlarmActionRunCondition(CoreNode notificationNode)
	{
		try
		{
			int aType = notificationNode.getChild("alarm_type").getIntAttribute(CoreNode.VALUE);
			int dTime = notificationNode.getChild("delay_time").getIntAttribute(CoreNode.VALUE);
			int dType = notificationNode.getChild("delay_type").getIntAttribute(CoreNode.VALUE);

			String sGroup = null;
			CoreNode scheduleGroup = null;
			try
			{
				scheduleGroup = notificationNode.getChild("schedule_group");
			}
			catch (CoreNotFoundException missing)
			{
				// schedule_group is optional; leave sGroup null.
			}
			if(scheduleGroup != null && scheduleGroup.hasAttribute(CoreNode.TARGET))
			{
				sGroup = scheduleGroup.getCoreNodeAttribute(CoreNode.TARGET).getReferenceName();
			}
			int sState = notificationNode.getChild("schedule_state").getIntAttribute(CoreNode.VALUE);
			return new RunCondition(aType, dTime, dType, sGroup, sState);
		}
		catch (CoreNotFoundException e)
		{
			throw new IllegalArgumentException("Unexpected data structure for the notification node (" +
													   notificationNode.getDisplayPath() + ")");
		}
	}

	/**
	 * Opens a short-lived session only to read the default criteria node; the finally block closes
	 * it on success or failure, and data-layer CJExceptions are rethrown unchecked.
	 */
	public static RunCondition getDefaultRunCondition()
	{
		CoreDataSession tmpSession = null;
		try
		{
			tmpSession = CoreDataSession.open();
			CoreNode defaultExecCriteria = tmpSession.getRoot().evalToNode("/defs/core/exec_criteria");
			return createAlarmActionRunCondition(defaultExecCriteria);
		}
		catch (CJException e)
		{
			throw new CJRuntimeException("Unable to get alarm action default exec criteria node: ", e);
		}
		finally
		{
			if(tmpSession != null) tmpSession.close();
		}
	}

	/**
	 * For example, codes 1, 30, 0, no group and 1 give
	 * "alarm_type=ON_ALARM|delay_time=30|delay_type=NOT_RETURNED_TO_NORMAL|schedule_group=NULL|schedule_state=OCCUPIED".
	 */
	public String toDbString()
	{
		final char delimiter = '|';
		StringBuffer buff = new StringBuffer();
		buff.append("alarm_type=").append(alarmType);
		buff.append(delimiter);
		buff.append("delay_time=").append(delayTime);
		buff.append(delimiter);
		buff.append("delay_type=").append(delayType);
		buff.append(delimiter);
		buff.append("schedule_group=").append(scheduleGroup == null ? NULL : scheduleGroup);
		buff.append(delimiter);
		buff.append("schedule_state=").append(scheduleState);
		return buff.toString();
	}

	/**
	 * Splits on '|' and each token at its first '='. Unknown names are skipped, and a token
	 * without '=' throws StringIndexOutOfBoundsException. Enum values must match constant names
	 * exactly, or valueOf throws IllegalArgumentException.
	 */
	public static RunCondition fromDbString(String dbString)
	{
		RunCondition rc = new RunCondition();
		StringTokenizer tokenizer = new StringTokenizer(dbString, "|");
		while(tokenizer.hasMoreTokens())
		{
			String nextTok = tokenizer.nextToken();
			int index = nextTok.indexOf('=');
			String name = nextTok.substring(0, index);
			String value = nextTok.substring(index + 1);

			if(name.equals("alarm_type"))
			{
				rc.alarmType = AlarmType.valueOf(value);
			}
			else if(name.equals("delay_time"))
			{
				rc.delayTime = Integer.parseInt(value);
			}
			else if(name.equals("delay_type"))
			{
				rc.delayType = DelayType.valueOf(value);
			}
			else if(name.equals("schedule_group"))
			{
				// The NULL marker written by toDbString maps back to a null group.
				rc.scheduleGroup = value.equals(NULL) ? null : value;
			}
			else if(name.equals("schedule_state"))
			{
				rc.scheduleState = ScheduleState.valueOf(value);
			}
		}

		return rc;
	}

	public AlarmType getAlarmType()
	{
		return alarmType;
	}

	public int getDelayTime()
	{
		return delayTime;
	}

	public DelayType getDelayType()
	{
		return delayType;
	}

	public String getScheduleGroup()
	{
		return scheduleGroup;
	}

	public ScheduleState getScheduleState()
	{
		return scheduleState;
	}
}
