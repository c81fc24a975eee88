package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.*;
import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

import java.util.Arrays;

import org.junit.Test;

import static com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes.*;
import static org.junit.Assert.*;

/**
 * Each BACnet data type encoded through the BACnet stack's ASN.1 buffer and decoded back, with
 * the octets checked against ASHRAE 135's examples where the layout is easy to get wrong.
 */
public class BACnetPropertyTypesEncodingTest {
    /**
     * Every field is specific, so each octet of this date carries a real value.
     */
    private static final BACnetDate DATE = new BACnetDate(DateRule.create(YearRule.SPECIFIC, 2026, MonthRule.SPECIFIC, Month.DECEMBER, DayRule.SPECIFIC, 12, DayOfWeek.SATURDAY));
    /**
     * An ANY year and a null day of week encode as unspecified, next to the EVEN-month and
     * LAST-day codes.
     */
    private static final BACnetDate ANY_DATE = new BACnetDate(DateRule.create(YearRule.ANY, 0, MonthRule.EVEN, Month.JANUARY, DayRule.LAST, 0, null));
    private static final BACnetTime TIME = new BACnetTime(TimeRule.create(AnyRule.SPECIFIC, 17, AnyRule.SPECIFIC, 35, AnyRule.SPECIFIC, 50, AnyRule.ANY, 0));
    private static final BACnetWeekNDay WEEK_N_DAY = new BACnetWeekNDay(MonthRule.ODD, Month.JANUARY, WeekRule.LAST, DayOfWeek.FRIDAY);
    private static final BACnetTimeValue TV = new BACnetTimeValue(TIME, new BACnetReal(21.5f));

    /**
     * A context of -1 encodes with application tags. Any other value is the context tag number
     * used.
     */
    private static <P extends BACnetAny> byte[] encode(PropertyType<P> type, P value, int context) throws EncodeDecodeException {
        ASNBuffer buf = new ASNBuffer(480);
        new ASNEncoder(buf, -1).forContext(context).encode(type, value);
        return buf.getData();
    }

    private static <P extends BACnetAny> void roundTrip(PropertyType<P> type, P value) throws EncodeDecodeException {
        // Each value is tried application-tagged and at context 3. The decoder must use up every
        // octet, because octets left behind would still pass the equality check.
        for (int context : new int[]{-1, 3}) {
            ASNBuffer buf = new ASNBuffer(encode(type, value, context));
            assertEquals(type + " at context " + context, value, new ASNDecoder(buf, context).decode(type));
            assertTrue("all octets read for " + type, buf.isEmpty());
        }
    }

    @Test
    public void everyTypeDecodesToWhatWasEncoded() throws Exception {
        // The en dash and the ü are outside ASCII, so the character-set handling is exercised.
        roundTrip(string, new BACnetString("Zone 4 – Süd"));
        roundTrip(bool, new BACnetBoolean(true));
        roundTrip(real, new BACnetReal(-72.25f));
        // 1.0e100 is far past the float range (about 3.4e38), so a double that passed through a
        // float would not come back equal.
        roundTrip(doubleReal, new BACnetDouble(1.0e100));
        // -70000 lies outside the two-octet range -32768..32767, so the signed encoding needs
        // three octets.
        roundTrip(integer, new BACnetInteger(-70000));
        // 4294967295 is 2^32 - 1. It does not fit a Java int, hence the long.
        roundTrip(unsigned, new BACnetUnsigned(4294967295L));
        roundTrip(enumerated, new BACnetEnumerated(3));
        roundTrip(objectType, new BACnetObjectType(8));
        roundTrip(propertyIdentifier, new BACnetPropertyIdentifier(85));
        roundTrip(reliability, new BACnetReliability(7));
        roundTrip(octetString, new BACnetOctetString(new byte[]{1, (byte) 0xFE, 0}));
        // Nine bits spill one bit into a second octet, leaving seven unused bits to account for.
        roundTrip(bitString, new BACnetBitString(new boolean[]{true, false, true, true, false, false, false, false, true}));
        roundTrip(statusFlags, new BACnetStatusFlags(false, true, false, true));
        // 4194302 is one below the largest 22-bit value, so a wrong shift or mask in the instance
        // field would show.
        roundTrip(objectIdentifier, new BACnetObjectIdentifier(8, 4194302));
        roundTrip(date, DATE);
        roundTrip(date, ANY_DATE);
        roundTrip(time, TIME);
        roundTrip(dateTime, new BACnetDateTime(DATE, TIME));
        roundTrip(dateRange, new BACnetDateRange(ANY_DATE, DATE));
        roundTrip(weekNDay, WEEK_N_DAY);
        roundTrip(calendarEntry, new BACnetCalendarEntry(DATE));
        roundTrip(calendarEntry, new BACnetCalendarEntry(new BACnetDateRange(DATE, DATE)));
        roundTrip(calendarEntry, new BACnetCalendarEntry(WEEK_N_DAY));
        roundTrip(timeValue, TV);
        roundTrip(timeValue, new BACnetTimeValue(TIME, new BACnetEnumerated(1)));
        roundTrip(dailySchedule, new BACnetDailySchedule(Arrays.asList(TV, new BACnetTimeValue(TIME, new BACnetBoolean(false)))));
        roundTrip(specialEvent, new BACnetSpecialEvent(new BACnetCalendarEntry(WEEK_N_DAY), Arrays.asList(TV), 16));
        // This special event takes an object identifier in place of a calendar entry, with an
        // empty list of time values.
        roundTrip(specialEvent, new BACnetSpecialEvent(new BACnetObjectIdentifier(6, 1), Arrays.<BACnetTimeValue>asList(), 1));
        // Both trailing optional fields are null here, and both are set in the next case.
        roundTrip(deviceObjectPropertyReference, new BACnetDeviceObjectPropertyReference(new BACnetObjectIdentifier(0, 1), 85, null, null));
        roundTrip(deviceObjectPropertyReference, new BACnetDeviceObjectPropertyReference(new BACnetObjectIdentifier(0, 1), 87, 16, new BACnetObjectIdentifier(8, 2400)));
        roundTrip(anyPrimitive, new BACnetUnsigned(12));
        roundTrip(anyPrimitive, new BACnetString("on"));
        roundTrip(listOf(objectIdentifier), new BACnetList<>(Arrays.asList(new BACnetObjectIdentifier(0, 1), new BACnetObjectIdentifier(3, 7))));
        // The last element is an empty daily schedule, and it must still decode as an element of
        // its own.
        roundTrip(arrayOf(dailySchedule), new BACnetArray<>(Arrays.asList(new BACnetDailySchedule(Arrays.asList(TV)), new BACnetDailySchedule(Arrays.<BACnetTimeValue>asList()))));
    }

    /**
     * Worked values: 2026 - 1900 = 126 and Saturday is 6. Type 2 shifted left 22 bits gives 00 80
     * 00 00, and instance 1 is added to it. Odd months are 13, next to the even months' 14.
     */
    @Test
    public void octetsFollowTheStandard() throws Exception {
        // Real 72.5 with application tag 4: 44 42 91 00 00
        assertArrayEquals(new byte[]{0x44, 0x42, (byte) 0x91, 0, 0}, encode(real, new BACnetReal(72.5f), -1));
        // Date: tag 10, year-1900, month, day, day of week; unspecified fields are FF; last day is 32, even months 14
        assertArrayEquals(new byte[]{(byte) 0xA4, 126, 12, 12, 6}, encode(date, DATE, -1));
        // The ANY year and the null day of week both become FF.
        assertArrayEquals(new byte[]{(byte) 0xA4, (byte) 0xFF, 14, 32, (byte) 0xFF}, encode(date, ANY_DATE, -1));
        // Object identifier analog-value 1 at context 0: 0C 00 80 00 01
        assertArrayEquals(new byte[]{0x0C, 0x00, (byte) 0x80, 0x00, 0x01}, encode(objectIdentifier, new BACnetObjectIdentifier(2, 1), 0));
        // Week-n-day as a 3-octet string: odd months, last 7 days, Friday
        assertArrayEquals(new byte[]{0x63, 13, 6, 5}, encode(weekNDay, WEEK_N_DAY, -1));
        // Calendar entry date choice is context 0, constructed types at a context are wrapped in open/close tags
        assertArrayEquals(new byte[]{0x3E, 0x0C, 126, 12, 12, 6, 0x3F}, encode(calendarEntry, new BACnetCalendarEntry(DATE), 3));
    }

    /**
     * Each case must raise EncodeDecodeException. Day 40 is past 31 and past the LAST code 32. A
     * real's application tag 4 is not a string's. 9 is not a week code.
     */
    @Test
    public void badOctetsAreRefused() throws Exception {
        try {
            new ASNDecoder(new ASNBuffer(new byte[]{(byte) 0xA4, 126, 12, 40, 6}), -1).decode(date);
            fail("day 40 accepted");
        } catch (EncodeDecodeException expected) {
        }
        try {
            new ASNDecoder(new ASNBuffer(new byte[]{0x44, 0x42, (byte) 0x91, 0, 0}), -1).decode(string);
            fail("a real decoded as a string");
        } catch (EncodeDecodeException expected) {
        }
        try {
            new ASNDecoder(new ASNBuffer(new byte[]{0x63, 13, 9, 5}), -1).decode(weekNDay);
            fail("week 9 accepted");
        } catch (EncodeDecodeException expected) {
        }
    }
}
