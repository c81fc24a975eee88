package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * A CCN table held as an array of blocks. Block numbers start at 1, so block n is kept at index
 * n-1; index 0 is also HEADER_BLOCK, so the header sits where block 1 goes.
 */
public class CcnTable {
    private static final CJTrace trace = new CJTrace(CcnTable.class);

    /** Block number 0 refers to the header of the table */
    public static final int HEADER_BLOCK    = 0;

    /** Block number 1 refers to the first parameter definition block of the table. */
    public static final int PAR_DEF_BLOCK_1 = 1;

    /** Block number 2 refers to the second parameter definition block of the table. */
    public static final int PAR_DEF_BLOCK_2 = 2;

    /** Block number 3 refers to the third parameter definition block of the table. */
    public static final int PAR_DEF_BLOCK_3 = 3;

    /** Block number 4 refers to the picture data block of the table. */
    public static final int PIC_DATA_BLOCK  = 4;

	int bus;
	int address;
    int instance;
    int number;
    List pointList = null;
    CcnBlock blocks[] = null;
    boolean blockchanged[];
    CcnServiceHelper shelper;

    /**
     * Constructs a new CCN Table with the given header.
     *
     * @param service  a link to the internal/external service which handles Ccn Service requests
     * @param header   the CcnHeader of this table
     * @param bus      the bus location of the table
     * @param address  the element address of the table
     * @param instance the instance of the table, set to zero when reading by table name, set to true instance value if reading by instance type
     */
    protected CcnTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance) {
        this.instance = instance;
		this.bus = bus;
		this.address = address;
        // A null header leaves blocks and blockchanged null; header, type and change methods then
        // fail.
        if (header != null) {
            int blocknumber = header.getNumberBlocks();
            blocks = new CcnBlock[blocknumber];
            blockchanged = new boolean[blocknumber];
            blocks[HEADER_BLOCK] = header;
        }
        shelper = new CcnServiceHelper(service);
	}

    /**
     * Returns the header information for this table.
     *
     * @return the CcnHeader of this table, returns null if this is
     *  an undecoded table
     */
    protected CcnHeader getHeader() {
        // Gives null only when no header was supplied.
        return blocks == null ? null : (CcnHeader) blocks[HEADER_BLOCK];
    }

    /**
	 * Returns the type of the table.
     *
	 * @return the type of the table
	 */
    public int getType() {
        return getHeader().getTableType();
    }

    /**
     * Returns name of the table.
     *
     * @return the name of the table
     */
    public String getName() {
        return getHeader().getTableName();
    }

    /**
     * Returns the instance of the table.
     *
     * @return the instance of the table
     */
    public int getInstance() {
        return instance;
    }

    /**
	 * Returns number of the table
     *
	 * @return the number of the table
	 */
	public int getNumber() {
		return getHeader().getTableNumber();
	}

    /**
	 * Returns the bus that the table is present on.
	 *
     * @return the bus number
	 */
	public int getBus() {
		return bus;
	}

	/**
	 * Returns the address of the controller.
     *
	 * @return the address of the controller
	 */
	public int getElement() {
		return address;
	}

    /**
     * @return true if the table changed, false otherwise
     */
    public boolean hasTableChanged()
    {
        for (int i = 0; i < blockchanged.length; i++) {
            if (blockchanged[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the tableBlock number to be changed, used when a client changes one or
     * more of the currentValues and is now ready to save it out to the appropriate
     * service.
     *
     * @param blocknum The block in the table to be set as changed
     */
    public void setBlockChanged(int blocknum) {
        // blocknum starts at 1; 0 throws ArrayIndexOutOfBoundsException.
        blockchanged[blocknum-1] = true;
    }

    /**
     * Clears the changed flag of every block.
     */
    protected void clearTableChanged()
    {
        for (int i = 0; i < blockchanged.length; i++) {
            blockchanged[i] = false;
        }
    }

    /**
     * Walk through the blocks of the table that have changed and save the changes
     * to the service
     *
     * @throws CJException when unable to write part of a table
     */
    public void saveTableChanges() throws CJException {
        // Every changed block must be writable before it is written; a block that is not writable
        // stops the loop, so blocks before it are already written and no flags are cleared.
        if (hasTableChanged()) {
            for (int i = 0; i < blockchanged.length; i++) {
                if (blockchanged[i]) {
                    if (! getHeader().isBlockWritable(i+1)) {
                        throw new CJException ("Block " + (1 + i) + " is not writable. No changes made.");
                    }
                    if (trace.detail) trace.info("About to write block " + (i+1));
                    shelper.writeTableBlock(bus,address,getType(),i+1,instance,blocks[i]);
                    if (trace.detail) trace.info("Just finish write to block " + (i+1));
                }
            }
            clearTableChanged();
        } else {
            if (trace.general) trace.info("Nothing has changed in the table.  No need to write it out.");
        }
    }

    /**
	 * This is a boolean check to check to see if this is an alarm table or not.
	 *
	 * @return true if the table is an alarm history table
	 */
	public boolean isAlarmTable() {
		return false;
	}

    /**
     * This is a boolean check to check to see if this is an schedule table or not.
     *
     * @return true if the table is an schedule table
     */
    public boolean isScheduleTable() {
        return false;
    }

    /**
	 * Returns a list of alarm points for this table.
	 *
	 * @return the list of alarm points
	 */
	public List getAlarmList() throws CJException {
		throw new UnsupportedOperationException("No alarms for a non-alarm history table, use the getPointList instead");
	}

    /**
     * The point name is trimmed and upper-cased before matching, but varName is not, so callers
     * must pass it in upper case.
     */
    public CcnPoint getCcnPoint(String varName)
            throws CJException
    {
        List points = getPointList(false,null,null,false);
        for (Object object : points) {
            CcnPoint myPoint = (CcnPoint) object;
            String pointName = myPoint.getName().trim().toUpperCase();
            if (pointName.equals(varName))
                return myPoint;
        }
        throw new CcnException("Could not find point " + varName + " in table " + getName(), 0);
    }

    /**
     * Returns value of point and will return value as discrete type if supported
     *
     * @param varName the name of the variable
     * @return String the value of the point
     * @throws com.callazo.green.comm.ccn.CcnException
     */
    public String getPointValueAsDiscrete(String varName)
        throws CJException
    {
        CcnPoint point = getCcnPoint(varName);

        if (point.isDiscreteText()) {
            String fieldValue = point.getValue(false);
            return point.getValueAsDiscrete(fieldValue);
        } else {
            throw new CcnException("Point " + varName + " in table " + getName() +
                    " is not a discrete value", 0);
        }
    }

    /* getPointValue(String varName) - return the trimmed, upper-cased value of a point
   */
    public String getPointValue(String varName)
            throws CJException
    {
        CcnPoint point = getCcnPoint(varName);
        String fieldValue = point.getValue(false);
        return fieldValue.trim().toUpperCase();
    }

    public List getPointList(Object[] directorBytes, Object[] langText, boolean systemInMetric) throws CJException {
        return getPointList(true, directorBytes, langText, systemInMetric);
    }

    /**
	 * Returns a list of CcnPoint's containing data for this table.
     *
	 * @return the list of data points
	 */
	public List getPointList(boolean refresh, Object[] directorBytes, Object[] langText, boolean systemInMetric) throws CJException {
        // Definitions are loaded only on the first call that succeeds; after that only the values
        // are reloaded, and only when refresh is true. The director bytes and language text are
        // used on that call alone.
        if (pointList != null) {
            if (refresh)
                loadPointValues();
            return pointList;
        }
        pointList = loadPointDef(systemInMetric);
        boolean loaded = false;
        try {
            loadPointValues();
            setupExtendedText(pointList, directorBytes, langText);
            loaded = true;
        } finally {
            if (!loaded)
                pointList = null;
        }
		return pointList;
	}

    /**
     * Block 5 holds the values and block 6 the status. A failure reading block 6 is ignored for
     * types 0x10, 0x13 and 0x17 only.
     */
    protected void loadPointValues()
            throws CJException
    {
       
        // without a data block there are no values to read

        if (! getHeader().hasBlock(5))
            return;

        // now read the data block

        readBlock(5);

        // next attempt to read the status block if we can

        try {
            if (getHeader().hasBlock(6)) {
                readBlock(6);
            }
        } catch (CJException e) {
            if (getType() == 0x10 || getType() == 0x13 || getType() == 0x17)
                ; // do nothing
            else
                throw e;
        }

        // Values start at byte 12 and each point takes the size of its format, in list order. For
        // example, points of size 2 and 4 sit at offsets 12 and 14.
        int lastoffset = 12;

        for (int i = 0; i < pointList.size(); i++) {
            CcnPoint point = (CcnPoint)pointList.get(i);
            point.setOffset(lastoffset);
            CcnParameterDefs.ParameterDef pd = point.getParDef();
            int size = CcnDataType.getFormatSize(pd.getType(),pd.getByte2());
            lastoffset += size;
            point.loadStatus();
        }
    }

    protected CcnBlock readTableBlock(int bus, int address, int blockNum,
                                      int instance)
        throws CJException {

        CcnBlock block;

        if (instance == 0) {
            block = shelper.readTableBlockByName(bus,address,getHeader().getTableName(),getType(), blockNum);
        } else {
            block = shelper.readTableBlockByType(bus, address, getType(), blockNum, instance);
        }

        // Keeps the table number from the last block read.
        number = block.getTableNumber();

        return block;
    }

    private void readBlock(int num) throws CJException {
        blocks[num-1] = readTableBlock(bus, address, num, instance);
    }

    /**
	 * Loads the parameter definition block of the table
     *
	 */
	protected List loadPointDef(boolean systemInMetric)
            throws CJException
    {
        List pointlist = new ArrayList(20);
        if (!isPOCType() && !getHeader().hasBlock(5))
        {
            throw new CJException("Invalid table structure.  Table " +
                getHeader().getTableName()+ " is of type " +
                getHeader().getTableType() + " and does not contain a data block.");
        }

		// load parameters into temp block
        int position = 0;
		for (int i = 2; i < 5; i++) {
            if (getHeader().hasBlock(i))
            {
        		CcnParameterDefs pblock = (CcnParameterDefs)readTableBlock(bus,address,i,instance);
                blocks[i-1] = pblock;
        		int numpars = pblock.numberOfParameters();

                for (int j = 0; j < numpars; j++) {
                    CcnPoint point = new CcnPoint(this,systemInMetric);
                    point.setPosition(position);
                    position++;
                    pointlist.add(point);
                }
            }
		}

        try {
            if (getHeader().hasBlock(PAR_DEF_BLOCK_1+5) && ! isPOCType()) {
                CcnBlock pblock = readTableBlock(bus,address,PAR_DEF_BLOCK_1+5,instance);
                blocks[PAR_DEF_BLOCK_1+4] = pblock;
            }
        } catch (CJException e) {
            if (getType() == 0x10 || getType() == 0x13 || getType() == 0x17)
                ; // do nothing
            else
                throw e;
        }

        // next read blocks 10 through 15 where present
        for (int i = PAR_DEF_BLOCK_1+9; i < PAR_DEF_BLOCK_1+6+9; i++) {
            if (getHeader().hasBlock(i))
            {
        		CcnBlock bblock = readTableBlock(bus,address,i,instance);
                blocks[i-1] = bblock;

            }
		}

        // tables of type 0x11 and 0x12 may also carry block 9
        if (!isPOCType()) {
            if ((getType() == 0x11 || getType() == 0x12) &&
                getHeader().hasBlock(9)) {
                CcnBlock vblock = readTableBlock(bus,address,9,instance);
                blocks[8] = vblock;
            }
        }

		// Reads blocks 7 and 8.
		for (int i = PAR_DEF_BLOCK_1+6; i < PAR_DEF_BLOCK_1+8; i++) {
            if (getHeader().hasBlock(i))
            {
        		CcnBlock hlblock = readTableBlock(bus,address,i,instance);
                blocks[i-1] = hlblock;
        	}
		}

        // Low and high limits are packed in point order with no gaps; a point that has neither
        // takes no room.
        int offset = 0;
        for (int j = 0; j < pointlist.size(); j++) {
            CcnPoint point = (CcnPoint)pointlist.get(j);
            CcnParameterDefs.ParameterDef pd = point.getParDef();
            if (pd.low_limit) {
                point.setLowOffset(offset);
                int fsize = CcnDataType.getFormatSize(pd.getType(),pd.getByte2());
                offset += fsize;
            }
            if (pd.high_limit) {
                point.setHighOffset(offset);
                int fsize = CcnDataType.getFormatSize(pd.getType(),pd.getByte2());
                offset += fsize;
            }
        }

        return pointlist;
	}

    /**
     * Sets up extended text for each point whose director bytes have a non-zero
     * byte 0 and a non-zero byte 2 or byte 3.
     *
     * @param pointlist     the CcnPoint structures
     * @param directorBytes the director bytes of each point, by position
     * @param langText      the language text passed on to the points
     */
    protected void setupExtendedText(List pointlist, Object[] directorBytes, Object[] langText) {
        // Director entries are matched to points by index, so the array must not be longer than
        // the point list. Each entry needs at least four bytes.
        if (directorBytes != null) {
            for (int position = 0; position < directorBytes.length; position++) {
                byte[] db = (byte[]) ((byte[]) directorBytes[position]);
                if (db != null) {
                    int directorByte0 = db[0] & 0xff;
                    int directorByte2 = db[2] & 0xff;
                    int directorByte3 = db[3] & 0xff;
                    if (directorByte0 != 0 && (directorByte2 != 0 || directorByte3 != 0)) {
                        CcnPoint point = (CcnPoint) pointlist.get(position);
                        point.setupExtendedText(shelper, db, langText);
                    }
                }
            }
        }
    }

    /**
     * Types 0x14, 0x15, 0x16 and 0x18, and the range 0x300 to 0x3EF inclusive.
     */
    protected static boolean isPOCType(int ttype) {
        if (ttype == 0x14 || ttype == 0x15 || ttype == 0x16 ||
            ttype == 0x18 || (ttype >= 0x300 && ttype <= 0x3EF))
                return true;
        else
            return false;
    }

    public boolean isPOCType() {
        int ttype = getHeader().getTableType();
        return isPOCType(ttype);
    }

    protected CcnBlock getBlockNum(int number) {
        return blocks[number-1];
    }

    /**
     * Any type of 0x600 or above counts, and so does 0x40 and the range 0x300 to 0x3EF.
     */
    public static boolean isPOCInstanceType(int type) {
        if (type >= 0x600)
            return true;
        if (type == 0x40)
            return true;
        if (type >= 0x300 && type <= 0x3EF)
            return true;
        return false;
    }

    /**
     * Swaps in a new helper; blocks and points already loaded stay as they are.
     */
    public void replaceService(CcnClientRequestProcessor service)
    {
        shelper = new CcnServiceHelper(service);
    }
}
