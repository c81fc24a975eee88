/*
 * Models a BACnet notification-class object that answers property reads and writes by property id.
 * encodeProperty writes one field into a packet. decodeProperty reads a value from a packet into a
 * field, and it accepts only the name, the ack-required bits and the recipient list. The recipient
 * list is held as BACnetDestination entries. Each entry is serialized into its own buffer and
 * appended to the packet in the same field order that decode reads back, so the two sides must
 * stay in step.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRecipient;
import com.callazo.green.common.CJTimeContent;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A BACnet notification class object.
 */

public class NotificationClassObject implements BACnetObjectEx {
	/**
	 * Set only by setInstance, so an object built with the no-argument constructor reports 0 until
	 * setInstance is called.
	 */
	private int objectId;
	private int instance;
	private String objectName = "";
	private String desc = "Analog Value";
	
	/**
	 * Three-element flag arrays, both sent as 3-bit bit strings by encodeProperty; of the two,
	 * only ack_required can be replaced by a write.
	 */
	private byte[] priority = {0,0,0};
	private byte[] ack_required = {0,0,0};
	private int notification_class = 1;

	@Override
	public void loadProperties(Properties property) {
	}
    /**
     * Stays null until a recipient-list write arrives. While it is null, encodeRecipientList
     * writes nothing and tsProperty prints "null".
     */
    private ArrayList<BACnetDestination> recipient_list = null;

	/**
	 * One recipient-list entry. decode must read the fields in exactly the order encode writes
	 * them, because both walk the buffer one value after another.
	 */
	private static class BACnetDestination
	{
		/**
		 * These defaults apply only to entries built directly; decode overwrites every field with
		 * what it reads.
		 */
		byte[] daysofweek = {1,1,1,1,1,1,1};
		CJTimeContent fromTime = new CJTimeContent(-1,-1,-1,-1);
		CJTimeContent toTime = new CJTimeContent(-1,-1,-1,-1);
		BACnetRecipient recipient = new BACnetRecipient(BACnet.stringToInt("8:-1"));
		int processIdentifier = 1;
		boolean issueConfirmedNotifications = true ;
		byte[] transitions = {0,0,0};

		public BACnetDestination() {
			super();
		}
		
	    public ASNBuffer encode() throws CommException {
	    	// Each entry is encoded into its own buffer, and encodeRecipientList then copies that
	    	// buffer's bytes into the packet.
	    	ASNBuffer buffer = new ASNBuffer(50);
	        buffer.encodeBitString(-1, daysofweek, 7);
	        buffer.encodeTime(-1, fromTime.toASN(), 4);
	        buffer.encodeTime(-1, toTime.toASN(), 4);
	        recipient.encode(buffer);
	        buffer.encodeUnsigned(-1, processIdentifier);
	        buffer.encodeBoolean(-1, issueConfirmedNotifications);
	        buffer.encodeBitString(-1, transitions, 3);
	        return buffer;
	    }
	    public static BACnetDestination decode(ASNBuffer buffer) throws CommException {
	    	BACnetDestination d = new BACnetDestination();
	        d.daysofweek = buffer.decodeBitString(-1);
	        d.fromTime = CJTimeContent.bytesToTimeContent(buffer.decodeTime(-1));
	        d.toTime = CJTimeContent.bytesToTimeContent(buffer.decodeTime(-1));
	        d.recipient = BACnetRecipient.decode(buffer);
	        d.processIdentifier = buffer.decodeUnsigned(-1);
	        d.issueConfirmedNotifications = buffer.decodeBoolean(-1);
	        d.transitions = buffer.decodeBitString(-1);
	        return d;
	    }
	}
	
	
	private short[] requiredPropidArray = {
		Prop_Object_Identifier, Prop_Object_Name, Prop_Object_Type, 
		Prop_Notification_Class, Prop_Priority, Prop_Ack_Required,Prop_Recipient_List};

	private short[] optionalPropidArray = {
		Prop_Description};

	public NotificationClassObject() {
		super();
	}

	public NotificationClassObject(int instance) {
		super();
		setInstance(instance);
	}
	
	/**
	 * Recomputes objectId from the notification-class type and the given instance, so it must run
	 * before the object is read or reported.
	 */
	public void setInstance(int instance) {
		this.instance = instance;
		objectId = BACnet.makeObjid(BACnet.OBJECT_NOTIFICATION_CLASS, instance);
	}
	public void setObjectName(String name) {
		this.objectName = name;
	}
	  @Override
	  public int getObjid() {
		    return objectId;
		  }

		  @Override
		  public String getName() {
		    return objectName;
		  }

		  @Override
		  public short[] getAllPropids() {
		    // Required ids come first, then optional ones: the seven required ids followed by
		    // Prop_Description.
		    return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
		  }

		  @Override
		  public short[] getRequiredPropids() {
		    return requiredPropidArray;
		  }

		  @Override
		  public short[] getOptionalPropids() {
		    return optionalPropidArray;
		  }

	  @Override
	  public void encodeProperty(BACnetPacket p, int propid, int index)
			throws CommException {
	    	// An id not handled here raises ERROR_UNKNOWN_PROPERTY instead of silently writing
	    	// nothing.
	    	switch (propid) {
		        case Prop_Object_Identifier:
		          p.encodeObjectId(-1, objectId);
		          break;
		        case Prop_Object_Name:
		          p.encodeCharacterString(-1, objectName, (byte) 0);
		          break;
		        case Prop_Object_Type:
			          p.encodeEnumerated(-1, BACnet.OBJECT_NOTIFICATION_CLASS);
			          break;
		        case Prop_Description:
			          p.encodeCharacterString(-1, desc, (byte) 0);
			          break;
		        case Prop_Ack_Required:
			          p.encodeBitString(-1, ack_required,3);
			          break;
		        case Prop_Notification_Class:
			          p.encodeUnsigned(-1, notification_class);
			          break;
		        case Prop_Priority:
			          p.encodeBitString(-1, priority,3);
			          break;
		        case Prop_Recipient_List:
			          // Goes through the helper, so a null or empty list adds no bytes for this
			          // property.
			          encodeRecipientList(p, recipient_list);
			          break;

		        default:
		          throw new BACnetErrorException(
		            BACnetErrorException.ERROR_PROPERTY,
		            BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
		            null,
		            -1,
		            objectId,
		            propid,
		            index,
		            -1
		          );
		      }
			// This check runs after the switch, so for an index other than -1 the value is already
			// in p when the exception is thrown. Every property here is treated as a non-array.
			if(index != -1) {
				throw new BACnetErrorException(
		   		         BACnetErrorException.ERROR_PROPERTY,
		   		         BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
		   		         null,
		   		         -1,
		   		         objectId,
		   		         propid,
		   		         index,
		   		         -1
		   		       );
			}
	    }
	  @Override
	  public void decodeProperty(BACnetPacket p, int propid, int index, int priority)
		throws CommException {
		    // Only Prop_Object_Name, Prop_Ack_Required and Prop_Recipient_List are writable. Any
		    // other id is rejected as write access denied, including the ones encodeProperty can
		    // read.
		    switch (propid) {
		    
			case Prop_Object_Name:
				objectName = p.decodeCharacterString(-1);
		        break;

			case Prop_Ack_Required:
				ack_required = p.decodeBitString(-1);
				break;
				
		    case Prop_Recipient_List:
		    	// Replaces the whole list rather than adding to it.
		    	recipient_list = decodeRecipientList(p);
		    	break;

		      default:
		        throw new BACnetErrorException(
		          BACnetErrorException.ERROR_PROPERTY,
		          BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
		          null,
		          -1,
		          objectId,
		          propid,
		          index,
		          -1
		        );
		    }

			// As in encodeProperty, the field has already been assigned when this throws for an
			// index other than -1.
			if(index != -1) {
				throw new BACnetErrorException(
		   		         BACnetErrorException.ERROR_PROPERTY,
		   		         BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
		   		         null,
		   		         -1,
		   		         objectId,
		   		         propid,
		   		         index,
		   		         -1
		   		       );
			}
	  }
		  
	  @Override
	  public void decodeAddListElement(BACnetPacket p, int propid, int index)
		throws CommException {
		      // Every add-list request is rejected, including requests aimed at
		      // Prop_Recipient_List.
		      throw new BACnetErrorException(
		          BACnetErrorException.ERROR_SERVICES,
		          BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
		          null,
		          -1,
		          objectId,
		          propid,
		          index,
		          -1
		        );
	  }

	/**
	   * List element removal is not supported; every request is rejected
	   * with ERROR_SERVICES, ERROR_PROPERTY_IS_NOT_A_LIST.
	   */
	@Override
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index)
		throws CommException {
		      throw new BACnetErrorException(
		          BACnetErrorException.ERROR_SERVICES,
		          BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST,
		          null,
		          -1,
		          objectId,
		          propid,
		          index,
		          -1
		        );
	  }

	private ArrayList<BACnetDestination> decodeRecipientList(BACnetPacket packet)
	throws CommException {
		ArrayList<BACnetDestination> darray = new ArrayList<BACnetDestination>();
		// Requires the packet's buffer to be an ASNBuffer; with any other type the cast throws.
		ASNBuffer buf = (ASNBuffer)packet.getBuffer();
		// read destinations until the buffer ends or a closing tag follows
		while (buf.hasMore() && !buf.isClose(-1))
		{
			// Each pass consumes one full destination. If a closing tag comes first, the result is
			// an empty list, not null.
			BACnetDestination d = BACnetDestination.decode(buf);
	    	darray.add(d);
	    }
		return darray;
	}
	  
    private void encodeRecipientList (BACnetPacket p, ArrayList<BACnetDestination> rl) throws CommException {
    	// A null list and an empty list both produce no bytes at all.
    	if(rl == null || rl.size() == 0 )
    		return;
    	
    	for (BACnetDestination d: rl)
    	{
    		// Entries are appended back to back in list order, which matches how
    		// decodeRecipientList reads them until it meets a closing tag.
    		byte[] data = d.encode().getData();
    		p.getBuffer().writeBytes(data, 0, data.length);
    	}
    }
	  @Override
	  public String tsProperty(int propid, int index)
	  {
	    switch (propid)
	    {
		    case Prop_Object_Identifier:
		      return BACnetDebug.tsObjid(objectId);
		    case Prop_Object_Name:
		      return objectName;
		    case Prop_Object_Type:
			      return "notification-class";
		    case Prop_Description:
			      return desc;
		    case Prop_Notification_Class:
			      return Integer.toString(notification_class);
		    case Prop_Priority:
			      return BACnetDebug.tsByteArray(priority,-1);
		    case Prop_Ack_Required:
			      return BACnetDebug.tsByteArray(ack_required,-1);
		    case Prop_Recipient_List:
			      // String concatenation turns a null list into "null" rather than throwing.
			      return "" + recipient_list;
	
	      default:
	        return "(unknown property)";
	    }
	  }
	
}
