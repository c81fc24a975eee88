/*
 * Represents one row of a network point table as parallel lists: fixed labels, typed values,
 * read-only flags, unit codes, and low and high limits. loadProperties fills these lists from
 * Properties, either from stored strings or from built-in defaults for each property id. ValueData
 * keeps each cell's tag type beside its string form, so a value can be encoded back with the same
 * BACnet type it arrived with. Remote writes go through decodeProperty, which updates only the
 * value cells whose mode marks them writable and hands every other property to TableObject.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class NetworkPointTableObject extends TableObject
{
	/**
	 * Used only as the initial capacity of the lists; they grow to however many entries
	 * loadProperties parses.
	 */
	private final int     TABLE_SIZE  = 8;
	private final int     table_type  = 0;
	private ObjectHelper  oh;
	
	/**
	 * These lists are parallel, so one position is one row across all of them. The constructor
	 * fills labels with eight fixed entries, loadProperties fills the rest, and decodeProperty
	 * reads modes and values at the same position.
	 */
	private List<String>  labels = new ArrayList<String>(TABLE_SIZE);
	private List<Object>  values = new ArrayList<Object>(TABLE_SIZE);
	private List<Boolean> modes  = new ArrayList<Boolean>(TABLE_SIZE);
	private List<Integer> units  = new ArrayList<Integer>(TABLE_SIZE);
	private List<Object>  lows   = new ArrayList<Object>(TABLE_SIZE);
	private List<Object>  highs  = new ArrayList<Object>(TABLE_SIZE);
	
	/**
	 * Holds a cell as a tag type plus its string form; the string is parsed back into a number
	 * only when the cell is encoded.
	 */
	class ValueData
	{
		String value;
		int    type;
		public ValueData (int i_type, String i_value) { type = i_type; value = i_value;}
		public void encodeData(BACnetPacket p) throws CommException
		{
			// A type not listed here writes nothing to the packet, and a value that will not parse
			// as a number throws NumberFormatException.
			switch (type)
			{
				case BACnet.DATATYPE_NULL: p.encodeNull(-1);                                     break;
				case BACnet.DATATYPE_UNS: p.encodeUnsigned      (-1, Integer.parseInt(value));  break;
				case BACnet.DATATYPE_INT: p.encodeInteger       (-1, Integer.parseInt(value));  break;
				case BACnet.DATATYPE_REAL: p.encodeReal          (-1, Float.parseFloat(value));  break;
				case BACnet.DATATYPE_CHRSTR: p.encodeCharacterString(-1, value, (byte) BACnet.ANSI_X34);          break;
				case BACnet.DATATYPE_ENUM: p.encodeEnumerated    (-1, Integer.parseInt(value));  break;				
			};			
		}
	}
	
	public NetworkPointTableObject(int instance)
	{
		super(instance);
		
		labels.add("NAME");
		labels.add("EXPRESSION");
		labels.add("POLLING INTERVAL");
		labels.add("SUBSCRIPTION TIME");
		labels.add("STATUS");
		labels.add("VALUE");
		labels.add("NEXT SUBSCRIPTION");
		labels.add("NEXT POLL");
		
		setObjectName("OAT");
		// The helper is built from getShortName, and loadProperties uses it to turn each property
		// id into a Properties key.
		oh    = new ObjectHelper(this, getShortName(), instance);
	}

	@Override
	public List<String>  getLabels() { return labels; }

	@Override
	public List<Object> getValues()	{ return values; }
	
	@Override
	public List<Boolean>getModes()	{ return modes; }

	@Override
	public List<Integer>getUnits()	{ return units; }

	@Override
	public List<Object> getLows()	{ return lows; }

	@Override
	public List<Object> getHighs()	{ return highs; }

	@Override
	public int   getTableType()  { return table_type; }

	/**
	 * Tokens are split on commas and spaces, and each one becomes true when it starts with T in
	 * either case. The default "F,F,F,F,T,T,T,T" makes rows 1 to 4 writable and rows 5 to 8
	 * read-only.
	 */
	private void loadModes(String property)
	{
		// T = read-only
		// F = writable
		
		StringTokenizer toks = new StringTokenizer(property, ", ");
		int i = 0;
		modes.clear();
		
		// Loop thru each of the boolean tokens
		while (toks.hasMoreTokens())
		{
			String tok = toks.nextToken();
			if (tok == null)
			{
				modes.add(i++, null);
				continue;
			} 
			boolean bval = tok.toUpperCase().startsWith("T");
			modes.add(i++, bval);
		}
	}
	
	/**
	 * The literal token "null" becomes a null unit; any other token must parse as an int or the
	 * call throws NumberFormatException.
	 */
	private void loadUnits(String property)
	{
		StringTokenizer toks = new StringTokenizer(property, ", ");
		int i = 0;
		units.clear();
		
		// Loop thru each of the integer tokens
		while (toks.hasMoreTokens())
		{
			String tok = toks.nextToken();
			if (tok.equals("null"))
			{
				units.add(i++, null);
				continue;
			} 
			int bval = Integer.parseInt(tok);
			units.add(i++, bval);
		}
	}
	
	/**
	 * Entries are separated by ';' and each one is split on parentheses, commas and spaces. For
	 * example "(2, 5); (4, 0.0)" yields ValueData(2,"5") and ValueData(4,"0.0"). Type 0 always
	 * stores a null value.
	 */
	private void loadDataValues(String property, List<Object> list)
	{
		StringTokenizer toks = new StringTokenizer(property, ";");
		int i = 0;
		list.clear();

		// Loop thru each of the data tokens
		while (toks.hasMoreTokens())
		{
			String         tok = toks.nextToken();
			StringTokenizer valuedatas = new StringTokenizer(tok,"(), ");
			// An entry that does not split into exactly two tokens is skipped without an error, so
			// a string value that contains a space is dropped.
			if (valuedatas.countTokens() == 2)		
			{
				int    type  = Integer.parseInt(valuedatas.nextToken());
				String value = valuedatas.nextToken();
				if (type == 0) value = null;
				list.add(i++, new ValueData(type, value));				
			}
		}
	}
	
	@Override
	public void loadProperties(Properties p)
	{
		// Keys take the form "<shortName>.<instance>.<propertyName>", and a missing key reads as
		// "".
		setObjectName(p.getProperty(getShortName() + "." + getInstance() + "." + "name", ""));
		for (short pid:getAllPropids())
		{
			String property       = oh.getPropertyName(pid);
			String property_value = p.getProperty(getShortName() + "." + getInstance() + "." + property, "");
			
			// If there are no values for this property, load default ones
			if (property_value.isEmpty())
			{
				switch(pid)
				{
					case  3807:
							  property_value = "(7, OAT); (7, //123:0:1/present-value); (2, 5); (2, 4); (7, binding); (4, 0.0); (2, 3); (2, 2)";
							  loadDataValues(property_value, values);
							  break;
					case  3808: property_value = "F,F,F,F,T,T,T,T";
					            loadModes(property_value);
								break;
					case  3809: property_value = "null, null, 72, 72, null, null, 72, 72";
								loadUnits(property_value);
					            break;
					// Eight type-0 entries, so every low and high limit loads as a null value.
					case  3810: property_value = "(0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null)";
					            loadDataValues(property_value, lows);
								break;
					case  3811: property_value = "(0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null); (0, null)";
					            loadDataValues(property_value, highs);
								break;
				}
			}
			else
			{
				switch(pid)
				{
					case  3807: loadDataValues(property_value, values); break;
					case  3808: loadModes(property_value);               break;
					case  3809: loadUnits(property_value);               break;
					case  3810: loadDataValues(property_value, lows);   break;
					case  3811: loadDataValues(property_value, highs);  break;
				}
			}
		}
	}
	
	@Override
	public void encodeData(BACnetPacket p, Object s) throws CommException
	{
		((ValueData)s).encodeData(p);
	}
	
	@Override
	public Object decodeData(BACnetPacket p) throws CommException
	{
		ASNBuffer buf = p.getAsnBuffer();
		// Peeking reads the tag type before decodeAnyIntoString consumes the value, so the cell
		// keeps its original type.
		buf.peekTag();
		int    tagType = buf.getTagType();
		String tmp     = p.decodeAnyIntoString(-1);
		return new ValueData(tagType, tmp);
	}
	
	@Override
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority)  throws CommException
	{
		switch (propid)
		{
		// The whole array (-1) and its length (0) are refused for writing; only single cells 1 and
		// up can change.
		case 3807:                            if ((index == 0) || (index == -1))
													throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
													 				BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
													 				null, -1, getObjid(), propid, index, -1);
											  else {
												         // Checks the index against both modes and values, so
												         // a row beyond either list is rejected before
												         // index-1 is used.
												         if ((index < 1) || (index > modes.size()) || (index > values.size()))
												        	 throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
												        			 		BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
												        			 		null, -1, getObjid(), propid, index, -1);
												         // Only a subset of the properties are writable
											  		     if (modes.get(index - 1) == false)  // Not READ_ONLY - so listen to the write
														 {
											  		    	 // Same tag-then-decode order as decodeData,
											  		    	 // replacing the cell with a new ValueData.
											  		    	 ASNBuffer buf = p.getAsnBuffer();
											  		    	 buf.peekTag();
											  		    	 int    type = buf.getTagType();
											  		    	 String sval = p.decodeAnyIntoString(-1);
											  		    	 values.set(index - 1, new ValueData(type, sval));
														 }
														 else 
													 				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
													 				 		BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
													 				 		null, -1, getObjid(), propid, index, -1);
											  		  }
										              break;
		// Any property other than the values array is handled by TableObject.
		default:                              super.decodeProperty(p, propid, index, priority);
		}
	}
}
