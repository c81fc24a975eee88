/*
 * Models a BACnet schedule object: it holds the object's properties, encodes them for reads,
 * decodes them for writes and restores, and works out the present value from the weekly and
 * exception schedules. Daily schedules and special events both keep time-value pairs in TreeMaps
 * keyed by epoch milliseconds. The shared static helpers encodeTimeValuePairs and
 * decodeTimeValuePairs carry those pairs, so both kinds use one wire format. A flag loaded from
 * the properties ("binary" or anything else) picks enumerated or unsigned encoding for the present
 * value, the schedule default and the encoded pairs. Array properties take an index where 0 means
 * the size, -1 the whole array and n the nth element, counting from 1.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.ISaveRestoreObject;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.objects.structures.BACnetCalendarEntry;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Implements both the protocol-facing object interface and save/restore, so the same property
 * fields are read and written over the network and from stored Properties.
 */
public class ScheduleObject implements BACnetObjectEx, ISaveRestoreObject {
	ObjectHelper oh;
	/**
	 * Stays -1 until the constructor builds it from the schedule object type and the instance
	 * number.
	 */
	private int objid = -1;
	private int instance = -1;
	private String name = "Schedule";			// property 77, required
	private String desc = "Schedule Object";			// property 28, optional

	/**
	 * True encodes values as enumerated (binary schedules), false as unsigned (multi-state);
	 * loadProperties and restoreObject set it from the key "SCH.<instance>.data_type".
	 */
	private boolean dataTypeBoolean = true;

	/**
	 * Null means no value and is sent as a BACnet null; getPresentValue overwrites this field each
	 * time it is read.
	 */
	private Integer present_value = null;		// property 85, required
	
	private String profile_name = "Profile Name";		// property 168, optional
	/**
	 * Null until written; on a read it is encoded with the same null, enumerated or unsigned rules
	 * as the present value.
	 */
	private Integer schedule_default = null;			// property 174, required
	private Boolean out_of_service = false;			// property 81

	private int priority_for_writing = 16;			// property 88, required
	private byte[] status_flags = {0,0,0};			// property 111
	private int reliability = 0;						// property 103, required
	/**
	 * Encoded back to back on reads and replaced as a whole on writes.
	 */
	private List<DeviceObjectPropertyReference> deviceObjectPropRefList = new ArrayList<DeviceObjectPropertyReference>();	// property 54, required
	
	// Property 32, effective period
	private CJDateContent startDate = new CJDateContent(1990,1,1,-1);
	/**
	 * Together with startDate this is the effective period; the schedules are evaluated only while
	 * startDate.isBefore(now) and endDate.isAfter(now) both hold.
	 */
	private CJDateContent endDate = new CJDateContent();

	// property 123
	private List<BACnetDailySchedule> weekly_schedule = new ArrayList<BACnetDailySchedule>(7);
	
	// property 38
	private List<BACnetSpecialEvent> exception_schedule = new ArrayList<BACnetSpecialEvent>();
	
	// friendly description for users
	// property 557
	private List<String> exception_schedule_description = new ArrayList<String>();
	
	/**
	 * Nothing in this class computes this value; it is only encoded on reads and set by a restore.
	 */
	private CJTimeStamp next_transition_time = new CJTimeStamp();
	// property 3813, optional
	
	private int seconds_remaining = 0;  // number of seconds before next present_value change
	// property 3814, optional

	// -------------------------------------------------------------------------

	private String getShortName()
	{
		// Prefix of every stored key, giving keys such as "SCH.3.name" for instance 3.
		return "SCH";
	}

	
	/**
	 * getAllPropids lists these first, followed by the optional ones.
	 */
	private short[] requiredPropidArray = { BACnet.PropertyId.OBJECT_IDENTIFIER, BACnet.PropertyId.OBJECT_NAME, BACnet.PropertyId.OBJECT_TYPE, BACnet.PropertyId.PRESENT_VALUE, BACnet.PropertyId.EFFECTIVE_PERIOD, BACnet.PropertyId.SCHEDULE_DEFAULT, BACnet.PropertyId.LIST_OF_OBJECT_PROPERTY_REFERENCES, BACnet.PropertyId.PRIORITY_FOR_WRITING, BACnet.PropertyId.STATUS_FLAGS, BACnet.PropertyId.RELIABILITY, BACnet.PropertyId.OUT_OF_SERVICE };
	private short[] optionalPropidArray = { BACnet.PropertyId.DESCRIPTION, BACnet.PropertyId.WEEKLY_SCHEDULE, BACnet.PropertyId.EXCEPTION_SCHEDULE, BACnet.PropertyId.PROFILE_NAME, BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION, BACnet.PROPID_NEXT_TRANSITION_TIME, 3814 };
	
	@Override
	public void loadProperties(Properties p)
	{
		// Falls back to the current name, such as "Schedule 3", when the key is absent.
		name = p.getProperty(this.getShortName() + "." + instance + "." + "name", name);
		String dataType = p.getProperty(this.getShortName() + "." + instance + "." + "data_type", "binary");
		
		// Any stored value other than "binary", for example "multi-state", selects unsigned
		// encoding.
		if (dataType == null || dataType.equals("binary"))
			dataTypeBoolean = true;
		else
			dataTypeBoolean = false;
	}

	
	@Override
	public void restoreObject(Properties p)
	{
		// Repeats the loadProperties rule, so a restore sets the value encoding even when
		// loadProperties was not called first.
		String dataType = p.getProperty(this.getShortName() + "." + instance + "." + "data_type", "binary");
		if (dataType == null || dataType.equals("binary"))
			dataTypeBoolean = true;
		else
			dataTypeBoolean = false;
		
		oh.restoreObjectHelper(p);
	}

	
	@Override
	public void saveObject(Properties p)
	{
		// Writes "multi-state" for the unsigned case, which loadProperties and restoreObject read
		// back as false.
		if (dataTypeBoolean)
			p.setProperty(this.getShortName() + "." + instance + "." + "data_type", "binary");
		else
			p.setProperty(this.getShortName() + "." + instance + "." + "data_type", "multi-state");
			
		oh.saveObjectHelper(p);
	}

	
	/**
	 * One exception-schedule entry: its period is either an inline calendar entry (context 0) or a
	 * calendar object reference (context 1). Time-value pairs follow at context 2 and the priority
	 * at context 3.
	 */
	public static class BACnetSpecialEvent 
	{
		int period_type = 0; // 0 if effective date, 1 if calendar reference
		// calendar reference is stored in cal_reference variable.
		int cal_reference = -1; // calendar reference ID for this exception schedule.
		
		BACnetCalendarEntry cal_entry = new BACnetCalendarEntry();  // if effective date, then BACnetCalendarEntry 
		// (e.g. 2012-10-10 to 2012-11-11, or 2012-10-10)
		Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();
		
		/**
		 * Lower numbers win in getPresentValue; 16 is the weakest default.
		 */
		int event_priority = 16;
		
		/**
		 * Choice 0 matches a single date and choice 1 a range, which must satisfy isBefore on its
		 * start and isAfter on its end. Choice 2 is accepted unconditionally and any other choice
		 * is rejected. A calendar reference counts as effective without being looked up.
		 */
		public boolean isEffective(Calendar cal) 
		{
			if (period_type == 0)
			{
				switch(cal_entry.choice)
				{
					case 0: // date			
						if (cal_entry.date.getDate().matchesCalendar(cal))
							return true;
						
						return false;
					
					case 1: // range
						if (cal_entry.range.startDate.getDate().isBefore(cal) && 
							cal_entry.range.endDate.getDate().isAfter(cal))
							return true;
						
						return false;
						
					case 2:
						return true;
					
					default:
						return false;
				}
			}
			
			// calendar references are always treated as effective
			return true;
		}
		
		/**
		 * Writes the period, then the pairs, then the priority; decodeProperty reads the same
		 * order, so the two must change together.
		 */
		public void encodeProperty(ASNBuffer buf, boolean dataTypeBoolean) throws CommException
		{
			if (period_type == 0)
			{			
				buf.encodeOpen(0);
				cal_entry.encodeProperty(buf);
				buf.encodeClose(0);
			}
			else
			{
				buf.encodeObjectId(1, cal_reference);
			}
			
			// encode the time value pairs
			byte[] data2= ScheduleObject.encodeTimeValuePairs(2, timeValuePairs, dataTypeBoolean).getData();
			// The pairs are built in their own buffer and their bytes are copied into this one.
			buf.writeBytes(data2, 0, data2.length);
						
			buf.encodeUnsigned(3, event_priority);
		}


		public void decodeProperty(ASNBuffer buf) throws CommException
		{
			// The next context tag chooses the period kind; if it is neither 0 nor 1, the
			// inconsistent-parameters error is thrown before any pair is read.
			if (buf.isContext(0))
			{
				period_type = 0;
				// A fresh entry ensures no choice or date from an earlier decode survives.
				cal_entry = new BACnetCalendarEntry();
				buf.decodeOpen(0);
				cal_entry.decodeProperty(buf);
				buf.decodeClose(0);
			}
			else
			if (buf.isContext(1))
			{
				period_type = 1;
				cal_reference = buf.decodeObjectId(1);
			}
			else
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS, "");
			
			// Replaces the whole map rather than merging into it.
			timeValuePairs = ScheduleObject.decodeTimeValuePairs(2, buf);
			
			event_priority = buf.decodeUnsigned(3);			
		}
	}

	
	/**
	 * One weekday's pairs, wrapped in a context 0 open and close tag.
	 */
	public static class BACnetDailySchedule
	{
		/**
		 * Pairs decoded together share one date, so the TreeMap's key order is time-of-day order;
		 * getPresentValue relies on it so that the latest passed pair wins.
		 */
		Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();
		
		public void encodeProperty(ASNBuffer buf,  boolean dataTypeBoolean) throws CommException
		{
			byte[] data= ScheduleObject.encodeTimeValuePairs(0, timeValuePairs, dataTypeBoolean).getData();
			buf.writeBytes(data, 0, data.length);			
		}
		
		public void decodeProperty(ASNBuffer buf) throws CommException
		{
			timeValuePairs = ScheduleObject.decodeTimeValuePairs(0, buf);
		}
	}

	
	/**
	 * This class implements the BACnet device object property reference.
	 */
	public static class DeviceObjectPropertyReference 
	{
		/**
		 * A value of -1 marks an absent optional field; decodeProperty resets all four fields to
		 * it.
		 */
		int objid;
		int propid;
		int arrayindex;
		int devid;
		
		public DeviceObjectPropertyReference(int o, int p, int a, int d)
		{
			objid = o;
			propid = p;
			arrayindex = a;
			devid = d;		
		}
		
		/**
		 * The array index (context 2) is written only when it is not -1, and the device (context
		 * 3) only when its instance part is not -1; both are optional.
		 */
		public void encodeProperty(ASNBuffer buf) throws CommException 
		{
			buf.encodeObjectId(0, objid);
			buf.encodeEnumerated(1, propid);
			if (arrayindex != -1)
				buf.encodeUnsigned(2, arrayindex);
			
			if (BACnet.getObjidInstance(devid) != -1)
				buf.encodeObjectId(3, devid);
		}
		
		public void decodeProperty(ASNBuffer buf) throws CommException
		{
			// Resetting first ensures that an absent optional index or device reads as -1 rather
			// than keeping an old value.
			objid = -1;
			propid = -1;
			arrayindex = -1;
			devid = -1;
			
			objid = buf.decodeObjectId(0);
			propid = buf.decodeEnumerated(1);
			if (buf.isContext(2))
				arrayindex = buf.decodeUnsigned(2);
			if (buf.isContext(3))
				devid = buf.decodeObjectId(3);
		}
		
		/**
		 * Produces text such as "<object> with <property>:2 on <device>", leaving out the index
		 * and device parts when they are absent.
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			
			buf.append(BACnet.intToDisplayString(objid) + 
					" with " + BACnetDebug.tsPropid(propid));
			if (arrayindex != -1) buf.append(":" + arrayindex);
			if (BACnet.getObjidInstance(devid) != -1) buf.append(" on " + BACnet.intToDisplayString(devid));
			
			return buf.toString();
		}
	}

	
	/**
	 * Instantiate a new schedule object.
	 * 
	 * @param instance	The instance of this schedule object
	 */
	public ScheduleObject(int instance) 
	{		
		// For instance 5 the default name becomes "Schedule 5".
		this.name += " " + instance;
		this.instance = instance;
		
		objid = BACnet.makeObjid(BACnet.OBJTYPE_SCHEDULE, instance);
		oh = new ObjectHelper(this, this.getShortName(), instance);
		
		// initialize the weekly schedules
		for (int i=0; i < 7; i++)
		{
			// Seven entries, BACnet Monday at position 0 through Sunday at position 6, so every
			// 1-based day index from 1 to 7 maps to a valid position.
			weekly_schedule.add(new BACnetDailySchedule());
		}
	}


	public int getObjid()
	{	
		return objid;
	}


	public String getName()
	{
		return name;
	}


	public short[] getAllPropids() 
	{
		// Required identifiers come first, then optional ones.
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
	}

	
	public short[] getRequiredPropids() 
	{
		return requiredPropidArray;
	}

	
	public short[] getOptionalPropids() 
	{		
		return optionalPropidArray;
	}

	
	/**
	 * Used by restore: a null tag clears the present value, otherwise the flag chooses between an
	 * enumerated and an unsigned decode.
	 */
	private void decodePropertyValue(BACnetPacket p) throws CommException
	{
		ASNBuffer buf = p.getAsnBuffer();
		buf.peekTag();
		if (buf.isTagType((byte)BACnet.DATATYPE_NULL))
		{
			p.decodeNull(-1);
			present_value = null;
			return;
		}
		else
		if (dataTypeBoolean)
		{
			present_value = p.decodeEnumerated(-1);
		}
		else
		{
			present_value = p.decodeUnsigned(-1);
		}
	}

	
	/**
	 * A null value is sent as a BACnet null whatever the flag says.
	 */
	private void encodePropertyValue(BACnetPacket p, Integer value) throws CommException
	{
		if (value == null)
		{
			p.encodeNull(-1);
			return;
		}
		
		if (dataTypeBoolean)
			p.encodeEnumerated(-1, value);
		else
			p.encodeUnsigned(-1, value);
	}

	
	// this is a mapping of java day of week to BACnet day of week.
	// think of it as a lookup table that is indexed by the java
	// day of week value minus one. Ex: bacnetDayOfWeek[0] = Sunday's bacnet value
	int bacnetDayOfWeek[] =  {7, 1,2,3,4,5,6};
	
	/**
	 * Evaluates the schedule at the current moment: the weekly value for today, then the effective
	 * exception events, with a fallback when the result is null. The result is also stored in
	 * present_value, so the next call starts from it.
	 */
	private Integer getPresentValue()
	{
		Calendar now = new GregorianCalendar();
		int dayofweek = now.get(Calendar.DAY_OF_WEEK);
		// Example: Wednesday has DAY_OF_WEEK 4, which maps to bacnetDayOfWeek[3] = 3 and then to
		// weekly_schedule.get(2).
		int bacnetdayofweek = bacnetDayOfWeek[dayofweek-1];

		CJTimeContent time = new CJTimeContent(
				now.get(Calendar.HOUR),
				now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND), 
				now.get(Calendar.MILLISECOND) * 100);

		// Starts from the previously stored value, so if no pair has passed today the old value
		// carries over.
		Integer weekly_present_value = present_value;		
		// Outside the effective period the stored value is returned unchanged.
		if (startDate.isBefore(now) && endDate.isAfter(now))
		{
			// get today's schedule (BACnet days are 1-based)
			BACnetDailySchedule myday = weekly_schedule.get(bacnetdayofweek - 1);
			
			// search today's schedule
			for (Long t : myday.timeValuePairs.keySet())
			{
				// Ascending iteration means the last passed pair wins. Example: with 08:00→1 and
				// 17:00→0, at 12:00 only 08:00 has passed, so the value is 1.
				if (hasPassed(now, t))  // if we have passed this time
				{
					present_value = myday.timeValuePairs.get(t);
					weekly_present_value = present_value;
				}
			}
			
			int best_priority = Integer.MAX_VALUE;
			for (BACnetSpecialEvent sp : exception_schedule)
			{
				// With <= a later event of equal priority replaces an earlier one. Example: after
				// a priority-10 event sets the value, a priority-12 event is skipped and a
				// priority-5 event replaces it.
				if (sp.isEffective(now) && sp.event_priority <= best_priority)
				{
					// cycle through the time value pairs and pick the most recently
					// valid one in the array
					boolean found = false;
					Integer value = null;
					for (Long t : sp.timeValuePairs.keySet())
					{
						if (hasPassed(now, t))
						{
							value = sp.timeValuePairs.get(t);
							found = true;
						}
					}
					// The flag separates "no pair has passed yet", which leaves the value alone,
					// from a passed pair whose value is null, which still overrides.
					if (found)
					{
						present_value = value;
						best_priority = sp.event_priority;
					}
				}
			}
			
			// catch the case where the schedule does not reflect the current time.
			if (present_value == null)
			{
				// A null reached through a null pair reverts to the weekly result.
				present_value = weekly_present_value;
			}
		}

		return present_value;
	}
	
	
	// the time-value pairs hold their times on the day they were written, so only the time of day counts
	private static boolean hasPassed(Calendar now, long t)
	{
		// Puts the time of day from t onto today's date and compares. Example: t stored yesterday
		// at 08:00 becomes today at 08:00, which has passed at 12:00; an equal instant gives false
		// because after is strict.
		Calendar at = new GregorianCalendar();
		at.setTimeInMillis(t);
		// set(year, month, day) leaves the hour, minute, second and millisecond taken from t in
		// place.
		at.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		return now.after(at);
	}
	
	
	/**
	 * Encodes one property per call. After the switch, any index other than -1 on a property
	 * outside the three arrays raises property-is-not-an-array.
	 */
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException 
	{		
		switch (propid)
		{	
			case BACnet.PropertyId.OBJECT_IDENTIFIER:
				p.encodeObjectId(-1, objid);
				break;
				
			case BACnet.PropertyId.OBJECT_NAME:
				p.encodeCharacterString(-1, name, (byte)BACnet.ANSI_X34);
				break;

			case BACnet.PropertyId.OBJECT_TYPE:
				// 17 is the BACnet standard object type number for a schedule.
				p.encodeEnumerated(-1, 17);
				break;

			case BACnet.PropertyId.DESCRIPTION:
				p.encodeCharacterString(-1, desc, (byte)BACnet.ANSI_X34);
				break;
				
			case BACnet.PropertyId.EFFECTIVE_PERIOD:
				// Start date, then end date, the same order the write path decodes them.
				p.encodeDate(-1, startDate.toASN(), 4);
				p.encodeDate(-1, endDate.toASN(), 4);
				break;
				
			// ----------- Property value encoding ---------------------------		
			case BACnet.PropertyId.PRESENT_VALUE:
				// Every read recomputes the value from the schedules at this moment.
				encodePropertyValue(p, getPresentValue());
				break;
				
			case BACnet.PropertyId.WEEKLY_SCHEDULE:
				// Index 0 reports the fixed length of 7, -1 writes all seven days, and 1 to 7
				// writes one day.
				if (index == 0)
					p.encodeUnsigned(-1, 7);
				else
				if (index == -1)
				{
					for (BACnetDailySchedule dls : weekly_schedule)
						dls.encodeProperty((ASNBuffer)p.getBuffer(), dataTypeBoolean);
				}
				else
				if (index > 7)
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
				}
				else
				{
					// BACnet indexes start at 1, so index 1 is list position 0.
					BACnetDailySchedule dls = weekly_schedule.get(index - 1);
					dls.encodeProperty((ASNBuffer)p.getBuffer(), dataTypeBoolean);
				}
					
				break;

			case BACnet.PropertyId.EXCEPTION_SCHEDULE:
				// The length is the current number of events, which writes can change.
				if (index == 0)
					p.encodeUnsigned(-1, exception_schedule.size());
				else
				if (index == -1)
				{
					for (BACnetSpecialEvent se : exception_schedule)
						se.encodeProperty((ASNBuffer)p.getBuffer(), dataTypeBoolean);
				}
				else
				if (index > exception_schedule.size())
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
				}
				else
				{
					BACnetSpecialEvent se = exception_schedule.get(index - 1);
					se.encodeProperty((ASNBuffer)p.getBuffer(), dataTypeBoolean);
				}

				break;

			case BACnet.PropertyId.SCHEDULE_DEFAULT:
				encodePropertyValue(p, schedule_default);
				break;				

			case BACnet.PropertyId.LIST_OF_OBJECT_PROPERTY_REFERENCES:
				// No index handling here: every reference is written in sequence.
				for (DeviceObjectPropertyReference dopr : deviceObjectPropRefList)
					dopr.encodeProperty((ASNBuffer)p.getBuffer());
				break;
				
			case BACnet.PropertyId.PROFILE_NAME:
				p.encodeCharacterString(-1, profile_name, (byte)BACnet.ANSI_X34);
				break;
				
			case BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION:
				if (index == 0)	
				{
					// Same index rules as the exception schedule, applied to the description
					// strings.
					p.encodeUnsigned(-1, exception_schedule_description.size());				
				}
				else
				if (index == -1)
				{
					for (String ex : exception_schedule_description)
					{
						p.encodeCharacterString(-1, ex, (byte)BACnet.ANSI_X34);
					}		
				}
				else
				if (index > exception_schedule_description.size())
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
				}
				else
				{
					p.encodeCharacterString(-1, exception_schedule_description.get(index-1), (byte)BACnet.ANSI_X34);
				}
				
				break;
	
				
			// ----------- Auxiliary properties ---------------------------			
			case BACnet.PropertyId.OUT_OF_SERVICE:
				p.encodeBoolean(-1, out_of_service);
				break;

			case BACnet.PropertyId.PRIORITY_FOR_WRITING:
				p.encodeUnsigned(-1, priority_for_writing);
				break;
				
			case BACnet.PropertyId.STATUS_FLAGS:
				p.encodeBitString(-1, status_flags, 3);
				break;
				
			case BACnet.PropertyId.RELIABILITY:
				p.encodeEnumerated(-1, reliability);
				break;
				
			case BACnet.PROPID_NEXT_TRANSITION_TIME:
				p.encodeDateTime(-1, next_transition_time);
				break;
			
			case 3814: // seconds remaining
				p.encodeUnsigned(-1, seconds_remaining);
				break;
				
				
			default:
				// Reached for any property this object does not encode, including identifiers
				// listed in neither propid array.
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
						BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
						null, -1, 
						objid, propid, index, -1);
		}

		if ((index != -1) && (notArrayProperty(propid)))
		{		
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
					BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
					null, -1,
					objid, propid, 
					index, -1);
		}
	}
	
	/**
	 * Each pair is encoded as a time followed by a null, enumerated or unsigned value, and the
	 * whole list is wrapped in an open and close tag of the given context.
	 */
	private static ASNBuffer encodeTimeValuePairs(int context, Map<Long, Integer> timeValuePairs, boolean dataTypeBoolean) throws CommException
	{		
		// encode into a separate buffer whose bytes the caller copies
		ASNBuffer buf = new ASNBuffer(100);

		buf.encodeOpen(context);
		for (Long l : timeValuePairs.keySet())
		{
			long time = l;
			Integer value = timeValuePairs.get(time);
			
			// Only the time part of the key is encoded; its date is dropped.
			CJTimeStamp ts  = new CJTimeStamp(new Date(time));
			buf.encodeTime(-1, ts.getTimeAsASN(), 4);
			
			// if the time-value pair contains a "NULL" value
			if (value == null)
			{
				// continue skips the typed encoding below, so a null pair carries exactly one
				// value.
				buf.encodeNull(-1);
				continue;
			}
			
			if (dataTypeBoolean)
			{
				buf.encodeEnumerated(-1, value);
			}
			else
			{
				buf.encodeUnsigned(-1, value);
			}
		}
		
		buf.encodeClose(context);
		return buf;
	}
	
	
	/**
	 * Reads pairs until the closing tag of the given context. Each decoded time is attached to the
	 * date on which decoding happens, producing the millisecond keys that hasPassed later reduces
	 * back to a time of day.
	 */
	private static Map<Long, Integer> decodeTimeValuePairs(int context, ASNBuffer buf) throws CommException
	{
		Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();		
		
		CJTimeStamp ts = new CJTimeStamp(new Date());
		// One date taken before the loop, shared by every pair in this call.
		CJDateContent dc = new CJDateContent(ts.getDateContent());

		buf.decodeOpen(context);
		while (!buf.isClose(context))
		{
			byte[] time = buf.decodeTime(-1);
			CJTimeContent tc = CJTimeContent.bytesToTimeContent(time);
			CJTimeStamp tsmy = new CJTimeStamp(dc, tc);
			long longtime = tsmy.getDate().getTime();
			
			buf.peekTag();
			// Application tag 0 is null and tag 9 is enumerated; any other tag is decoded as
			// unsigned.
			if (buf.getTagType() !=  0)
			{
				int value = 0;
				if (buf.getTagType() == 9)
					value = buf.decodeEnumerated(-1);
				else
					value = buf.decodeUnsigned(-1);
				
				// A repeated time overwrites the earlier entry, so the last value for that time is
				// kept.
				timeValuePairs.put(longtime, value);						
			}		
			else
			{
				buf.decodeNull(-1);
				timeValuePairs.put(longtime, null);						
			}
		}
		buf.decodeClose(context);
		
		return timeValuePairs;
	}
	
	
	public void decodePropertyRestore(BACnetPacket p, int propid) throws CommException 
	{
		try {
			// An ordinary write is tried first; any CommException, such as write-access-denied for
			// read-only properties, falls back to the restore-only decode below.
			decodeProperty(p, propid, -1, -1);
		} catch (CommException e) {
			decodePropertyForRestore(p, propid);
		}
	}


	private void decodePropertyForRestore(BACnetPacket p,	int propid) throws CommException 
	{
		// The identifier and type are fixed by the constructor, so stored values for them are
		// ignored.
		switch (propid)
		{
			case BACnet.PropertyId.OBJECT_IDENTIFIER:
			case BACnet.PropertyId.OBJECT_TYPE:
				break;
			
			// -------------------------------------------------------------------------
			// restoreable properties
			case BACnet.PropertyId.OUT_OF_SERVICE:
				out_of_service = p.decodeBoolean(-1);
				break;

			case BACnet.PropertyId.PRESENT_VALUE:
				decodePropertyValue(p);
				break;
				
			case BACnet.PropertyId.PRIORITY_FOR_WRITING:
				priority_for_writing = p.decodeUnsigned(-1);
				break;
				
			case BACnet.PropertyId.STATUS_FLAGS:
				status_flags = p.decodeBitString(-1);
				break;
				
			case BACnet.PropertyId.RELIABILITY:
				reliability = p.decodeEnumerated(-1);
				break;

			case BACnet.PropertyId.PROFILE_NAME:
				profile_name = p.decodeCharacterString(-1);
				break;

			case BACnet.PROPID_NEXT_TRANSITION_TIME:
				next_transition_time = p.getAsnBuffer().decodeDateTime(-1);
				break;
			
			case 3814: // seconds remaining
				seconds_remaining = p.decodeUnsigned(-1);
				break;
				
			default:
				// Properties with no restore branch are logged and skipped rather than failing the
				// restore.
				System.out.println("Property " + propid + " does not support restore at this time. ");
				break;
		}
	}

	
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException 
	{
		// If the property is one of the known array/lists, then allow
		// the operations of writing the entire property, resizing the
		// array, or writing an element of the list.
		switch (propid)
		{
			case BACnet.PropertyId.OBJECT_NAME:
				name = p.decodeCharacterString(-1);
				break;
				
			case BACnet.PropertyId.DESCRIPTION:
				desc = p.decodeCharacterString(-1);
				break;

			case BACnet.PropertyId.SCHEDULE_DEFAULT:
				// only unsigned, enumerated and null values are accepted
				p.peekByte();
				// The tag is peeked, so the branch taken decodes it itself.
				if (p.isTagType((byte)BACnet.DATATYPE_UNS))
					schedule_default = p.decodeUnsigned(-1);
				else
				if (p.isTagType((byte)BACnet.DATATYPE_ENUM))
					schedule_default = p.decodeEnumerated(-1);
				else
				if (p.isTagType((byte)BACnet.DATATYPE_NULL))
				{
					p.decodeNull(-1);
					schedule_default = null;
				}
				else
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_DATATYPE_NOT_SUPPORTED, null);
				}
				
				break;

			case BACnet.PropertyId.EFFECTIVE_PERIOD:
				// Start date first, then end date, matching the encode order.
				startDate.fromASN(p.decodeDate(-1));		
				endDate.fromASN(p.decodeDate(-1));				
				break;
				
			case BACnet.PropertyId.WEEKLY_SCHEDULE:
				// The weekly schedule has a fixed length, so writing its size is refused.
				if (index == 0)
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
				}
				else
				if (index == -1)
				{
					// Decodes at most seven days and stops at the end of the data or at the
					// closing tag 3. Days beyond those received keep their old schedules.
					for (int i = 0; p.hasMore() && !p.isClose(3) && (i < 7); i++) 
					{
						BACnetDailySchedule dls = new BACnetDailySchedule();
						dls.decodeProperty(p.getAsnBuffer());
						weekly_schedule.set(i, dls);
					}
				}
				else
				if (index > 7)
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
				}
				else
				{
					BACnetDailySchedule dls = new BACnetDailySchedule();
					dls.decodeProperty(p.getAsnBuffer());
					weekly_schedule.set(index - 1, dls);
				}	
				break;
			
			case BACnet.PropertyId.EXCEPTION_SCHEDULE:
				// Index 0 resizes the list: it trims from the end, or pads with default events
				// that have period type 0, an empty calendar entry and priority 16.
				if (index == 0)
				{
					int size = p.decodeUnsigned(-1);
					while (exception_schedule.size() > size)
					{
						exception_schedule.remove(exception_schedule.size() - 1);
					}
					for (int i=exception_schedule.size(); i < size; i++)
					{
						exception_schedule.add(new BACnetSpecialEvent());
					}
				}
				else
				if (index == -1)
				{
					// A whole-array write replaces every event.
					exception_schedule.clear();
					while (p.hasMore() && !p.isClose(3)) 
					{
						BACnetSpecialEvent se = new BACnetSpecialEvent();
						se.decodeProperty(p.getAsnBuffer());
						exception_schedule.add(se);
					}											
				}
				else
				{	
					// Index size+1 appends. Example: with 2 events, index 3 adds a placeholder and
					// then sets position 2; index 4 is rejected.
					if (index > exception_schedule.size() + 1)
					{
						throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
					}
					if (index > exception_schedule.size())
					{
						exception_schedule.add(new BACnetSpecialEvent());
					}
					BACnetSpecialEvent se = new BACnetSpecialEvent();					
					se.decodeProperty(p.getAsnBuffer());
					exception_schedule.set(index-1, se);
				}
				
				break;
				
			case BACnet.PropertyId.LIST_OF_OBJECT_PROPERTY_REFERENCES:
				// The reference list is replaced as a whole.
				deviceObjectPropRefList.clear();
				while (p.hasMore() && !p.isClose(3)) 
				{
					DeviceObjectPropertyReference dopr = new DeviceObjectPropertyReference(-1, -1, -1, -1);
					dopr.decodeProperty(p.getAsnBuffer());
					deviceObjectPropRefList.add(dopr);
				}
				
				break;

			case BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION:
				if (index == 0)
				{
					// Resizing pads with empty strings; unlike the exception schedule, an element
					// index past the end is rejected rather than appended.
					int size = p.decodeUnsigned(-1);
					while (exception_schedule_description.size() > size)
					{
						exception_schedule_description.remove(exception_schedule_description.size() - 1);
					}
					for (int i=exception_schedule_description.size(); i < size; i++)
					{
						exception_schedule_description.add("");
					}				
				}
				else
				if (index == -1)
				{
					exception_schedule_description.clear();
					
					while (p.hasMore() && !p.isClose(3)) 
					{
						String s = p.decodeCharacterString(-1);
						exception_schedule_description.add(s);
					}					
				}
				else
				if (index > exception_schedule_description.size())
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
				}
				else
				{
					String s = p.decodeCharacterString(-1);					
					exception_schedule_description.set(index-1, s);
				}
				break;
				
			default:
				
				// A property found by oh.propertySupported but not handled above is refused as
				// write-access-denied; anything else is reported as unknown. Either exception
				// sends decodePropertyRestore to its fallback.
				if (oh.propertySupported(propid))
				{
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
							BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, 
							null, -1, 
							objid, propid, index, -1);
				}
				else
				{				
					throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
									BACnetErrorException.ERROR_UNKNOWN_PROPERTY, 
									"", -1, 
									objid, propid, index, -1);
				}
		}
		
		// Generate an error if the user is trying to access a single component of a non-array property. 
		if ((index != -1) && 
				(notArrayProperty(propid)) )
		{
			// Applies to every non-array property that was written with an index other than -1.
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
					BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
					null, -1,
					objid, propid, 
					index, -1);
		}		
	}


	/**
	 * Only the weekly schedule, the exception schedule and its descriptions accept an array index.
	 */
	private boolean notArrayProperty(int propid) 
	{
		switch(propid)
		{
			// array properties
			case BACnet.PropertyId.EXCEPTION_SCHEDULE:
			case BACnet.PropertyId.WEEKLY_SCHEDULE:
			case BACnet.PROPID_EXCEPTION_SCHEDULE_DESCRIPTION:
				return false;

			default:
				return true;
		}
	}
	

	/**
	 * Always refused, because none of this object's properties is a list.
	 */
	public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException 
	{		
		// no property of this object is a list
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objid, propid, index, -1);
	}


	public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException 
	{
		// no property of this object is a list
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objid, propid, index, -1);
	}
	

	/**
	 * Returns short display strings and ignores the index; for the profile name it returns a fixed
	 * label, not the field.
	 */
	public String tsProperty(int propid, int index) 
	{
		switch (propid)
		{

			case BACnet.PropertyId.OBJECT_IDENTIFIER:
				return BACnetDebug.tsObjid(objid);

			case BACnet.PropertyId.OBJECT_TYPE:
				return "schedule";

			case BACnet.PropertyId.OBJECT_NAME:
				return name;

			case BACnet.PropertyId.DESCRIPTION:
				return desc;

			case BACnet.PropertyId.PROFILE_NAME:
				return "profile name";

			default:
				return "(unknown property)";
		}
	}
}
