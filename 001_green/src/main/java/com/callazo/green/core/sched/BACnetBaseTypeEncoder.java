/*
 * Encodes schedule data held in core nodes into BACnet ASN buffers: daily time/value lists, a
 * one-entry default daily schedule, special events and continuous events. Each public method
 * allocates its own ASNBuffer. For events it writes a calendar entry under context tag 0, the
 * time/value list under tag 2 and the priority as an unsigned under tag 3. Private helpers take a
 * context tag and wrap their output in open/close tags only when it is not -1, so the same helper
 * can write a tagged or an untagged element. The node type code picks each branch, and unsupported
 * nodes raise BACnetException with code 9 or CJServiceException.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;
import com.callazo.green.core.data.DatedSchedule;

import java.util.Calendar;
import java.util.List;

public class BACnetBaseTypeEncoder {
    private final static CJTrace trace = new CJTrace(BACnetBaseTypeEncoder.class);
    /**
     * Four zero bytes, used as the time of the single entry that encodeDefaultDailySchedule
     * writes.
     */
    private static byte[] nullTimeBytes = { 0, 0, 0, 0 };
    /**
     * Hour, minute, second and hundredths bytes, as the helper's inline comment reads them; they
     * are the last moment of a day and are paired with a null to end a special-event day.
     */
    private static byte[] timeBytes23_59_59_99 = { 23, 59, 59, 99 };

    /**
     * Writes a node's value as one primitive. A boolean node becomes an enumerated 1 or 0, and an
     * enumerated node becomes an unsigned. Any other node type, or a value the node rejects with
     * CJDataValueException, is traced and becomes BACnetException(9). The buffer passed in is the
     * one returned.
     */
    private static ASNBuffer encodeAny(int context, CoreNode node, ASNBuffer buffer) throws CommException
    {
        try
        {
            switch(node.getNodeType())
            {
                case 401: // boolean node
                    boolean boolvalue = ((CoreBooleanNode) node).getValue();
                    buffer.encodeEnumerated(context, boolvalue ? 1 : 0); // True is encoded as 1
                    break;

                case 409: // enumerated node
                    buffer.encodeUnsigned(context, ((CoreEnumeratedNode)node).getValue());
                    break;

                default:
                    if(trace.general)
                        trace.info("Can't encode this type node: " + node.toString());
                    throw new BACnetException((short) 9);
            }
        }
        catch(CJDataValueException e)
        {
            if(trace.general)
                trace.error("Value in node is not valid.  Could not encode.", e);
            throw new BACnetException((short) 9);
        }

        return buffer;
    }

    /**
     * Writes one time/value pair: the time bytes untagged, then the node's value, or a BACnet null
     * when valueNode is null. The pair is enclosed in open/close tags only for a real context.
     */
    private static ASNBuffer encodeTimeValue(int context, byte[] timeBytes, CoreNode valueNode, ASNBuffer buffer) throws CommException
    {
        if(context != -1)
            buffer.encodeOpen(context);
        buffer.encodeTime(-1, timeBytes, timeBytes.length);
        if(valueNode!=null)
            buffer = encodeAny(-1, valueNode, buffer);
        else
            buffer.encodeNull(-1);
        if(context != -1)
            buffer.encodeClose(context);
        return buffer;
    }

    private static ASNBuffer encodeTransition(int context, Transition t, ASNBuffer buffer) throws CommException  // the BACnetTimeValue
     {
        // The Transition supplies both parts: its time bytes from timeToASN and its value node.
        return encodeTimeValue(context, t.timeToASN(), t.getValue(), buffer);
    }

    /**
     * Writes the transitions in list order without sorting them, so the caller must supply them in
     * the order they should appear. With specialEvents set, a trailing 23:59:59.99/null pair is
     * added. Example: 08:00→on and 18:00→off give three pairs, the last being 23:59:59.99→null. An
     * empty list writes no pairs, and only the open/close tags when a context is given.
     */
    private static ASNBuffer encodeDailyScheduleHelper(int context, List transitions, ASNBuffer buffer, boolean specialEvents) throws CommException
    {
        if(context != -1)
            buffer.encodeOpen(context);
        CoreNode lastValue = null;
        for(int i=0; i< transitions.size(); ++i)
        {
            Transition t = (Transition) transitions.get(i);
            // lastValue ends up as the last transition's value, so the closing null is skipped
            // both for an empty list and when the final transition's value is itself null.
            lastValue = t.getValue();
            buffer = encodeTransition(-1, (Transition) transitions.get(i), buffer);
        }

        if(specialEvents && lastValue != null)
        {
            // Close the day with a null value at 23:59:59.99
            buffer.encodeTime(-1, timeBytes23_59_59_99, timeBytes23_59_59_99.length);
            buffer.encodeNull(-1);
        }

        if(context != -1)
            buffer.encodeClose(context);
        return buffer;
    }

    /**
     * Writes the [0] date choice. Because a date is primitive, it carries context tag 0 directly
     * and needs no open/close pair of its own.
     */
    private static void encodeCalendarEntryAsDate(int context, CJDateContent dc, ASNBuffer buffer) throws CommException
    {
        if(context != -1)
            buffer.encodeOpen(context);
        // BACnetCalendarEntry ::=
        //    choice { date                   [0] Date,
        //             range                  [1] DateRange,
        //             weekNDay               [2] BACnetWeekNday }
        byte[] date = dc.toASN();
        buffer.encodeDate(0, date, date.length);
        if(context != -1)
            buffer.encodeClose(context);
    }

    /**
     * The [1] range choice is constructed, so it is opened and closed around two untagged dates,
     * start first and then end.
     */
    private static void encodeCalendarEntryAsDateRange(int context, CJDateContent startdc, CJDateContent enddc, ASNBuffer buffer) throws CommException
    {
        if(context != -1)
            buffer.encodeOpen(context);

        buffer.encodeOpen(1); // [1]  Date Range

        // BACnetDateRange ::= SEQUENCE {
        //      startDate           BACnetDate,
        //      endDAte             BACnetDate
        // }
        byte[] startDate = startdc.toASN();
        buffer.encodeDate(-1, startDate, startDate.length);
        byte[] endDate = enddc.toASN();
        buffer.encodeDate(-1, endDate, endDate.length);
        buffer.encodeClose(1);

        if(context != -1)
            buffer.encodeClose(context);
    }

    /**
     * Same pattern as the date range, but under tag 14, with the days-of-week bit string following
     * the two dates.
     */
    private static void encodeCalendarEntryAsDateRangeDaysOfWeek(int context, CJDateContent startdc, CJDateContent enddc,
                                                               String daysOfWeek, ASNBuffer buffer) throws CommException
    {
        if(context != -1)
            buffer.encodeOpen(context);

        buffer.encodeOpen(14); // [14]  Date range with days of week

        // Start date, end date, then the days-of-week bit string
        byte[] startDate = startdc.toASN();
        buffer.encodeDate(-1, startDate, startDate.length);
        byte[] endDate = enddc.toASN();
        buffer.encodeDate(-1, endDate, endDate.length);

        buffer.encodeBitStringFromString(-1, daysOfWeek);
        buffer.encodeClose(14);
        if(context != -1)
            buffer.encodeClose(context);
    }

    /**
     * Builds the three WeekNDay octets. A month or day of week equal to CJDateContent.ANY, or a
     * week of 0, becomes 255. Example: month ANY, week 2, dayOfWeek 1 gives the bytes 0xFF, 0x02,
     * 0x01.
     */
    private static ASNBuffer encodeCalendarEntryAsWeekNDay(int context, CJDateContent dateContent, int week, ASNBuffer buffer) throws CommException
    {
        if(context != -1)
            buffer.encodeOpen(context);

        buffer.encodeOpen(2);
        // BACnetWeekNday ::= OCTET STRING (SIZE(3)
        //         -- month                            | 1..14 (January = 1, ... , 14 = odd months) OR
        //         -- week-of-month                    | 1..6, starting
        // 1, days 1-7, 2, days 8-14, ... week 6 days 29-31)
        //         -- day-of-week                        | 1..7 (Monday = 1)
        // A value of X'FF' in any byte means "any".
        byte[] weekNDay = new byte[3];
        weekNDay[0] = (byte)(dateContent.month != CJDateContent.ANY ? dateContent.month : 255);
        weekNDay[1] = (byte)(week != 0 ? week : 255); // Need to pass in OCTET (1-byte:0-255: 255 means any)
        weekNDay[2] = (byte)(dateContent.dayOfWeek != CJDateContent.ANY ? dateContent.dayOfWeek : 255);

        buffer.encodeOctetString(-1, weekNDay, weekNDay.length);
        buffer.encodeClose(2);

        if(context != -1)
            buffer.encodeClose(context);
        return buffer;
    }

    /**
     * Chooses the calendar entry form by node type. A type not listed writes nothing and returns
     * the buffer unchanged. For a date node (410), a CJDataValueException is only traced, so the
     * buffer is left without a calendar entry and the caller goes on encoding.
     */
    private static ASNBuffer encodeCalendarEntry(int context, CoreNode parent, ASNBuffer buffer) throws CommException
    {
        switch(parent.getNodeType())
        {
            case 21: // schedule date node
                encodeCalendarEntryAsDate(context, ((CoreScheduleDateNode) parent).getDate(), buffer);
                break;

            case 22: // date range node
                try {
                    CJDateContent startdc = ((DatedSchedule)parent).getStartDate();
                    CJDateContent enddc = ((DatedSchedule)parent).getEndDate();
                    encodeCalendarEntryAsDateRange(context, startdc, enddc, buffer);
                }
                catch(CJException e)
                {
                    if(trace.general)
                        trace.error("encodeDateRange: Exception occurred when getting start or end date", e);
                    throw new BACnetException((short) 9);  // TODO: Find correct message
                }
                break;

            case 25: // wildcard node
                {
                    int week = ((CoreScheduleWildcardNode)parent).getWeekOfMonth();
                    // A week of 0 means no week-of-month was set, so the plain date form is
                    // written instead of WeekNDay.
                    if(week == 0)   // week of month is zero
                        encodeCalendarEntryAsDate(context, ((CoreScheduleWildcardNode)parent).getDate(), buffer);
                    else
                    {
                        CJDateContent dateContent = ((CoreScheduleWildcardNode)parent).getDate();
                        buffer = encodeCalendarEntryAsWeekNDay(context, dateContent, week, buffer);
                    }
                }
                break;

            case 51: // dated weekly node
                try {
                    CJDateContent startdc = ((DatedSchedule)parent).getStartDate();
                    CJDateContent enddc = ((DatedSchedule)parent).getEndDate();
                    String daysOfWeek = ((CoreScheduleDatedWeeklyNode)parent).getBitString();
                    // The first character of the node's bit string is dropped before encoding, and
                    // only the rest is sent as the days-of-week bits.
                    encodeCalendarEntryAsDateRangeDaysOfWeek(context, startdc, enddc, daysOfWeek.substring(1), buffer);
                }
                catch(CJException e)
                {
                    if(trace.general)
                        trace.error("Exception occurred when getting start or end date or daysOfWeek ", e);
                    throw new BACnetException((short) 9);  // TODO: Find correct message
                }
                break;

            case 410: // date node
                try {
                    encodeCalendarEntryAsDate(context, ((CoreDateNode)parent).getValue(), buffer);
                }
                catch(CJDataValueException e)
                {
                    if(trace.general)
                        trace.error("Could not get value out of node: " + parent, e);
                }
                break;
        }
        return buffer;
    }

    /**
     * Holds only an opening and closing tag 0, which is a daily schedule with no entries.
     */
    public static ASNBuffer encodeEmptyDailySchedule() throws CommException
    {
        ASNBuffer buffer = new ASNBuffer(5);
        buffer.encodeOpen(0);
        buffer.encodeClose(0);
        return buffer;
    }


    // Just an inline transition list
    public static ASNBuffer encodeDailySchedule(DailyScheduleEntry daily) throws CommException
    {
        // Writes under context 0 with no closing null, unlike the special-event path.
        ASNBuffer buffer = new ASNBuffer(300);
        return encodeDailyScheduleHelper(0, daily.getTransitions(), buffer, false);
    }

    /**
     * Produces a list of exactly one entry, at the all-zero time, holding valueNode's value or a
     * null when valueNode is null.
     */
    public static ASNBuffer encodeDefaultDailySchedule(CoreNode valueNode) throws CommException
    {
        ASNBuffer buffer = new ASNBuffer(12);
        buffer.encodeOpen(0);
        byte[] timeBytes = nullTimeBytes;
        buffer = encodeTimeValue(-1, timeBytes, valueNode, buffer);
        buffer.encodeClose(0);
        return buffer;
    }

    /* Encodes one special event
     * MUST WRAP IN SEQUENCE (0x3d) or LIST (0x1d)
     */
    public static ASNBuffer encodeSpecialEvent(CoreNode schedNode, int priority) throws CJServiceException, CommException
    {
        // Weekly (20), calendar (23) and list (24) nodes are rejected. Every other type gets a
        // calendar entry under tag 0, its effective transitions under tag 2 with the closing null,
        // and the priority under tag 3. The cast at the transitions step throws ClassCastException
        // for a node that is not a CoreScheduleNode.
        int size = 500;                         // TODO do better size calculation
        ASNBuffer buffer = new ASNBuffer(size);
        int nodeType = schedNode.getNodeType();

        switch(nodeType)
        {
            case 20: // weekly node
                throw new CJServiceException ("Node is a weekly node, we can't encode it as a special event");

            case 23: // calendar node
                // Can not encode as a special event node
                throw new CJServiceException ("Calendar schedules are not supported.  No schedule created for " + schedNode);

            case 24: // schedule list node
                // Can not encode as a special event node
                throw new CJServiceException ("Can not encode a special event type of SCLIST.  Need to pass in each child.");

            default:
                // Encode the date if CalendarEntry
                buffer = encodeCalendarEntry(0, schedNode, buffer);
                // Encode the daily schedule from the parent of a date node
                if(nodeType == 410)
                {
                    // A date node carries only the date, so the transitions are taken from its
                    // parent schedule node.
                    schedNode = schedNode.getParent();
                }

                // Passes null as the date argument, whereas encodeContinuousEvent passes the date
                // it encodes.
                List transitions = ((CoreScheduleNode) schedNode).getEffectiveTransitions(null);
                buffer = encodeDailyScheduleHelper(2, transitions, buffer, true);

                // encode the priority
                buffer.encodeUnsigned(3, priority);
                return buffer;

        }

    }

    /**
     * Accepts only type 50 nodes and at least one date. Both dates give a narrowed date range,
     * while one date gives a single-date entry. Both forms are followed by the transitions under
     * tag 2 and the priority under tag 3.
     */
    public static ASNBuffer encodeContinuousEvent(CoreNode parent, int priority, CJDateContent startDate, CJDateContent endDate) throws CJException
    {
        if(parent.getNodeType() != 50)
            throw new CJServiceException("Node must be continuous type. " + parent);

        int size = 500;                         // TODO do better size calculation
        ASNBuffer buffer = new ASNBuffer(size);

        if(endDate==null && startDate==null)
        {
            throw new CJServiceException("Invalid use of Continues encoding.  One or both of the two dates must be specified. ");
        }


        // Scenario of both start and end date (actually DateRange)
        if((startDate!=null && endDate!=null))
        {
            // Narrow the range by one day at each end:
            // add one day to the start date, subtract one day from the end date
            Calendar cal = startDate.toCalendar();
            // Calendar.add carries over month ends. Example: a start on the 10th and an end on the
            // 20th of a month encode the 11th through the 19th, and a start on the 31st of a month
            // moves to the 1st of the next.
            cal.add(cal.DAY_OF_MONTH, 1);
            CJDateContent startdc = CJDateContent.fromCalendar(cal);
            cal = endDate.toCalendar();
            cal.add(cal.DAY_OF_MONTH, -1);
            CJDateContent enddc = CJDateContent.fromCalendar(cal);

            encodeCalendarEntryAsDateRange(0, startdc, enddc, buffer);
            // The effective transitions are computed for the shifted start date, not for the date
            // that was passed in.
            List transitions = ((CoreScheduleNode) parent).getEffectiveTransitions(startdc);
            buffer = encodeDailyScheduleHelper(2, transitions, buffer, true);
            // encode the priority
            buffer.encodeUnsigned(3, priority);
            return buffer;

        }
        else    // Only one date
        {
            // Exactly one date is non-null here, because both-null was rejected above and
            // both-non-null took the range branch. This single date is not shifted.
            CJDateContent enteredDate = startDate;
            if(enteredDate==null)
                enteredDate = endDate;

            // encode as date and use that date for the effective transitions
            encodeCalendarEntryAsDate(0, enteredDate, buffer);
            List transitions = ((CoreScheduleNode) parent).getEffectiveTransitions(enteredDate);
            buffer = encodeDailyScheduleHelper(2, transitions, buffer, true);
            buffer.encodeUnsigned(3, priority);
            return buffer;
        }



    }
}
