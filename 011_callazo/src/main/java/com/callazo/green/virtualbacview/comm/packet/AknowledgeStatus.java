package com.callazo.green.virtualbacview.comm.packet;

import com.callazo.green.virtualbacview.comm.OutputStatus;

/**
 * Reply to a '?' request. It reports the alarm LED, horn and backlight states as a single
 * uppercase hex digit.
 */
public class AknowledgeStatus extends Acknowledge
{
	public AknowledgeStatus(OutputStatus outputStatus, byte bacviewId)
	{
		super(bacviewId);

		// The bits are alarm LED = 1, horn = 2 and backlight = 4. For example, horn plus backlight
		// gives 6, which is sent as '6'. All three on gives 7.
		byte outputsTempByte = 0x00;
		outputsTempByte = (byte) (outputStatus.isAlarmLEDOn() ? outputsTempByte | 0x01 : outputsTempByte);
		outputsTempByte = (byte) (outputStatus.isHornOn() ? outputsTempByte | 0x02 : outputsTempByte);
		outputsTempByte = (byte) (outputStatus.isLcdBacklightOn() ? outputsTempByte | 0x04 : outputsTempByte);

		outputsByte2 = (byte) Character.toUpperCase(Character.forDigit((char) outputsTempByte, 16));

		// The check sum is computed after outputsByte2 is set, so that it covers the real output
		// state.
		byte[] checkSum = computeCheckSum();
		checkSum1 = checkSum[0];
		checkSum2 = checkSum[1];

	}

	/**
	 * Builds the data bytes: code, status bytes, output bytes and the check sum.
	 */
	@Override
	protected byte[] getDataBytes()
	{
		// statusByte1 and statusByte2 are sent in order, here and in the check sum data.
		return new byte[] { code, statusByte1, statusByte2, outputsByte1, outputsByte2, checkSum1, checkSum2, acknowledgeEnd };
	}

	/** 
	 * Overrides the default behavior of the check sum to just use the status and output bytes.
	 */
	@Override
	protected byte[] getCheckSumDataBytes()
	{
		return new byte[] { statusByte1, statusByte2, outputsByte1, outputsByte2 };
	}

	protected byte statusByte1 = (byte) '1';
	protected byte statusByte2 = '0';

	protected byte outputsByte1 = '0';
	protected byte outputsByte2 = '0';

	private byte checkSum1 = '=';
	private byte checkSum2 = '=';


}
