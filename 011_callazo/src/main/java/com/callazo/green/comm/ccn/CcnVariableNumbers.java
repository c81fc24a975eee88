package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;

/**
 * Reads two-byte variable numbers that follow the block header.
 */
public class CcnVariableNumbers extends CcnBlock {

	//each block has 12 bytes of info.  The CcnVariableNumbers are two bytes each starting at the 13th byte

	private int calculateOffset(int position) {
		// Position 0 maps to offset 12 and position 3 to offset 18, so the first entry starts
		// right after the 12 header bytes.
		int retVal = 12 + 2*position;//starting byte of info minus one + 2 times the position
		return retVal;
	}

	/**
	 * Moves the shared read cursor before decoding, so calls made between reads change where the
	 * next sequential read starts.
	 */
	public int getVariableNumber(int position) throws CommException {//position is zero based
		int offset = calculateOffset(position);
		buffer.setReadCursor(offset);
		return buffer.decodeInteger(2);
	}

	@Override
	public String showBlockDetail() throws CommException {
		StringBuffer result = new StringBuffer();
		int point = 0;
		while (buffer.hasMore()) {
			result.append("point "+point+": ");
			result.append(getVariableNumber(point));
			result.append("\r\n");
			point++;
		}
		return result.toString();
	}
}
