/*
 * Gives callers one static entry point to the property types used to read and write property
 * values. Every constant and helper delegates to a single IBACnetPropertyTypesFactory, which is
 * looked up from ApplicationContextFactory when the class is first initialized. The scalar and
 * structured types are fetched once and kept in static fields. listOf and arrayOf wrap any element
 * type in a collection type. createDefinition joins a type with a PropertyIdentifier; the
 * PropertyDefinition constructor is package-private, so code outside this package builds
 * definitions through it.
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
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

public final class BACnetPropertyTypes
{
	private BACnetPropertyTypes() {
	}

	/**
	 * Static fields initialize in textual order, so this lookup must stay above the constants
	 * below. If it were moved after them, FACTORY would still be null when they call it and class
	 * initialization would fail. Any exception thrown here reaches the first user of the class
	 * wrapped in an ExceptionInInitializerError.
	 */
	private static final IBACnetPropertyTypesFactory FACTORY
			= ApplicationContextFactory.getBean(IBACnetPropertyTypesFactory.class);

	/**
	 * Each constant is requested from the factory exactly once, during class initialization, and
	 * that one instance is then shared by all callers.
	 */
	@NotNull public static final PropertyType<BACnetString> string = FACTORY.string();
	@NotNull public static final PropertyType<BACnetBoolean> bool = FACTORY.bool();
	@NotNull public static final PropertyType<BACnetReal> real = FACTORY.real();
	@NotNull public static final PropertyType<BACnetDouble> doubleReal = FACTORY.doubleReal();
	@NotNull public static final PropertyType<BACnetInteger> integer = FACTORY.integer();
	@NotNull public static final PropertyType<BACnetEnumerated> enumerated = FACTORY.enumerated();
	@NotNull public static final PropertyType<BACnetDate> date = FACTORY.date();
	@NotNull public static final PropertyType<BACnetTime> time = FACTORY.time();
	@NotNull public static final PropertyType<BACnetDateTime> dateTime = FACTORY.dateTime();
	@NotNull public static final PropertyType<BACnetDateRange> dateRange = FACTORY.dateRange();
	@NotNull public static final PropertyType<BACnetWeekNDay> weekNDay = FACTORY.weekNDay();
	@NotNull public static final PropertyType<BACnetCalendarEntry> calendarEntry = FACTORY.calendarEntry();
	@NotNull public static final PropertyType<BACnetTimeValue> timeValue = FACTORY.timeValue();
	@NotNull public static final PropertyType<BACnetDailySchedule> dailySchedule = FACTORY.dailySchedule();
	@NotNull public static final PropertyType<BACnetSpecialEvent> specialEvent = FACTORY.specialEvent();
	@NotNull public static final PropertyType<BACnetUnsigned> unsigned = FACTORY.unsigned();
	@NotNull public static final PropertyType<BACnetObjectIdentifier> objectIdentifier = FACTORY.objectIdentifier();
	@NotNull public static final PropertyType<BACnetObjectType> objectType = FACTORY.objectType();
	@NotNull public static final PropertyType<BACnetPropertyIdentifier> propertyIdentifier = FACTORY.propertyIdentifier();
	@NotNull public static final PropertyType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference = FACTORY.deviceObjectPropertyReference();
	@NotNull public static final PropertyType<BACnetStatusFlags> statusFlags = FACTORY.statusFlags();
	@NotNull public static final PropertyType<BACnetReliability> reliability = FACTORY.reliability();
	@NotNull public static final PropertyType<BACnetOctetString> octetString = FACTORY.octetString();
	@NotNull public static final PropertyType<BACnetBitString> bitString = FACTORY.bitString();
	@NotNull public static final PropertyType<BACnetAny> anyPrimitive = FACTORY.anyPrimitive();

	/**
	 * Unlike the constants, this asks the factory again on every call and caches nothing here. For
	 * example, listOf(real) gives a type whose values are BACnetList<BACnetReal>, and
	 * listOf(listOf(real)) nests one level further.
	 */
	@NotNull
	public static <P extends BACnetAny> PropertyType<BACnetList<P>> listOf(@NotNull PropertyType<P> type) {
		return FACTORY.listOf(type);
	}

	/**
	 * Carries the element type through in the same way as listOf, so arrayOf(unsigned) yields
	 * PropertyType<BACnetArray<BACnetUnsigned>>.
	 */
	@NotNull
	public static <P extends BACnetAny> PropertyType<BACnetArray<P>> arrayOf(@NotNull PropertyType<P> type) {
		return FACTORY.arrayOf(type);
	}

	/**
	 * Builds a new definition on each call without using the factory. Two calls with equal type
	 * and identifier give separate objects that PropertyDefinition.equals still treats as equal.
	 */
	@NotNull
	public static <P extends BACnetAny> PropertyDefinition<P> createDefinition(@NotNull PropertyType<P> type, @NotNull PropertyIdentifier id) {
		return new PropertyDefinition<>(type, id);
	}
}
