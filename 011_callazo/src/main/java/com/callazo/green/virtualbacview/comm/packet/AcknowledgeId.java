package com.callazo.green.virtualbacview.comm.packet;

import com.callazo.green.virtualbacview.comm.BacviewConnectionConstants;

/**
 * Acknowledge reply that also carries the version, hardware type and, for unit 98, the row and
 * column counts, followed by a check sum.
 */
public class AcknowledgeId extends Acknowledge
{

	public AcknowledgeId(byte bacviewId, int rowCount, int columnCount)
	{
		super(bacviewId);
		
		byte[] rowCountByteArray = null;
		byte[] columnCountByteArray = null;
		
		// Each count is written as lowercase hex with at least two digits, for example 4 becomes
		// "04" and 20 becomes "14". Only the last two characters are kept, so 256 gives "100" and
		// is sent as "00".
		rowCountByteArray = String.format("%1$02x", rowCount).getBytes();
		columnCountByteArray = String.format("%1$02x", columnCount).getBytes();
		
		//TODO Is this the correct order? the least significant first?
		if (rowCountByteArray.length > 0) {
			rowCount2 = rowCountByteArray[rowCountByteArray.length - 1];
			 if (rowCountByteArray.length > 1) {
				 rowCount1 = rowCountByteArray[rowCountByteArray.length - 2];
			 }
		}
		
		if (columnCountByteArray.length > 0) {
			columnCount2 = columnCountByteArray[columnCountByteArray.length - 1];
			if (columnCountByteArray.length > 1) {
				columnCount1 = columnCountByteArray[columnCountByteArray.length - 2];
			}
		}

		if (bacviewId == BacviewConnectionConstants.BACVIEW_VIRTUAL_ADDRESS) {
			hardwareType1 = '4';
			hardwareType2 = '8';
		}

		// The check sum must be computed after the count bytes and the hardware type are set,
		// because for unit 98 they are part of the summed data.
		byte[] checkSum = computeCheckSum();
		
		checkSum1 = checkSum[0];
		checkSum2 = checkSum[1];
	}

	/**
	 * Builds the data bytes. The row and column counts are only included when the
	 * source address is 98.
	 */
	@Override
	protected byte[] getDataBytes()
	{
		if (sourceAddress == BacviewConnectionConstants.BACVIEW_VIRTUAL_ADDRESS) {
			return new byte[] { code, optimuxVersionALC1, optimuxVersionALC2, bv4ProtocolVersion1, bv4ProtocolVersion2, 
					firmwareVersion1, firmwareVersion2, hardwareType1, hardwareType2, rowCount1, rowCount2,
					columnCount1, columnCount2, checkSum1, checkSum2, acknowledgeEnd };
		} else {
			return  new byte[] { code, optimuxVersionALC1, optimuxVersionALC2, bv4ProtocolVersion1, bv4ProtocolVersion2, 
					firmwareVersion1, firmwareVersion2, hardwareType1, hardwareType2, checkSum1, checkSum2, acknowledgeEnd };
		}
	}
	
	/** 
	 * Overrides the default behavior of the check sum to only use the bytes between
	 * the code and the check sum.
	 */
	@Override
	protected byte[] getCheckSumDataBytes()
	{
		if (sourceAddress == BacviewConnectionConstants.BACVIEW_VIRTUAL_ADDRESS) {
		return new byte[] { optimuxVersionALC1, optimuxVersionALC2, bv4ProtocolVersion1, bv4ProtocolVersion2, 
				firmwareVersion1, firmwareVersion2, hardwareType1, hardwareType2, rowCount1, rowCount2,
				columnCount1, columnCount2 };
		} else {
			return  new byte[] { optimuxVersionALC1, optimuxVersionALC2, bv4ProtocolVersion1, bv4ProtocolVersion2, 
					firmwareVersion1, firmwareVersion2, hardwareType1, hardwareType2 };
		}

	}
	
	/**
	 * Each field is one ASCII character, and each pair of fields forms one two-character value.
	 */
	protected byte optimuxVersionALC1 = (byte) 'F';
	protected byte optimuxVersionALC2 = (byte) 'F';
	protected byte bv4ProtocolVersion1 = (byte) '1';
	protected byte bv4ProtocolVersion2 = (byte) '0';
	protected byte firmwareVersion1 = (byte) '2';
	protected byte firmwareVersion2 = (byte) '2';
	protected byte hardwareType1 = (byte) '1';
	protected byte hardwareType2 = (byte) '4';
	protected byte rowCount1 = (byte) '0';
	protected byte rowCount2 = (byte) '4';
	protected byte columnCount1 = (byte) '4';
	protected byte columnCount2 = (byte) '0';
	

	private byte checkSum1 = '=';
	private byte checkSum2 = '=';
}
