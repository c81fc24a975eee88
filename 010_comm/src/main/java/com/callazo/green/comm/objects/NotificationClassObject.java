/*
 * Serves a BACnet notification-class object: encodeProperty reports its fields, and decodeProperty
 * accepts writes only to the recipient list, ack-required bits and name, rejecting everything
 * else. Persistence goes through ObjectHelper; restored values are replayed through
 * decodePropertyRestore. That method first tries decodeProperty and, if it throws a CommException,
 * sets the read-only fields it knows directly from the packet. Priorities are kept as bytes and
 * widened back to 0–255 wherever they are read out.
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
import com.callazo.green.comm.objects.structures.BACnetDestination;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class NotificationClassObject implements BACnetObjectEx, ISaveRestoreObject
{
    private ObjectHelper oh;

    private int     objectId;
    private int     instance;
    private String  objectName = "";
    private String  desc = "Notification Class";
    /**
     * Three entries, indexed 0 to 2 by getPriority and getAckRequred, and 1 to 3 through the
     * PRIORITY array property.
     */
    private byte [] priority = { (byte)0x0, (byte)0x0, (byte)0x0 };
    private boolean [] ack_required = { false, false, false };
    private int     notification_class = 1;

    // Recipient List.
    private ArrayList<BACnetDestination>  recipient_list = null;

    @Override
    public void loadProperties(Properties p)
    {
        // Only the name is loaded here, from key "NC.<instance>.name", and a missing key gives an
        // empty name.
        objectName  = p.getProperty("NC" + "." + instance + "." + "name", "");
    }

    /**
     * propertySupported in ObjectHelper decides between unknown-property and write-denied for
     * rejected writes, presumably using these lists.
     */
    private short[] requiredPropidArray = new short[] {75, 77, 79, 17, 86, 1, 102};
    private short[] optionalPropidArray = new short[] {BACnet.PROPID_DESCRIPTION};
    
    public NotificationClassObject(int instance)
    {
        this.instance = instance;
        objectId = BACnet.makeObjid(BACnet.ObjectType.NOTIFICATION_CLASS, instance);
        oh    = new ObjectHelper (this, "NC", instance);
    }
    
    public void setObjectName(String name)
    {
        objectName = name;
    }

    @Override
    public int getObjid()
    {
    	return objectId;
    }

    @Override
    public String getName()
    {
    	return objectName;
    }

    
    @Override
    public short[] getAllPropids()
    {
        return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
    }

    @Override
    public short[] getRequiredPropids()
    {
    	return requiredPropidArray;
    }
    
    @Override
    public short[] getOptionalPropids()
    {
    	return optionalPropidArray;
    }

    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index)
    		 throws CommException
    {
    	switch (propid)
    	{
    		case BACnet.PropertyId.OBJECT_IDENTIFIER:	p.encodeObjectId(-1, objectId);	break;
	    	case BACnet.PropertyId.OBJECT_NAME:			p.encodeCharacterString(-1, objectName, (byte)BACnet.ANSI_X34);	break;
	    	case BACnet.PropertyId.OBJECT_TYPE:			p.encodeEnumerated(-1, BACnet.ObjectType.NOTIFICATION_CLASS); break;
	    	
	    	case BACnet.PropertyId.DESCRIPTION:			p.encodeCharacterString(-1, desc, (byte)BACnet.ANSI_X34);	break;
	    	case BACnet.PropertyId.NOTIFICATION_CLASS:	p.encodeUnsigned(-1, notification_class);	break;
	    	case BACnet.PropertyId.ACK_REQUIRED:		p.getAsnBuffer().encodeBitString(-1, ack_required); break;
	    	case BACnet.PropertyId.RECIPIENT_LIST:		encodeRecipientList(p, recipient_list);		break;
	    	// Index -1 encodes all three values, 0 encodes the count 3, and 1 to 3 encode one
	    	// value. For example, index 2 returns priority[1] & 0xFF.
	    	case BACnet.PropertyId.PRIORITY:
	    		if (index == -1)
	    		{
	    			p.encodeUnsigned(-1, priority[0] & 0xFF);
	    			p.encodeUnsigned(-1, priority[1] & 0xFF);
	    			p.encodeUnsigned(-1, priority[2] & 0xFF);
	    		}
	    		else if (index == 0)
	    			p.encodeUnsigned(-1, 3);
	    		else if (index < 0 || index > 3)
	    			 throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
    	                    										BACnetErrorException.ERROR_INVALID_ARRAY_INDEX,
    	                    										null, -1, objectId, propid, index, -1);
	    		else p.encodeUnsigned(-1, priority[index - 1] & 0xFF);
	    		// Priority is an array, so an index is allowed here
	    		return;

    		default:     throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
    					                                BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
    					                                null, -1, objectId, propid, index, -1);
    	}
    	// Every other property is a scalar, so any index other than -1 is an error, raised after
    	// the value has been written to the packet.
    	if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                    BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                                    null, -1, objectId, propid, index, -1);
    }
    
    @Override
    public void  decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {
        switch (propid)
        {
        case BACnet.PropertyId.RECIPIENT_LIST:	recipient_list = decodeRecipientList(p);    break;
        case BACnet.PropertyId.ACK_REQUIRED:	ack_required   = p.getAsnBuffer().decodeBitStringAsBoolArray(-1);     break;
        case BACnet.PropertyId.OBJECT_NAME:     objectName     = p.decodeCharacterString(-1);     break;
        // Property not writable
        default:
            // The object supports the property but none of the cases above accepted it, so the
            // write is refused as access denied rather than unknown.
            if (!oh.propertySupported(propid))
            	throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
	                    							 BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
	                    							 "", -1, objectId, propid, index, -1);
            else throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
	                    							BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
	                    							null, -1, objectId, propid, index, -1);
        }

        if (index != -1)
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                                        BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
                                        null, -1, objectId, propid, index, -1);
    }

    @Override
    public void decodeAddListElement(BACnetPacket packet, int propid, int index)
         throws CommException
    {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, objectId, propid, index, -1);
    }

    @Override
    public void decodeRemoveListElement(BACnetPacket packet, int propid, int index)
        throws CommException
    {
        throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
                null, -1, objectId, propid, index, -1);
    }

    private ArrayList<BACnetDestination> decodeRecipientList(BACnetPacket packet)
    throws CommException
    {
    	ArrayList<BACnetDestination> darray = new ArrayList<BACnetDestination>();    	
        ASNBuffer buf = (ASNBuffer) packet.getBuffer();

        // Reads destinations one after another until the buffer runs out or a closing tag is
        // reached.
        while (buf.hasMore() && !buf.isClose(-1))
        {
        	BACnetDestination d = BACnetDestination.decode(buf);
            darray.add(d);
        }
        return darray;
    }

    private void encodeRecipientList(BACnetPacket p,  ArrayList<BACnetDestination> rl)
    throws CommException
    {
    	// Null and empty lists encode nothing, so the property goes out with no elements.
    	if ( rl == null || rl.size() == 0 ) return;
    	
    	for ( BACnetDestination d : rl )
    	{
    		// Each destination encodes into its own buffer, and those raw bytes are appended to
    		// the packet in list order.
    		byte[] data = d.encode().getData();
    		p.getBuffer().writeBytes(data, 0, data.length);
    	}
    	
    }

    public List<BACnetDestination> getRecipientList()
    {
    	// Returns a new list, so callers can add or remove entries without changing
    	// recipient_list.
    	if (recipient_list == null) return new ArrayList<BACnetDestination>();
    	return new ArrayList<BACnetDestination>(recipient_list);
    }

    //Not required, but useful for tsProtocol debugging.
    @Override
    public String tsProperty(int propid, int index)
    {
        switch (propid)
        {
        case BACnet.PropertyId.OBJECT_NAME:         return objectName;
        case BACnet.PropertyId.OBJECT_TYPE:         return "notification-class";
        case BACnet.PropertyId.OBJECT_IDENTIFIER:   return BACnetDebug.tsObjid(objectId);
        case BACnet.PropertyId.PRIORITY:            return BACnetDebug.tsByteArray(priority, -1);    	
    	case BACnet.PropertyId.DESCRIPTION:         return desc;
    	case BACnet.PropertyId.RECIPIENT_LIST:      return "" + recipient_list;
    	case BACnet.PropertyId.ACK_REQUIRED:        return Arrays.toString(ack_required);
    	case BACnet.PropertyId.NOTIFICATION_CLASS:  return Integer.toString(notification_class);

        default:  return "(unknown property)";
        }
    }
    
    /**
     * Custom Accessors
     */
	public int getPriority(int state)
	{
		// The mask undoes the sign of the byte, so a stored (byte)200 comes back as 200. A state
		// outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return priority[state] & 0xFF;
	}

	public boolean getAckRequred(int state)
	{
		return ack_required[state];
	}

	// Save and Restore
	
	@Override
	public void saveObject(Properties props)
	{
		oh.saveObjectHelper(props);
		  
	}
	
	@Override
	public void restoreObject(Properties props)
	{
		oh.restoreObjectHelper(props);
	}
	
	@Override
	public void decodePropertyRestore(BACnetPacket pkt, int pid) throws CommException
	{
		try
		{
			// Index and priority are -1, so the property is decoded as a whole value.
			decodeProperty(pkt, pid, -1, -1);
		}
		catch (CommException e)
		{
			switch (pid)
			{
				// These are derived from the instance, so restored values for them are ignored.
				case BACnet.PropertyId.OBJECT_IDENTIFIER:
				case BACnet.PropertyId.OBJECT_TYPE:            break;
				
				case BACnet.PropertyId.NOTIFICATION_CLASS:     notification_class = pkt.decodeUnsigned(-1);
															   break;
				case BACnet.PropertyId.DESCRIPTION:            desc          = pkt.decodeCharacterString(-1);
															   break;
															   
				// Each value is narrowed to a byte, so values above 255 wrap; encodeProperty
				// widens it back as unsigned, so 200 comes out as 200.
				case BACnet.PropertyId.PRIORITY:     		   priority[0] = (byte) pkt.decodeUnsigned(-1);
					 										   priority[1] = (byte) pkt.decodeUnsigned(-1);
					 										   priority[2] = (byte) pkt.decodeUnsigned(-1);
				                                               break;					
				// Any other rejected property is reported to standard output and left at its
				// current value.
				default:  System.out.println("Property " + pid + " not processed at this time." + e.getMessage());
				break;
			}
		}
	}
}
