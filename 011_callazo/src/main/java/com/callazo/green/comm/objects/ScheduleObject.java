/*
 * Models a BACnet schedule object (object type 17) and converts its properties to and from
 * ASN-encoded BACnet packets. Reads go through encodeProperty, which picks the property by id and
 * writes its value into the packet, handing the packet's ASNBuffer to the nested classes for
 * structured values; writes go through decodeProperty, which replaces the matching fields.
 * loadProperties feeds stored "SCH.<instance>.<name>" entries through decodeProperty, so stored
 * values use the same encoding as network writes. Time-value lists are kept in TreeMaps keyed by
 * milliseconds, so they are always encoded in ascending time order. Weekly schedule (123) and
 * exception schedule (38) are the only array properties: index -1 means the whole array, 0 its
 * size, and n element n-1.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class ScheduleObject implements BACnetObjectEx
{
  private int objid = -1;
  private int instance = -1;
  private String name = "Schedule";
  private String desc = "Schedule Object";
  private Integer present_value = null;
  private Integer schedule_default = null;
  private int priority_for_writing = 16;
  private byte[] status_flags = { 0, 0, 0 };  //3 bits
  private int reliability = 0;

  /**
   * Encoded and decoded as property 54; elements are written back to back with no enclosing tags
   * of their own.
   */
  private List<DeviceObjectPropertyReference> deviceObjectPropRefList = new ArrayList<ScheduleObject.DeviceObjectPropertyReference>();

  /**
   * The effective period defaults to this start date and a default-constructed end date until
   * property 32 is written or loaded.
   */
  private CJDateContent startDate = new CJDateContent(1990, 1, 1, -1);
  private CJDateContent endDate = new CJDateContent();

  /**
   * The constructor adds seven entries, and decodeProperty only replaces them with set(), so the
   * list size stays 7 and index n maps to get(n - 1).
   */
  private List<DailySchedule> weekly_schedule = new ArrayList<DailySchedule>(7); //must be 7 elements.
  private List<SpecialEvent> exception_schedule = new ArrayList<SpecialEvent>();

  private String getShortName()
  {
    return "SCH";
  }

  /**
   * Strips all spaces, then splits at ':' into a declared length and a byte string converted by
   * CJIO.stringToByteArray; tokens after the second are ignored. If the lengths differ, for
   * example a declared 3 against 2 converted bytes, only a message is printed and the 2 bytes are
   * still returned.
   */
  private byte[] decodePropertyValue(String val)
  {
    String modval = val.replace(" ", "");
    StringTokenizer toks = new StringTokenizer(modval, ":");
    String strlen = toks.nextToken();
    byte[] b = CJIO.stringToByteArray(toks.nextToken());
    if(Integer.parseInt(strlen) != b.length)
    {
      System.out.println("Byte length did not match.  Expected: " + Integer.parseInt(strlen) + " but found: " + b.length + ". Encoding may be bad.");
    }
    return b;
  }

  /**
   * Builds the key from the short name, the instance and the property name, so instance 5 with
   * "Description" looks up "SCH.5.Description". A missing or empty entry is skipped silently. A
   * CommException is printed and swallowed, so one bad entry does not stop the remaining
   * properties from loading. Decoding uses index -1, which replaces whole arrays.
   */
  private void processPropertyDecoding(Properties p, String strpid, int pid)
  {
    try
    {
      String property_value = p.getProperty(getShortName() + "." + instance + "." + strpid);
      if(property_value == null || property_value.isEmpty()) return;
      byte[] asnbytes = decodePropertyValue(property_value);
      BACnetPacket pkt = new BACnetPacket(asnbytes, asnbytes.length);
      decodeProperty(pkt, pid, -1, -1);
    }catch(CommException ex)
    {
      ex.printStackTrace();
    }
  }

  @Override
  public void loadProperties(Properties p)
  {
    // Each stored name is paired with the property id that decodeProperty handles for it; an id
    // with no case there would throw write-access-denied, and that exception would only be
    // printed.
    processPropertyDecoding(p, "Description", 28);
    processPropertyDecoding(p, "Effective_Period", 32);
    processPropertyDecoding(p, "Weekly_Schedule", 123);
    processPropertyDecoding(p, "Object_Name", 77);
    processPropertyDecoding(p, "Schedule_Default", 174);
    processPropertyDecoding(p, "Exception_Schedule", 38);
  }

  /**
   * Wraps a CJDateContent; decodeProperty builds a fresh content object instead of reusing the old
   * one.
   */
  public static class BACnetDate
  {
    CJDateContent date = new CJDateContent();
    public BACnetDate()
    {
    }
    public BACnetDate(byte[] asn)
    {
      date.fromASN(asn);
    }
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
      buf.encodeDate(-1, date.toASN(), 4);
    }

    public void decodeProperty(ASNBuffer buf) throws CommException
    {
      byte[] asn = buf.decodeDate(-1);
      date = new CJDateContent();
      date.fromASN(asn);
    }
  }

  /**
   * Encodes its two dates back to back with no tags around them; CalendarEntry supplies the
   * opening and closing context tag 1.
   */
  public static class BACnetDateRange
  {
    BACnetDate startDate;
    BACnetDate endDate;

    /**
     * Both dates are created here, so a range made with the no-argument constructor can be encoded
     * without a null field.
     */
    public BACnetDateRange()
    {
      startDate = new BACnetDate();
      endDate = new BACnetDate();
    }

    public BACnetDateRange(BACnetDate start, BACnetDate end)
    {
      startDate = start;
      endDate = end;
    }

    public BACnetDateRange(byte[] startasn, byte[] endasn)
    {
      startDate = new BACnetDate(startasn);
      endDate = new BACnetDate(endasn);
    }

    public void encodeProperty(ASNBuffer buf) throws CommException
    {
      startDate .encodeProperty(buf);
      endDate.encodeProperty(buf);
    }
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
      byte[] asn = buf.decodeDate(-1);
      startDate = new BACnetDate(asn);
      asn = buf.decodeDate(-1);
      endDate = new BACnetDate(asn);
    }
  }

  /**
   * Only the field selected by choice is encoded: 0 uses date, 1 uses range, 2 uses weeknday, each
   * under the context tag with the same number.
   */
  public static class CalendarEntry
  {
    int choice = 0;

    // choice: 0
    BACnetDate date = new BACnetDate();

    // choice: 1
    BACnetDateRange range;

    // choice: 2
    byte[] weeknday;

    public void encodeProperty(ASNBuffer buf) throws CommException
    {
      switch(choice)
      {
        case 0:
          buf.encodeDate(0, date.date.toASN(), 4);
          break;
        case 1:
          buf.encodeOpen(1);
          range.encodeProperty(buf);
          buf.encodeClose(1);
          break;
        case 2:
          buf.encodeOctetString(2, weeknday, 3);
          break;
      }
    }

    /**
     * The choice is chosen from the next context tag. If the tag is none of 0, 1 or 2, nothing is
     * read and choice and the fields keep their previous values.
     */
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
      if(buf.isContext(0))
      {
        choice = 0;
        date = new BACnetDate(buf.decodeDate(0));
      }
      else if(buf.isContext(1))
      {
        choice = 1;
        range = new BACnetDateRange();
        buf.decodeOpen(1);
        range.decodeProperty(buf);
        buf.decodeClose(1);
      }
      else if(buf.isContext(2))
      {
        choice = 2;
        weeknday = buf.decodeOctetString(2);
      }
    }
  }

  /**
   * period_type 0 encodes cal_entry inside context tag 0, and any other value encodes
   * cal_reference as an object id under context tag 1. Both forms are followed by the time-value
   * list in context 2 and the priority in context 3.
   */
  public static class SpecialEvent
  {
    int period_type = 0;
    int cal_reference = -1;
    CalendarEntry cal_entry = new CalendarEntry();
    Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();
    int event_priority = 16;

    public void encodeProperty(ASNBuffer buf) throws CommException
    {
      if(period_type == 0)
      {
        buf.encodeOpen(0);
        cal_entry.encodeProperty(buf);
        buf.encodeClose(0);
      }
      else
      {
        buf.encodeObjectId(1, cal_reference);
      }
      // The time-value list is built in its own buffer by encodeTimeValuePairs, then its bytes are
      // copied into buf at the current position.
      byte[] data2 = encodeTimeValuePairs(2, timeValuePairs).getData();
      buf.writeBytes(data2, 0, data2.length);
      buf.encodeUnsigned(3, event_priority);
    }

    /**
     * The decode order mirrors encodeProperty. A period that starts with neither context tag 0 nor
     * context tag 1 is rejected with inconsistent-parameters before the list or the priority is
     * read.
     */
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
      if(buf.isContext(0))
      {
        period_type = 0;
        cal_entry = new CalendarEntry();
        buf.decodeOpen(0);
        cal_entry.decodeProperty(buf);
        buf.decodeClose(0);
      }
      else if(buf.isContext(1))
      {
        period_type = 1;
        cal_reference = buf.decodeObjectId(1);
      }
      else
      {
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INCONSISTENT_PARAMETERS, "");
      }
      timeValuePairs = decodeTimeValuePairs(2, buf);
      event_priority = buf.decodeUnsigned(3);
    }
  }


  /**
   * One day of the weekly schedule: its time-value list enclosed in opening and closing context
   * tag 0.
   */
  public static class DailySchedule
  {
    Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();

    public void encodeProperty(ASNBuffer buf) throws CommException
    {
      byte[] data = encodeTimeValuePairs(0, timeValuePairs).getData();
      buf.writeBytes(data, 0, data.length);
    }
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
      timeValuePairs = decodeTimeValuePairs(0, buf);
    }
  }

  /**
   * Fields hold raw object ids and property numbers. A value of -1 in arrayindex, and a devid
   * whose instance part is -1, mean the optional element is absent.
   */
  public static class DeviceObjectPropertyReference
  {
    int objid, propid, arrayindex, devid;
    public DeviceObjectPropertyReference(int o, int p, int a, int d)
    {
      this.objid = o;
      this.propid = p;
      this.arrayindex = a;
      this.devid = d;
    }
    
    public void encodeProperty(ASNBuffer buf) throws CommException
    {
      buf.encodeObjectId(0, objid);
      buf.encodeEnumerated(1, propid);
      if(arrayindex != -1) buf.encodeUnsigned(2, arrayindex);
      if(BACnet.getObjidInstance(devid) != -1) buf.encodeObjectId(3, devid);
    }

    /**
     * Every field is reset to -1 before reading, so optional elements 2 and 3 that are not present
     * decode as absent and do not keep values from an earlier decode.
     */
    public void decodeProperty(ASNBuffer buf) throws CommException
    {
      objid = -1;
      propid = -1;
      arrayindex = -1;
      devid = -1;
      objid = buf.decodeObjectId(0);
      propid = buf.decodeEnumerated(1);
      if(buf.isContext(2)) arrayindex = buf.decodeUnsigned(2);
      if(buf.isContext(3)) devid = buf.decodeObjectId(3);
    }

    /**
     * Formats as "<object> with <property>", then ":<index>" and " on <device>" when those are
     * present.
     */
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(BACnet.intToDisplayString(objid) + " with " + BACnetDebug.tsPropid(propid));
      if(arrayindex != -1) buf.append(":" + arrayindex);
      if(BACnet.getObjidInstance(devid) != -1) buf.append(" on " + BACnet.intToDisplayString(devid));
      return buf.toString();
    }

  }

  /**
   * The getters return these arrays themselves rather than copies, so a caller that changes a
   * returned array changes the object's property lists.
   */
  private short allPropidArray[] =
  {
    75,   // object identifier
    77,   // object name
    79,   // object type
    28,   // description
    85,   // present value
    32,   // effective period
    123,  // weekly schedule
    174,  // schedule default
    54,   // list of object property references
    88,   // priority for writing
    111,  // status flags
    103,  // reliability
    81,   // out of service
    168   // profile name
  };

  private short requiredPropidArray[] =
  {
    75,   // object identifier
    77,   // object name
    79,   // object type
    85,   // present value
    32,   // effective period
    174,  // schedule default
    54,   // list of object property references
    88,   // priority for writing
    111,  // status flags
    103,  // reliability
    81    // out of service
  };

  private short optionalPropidArray[] =
  {
    28,   // description
    123,  // weekly schedule
    38,   // exception schedule
    168   // profile name
  };

  /**
   * Appends the instance to the default name, so instance 5 becomes "Schedule 5". The seven daily
   * schedules are created here because encoding and decoding of property 123 depend on that fixed
   * size.
   */
  public ScheduleObject(int instance)
  {
    name += " " + instance;
    this.instance = instance;
    // object type 17 is schedule
    this.objid = BACnet.makeObjid(17, instance);
    for(int i = 0; i < 7; i++) weekly_schedule.add(new DailySchedule());
    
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
    return allPropidArray;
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
   * Writes only the value of one property into p. Fields that are null (85, 174) are encoded as
   * BACnet Null. Property 81 always reports false, and 168 always reports the fixed text "Profile
   * Name". An unlisted propid throws unknown-property.
   */
  public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
  {
    switch(propid)
    {
      case 75: // object identifier
        p.encodeObjectId(-1, objid);
        break;

      case 77: // object name
        p.encodeCharacterString(-1, name, (byte)0);
        break;

      case 79: // object type
        p.encodeEnumerated(-1, 17);
        break;

      case 28: // description
        p.encodeCharacterString(-1, desc, (byte)0); 
        break;

      case 85: // present value
        if(present_value == null)
        {
          p.encodeNull(-1);
        }
        else
        {
          p.encodeUnsigned(-1, present_value);
        }
        break;

      case 174: // schedule default
        if(schedule_default == null)
        {
          p.encodeNull(-1);
        }
        else
        {
          p.encodeUnsigned(-1, schedule_default);
        }
        break;

      case 88: // priority for writing
        p.encodeUnsigned(-1, priority_for_writing);
        break;

      case 111: // status flags
        p.encodeBitString(-1, status_flags, 3);
        break;

      case 103: // reliability
        p.encodeEnumerated(-1, reliability);
        break;

      case 81: // out of service
        p.encodeBoolean(-1, false);
        break;
        
      case 54: // list of object property references
        // Each reference writes directly into the packet's underlying ASNBuffer, one after
        // another.
        for(DeviceObjectPropertyReference dopr : deviceObjectPropRefList)
        {
          dopr.encodeProperty((ASNBuffer)p.getBuffer());
        }
        break;

      case 32: // effective period
        p.encodeDate(-1, startDate.toASN(), 4); 
        p.encodeDate(-1, endDate.toASN(), 4);
        break;
        
      // Index -1 writes all seven days and index 0 writes the fixed size 7. Indexes 1 to 7 write
      // the day at index - 1; anything else throws invalid-array-index.
      case 123: // weekly schedule
        if(index == -1)
        { 
          for(DailySchedule dls : weekly_schedule)
          {
            dls.encodeProperty((ASNBuffer)p.getBuffer());
          }
        }
        else if(index == 0)
        { 
          p.encodeUnsigned(-1, 7);
        }
        else
        {
          if(index < 0 || index > weekly_schedule.size()) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
          DailySchedule dls = weekly_schedule.get(index - 1);
          dls.encodeProperty((ASNBuffer)p.getBuffer());
        }
        break;

      // Works the same way as the weekly schedule, except that index 0 reports the current list
      // size and an empty list encodes nothing for index -1.
      case 38: // exception schedule
        if(index == -1)
        { 
          for(SpecialEvent se : exception_schedule)
          {
            se.encodeProperty((ASNBuffer)p.getBuffer());
          }
        }
        else if(index == 0)
        { 
          p.encodeUnsigned(-1, exception_schedule.size());
        }
        else
        {
          if(index < 0 || index > exception_schedule.size()) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
          SpecialEvent se = exception_schedule.get(index - 1);
          se.encodeProperty((ASNBuffer)p.getBuffer());
        }
        break;

      case 168: // profile name
        p.encodeCharacterString(-1, "Profile Name", (byte)0);
        break;

      default:
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
    }

    // This check runs after the switch, so for a non-array property with an index the value has
    // already been written into p when the exception is thrown.
    if(index != -1 && notArrayProperty(propid)) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid, propid, index, -1);
  }


  /**
   * For each entry in ascending key order, the millisecond key is turned into a Date and then a
   * timestamp, and only its time-of-day is encoded. It is followed by the value as Unsigned, or as
   * Null when the map holds null for that key.
   */
  private static ASNBuffer encodeTimeValuePairs(int context, Map<Long, Integer> timeValuePairs) throws CommException
  {
    ASNBuffer buf = new ASNBuffer(100);
    buf.encodeOpen(context);
    for(Long l : timeValuePairs.keySet())
    {
      long time = l;
      Integer value = timeValuePairs.get(time);
      CJTimeStamp ts = new CJTimeStamp((new Date(time)));
      buf.encodeTime(-1, ts.getTimeAsASN(), 4);
      if(value == null)
      {
        buf.encodeNull(-1);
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
   * Each decoded time is combined with today's date, taken from the current clock, to form the
   * millisecond key. Only the time of day therefore round-trips, and keys decoded on different
   * days differ. Entries are read until the closing tag for the context. A repeated time replaces
   * the earlier value, because TreeMap.put overwrites.
   */
  private static Map<Long, Integer> decodeTimeValuePairs(int context, ASNBuffer buf) throws CommException
  {
    Map<Long, Integer> timeValuePairs = new TreeMap<Long, Integer>();
    CJTimeStamp ts = new CJTimeStamp(new Date());
    CJDateContent dc = new CJDateContent(ts.getDateContent());
    buf.decodeOpen(context);
    while(!buf.isClose(context))
    {
      byte[] time = buf.decodeTime(-1);
      CJTimeContent tc = CJTimeContent.bytesToTimeContent(time);
      CJTimeStamp tsmy = new CJTimeStamp(dc, tc);
      long longtime = tsmy.getDate().getTime();
      // The tag is peeked without being consumed, so the value can be decoded as either Null or
      // Unsigned from the tag type.
      buf.peekTag();
      // tag type 0 is null
      if(buf.getTagType() != 0)
      {
        int value = buf.decodeUnsigned(-1);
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

  /**
   * Applies a written value to this object. Only name, description, references, both schedules,
   * effective period and default are writable; every other propid, including the identifier and
   * the present value, throws write-access-denied.
   */
  public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
  {
    switch(propid)
    {
      case 77: // object name
        name = p.decodeCharacterString(-1);
        break;

      case 28: // description
        desc = p.decodeCharacterString(-1);
        break;
      
      case 54: // list of object property references
        // Replaces the whole list and reads references until the data runs out or a closing
        // context tag 3 is reached.
        deviceObjectPropRefList.clear();
        while(p.hasMore() && !p.isClose(3))
        {
          DeviceObjectPropertyReference dopr = new DeviceObjectPropertyReference(-1, -1, -1, -1);
          dopr.decodeProperty(p.getAsnBuffer());
          deviceObjectPropRefList.add(dopr);
        }
        break;

      case 123: // weekly schedule
        if(index == -1)
        { 
          // Reads up to seven days in order into positions 0 onward. If fewer arrive before a
          // closing tag 3 or the end of the data, the later days keep their previous schedules.
          for(int i = 0; (p.hasMore() && !p.isClose(3) && (i < 7)); i++)
          {
            DailySchedule dls = new DailySchedule();
            dls.decodeProperty(p.getAsnBuffer());
            weekly_schedule.set(i, dls);
          }
        }
        else if(index == 0)
        {
          // The weekly array always has seven days, so its size cannot be written.
          throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
        }
        else
        {
          if(index < 0 || index > weekly_schedule.size()) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
          DailySchedule dls = new DailySchedule();
          dls.decodeProperty(p.getAsnBuffer());
          weekly_schedule.set(index - 1, dls);
        }
        break;

      case 38: // exception schedule
        if(index == -1)
        {
          // A whole-array write discards all existing events before reading new ones until a
          // closing tag 3 or the end of the data.
          exception_schedule.clear();
          while(p.hasMore() && !p.isClose(3))
          {
            SpecialEvent se = new SpecialEvent();
            se.decodeProperty(p.getAsnBuffer());
            exception_schedule.add(se);
          }
        }
        else if(index == 0)
        {
          // Writing the size resizes the list to that count of default events, for example 2 gives
          // two empty events; all previous events are dropped.
          int size = p.decodeUnsigned(-1);
          exception_schedule.clear();
          for(int i = 0; i < size; i++)
          {
            exception_schedule.add(new SpecialEvent());
          }
        }
        else
        {
          // Only an existing position can be replaced; the list is not extended here.
          if(index < 0 || index > exception_schedule.size()) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
          SpecialEvent se = new SpecialEvent();
          se.decodeProperty(p.getAsnBuffer());
          exception_schedule.set(index - 1, se);
        }
        break;

      case 32: // effective period
        // Both dates are updated in place, start first, in the same order as encodeProperty writes
        // them.
        startDate.fromASN(p.decodeDate(-1));
        endDate.fromASN(p.decodeDate(-1));
        break;

      case 174: // schedule default
        // The next tag is peeked first so the value can be decoded as Unsigned or Null. Any other
        // datatype throws datatype-not-supported.
        p.peekByte();
        // tag type 2 is unsigned, 0 is null
        if(p.isTagType((byte)2))
        {
          schedule_default = p.decodeUnsigned(-1);
        }
        else if(p.isTagType((byte)0))
        {
          p.decodeNull(-1);
          schedule_default = null;
        }
        else
        {
          throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_DATATYPE_NOT_SUPPORTED, null);
        }
        break;
        
      default:
        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, objid, propid, index, -1);
    }
    if(index != -1 && notArrayProperty(propid)) throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, objid, propid, index, -1);
  }

  /**
   * Only properties 38 and 123 accept an array index; every other property makes an index other
   * than -1 an error.
   */
  private boolean notArrayProperty(int propid)
  {
    switch(propid)
    {
      case 38:  // exception schedule
      case 123: // weekly schedule
        return false;

      default:
        return true;
    }

  }


  /**
   * No property of this object is a list, so add-list-element always fails.
   */
  public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException
  {
    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objid, propid, index, -1);
  }

  /**
   * Remove-list-element is rejected for the same reason as add-list-element.
   */
  public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException
  {
    throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, null, -1, objid, propid, index, -1);
  }

  /**
   * Gives a debug display string for a few properties; the index is ignored, and any other
   * property returns "(unknown property)".
   */
  public String tsProperty(int propid, int index)
  {
    switch(propid)
    {
      case 75: // object identifier
        return BACnetDebug.tsObjid(objid);

      case 79: // object type
        return "schedule";

      case 77: // object name
        return name;

      case 28: // description
        return desc;

      case 168: // profile name
        return "profile name";

      default:
        return "(unknown property)";
    }
  }

}
