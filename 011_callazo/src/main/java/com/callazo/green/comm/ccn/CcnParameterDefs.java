package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.ErrorNumber;

/**
 * Most Carrier point types take the form of individual tables
 * which have only one block and the block is a Parameter
 * Define Block.  These have multiple Parameter Definitions
 * contained within it.  However, the layout of the CCN device
 * is such that a given point does not have a very specific block
 * within its table that uniquely represents its parameter 
 * definition.  If a DeviceType has many basic flags, there
 * could be multiple parameter definitions covering multiple
 * blocks.  Thus, to determine the parameter definition that goes
 * with a given point (found by looking at list position in an
 * instance) a Parameter Definition router object must be created
 * which contains the list of parameter definitions read for a 
 * given DeviceType.
 * 
 * The way that the parameter definitions work is that you need
 * to read in the first 3 such blocks out of the system (if there
 * are more, use block 3).  Read them in in the order they were
 * listed in the body of data for the DEFN METATABLE item
 * corresponding to a given device type.  Then to look up a given
 * point's parameter definition, look at list position first in 
 * order to determine which of the first 3 parameter definition blocks
 * it must go with.  Then refine that value by real position within
 * the body of a given block...
 * Note that these point definitions (parameters derived from the
 * define parameter block) are also the same for all instances
 * of the DeviceType under the same METATABLE item DEFN.
 */
public class CcnParameterDefs extends CcnBlock
{
	public static class ParameterDef
	{
		String name;
		int datatype;
		/**
		 * Bit 0x40 of the type byte set means metric, clear means US.
		 */
		boolean isUSType; // otherwise it is metric type
		int size_discrete;
		boolean low_limit;
		boolean high_limit;
		boolean discrete_set;
		int units;
		
		public void decodeParameter(CcnBuffer buf) throws CommException
		{
			this.name = buf.decodeCharString(8);
			byte nextByte = buf.decodeByte();
			// The low six bits hold the data type, giving 0..63.
			this.datatype = nextByte & 0x3f;
			this.isUSType = ((nextByte & 0x40) != 0x40);
			this.size_discrete = buf.decodeInteger(1);
			byte byte3 = buf.decodeByte();
			this.low_limit = ((byte3 & 0x01) == 0x01);
			this.high_limit = ((byte3 & 0x02) == 0x02);
			this.discrete_set = ((byte3 & 0x80) == 0x80);
			this.units = buf.decodeInteger(1) & 0xff;
		}
		
		@Override
		public String toString()
		{
			return name + " type=" + CJIO.toHex(datatype, 2) + " US=" + isUSType
			+ (discrete_set ? " index=" : " size=") + CJIO.toHex(size_discrete, 2)
			+ " Limits=" + (low_limit ? "L" : " ") + (high_limit ? "H" : " ")
			+ " Units=" + CJIO.toHex(units, 2);
		}

		public byte getType() 
		{
			return (byte) datatype;
		}

		public int getUnits() 
		{
			return units;
		}

		public byte getByte2() 
		{
			return (byte) size_discrete;
		}

		public String getName() {
			return name;
		}

		public boolean isIntegerType() {
			if (getType()==2 || getType()==10 || getType()==9 || getType()==1)
				return false;
			return true;
		}
	}
	
	/**
	 * Each parameter definition takes 12 bytes: 8 name, 1 type, 1 size, 1 flags, 1 units.
	 */
	public static final int PARDEF_SIZE = 12;
	
	public int numberOfParameters()
	{
		// Counts the first 12 bytes as a definition too, although getParameter skips them, so this
		// is one more than the readable entries.
		return this.buffer.getData().length/PARDEF_SIZE;
	}
	
	public ParameterDef getParameter(int i) throws CommException
	{
		// The first 12 bytes of the block are skipped, so parameter 0 starts at offset 12 and
		// parameter 2 at 36.
		int offset = (i*PARDEF_SIZE)+PARDEF_SIZE;
		buffer.setReadCursor(offset);
		ParameterDef pd = new ParameterDef();
		pd.decodeParameter(this.buffer);
		return pd;
	}
	
	@Override
	public String showBlockDetail() throws CommException 
	{
		StringBuffer str=new StringBuffer();
		int i=0;
		// Relies on each decode advancing the cursor to the next entry; the loop ends when the
		// buffer runs out.
		while(buffer.hasMore()){
			ParameterDef pd = getParameter(i);
			str.append("ParameterDef "+i+": ");
			str.append(pd);
			i++;
			str.append("\r\n");
		}
		return str.toString();
	}

	/**
	 * Given a particular position within a given DEFN METATABLE item
	 * get the parameter definition block that correponds to that 
	 * position.
	 * @param header
	 * @param position
	 * @return number of the parameter definition block (2, 3 or 4)
	 */
	public static int getBlockForPosition(CcnHeader header, int position) throws CcnException
	{
		int size2 = header.getBlockSize(2);
		int size3 = header.getBlockSize(3);
		int size4 = header.getBlockSize(4);
		
		int numIn2 = size2/PARDEF_SIZE;
		int numIn3 = size3/PARDEF_SIZE;
		int numIn4 = size4/PARDEF_SIZE;
		int total = numIn2+numIn3+numIn4;
		
		// A position equal to total passes this check and is mapped to block 4, although it lies
		// one past the last definition.
		if (total<position) {
			throw new CcnException("Position given is out of range for the parameter definitions we have read. "+position+" > "+total,ErrorNumber.INVALID_ARRAY_INDEX);
		}
		// With blocks 2, 3 and 4 holding 4, 5 and 6 entries, positions 0..3 map to block 2, 4..8
		// to block 3 and 9 and above to block 4.
		if (position<numIn2) return 2;
		int lp = position-numIn2;
		if (lp<numIn3) return 3;
		return 4;
	}
	
	/**
	 * Given a particular position within a given DEFN METATABLE item
	 * determine what should be the local position within the block
	 * in question.  If the block in question is the second one, the
	 * first block has 4 items and the global position is currently 6,
	 * this should return 2.
	 * @param header
	 * @param position
	 * @return zero based local position
	 */
	public static int getLocalPosition(CcnHeader header, int position) throws CcnException
	{
		int size2 = header.getBlockSize(2);
		int size3 = header.getBlockSize(3);
		int size4 = header.getBlockSize(4);
		
		int numIn2 = size2/PARDEF_SIZE;
		int numIn3 = size3/PARDEF_SIZE;
		int numIn4 = size4/PARDEF_SIZE;
		int total = numIn2+numIn3+numIn4;

		if (total<position) {
			throw new CcnException("Position given is out of range for the parameter definitions we have read. "+position+" > "+total,ErrorNumber.INVALID_ARRAY_INDEX);
		}
		int lp = position;
		// Same layout as getBlockForPosition: with 4 entries in block 2 and 5 in block 3, position
		// 6 gives 2 and position 10 gives 1.
		if (lp>=numIn2) {
			lp -= numIn2;
			if (lp>=numIn3) {
				lp -= numIn3;
			}
		}
		return lp;
	}
}
