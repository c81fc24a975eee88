/*
 * Models a BACnet program object whose properties are served through encodeProperty and
 * decodeProperty. A read writes one field into a packet, and both enums are sent as their ordinal
 * positions. Writes are accepted only for the object name and the program-change request, which is
 * mapped from its number back to a ProgramRequestValues constant. Every other write, any index
 * other than -1, and every list add or remove request is refused with a BACnetErrorException.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;

public class ProgramObject implements IBACnetObject {
	/**
	 * Constant order is the wire value because encodeProperty sends ordinal(). Reordering or
	 * inserting constants changes what peers read.
	 */
	public enum ProgramStateValues {
		  IDLE,              // 0  Never loaded or program is unloaded
		  LOADING,           // 1  Transitional state on from IDLE to RUNNING
		  RUNNING,           // 2  Currently running, will not accept LOAD request
		  WAITING,           // 3
		  HALTED,            // 4  Program suspended for debugging or invalid or abort occurred
		  UNLOADING,         // 5  Transitional state from RUNNING or HALTED to IDLE
	};
	  /**
	   * Starts as RUNNING, and nothing in this class assigns it again, so Prop_Program_State
	   * always reads back as RUNNING (ordinal 2).
	   */
	  private ProgramStateValues program_state = ProgramStateValues.RUNNING;


	/**
	 * Order again gives the wire value in both directions: encodeProperty sends ordinal(), and
	 * decodeProperty indexes values() with the number it receives.
	 */
	public enum ProgramRequestValues {
		  READY,              // 0
		  LOAD,               // 1
		  RUN,                // 2
		  HALT,           // 3
		  RESTART,         // 4
		  UNLOAD,           // 5
	};
	  /**
	   * Holds the last accepted request. A write only records it here and changes no other field,
	   * program_state included.
	   */
	  private ProgramRequestValues program_change = ProgramRequestValues.READY;

	private int objectId;
	private int instance;
	private String objectName = "";
	private String desc = "Program Object";
	
	/**
	 * Three flags sent as a 3-bit bit string; nothing in this class changes them from all zero.
	 */
	private byte[] status_flags = {0,0,0};
	
	private String program_location="";
	private boolean out_of_service = false; 
	
	private short[] requiredPropidArray = {
		Prop_Object_Identifier, Prop_Object_Name, Prop_Object_Type, 
		Prop_Program_State, Prop_Program_Change, Prop_Status_Flags, 
		Prop_Out_Of_Service};

	private short[] optionalPropidArray = {
		Prop_Program_Location,		
		Prop_Description};

	public ProgramObject() {
		super();
	}

	public ProgramObject(int instance) {
		super();
		setInstance(instance);
	}
	
	/**
	 * Recomputes objectId from the program object type and the given instance, so it must run
	 * before the object is read or reported.
	 */
	public void setInstance(int instance) {
		this.instance = instance;
		objectId = BACnet.makeObjid(BACnet.OBJECT_PROGRAM, instance);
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
		    // Required ids come first, followed by Prop_Program_Location and then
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
	    	// An id not handled here raises ERROR_UNKNOWN_PROPERTY.
	    	switch (propid) {
		        case Prop_Object_Identifier:
		          p.encodeObjectId(-1, objectId);
		          break;
		        case Prop_Object_Name:
		          p.encodeCharacterString(-1, objectName, (byte) 0);
		          break;
		        case Prop_Object_Type:
			          p.encodeEnumerated(-1, BACnet.OBJECT_PROGRAM);
			          break;
		        case Prop_Description:
			          p.encodeCharacterString(-1, desc, (byte) 0);
			          break;
		        case Prop_Status_Flags:
			          p.encodeBitString(-1, status_flags,3);
			          break;
		        case Prop_Program_State:
			          p.encodeEnumerated(-1, program_state.ordinal());
			          break;
		        case Prop_Program_Change:
			          p.encodeEnumerated(-1, program_change.ordinal());
			          break;
		        case Prop_Program_Location:
			          p.encodeCharacterString(-1, program_location, (byte) 0);
			          break;
		        case Prop_Out_Of_Service:
			          p.encodeBoolean(-1, out_of_service);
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
			// in p when the exception is thrown.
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
		    // Only Prop_Object_Name and Prop_Program_Change are writable. Out-of-service, location
		    // and the other readable properties are all rejected as write access denied.
		    switch (propid) {
		    
			case Prop_Object_Name:
				objectName = p.decodeCharacterString(-1);
		        break;

			case Prop_Program_Change:
				int val = p.decodeEnumerated(-1);
				// Numbers outside the enum fall back to READY instead of failing. For example, 2
				// maps to RUN, while 7 or -1 becomes READY.
				if(val < 0 || val >= ProgramRequestValues.values().length) {
					program_change = ProgramRequestValues.READY;
				} else {
					program_change = ProgramRequestValues.values()[val];
				}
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
		      // Every add-list request is rejected, whatever the property id.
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
			      return "program";
		    case Prop_Description:
			      return desc;
		    case Prop_Program_State:
			      // Reports the constant's name, such as RUNNING, not the number that
			      // encodeProperty sends.
			      return program_state.name();
		    case Prop_Program_Change:
			      return program_change.name();
		    case Prop_Status_Flags:
			      return BACnetDebug.tsByteArray(status_flags,-1);
		    case Prop_Program_Location:
			      return program_location;
		    case Prop_Out_Of_Service:
			      // Gives "true" or "false", matching the flag that encodeProperty sends as a
			      // boolean.
			      return Boolean.toString(out_of_service);
	
	      default:
	        return "(unknown property)";
	    }
	  }
	
}
