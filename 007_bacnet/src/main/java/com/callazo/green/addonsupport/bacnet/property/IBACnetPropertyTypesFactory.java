/*
 * Supplies the PropertyType instances that BACnetPropertyTypes exposes. BACnetPropertyTypes looks
 * it up by this interface type from ApplicationContextFactory, and each no-argument method backs
 * one static constant there. The interface has no public modifier, so it is visible only within
 * this package, and any class implementing it directly must be declared in this package. arrayOf
 * and listOf wrap an element type in a collection type. BACnetPropertyTypes calls them again on
 * each request instead of caching the result.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetCalendarEntry;
import com.callazo.green.addonsupport.bacnet.data.BACnetDailySchedule;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateRange;
import com.callazo.green.addonsupport.bacnet.data.BACnetDateTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetDeviceObjectPropertyReference;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetPropertyIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetReliability;
import com.callazo.green.addonsupport.bacnet.data.BACnetSpecialEvent;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetTimeValue;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.data.BACnetWeekNDay;

interface IBACnetPropertyTypesFactory
{
	/**
	 * BACnetPropertyTypes calls each no-argument method once, in its own field order, while it
	 * initializes. For example, timeValue is requested there before dailySchedule, although it is
	 * declared after it here.
	 */
	PropertyType<BACnetString> string();
	PropertyType<BACnetBoolean> bool();
	PropertyType<BACnetReal> real();
	PropertyType<BACnetDouble> doubleReal();
	PropertyType<BACnetInteger> integer();
	PropertyType<BACnetEnumerated> enumerated();
	PropertyType<BACnetDate> date();
	PropertyType<BACnetTime> time();
	PropertyType<BACnetDateTime> dateTime();
	PropertyType<BACnetDateRange> dateRange();
	PropertyType<BACnetWeekNDay> weekNDay();
	PropertyType<BACnetCalendarEntry> calendarEntry();
	PropertyType<BACnetDailySchedule> dailySchedule();
	PropertyType<BACnetSpecialEvent> specialEvent();
	PropertyType<BACnetTimeValue> timeValue();
	PropertyType<BACnetUnsigned> unsigned();
	PropertyType<BACnetObjectIdentifier> objectIdentifier();
	PropertyType<BACnetObjectType> objectType();
	PropertyType<BACnetPropertyIdentifier> propertyIdentifier();
	PropertyType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference();
	PropertyType<BACnetStatusFlags> statusFlags();
	PropertyType<BACnetReliability> reliability();
	PropertyType<BACnetOctetString> octetString();
	PropertyType<BACnetBitString> bitString();
	/**
	 * The most general type, typed with the base BACnetAny; passing it to listOf gives
	 * PropertyType<BACnetList<BACnetAny>>.
	 */
	PropertyType<BACnetAny> anyPrimitive();

	<P extends BACnetAny> PropertyType<BACnetArray<P>> arrayOf(PropertyType<P> type);
	<P extends BACnetAny> PropertyType<BACnetList<P>> listOf(PropertyType<P> type);
}
