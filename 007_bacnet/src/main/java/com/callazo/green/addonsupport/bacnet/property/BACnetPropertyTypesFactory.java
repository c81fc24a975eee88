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
import com.callazo.green.addonsupport.bacnet.data.datetime.AnyRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DateRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayOfWeek;
import com.callazo.green.addonsupport.bacnet.data.datetime.DayRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.Month;
import com.callazo.green.addonsupport.bacnet.data.datetime.MonthRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.TimeRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.WeekRule;
import com.callazo.green.addonsupport.bacnet.data.datetime.YearRule;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

/**
 * The property types, encoded and decoded with the ASN.1 buffer of the project's BACnet stack
 * (010's comm.bacnet.protocol), as ASHRAE 135 lays the types out. A primitive takes the encoder's
 * context as its tag; a constructed type is wrapped in open/close tags of that context.
 */
@Component
class BACnetPropertyTypesFactory implements IBACnetPropertyTypesFactory
{
	/**
	 * 0xFF is the octet for an unspecified field. As a byte it is -1, so octets read back are
	 * masked with 0xFF before being compared.
	 */
	private static final int ANY = 0xFF;

	/** One type: writes and reads a value at a context (-1 for application tags). */
	private abstract static class ASNType<P extends BACnetAny> implements PropertyType<P>
	{
		private final String name;

		ASNType(String name) {
			this.name = name;
		}

		abstract void write(ASNBuffer buf, int context, P value) throws CommException, EncodeDecodeException;

		abstract P read(ASNBuffer buf, int context) throws CommException, EncodeDecodeException;

		@Override
		public void encode(@NotNull Encoder encoder, @NotNull P value) throws EncodeDecodeException {
			// Only an ASNEncoder works here. The cast is outside the try, so any other Encoder
			// gives ClassCastException, not EncodeDecodeException.
			ASNEncoder e = (ASNEncoder) encoder;
			try {
				write(e.buffer, e.context, value);
			} catch (CommException | RuntimeException ex) {
				throw new EncodeDecodeException("Cannot encode " + name + " " + value, ex);
			}
		}

		@NotNull
		@Override
		public P decode(@NotNull Decoder decoder) throws EncodeDecodeException {
			// As in encode, only an ASNDecoder is accepted, and the cast is outside the try.
			ASNDecoder d = (ASNDecoder) decoder;
			try {
				return read(d.buffer, d.context);
			} catch (CommException | RuntimeException ex) {
				throw new EncodeDecodeException("Cannot decode " + name, ex);
			}
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A constructed type: its parts go between open and close tags of the context, if it has one. */
	private abstract static class Constructed<P extends BACnetAny> extends ASNType<P>
	{
		Constructed(String name) {
			super(name);
		}

		abstract void writeParts(ASNBuffer buf, P value) throws CommException, EncodeDecodeException;

		abstract P readParts(ASNBuffer buf) throws CommException, EncodeDecodeException;

		@Override
		void write(ASNBuffer buf, int context, P value) throws CommException, EncodeDecodeException {
			// Open, parts and close must stay in this order, and read undoes them in the same
			// order.
			buf.encodeOpen(context);
			writeParts(buf, value);
			buf.encodeClose(context);
		}

		@Override
		P read(ASNBuffer buf, int context) throws CommException, EncodeDecodeException {
			buf.decodeOpen(context);
			P value = readParts(buf);
			buf.decodeClose(context);
			return value;
		}
	}

	private final ASNType<BACnetString> string = new ASNType<BACnetString>("CharacterString") {
		// Strings are always written with the character set BACnet.ANSI_X34.
		void write(ASNBuffer buf, int c, BACnetString v) throws CommException { buf.encodeCharacterString(c, v.getValue(), (byte) BACnet.ANSI_X34); }
		BACnetString read(ASNBuffer buf, int c) throws CommException { return new BACnetString(buf.decodeCharacterString(c)); }
	};
	private final ASNType<BACnetBoolean> bool = new ASNType<BACnetBoolean>("Boolean") {
		void write(ASNBuffer buf, int c, BACnetBoolean v) throws CommException { buf.encodeBoolean(c, v.getValue()); }
		BACnetBoolean read(ASNBuffer buf, int c) throws CommException { return new BACnetBoolean(buf.decodeBoolean(c)); }
	};
	private final ASNType<BACnetReal> real = new ASNType<BACnetReal>("Real") {
		void write(ASNBuffer buf, int c, BACnetReal v) throws CommException { buf.encodeReal(c, v.getValue()); }
		BACnetReal read(ASNBuffer buf, int c) throws CommException { return new BACnetReal(buf.decodeReal(c)); }
	};
	private final ASNType<BACnetDouble> doubleReal = new ASNType<BACnetDouble>("Double") {
		void write(ASNBuffer buf, int c, BACnetDouble v) throws CommException { buf.encodeDouble(c, v.getValue()); }
		BACnetDouble read(ASNBuffer buf, int c) throws CommException { return new BACnetDouble(buf.decodeDouble(c)); }
	};
	private final ASNType<BACnetInteger> integer = new ASNType<BACnetInteger>("Integer") {
		void write(ASNBuffer buf, int c, BACnetInteger v) throws CommException { buf.encodeInteger(c, v.getValue()); }
		BACnetInteger read(ASNBuffer buf, int c) throws CommException { return new BACnetInteger(buf.decodeInteger(c)); }
	};
	private final ASNType<BACnetUnsigned> unsigned = new ASNType<BACnetUnsigned>("Unsigned") {
		// Goes through the long variants so that values above Integer.MAX_VALUE survive.
		void write(ASNBuffer buf, int c, BACnetUnsigned v) throws CommException { buf.encodeUnsignedAsLong(c, v.getValue()); }
		BACnetUnsigned read(ASNBuffer buf, int c) throws CommException { return new BACnetUnsigned(buf.decodeUnsignedAsLong(c)); }
	};
	private final ASNType<BACnetEnumerated> enumerated = new ASNType<BACnetEnumerated>("Enumerated") {
		void write(ASNBuffer buf, int c, BACnetEnumerated v) throws CommException { buf.encodeEnumerated(c, v.getValue()); }
		BACnetEnumerated read(ASNBuffer buf, int c) throws CommException { return new BACnetEnumerated(buf.decodeEnumerated(c)); }
	};
	private final ASNType<BACnetObjectType> objectType = new ASNType<BACnetObjectType>("BACnetObjectType") {
		// Object type, property identifier and reliability share the Enumerated encoding; only the
		// class differs.
		void write(ASNBuffer buf, int c, BACnetObjectType v) throws CommException { buf.encodeEnumerated(c, v.getValue()); }
		BACnetObjectType read(ASNBuffer buf, int c) throws CommException { return new BACnetObjectType(buf.decodeEnumerated(c)); }
	};
	private final ASNType<BACnetPropertyIdentifier> propertyIdentifier = new ASNType<BACnetPropertyIdentifier>("BACnetPropertyIdentifier") {
		void write(ASNBuffer buf, int c, BACnetPropertyIdentifier v) throws CommException { buf.encodeEnumerated(c, v.getValue()); }
		BACnetPropertyIdentifier read(ASNBuffer buf, int c) throws CommException { return new BACnetPropertyIdentifier(buf.decodeEnumerated(c)); }
	};
	private final ASNType<BACnetReliability> reliability = new ASNType<BACnetReliability>("BACnetReliability") {
		void write(ASNBuffer buf, int c, BACnetReliability v) throws CommException { buf.encodeEnumerated(c, v.getValue()); }
		BACnetReliability read(ASNBuffer buf, int c) throws CommException { return new BACnetReliability(buf.decodeEnumerated(c)); }
	};
	private final ASNType<BACnetOctetString> octetString = new ASNType<BACnetOctetString>("OctetString") {
		void write(ASNBuffer buf, int c, BACnetOctetString v) throws CommException { buf.encodeOctetString(c, v.getValue(), v.getValue().length); }
		BACnetOctetString read(ASNBuffer buf, int c) throws CommException { return new BACnetOctetString(buf.decodeOctetString(c)); }
	};
	private final ASNType<BACnetBitString> bitString = new ASNType<BACnetBitString>("BitString") {
		void write(ASNBuffer buf, int c, BACnetBitString v) throws CommException { buf.encodeBitString(c, v.getValue()); }
		BACnetBitString read(ASNBuffer buf, int c) throws CommException { return new BACnetBitString(buf.decodeBitStringAsBoolArray(c)); }
	};
	private final ASNType<BACnetStatusFlags> statusFlags = new ASNType<BACnetStatusFlags>("BACnetStatusFlags") {
		void write(ASNBuffer buf, int c, BACnetStatusFlags v) throws CommException {
			// Bit order is in-alarm, fault, overridden, out-of-service, matching the fields of
			// BACnetStatusFlags.
			buf.encodeBitString(c, new boolean[]{v.isInAlarm(), v.isFault(), v.isOverridden(), v.isOutOfService()});
		}
		BACnetStatusFlags read(ASNBuffer buf, int c) throws CommException, EncodeDecodeException {
			boolean[] b = buf.decodeBitStringAsBoolArray(c);
			// Bits past the fourth are ignored, and fewer than four fail.
			if (b.length < 4)
				throw new EncodeDecodeException("Status flags need 4 bits, got " + b.length);
			return new BACnetStatusFlags(b[0], b[1], b[2], b[3]);
		}
	};
	private final ASNType<BACnetObjectIdentifier> objectIdentifier = new ASNType<BACnetObjectIdentifier>("BACnetObjectIdentifier") {
		// The type goes in the top 10 bits and the instance in the low 22. Type 8 with instance
		// 1234 gives 8 << 22 | 1234 = 33555666.
		void write(ASNBuffer buf, int c, BACnetObjectIdentifier v) throws CommException { buf.encodeObjectId(c, (v.getObjectType() << 22) | v.getInstance()); }
		BACnetObjectIdentifier read(ASNBuffer buf, int c) throws CommException {
			int id = buf.decodeObjectId(c);
			// >>> keeps types from 512 up non-negative, although their top bit sets the int's
			// sign.
			return new BACnetObjectIdentifier(id >>> 22, id & 0x3FFFFF);
		}
	};
	private final ASNType<BACnetDate> date = new ASNType<BACnetDate>("Date") {
		// Always four octets; see dateBytes for the layout.
		void write(ASNBuffer buf, int c, BACnetDate v) throws CommException { buf.encodeDate(c, dateBytes(v.getRule()), 4); }
		BACnetDate read(ASNBuffer buf, int c) throws CommException, EncodeDecodeException { return new BACnetDate(dateRule(buf.decodeDate(c))); }
	};
	private final ASNType<BACnetTime> time = new ASNType<BACnetTime>("Time") {
		void write(ASNBuffer buf, int c, BACnetTime v) throws CommException { buf.encodeTime(c, timeBytes(v.getRule()), 4); }
		BACnetTime read(ASNBuffer buf, int c) throws CommException, EncodeDecodeException { return new BACnetTime(timeRule(buf.decodeTime(c))); }
	};
	private final ASNType<BACnetDateTime> dateTime = new Constructed<BACnetDateTime>("BACnetDateTime") {
		void writeParts(ASNBuffer buf, BACnetDateTime v) throws CommException, EncodeDecodeException {
			// Date then time, each under its application tag, inside the open and close of this
			// value.
			date.write(buf, -1, v.getDate());
			time.write(buf, -1, v.getTime());
		}
		BACnetDateTime readParts(ASNBuffer buf) throws CommException, EncodeDecodeException {
			// Arguments evaluate left to right, which matches the date-then-time order on the
			// wire.
			return new BACnetDateTime(date.read(buf, -1), time.read(buf, -1));
		}
	};
	private final ASNType<BACnetDateRange> dateRange = new Constructed<BACnetDateRange>("BACnetDateRange") {
		void writeParts(ASNBuffer buf, BACnetDateRange v) throws CommException, EncodeDecodeException {
			date.write(buf, -1, v.getStartDate());
			date.write(buf, -1, v.getEndDate());
		}
		BACnetDateRange readParts(ASNBuffer buf) throws CommException, EncodeDecodeException {
			// Arguments evaluate left to right, so the first date read becomes the start date.
			return new BACnetDateRange(date.read(buf, -1), date.read(buf, -1));
		}
	};
	private final ASNType<BACnetWeekNDay> weekNDay = new ASNType<BACnetWeekNDay>("BACnetWeekNDay") {
		void write(ASNBuffer buf, int c, BACnetWeekNDay v) throws CommException {
			// Three octets: month (13 odd, 14 even), week 1 to 6 as ordinal + 1, and day of week 1
			// Monday to 7 Sunday. Each is 0xFF for any.
			buf.encodeOctetString(c, new byte[]{monthByte(v.getMonthRule(), v.getMonth()),
					(byte) (v.getWeekRule() == WeekRule.ANY ? ANY : v.getWeekRule().ordinal() + 1), dayOfWeekByte(v.getDayOfWeek())}, 3);
		}
		BACnetWeekNDay read(ASNBuffer buf, int c) throws CommException, EncodeDecodeException {
			byte[] b = buf.decodeOctetString(c);
			if (b.length != 3)
				throw new EncodeDecodeException("A week-n-day has 3 octets, not " + b.length);
			int week = b[1] & 0xFF;
			// Weeks 1 to 6 map to FIRST to LAST through the index week - 1.
			if (week != ANY && (week < 1 || week > 6))
				throw new EncodeDecodeException("Not a week of the month: " + week);
			return new BACnetWeekNDay(monthRule(b[0]), month(b[0]), week == ANY ? WeekRule.ANY : WeekRule.values()[week - 1], dayOfWeek(b[2]));
		}
	};
	/** CHOICE { date [0] Date, dateRange [1] BACnetDateRange, weekNDay [2] BACnetWeekNDay } */
	private final ASNType<BACnetCalendarEntry> calendarEntry = new Constructed<BACnetCalendarEntry>("BACnetCalendarEntry") {
		void writeParts(ASNBuffer buf, BACnetCalendarEntry v) throws CommException, EncodeDecodeException {
			BACnetAny e = v.getEntry();
			// Any entry that is neither a date nor a date range is cast to BACnetWeekNDay, and
			// another class fails that cast.
			if (e instanceof BACnetDate)
				date.write(buf, 0, (BACnetDate) e);
			else if (e instanceof BACnetDateRange)
				dateRange.write(buf, 1, (BACnetDateRange) e);
			else
				weekNDay.write(buf, 2, (BACnetWeekNDay) e);
		}
		BACnetCalendarEntry readParts(ASNBuffer buf) throws CommException, EncodeDecodeException {
			// The context number of the next tag picks the CHOICE branch.
			switch (buf.getContext()) {
				case 0: return new BACnetCalendarEntry(date.read(buf, 0));
				case 1: return new BACnetCalendarEntry(dateRange.read(buf, 1));
				case 2: return new BACnetCalendarEntry(weekNDay.read(buf, 2));
				default: throw new EncodeDecodeException("Not a calendar entry choice: " + buf.getContext());
			}
		}
	};
	private final ASNType<BACnetAny> anyPrimitive = new ASNType<BACnetAny>("ABSTRACT-SYNTAX.&Type") {
		@SuppressWarnings({"unchecked", "rawtypes"})
		void write(ASNBuffer buf, int c, BACnetAny v) throws CommException, EncodeDecodeException {
			// The value keeps its own application tag inside the open and close of c, which is how
			// read tells its type.
			buf.encodeOpen(c);
			((ASNType) primitiveTypeOf(v)).write(buf, -1, v);
			buf.encodeClose(c);
		}
		BACnetAny read(ASNBuffer buf, int c) throws CommException, EncodeDecodeException {
			buf.decodeOpen(c);
			buf.peekTag();
			ASNType<? extends BACnetAny> type;
			// Typed classes do not come back. Status flags return as BACnetBitString, and object
			// type, property identifier and reliability return as BACnetEnumerated.
			switch (buf.getTagType()) {
				case BACnet.DATATYPE_BOOL: type = bool; break;
				case BACnet.DATATYPE_UNS: type = unsigned; break;
				case BACnet.DATATYPE_INT: type = integer; break;
				case BACnet.DATATYPE_REAL: type = real; break;
				case BACnet.DATATYPE_DOUBLE: type = doubleReal; break;
				case BACnet.DATATYPE_OCTSTR: type = octetString; break;
				case BACnet.DATATYPE_CHRSTR: type = string; break;
				case BACnet.DATATYPE_BITSTR: type = bitString; break;
				case BACnet.DATATYPE_ENUM: type = enumerated; break;
				case BACnet.DATATYPE_DATE: type = date; break;
				case BACnet.DATATYPE_TIME: type = time; break;
				case BACnet.DATATYPE_OBJID: type = objectIdentifier; break;
				default: throw new EncodeDecodeException("Not a primitive application tag: " + buf.getTagType());
			}
			BACnetAny value = type.read(buf, -1);
			buf.decodeClose(c);
			return value;
		}
	};
	private final ASNType<BACnetTimeValue> timeValue = new Constructed<BACnetTimeValue>("BACnetTimeValue") {
		void writeParts(ASNBuffer buf, BACnetTimeValue v) throws CommException, EncodeDecodeException {
			// Time first, then the value through anyPrimitive at -1; readParts reads them in the
			// same order.
			time.write(buf, -1, v.getTime());
			anyPrimitive.write(buf, -1, v.getValue());
		}
		BACnetTimeValue readParts(ASNBuffer buf) throws CommException, EncodeDecodeException {
			return new BACnetTimeValue(time.read(buf, -1), anyPrimitive.read(buf, -1));
		}
	};
	/** SEQUENCE { day-schedule [0] SEQUENCE OF BACnetTimeValue } */
	private final ASNType<BACnetDailySchedule> dailySchedule = new Constructed<BACnetDailySchedule>("BACnetDailySchedule") {
		void writeParts(ASNBuffer buf, BACnetDailySchedule v) throws CommException, EncodeDecodeException {
			// The list sits under tag 0 inside the outer open and close of this value.
			writeSequence(buf, 0, timeValue, v.getDaySchedule());
		}
		BACnetDailySchedule readParts(ASNBuffer buf) throws CommException, EncodeDecodeException {
			return new BACnetDailySchedule(readSequence(buf, 0, timeValue));
		}
	};
	/** SEQUENCE { period CHOICE { calendarEntry [0], calendarReference [1] }, listOfTimeValues [2], eventPriority [3] } */
	private final ASNType<BACnetSpecialEvent> specialEvent = new Constructed<BACnetSpecialEvent>("BACnetSpecialEvent") {
		void writeParts(ASNBuffer buf, BACnetSpecialEvent v) throws CommException, EncodeDecodeException {
			// Period first under tag 0 or 1, then the list under tag 2, then the priority as an
			// Unsigned under tag 3. readParts expects this order.
			if (v.getPeriod() instanceof BACnetCalendarEntry)
				calendarEntry.write(buf, 0, (BACnetCalendarEntry) v.getPeriod());
			else
				objectIdentifier.write(buf, 1, (BACnetObjectIdentifier) v.getPeriod());
			writeSequence(buf, 2, timeValue, v.getTimeValues());
			buf.encodeUnsigned(3, v.getPriority());
		}
		BACnetSpecialEvent readParts(ASNBuffer buf) throws CommException, EncodeDecodeException {
			int choice = buf.getContext();
			if (choice == 0) {
				BACnetCalendarEntry entry = calendarEntry.read(buf, 0);
				// The priority goes to the constructor, which rejects values outside 1 to 16.
				return new BACnetSpecialEvent(entry, readSequence(buf, 2, timeValue), buf.decodeUnsigned(3));
			}
			if (choice == 1) {
				BACnetObjectIdentifier ref = objectIdentifier.read(buf, 1);
				return new BACnetSpecialEvent(ref, readSequence(buf, 2, timeValue), buf.decodeUnsigned(3));
			}
			throw new EncodeDecodeException("Not a special event period choice: " + choice);
		}
	};
	/** SEQUENCE { objectIdentifier [0], propertyIdentifier [1], propertyArrayIndex [2] OPTIONAL, deviceIdentifier [3] OPTIONAL } */
	private final ASNType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference =
			new Constructed<BACnetDeviceObjectPropertyReference>("BACnetDeviceObjectPropertyReference") {
		void writeParts(ASNBuffer buf, BACnetDeviceObjectPropertyReference v) throws CommException, EncodeDecodeException {
			objectIdentifier.write(buf, 0, v.getObjectIdentifier());
			buf.encodeEnumerated(1, v.getPropertyIdentifier());
			// Optional fields are left out when null, and readParts detects them with isContext.
			if (v.getArrayIndex() != null)
				buf.encodeUnsigned(2, v.getArrayIndex());
			if (v.getDeviceIdentifier() != null)
				objectIdentifier.write(buf, 3, v.getDeviceIdentifier());
		}
		BACnetDeviceObjectPropertyReference readParts(ASNBuffer buf) throws CommException, EncodeDecodeException {
			BACnetObjectIdentifier oid = objectIdentifier.read(buf, 0);
			int prop = buf.decodeEnumerated(1);
			// Tag 2 is checked before tag 3 because the fields come in tag order.
			Integer index = buf.isContext(2) ? buf.decodeUnsigned(2) : null;
			BACnetObjectIdentifier device = buf.isContext(3) ? objectIdentifier.read(buf, 3) : null;
			return new BACnetDeviceObjectPropertyReference(oid, prop, index, device);
		}
	};

	/** The element type of a primitive value, for ABSTRACT-SYNTAX values. */
	private ASNType<? extends BACnetAny> primitiveTypeOf(BACnetAny v) throws EncodeDecodeException {
		// Constructed types are not listed, so passing one fails with EncodeDecodeException.
		if (v instanceof BACnetBoolean) return bool;
		if (v instanceof BACnetUnsigned) return unsigned;
		if (v instanceof BACnetInteger) return integer;
		if (v instanceof BACnetReal) return real;
		if (v instanceof BACnetDouble) return doubleReal;
		if (v instanceof BACnetOctetString) return octetString;
		if (v instanceof BACnetString) return string;
		if (v instanceof BACnetBitString) return bitString;
		if (v instanceof BACnetStatusFlags) return statusFlags;
		if (v instanceof BACnetEnumerated) return enumerated;
		if (v instanceof BACnetObjectType) return objectType;
		if (v instanceof BACnetPropertyIdentifier) return propertyIdentifier;
		if (v instanceof BACnetReliability) return reliability;
		if (v instanceof BACnetDate) return date;
		if (v instanceof BACnetTime) return time;
		if (v instanceof BACnetObjectIdentifier) return objectIdentifier;
		throw new EncodeDecodeException("Not a primitive value: " + v);
	}

	private static <P extends BACnetAny> void writeSequence(ASNBuffer buf, int context, ASNType<P> type, List<P> values)
			throws CommException, EncodeDecodeException {
		// An empty list still writes both the open and the close tag.
		buf.encodeOpen(context);
		for (P v : values)
			type.write(buf, -1, v);
		buf.encodeClose(context);
	}

	/** Reads elements up to the close tag of the context; at context -1, up to the close tag that ends the value or the end of the buffer. */
	private static <P extends BACnetAny> List<P> readSequence(ASNBuffer buf, int context, ASNType<P> type)
			throws CommException, EncodeDecodeException {
		List<P> values = new ArrayList<>();
		buf.decodeOpen(context);
		// An open tag followed at once by its close gives an empty list.
		while (!buf.isEmpty() && !buf.isClose(context))
			values.add(type.read(buf, -1));
		buf.decodeClose(context);
		return values;
	}

	private static byte monthByte(MonthRule rule, Month month) {
		switch (rule) {
			case ANY: return (byte) ANY;
			case ODD: return 13;
			case EVEN: return 14;
			// SPECIFIC writes the month number, 1 to 12.
			default: return (byte) month.getNumber();
		}
	}

	private static MonthRule monthRule(byte b) throws EncodeDecodeException {
		int m = b & 0xFF;
		if (m == ANY) return MonthRule.ANY;
		if (m == 13) return MonthRule.ODD;
		if (m == 14) return MonthRule.EVEN;
		// 0 and 15 to 254 are rejected.
		if (m < 1 || m > 12) throw new EncodeDecodeException("Not a month: " + m);
		return MonthRule.SPECIFIC;
	}

	/** The month of a month octet; January stands in where the octet names no one month. */
	private static Month month(byte b) {
		int m = b & 0xFF;
		// When the rule is not SPECIFIC, the month is ignored by BACnetWeekNDay parts() and by
		// DateRule equality.
		return m >= 1 && m <= 12 ? Month.values()[m - 1] : Month.JANUARY;
	}

	private static byte dayOfWeekByte(DayOfWeek dow) {
		// Monday is 1 and Sunday is 7; null becomes 0xFF.
		return (byte) (dow == null ? ANY : dow.ordinal() + 1);
	}

	private static DayOfWeek dayOfWeek(byte b) throws EncodeDecodeException {
		int d = b & 0xFF;
		if (d == ANY) return null;
		if (d < 1 || d > 7) throw new EncodeDecodeException("Not a day of the week: " + d);
		return DayOfWeek.values()[d - 1];
	}

	/** year - 1900, month (13 odd, 14 even), day (32 last, 33 odd, 34 even), day of week; 0xFF is any. */
	static byte[] dateBytes(DateRule r) {
		byte day;
		switch (r.getDayRule()) {
			case ANY: day = (byte) ANY; break;
			case LAST: day = 32; break;
			case ODD: day = 33; break;
			case EVEN: day = 34; break;
			// SPECIFIC writes the day as given, 1 to 31.
			default: day = (byte) r.getDay(); break;
		}
		// year - 1900 must lie in 0 to 254 to round-trip, because 255 reads back as any year.
		return new byte[]{(byte) (r.getYearRule() == YearRule.ANY ? ANY : r.getYear() - 1900),
				monthByte(r.getMonthRule(), r.getMonth()), day, dayOfWeekByte(r.getDayOfWeek())};
	}

	static DateRule dateRule(byte[] b) throws EncodeDecodeException {
		if (b.length != 4)
			throw new EncodeDecodeException("A date has 4 octets, not " + b.length);
		// Masking makes each octet 0 to 255.
		int y = b[0] & 0xFF, d = b[2] & 0xFF;
		DayRule dayRule;
		switch (d) {
			case ANY: dayRule = DayRule.ANY; break;
			case 32: dayRule = DayRule.LAST; break;
			case 33: dayRule = DayRule.ODD; break;
			case 34: dayRule = DayRule.EVEN; break;
			default:
				// The day is checked against 1 to 31 only, not against the length of the month.
				if (d < 1 || d > 31) throw new EncodeDecodeException("Not a day of the month: " + d);
				dayRule = DayRule.SPECIFIC;
		}
		// Wildcard fields carry 0 as a placeholder, and rule equality ignores it.
		return DateRule.create(y == ANY ? YearRule.ANY : YearRule.SPECIFIC, y == ANY ? 0 : y + 1900,
				monthRule(b[1]), month(b[1]), dayRule, dayRule == DayRule.SPECIFIC ? d : 0, dayOfWeek(b[3]));
	}

	/** hour, minute, second, hundredth; 0xFF is any. */
	static byte[] timeBytes(TimeRule r) {
		return new byte[]{field(r.getHourRule(), r.getHour()), field(r.getMinuteRule(), r.getMinute()),
				field(r.getSecondRule(), r.getSecond()), field(r.getHundredthRule(), r.getHundredth())};
	}

	private static byte field(AnyRule rule, int value) {
		// A wildcard becomes the octet 0xFF, and a SPECIFIC value is written as given.
		return (byte) (rule == AnyRule.ANY ? ANY : value);
	}

	static TimeRule timeRule(byte[] b) throws EncodeDecodeException {
		if (b.length != 4)
			throw new EncodeDecodeException("A time has 4 octets, not " + b.length);
		int h = b[0] & 0xFF, m = b[1] & 0xFF, s = b[2] & 0xFF, c = b[3] & 0xFF;
		// Masked octets are never negative, so only the upper bounds need checking.
		if (h != ANY && h > 23 || m != ANY && m > 59 || s != ANY && s > 59 || c != ANY && c > 99)
			throw new EncodeDecodeException("Not a time of day: " + h + ":" + m + ":" + s + "." + c);
		return TimeRule.create(h == ANY ? AnyRule.ANY : AnyRule.SPECIFIC, h == ANY ? 0 : h, m == ANY ? AnyRule.ANY : AnyRule.SPECIFIC, m == ANY ? 0 : m,
				s == ANY ? AnyRule.ANY : AnyRule.SPECIFIC, s == ANY ? 0 : s, c == ANY ? AnyRule.ANY : AnyRule.SPECIFIC, c == ANY ? 0 : c);
	}

	@Override public PropertyType<BACnetString> string() { return string; }
	@Override public PropertyType<BACnetBoolean> bool() { return bool; }
	@Override public PropertyType<BACnetReal> real() { return real; }
	@Override public PropertyType<BACnetDouble> doubleReal() { return doubleReal; }
	@Override public PropertyType<BACnetInteger> integer() { return integer; }
	@Override public PropertyType<BACnetEnumerated> enumerated() { return enumerated; }
	@Override public PropertyType<BACnetDate> date() { return date; }
	@Override public PropertyType<BACnetTime> time() { return time; }
	@Override public PropertyType<BACnetDateTime> dateTime() { return dateTime; }
	@Override public PropertyType<BACnetDateRange> dateRange() { return dateRange; }
	@Override public PropertyType<BACnetWeekNDay> weekNDay() { return weekNDay; }
	@Override public PropertyType<BACnetCalendarEntry> calendarEntry() { return calendarEntry; }
	@Override public PropertyType<BACnetDailySchedule> dailySchedule() { return dailySchedule; }
	@Override public PropertyType<BACnetSpecialEvent> specialEvent() { return specialEvent; }
	@Override public PropertyType<BACnetTimeValue> timeValue() { return timeValue; }
	@Override public PropertyType<BACnetUnsigned> unsigned() { return unsigned; }
	@Override public PropertyType<BACnetObjectIdentifier> objectIdentifier() { return objectIdentifier; }
	@Override public PropertyType<BACnetObjectType> objectType() { return objectType; }
	@Override public PropertyType<BACnetPropertyIdentifier> propertyIdentifier() { return propertyIdentifier; }
	@Override public PropertyType<BACnetDeviceObjectPropertyReference> deviceObjectPropertyReference() { return deviceObjectPropertyReference; }
	@Override public PropertyType<BACnetStatusFlags> statusFlags() { return statusFlags; }
	@Override public PropertyType<BACnetReliability> reliability() { return reliability; }
	@Override public PropertyType<BACnetOctetString> octetString() { return octetString; }
	@Override public PropertyType<BACnetBitString> bitString() { return bitString; }
	@Override public PropertyType<BACnetAny> anyPrimitive() { return anyPrimitive; }

	/** A whole array read or written as one value: its elements in order, as a sequence. */
	@Override
	public <P extends BACnetAny> PropertyType<BACnetArray<P>> arrayOf(PropertyType<P> type) {
		// Only types made by this factory are ASNTypes, and any other PropertyType fails this
		// cast.
		final ASNType<P> element = (ASNType<P>) type;
		return new ASNType<BACnetArray<P>>("BACnetARRAY[] of " + element) {
			// Elements go in order inside the open and close of c, each under its application tag.
			void write(ASNBuffer buf, int c, BACnetArray<P> v) throws CommException, EncodeDecodeException { writeSequence(buf, c, element, v.getElements()); }
			BACnetArray<P> read(ASNBuffer buf, int c) throws CommException, EncodeDecodeException { return new BACnetArray<>(readSequence(buf, c, element)); }
		};
	}

	@Override
	public <P extends BACnetAny> PropertyType<BACnetList<P>> listOf(PropertyType<P> type) {
		final ASNType<P> element = (ASNType<P>) type;
		return new ASNType<BACnetList<P>>("BACnetLIST of " + element) {
			// The layout is the same as arrayOf; only the class read back differs.
			void write(ASNBuffer buf, int c, BACnetList<P> v) throws CommException, EncodeDecodeException { writeSequence(buf, c, element, v.getElements()); }
			BACnetList<P> read(ASNBuffer buf, int c) throws CommException, EncodeDecodeException { return new BACnetList<>(readSequence(buf, c, element)); }
		};
	}
}
