/*
 * Encodes the notification-parameters part of an event notification for three event types: change
 * of state, command failure and out of range. The constructor fixes the event type, the monitored
 * object's event parameter, the offending value, the status flags and a value-type flag.
 * encodeProperty then writes one block opened and closed with the event type's number (1, 3 or 5).
 * For change of state the value goes through BACnetPropertyStates, while the other two cases write
 * their fields directly. Any other event type writes nothing.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetNotificationParameters
{
	BACnetEventParameter ep; // retrieved from the object
	Object value; // the active (error) value
	EventTypeValues event_type; // The type of event
	
	/**
	 * Three flags by default; the constructor replaces this array with the caller's.
	 */
	boolean statusFlags[] = { false,false,false };
	int feedbackValue = 0; // command failure feedback, else 0
	int value_type = 0; // 1 - values encoded as unsigned, otherwise enumerated / real

	public BACnetNotificationParameters(EventTypeValues event_type, BACnetEventParameter ep, Object value, boolean[] status_flags, int monitor_type)
	{
		this.ep = ep;
		this.value = value;
		this.event_type = event_type;
		this.statusFlags = status_flags;
		this.value_type = monitor_type;
	}
	
	public void encodeProperty(ASNBuffer buf) throws CommException {
		switch( event_type )
		{
		case CHANGE_OF_STATE: // context 1
		{
			// [0] BACnetPropertyStates (CHOICE)
			//    [1] enumerated
			//    or
			//    [11] unsigned
			// [1] status-flags
			buf.encodeOpen(1);
			buf.encodeOpen(0);
			int choice = 1;
			if( value_type == 1 )
				choice = 11;
			// value must be an Integer here. With value_type 1 it is sent as choice 11 (unsigned),
			// otherwise as choice 1, which BACnetPropertyStates writes as enumerated.
			BACnetPropertyStates pv = new BACnetPropertyStates(choice, ((Integer)value).intValue());
			pv.encodeProperty( buf );
			buf.encodeClose(0);
			buf.encodeBitString(1, statusFlags);
			
			buf.encodeClose(1);
		}
		break;
		case COMMAND_FAILURE: // context 3
		{
			//[0] command value
			//[1] Bit String // status-flags
			//[2] feedback-value
			
			buf.encodeOpen(3);
			buf.encodeOpen(0);
			if( value_type == 1 )
				buf.encodeUnsigned(-1, ((Integer)value).intValue());
			else
				buf.encodeEnumerated(-1, ((Integer)value).intValue());
			buf.encodeClose(0);
			
			buf.encodeBitString(1, statusFlags);
			
			buf.encodeOpen(2);
			// The feedback value follows the same unsigned-or-enumerated rule as the command
			// value. No constructor sets it, so it stays 0 unless changed from within the package.
			if( value_type == 1 )
				buf.encodeUnsigned(-1, feedbackValue);  
			else
			    buf.encodeEnumerated(-1, feedbackValue);
			buf.encodeClose(2);
			
			buf.encodeClose(3);
			
		}
		break;
		case OUT_OF_RANGE: // context 5
		{
			double fv = ((Double)value).doubleValue();
			double exceeded_limit = 0.0;
			// value must be a Double. Example with limits 10 and 50: a value of 55 reports 50, a
			// value of 5 reports 10, and a value of 20 inside the range leaves the reported limit
			// at 0.0.
			if( fv < ep.getLowLimit() )
			{
			  exceeded_limit = ep.getLowLimit();
			}
			if( fv > ep.getHighLimit() )
			{
				exceeded_limit = ep.getHighLimit();
			}
			
			buf.encodeOpen(5);
			buf.encodeReal(0, (float)fv);
			buf.encodeBitString(1, statusFlags);
			buf.encodeReal( 2, ep.deadband );
			buf.encodeReal(3, (float)exceeded_limit);
			buf.encodeClose(5);
		}
		break;
		
			
		
		}
		
	}

}
