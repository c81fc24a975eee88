package com.callazo.green.virtualbacview.comm.packet;

/**
 * Key event packet in Optomux form: '>' then address "00", then the code, the two key characters,
 * the check sum and '.'. Subclasses set the code and must recompute the check sum afterwards.
 */
public class KeyBase extends Packet
{
	public KeyBase(Key key, byte bacviewId)
	{
		super();
		keyByte1 = key.value[0];
		keyByte2 = key.value[1];
		sourceAddress = bacviewId;
		destinationAddress = 0;
	}

	/**
	 * Sets the delay in milliseconds before this particular packet is sent.
	 */
	@Override
	public int getDelay()
	{
		// Waits 30 ms before the key packet is sent.
		return 30;
	}
	
	@Override
	protected byte[] getDataBytes()
	{
		return new byte[] { optimuxBegin, addressl, address2, code, keyByte1, keyByte2, checkSum1, checkSum2, optimuxEnd };
	}
	
	/**
	 * Overrides the default implementation of the check sum and removes the optimux begin 
	 * since it only counts the values of the address 1 all the way to the key hex values.
	 */
	@Override
	protected byte[] getCheckSumDataBytes()
	{
		return new byte[] { addressl, address2, code, keyByte1, keyByte2 };
	}
	
	private byte optimuxBegin = (byte) '>';
	private byte addressl = '0';
	private byte address2 = '0';
	/**
	 * This is 0 until a subclass sets it, so the check sum computed in this class's constructor,
	 * if any, would not be valid.
	 */
	protected byte code = 0;
	private byte keyByte1 = 0;
	private byte keyByte2 = 0;
	protected byte checkSum1 = '=';
	protected byte checkSum2 = '=';
	private byte optimuxEnd = '.';
	
	/** Soft keys F1 to F4. */
	public static final Key F1_SOFT_KEY = new Key(new byte[] { '0', '1' });
	public static final Key F2_SOFT_KEY = new Key(new byte[] { '0', '2' });
	public static final Key F3_SOFT_KEY = new Key(new byte[] { '0', '3' });
	public static final Key F4_SOFT_KEY = new Key(new byte[] { '0', '4' });

	/**  Represents the other keys on the keypad. */
	public static final Key ONE_KEY = new Key(new byte[] { '0', '5' });
	public static final Key TWO_KEY = new Key(new byte[] { '0', '6' });
	public static final Key THREE_KEY = new Key(new byte[] { '0', '7' });
	public static final Key FOUR_KEY = new Key(new byte[] { '0', '8' });
	public static final Key FIVE_KEY = new Key(new byte[] { '0', '9' });
	public static final Key MUTE_KEY = new Key(new byte[] { '0', 'A' });
	public static final Key SIX_KEY = new Key(new byte[] { '0', 'B' });
	public static final Key SEVEN_KEY = new Key(new byte[] { '0', 'C' });
	public static final Key EIGHT_KEY = new Key(new byte[] { '0', 'D' });
	public static final Key NINE_KEY = new Key(new byte[] { '0', 'E' });
	public static final Key ZERO_KEY = new Key(new byte[] { '0', 'F' });
	
	public static final Key PERIOD_KEY = new Key(new byte[] { '1', '0' });
	public static final Key UP_ARROW_KEY = new Key(new byte[] { '1', '1' });
	public static final Key LEFT_ARROW_KEY = new Key(new byte[] { '1', '2' });
	public static final Key DOWN_ARROW_KEY = new Key(new byte[] { '1', '3' });
	public static final Key RIGHT_ARROW_KEY = new Key(new byte[] { '1', '4' });
	public static final Key FN_KEY = new Key(new byte[] { '1', '5' });
	public static final Key ENTER_KEY = new Key(new byte[] { '1', '6' });

	/** Defines a class representing a Key byte or byte array.*/
	public static class Key
	{
		/**
		 * The array is stored without copying, so both values must be present: the constructor
		 * reads value[0] and value[1].
		 */
		byte[] value;
		
		public Key(byte[] keyValue)
		{
			super();
			value = keyValue;
		}
		
	}
	

}
