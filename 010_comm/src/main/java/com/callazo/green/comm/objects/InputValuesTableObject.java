/*
 * A table object with 17 fixed rows kept in six parallel lists: label, value, mode, unit, low and
 * high. Row i is the same index in each list. encodeData and decodeData convert cell values to and
 * from BACnet application-tagged data.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class InputValuesTableObject extends TableObject
{
	/**
	 * The constructor adds exactly TABLE_SIZE entries to every list, which keeps the rows aligned
	 * by index.
	 */
	private final int TABLE_SIZE = 17;
	private final int table_type = 2;
	/**
	 * The order of these labels sets the row index used by all the other lists.
	 */
	private List<String> labels = new ArrayList<String>(TABLE_SIZE);
	private List<Object> values = new ArrayList<Object>(TABLE_SIZE);
	private List<Boolean> modes = new ArrayList<Boolean>(TABLE_SIZE);
	private List<Integer> units = new ArrayList<Integer>(TABLE_SIZE);
	private List<Object> lows = new ArrayList<Object>(TABLE_SIZE);
	private List<Object> highs = new ArrayList<Object>(TABLE_SIZE);

	public InputValuesTableObject(int instance)
	{
		super(instance);
		
		labels.add("ADDRESS");
		labels.add("SPT");
		labels.add("OCCSPT");
		labels.add("OCSP");
		labels.add("OHSP");
		labels.add("UCSP");
		labels.add("UHSP");
		labels.add("OCC");
		labels.add("MAXAIR");
		labels.add("CREQ");
		labels.add("HREQ");
		labels.add("OCREQ");
		labels.add("OHREQ");
		labels.add("SPRH");
		labels.add("SPAQ");
		labels.add("DPOS");
		labels.add("OPSTART");

		// Default values per row, matched to the labels above; a null entry is encoded as BACnet
		// null.
		values.add("58163:4");
		values.add(new Float(72.0));
		values.add(new Float(72.0));
		values.add(new Float(74.0));
		values.add(new Float(70.0));
		values.add(new Float(90.0));
		values.add(new Float(55.0));
		values.add(new Integer(1));
		values.add(new Integer(196));
		values.add(null);
		values.add(null);
		values.add(null);
		values.add(null);
		values.add(new Integer(-999));
		values.add(new Integer(-999));
		values.add(new Integer(97));
		values.add(new Integer(0));

		// Every row starts with mode TRUE.
		for(int i=0; i<TABLE_SIZE; i++) modes.add(Boolean.TRUE);

		// 64 = degrees Fahrenheit
		units.add(null);
		units.add(64);
		units.add(64);
		units.add(64);
		units.add(64);
		units.add(64);
		units.add(64);
		units.add(null);
		units.add(null);
		units.add(null);
		units.add(null);
		units.add(null);
		units.add(null);
		units.add(null);
		units.add(null);
		units.add(null);
		units.add(null);
		
		// No row has a low or high limit; each entry is null.
		for(int i=0; i<TABLE_SIZE; i++)
		{
			lows.add(null);
			highs.add(null);
		}


		setObjectName("Input Values");
	}

	/**
	 * The getters return the lists themselves, so changes made by callers alter the table
	 * directly.
	 */
	public List<String> getLabels() { return labels; }
	public List<Object> getValues() { return values; }
	public List<Boolean> getModes() { return modes; }
	public List<Integer> getUnits() { return units; }
	public List<Object> getLows() { return lows; }
	public List<Object> getHighs() { return highs; }
	public int getTableType() { return table_type; }
	public void loadProperties(Properties p) 
	{
		super.loadProperties(p);
	}
	/**
	 * Double and Float become REAL through floatValue, Integer becomes a signed integer and String
	 * becomes an ANSI character string. Any other type writes nothing to the packet.
	 */
	public void encodeData(BACnetPacket packet, Object value) throws CommException
	{
		if(value == null) packet.encodeNull(-1);
		else if(value instanceof Double || value instanceof Float) packet.encodeReal(-1, ((Number)value).floatValue());
		else if(value instanceof Integer) packet.encodeInteger(-1, (Integer)value);
		else if(value instanceof String) packet.encodeCharacterString(-1, (String)value, (byte) BACnet.ANSI_X34);
	}
	/**
	 * Peeks at the next tag and decodes according to its type. A null tag is consumed and returns
	 * null. An unmatched tag returns null without consuming anything.
	 */
	public Object decodeData(BACnetPacket packet) throws CommException
	{
		Object obj = null;
		ASNBuffer buf = packet.getAsnBuffer();
		buf.peekTag();
		// application tags: 0 null, 4 real, 3 signed integer, 7 character string
		if(buf.isTagType((byte) BACnet.DATATYPE_NULL))
			packet.decodeNull(-1);
		else if(buf.isTagType((byte) BACnet.DATATYPE_REAL))
			return packet.decodeReal(-1);
		else if(buf.isTagType((byte) BACnet.DATATYPE_INT))
			return packet.decodeInteger(-1);
		else if(buf.isTagType((byte) BACnet.DATATYPE_CHRSTR))
			return packet.decodeCharacterString(-1);
		return obj;
	}

}
