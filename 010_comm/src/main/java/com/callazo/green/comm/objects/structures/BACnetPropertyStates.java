/*
 * Holds one choice/value pair of a property state and writes or reads it with the choice number as
 * the context tag. Choice 0 is a boolean, 11 is unsigned, and every other choice is enumerated, on
 * both the encode and the decode side.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetPropertyStates
{
    int choice = 0;
    int value = 0;
	

	public int getValue() {
		return value;
	}


	public int getChoice() {
		return choice;
	}
	
	// choice 0 = boolean (value 0 | 1)
	
	public void setEntry(int choice, int val )
	{
		this.choice = choice;
		value = val;
	}

    public BACnetPropertyStates()
    {

    }
    
    public BACnetPropertyStates( int choice, int value )
    {
    	this.choice = choice;
    	this.value = value;
    }


    public void encodeProperty(ASNBuffer buf)
            throws CommException
    {
        switch (choice) {
            case 0: { buf.encodeBoolean(0, value != 0); break; } // boolean (0..1)
            case 11: buf.encodeUnsigned(11, value); break; // unsigned
            // any other choice is encoded as enumerated
            default: { buf.encodeEnumerated(choice, value); break; }
        }
    }

    public void decodeProperty(ASNBuffer buf)
            throws CommException
    {

        // The choice is taken from the tag found in the buffer before decoding, so the same
        // three-way rule applies as when encoding.
        choice = buf.getContext();

        switch (choice) {
            case 0: { value = buf.decodeBoolean(choice) ? 1 : 0; break; }
            case 11: { value = buf.decodeUnsigned(choice); break; }
            default: { value = buf.decodeEnumerated(choice); break; }
        }

    }

}
