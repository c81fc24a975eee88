package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached view of one table on a CCN element: blocks are stored 1-based by block number in a
 * 0-based array, so block n lives at blocks[n-1] and the header is block 1.
 */
public class CcnTable
{
    private final static CJTrace trace = new CJTrace(CcnTable.class);

	 public static final int HEADER_BLOCK=0;

    public static final int PAR_DEF_BLOCK_1 = 1;
    public static final int PAR_DEF_BLOCK_2 = 2;
    public static final int PAR_DEF_BLOCK_3 = 3;
    public static final int PIC_DATA_BLOCK = 4;


	 int bus;
	 int address;
    int instance;
	 int number;  //the table number, as gotten from the last block read

	 List pointList = null;

    CcnBlock[] blocks = null;

	 boolean[] blockchanged;

	 CcnServiceHelper shelper;

	 /**
	  * A null header leaves blocks and blockchanged null, so getHeader returns null and the
	  * header-based getters, hasTableChanged and saveTableChanges fail until a header is supplied.
	  */
	 protected CcnTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance){
		  this.instance = instance;
		  this.bus=bus;
		  this.address=address;

		   if(header!=null) {
			    int blocknumber = header.getNumberBlocks();
				 blocks = new CcnBlock[blocknumber];
				 blockchanged = new boolean[blocknumber];
				 blocks[HEADER_BLOCK] = header;
		   }
		  shelper=new CcnServiceHelper(service);
	 }
	 
    protected CcnHeader getHeader()
    {
       return blocks == null ? null : (CcnHeader)blocks[HEADER_BLOCK];
    }

	 public int getType(){
	 	  return getHeader().getTableType();
	 }

	 public String getName() {
		 return getHeader().getTableName();
	 }

    public int getInstance() {
        return instance;
    }

	 public int getNumber() {
		 return getHeader().getTableNumber();
	 }

	 public int getBus() {
		 return bus;
	 }

	 public int getElement() {
		 return address;
	 }
	
    public boolean hasTableChanged() {
    	 for(int i=0; i < blockchanged.length; i++) {
    		 if(blockchanged[i]==true) {
    			 return true;
    		 }
    	 }
    	 return false;
	 }

	 /**
	  * blocknum is 1-based; 0 or a value above the header's block count throws
	  * ArrayIndexOutOfBoundsException.
	  */
	 public void setBlockChanged(int blocknum)
    {
    	 blockchanged[blocknum-1]=true;
	 }

	protected void clearTableChanged() {
    	 for(int i=0;i<blockchanged.length;i++) blockchanged[i]=false;
	 }

	 //writes all blocks that have been changed
	 //no transactional boundaries
	 public void saveTableChanges() throws CJException {
		 // Writes go out one block at a time in block order; a non-writable block aborts only when
		 // reached, so earlier changed blocks may already be written and all change flags stay
		 // set.
		 if(hasTableChanged()) {
    	 	 for(int i=0; i < blockchanged.length; i++)
    	 	 {
    	 		 if(blockchanged[i]==true) {
                  if(!getHeader().isBlockWritable(i+1))
                  {
                      throw new CJException("Block "+(i+1)+" is not writable. No changes made.");
                  }
                  if(trace.detail)
                    trace.info("About to write block "+(i+1));

    	 			  // blocks[i] is block i+1, matching the 1-based number sent to the service.
    	 			  shelper.writeTableBlock(bus, address, getType(), i+1, instance, blocks[i]);

                  if(trace.detail)
                    trace.info("Just finish write to block "+(i+1));

    	 		 }
    	 	 }
    	 	 // Flags are cleared only after every changed block has been written without an
    	 	 // exception.
    	 	 clearTableChanged();
		 } else { 
            if(trace.general)
              trace.info("Nothing has changed in the table.  No need to write it out.");
        }
	 }

    /**
    *
    * @return this is not an alarm table
    */
    public boolean isAlarmTable()
    {
        return false;
    }

    public boolean isScheduleTable()
    {
        return false;
    }

    public List getAlarmList() throws CJException {
		  throw new UnsupportedOperationException("No alarms for a non-alarm history table, use the getPointList instead");
	 }


	 public List getPointList(final Object[] directorBytes, final Object[] langText, final boolean systemInMetric) throws CJException {
		 return getPointList(true, directorBytes, langText, systemInMetric);
	 }

	 /**
	  * The point list is built once, by the first call that succeeds; later calls only reread
	  * values when refresh is true, and directorBytes, langText and systemInMetric are used only on
	  * that build.
	  */
	 public List getPointList(boolean refresh, final Object[] directorBytes, final Object[] langText, final boolean systemInMetric) throws CJException {
		 //if this has already been initialized, don't redo it
		 if(pointList != null) {
			 if(refresh==true) {
				 loadPointValues();
			 }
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

	 protected void loadPointValues() throws CJException {
		 // Without data block 5 no values are read and point offsets stay unset.
		 if( getHeader().hasBlock(5) ) {
			 readBlock(5);

			 // block 6 (alarms)
			 try {
				 if( getHeader().hasBlock(6) ) {
					 readBlock(6);
				 }
			 }
			 catch(CJException e) {
			     // A failed alarm block read is tolerated only for user config, service config and
			     // setpoint tables.
			     if (
				     getType() == CcnTableType.USER_CONFIG ||
				     getType() == CcnTableType.SERVICE_CONFIG ||
				     getType() == CcnTableType.SET_POINT
				     )
				 {
					 // just continue on for 
					 // table 16 -- user config
					 // table 19 -- service config
					 // table 23 -- setpoint config
				 }
				 else{
					 throw e;  // rethrow it
				 }
			 }

			// Values start after the 12-byte table header and are packed in point order, e.g. a
			// 2-byte then a 4-byte value gives offsets 12 and 14.
			int lastoffset = 12;
			for(int i=0; i< pointList.size(); i++){
				CcnPoint point = (CcnPoint)pointList.get(i);
				point.setOffset(lastoffset);
				CcnParameterDefs.ParameterDef pd = point.getParDef();
				int size = CcnDataType.getFormatSize(pd.getType(), pd.getByte2());
				lastoffset += size;
				point.loadStatus();
			}

		 }
	 }

	 protected CcnBlock readTableBlock(int bus, int address, int blockNum, int instance)  throws CJException {
        CcnBlock block;

        // if given instance is 0, use table name
        if(instance==0)
            block = shelper.readTableBlockByName(bus, address, getHeader().getTableName(), getType(), blockNum);
        else
            block = shelper.readTableBlockByType(bus, address, getType(), blockNum, instance);

		  // The table number is taken from whichever block was read last.
		  number = block.getTableNumber();

		  return block;

	 }

	 private void readBlock(int num) throws CJException {
		 blocks[num-1] = readTableBlock(bus, address, num, instance);
	 }

	 //all blocks of the parameter definitions are read and loaded
	 protected List loadPointDef(final boolean systemInMetric) throws CJException {

       List pointlist = new ArrayList(20);

		 // POC tables may lack data block 5; any other table without it is rejected.
		 if(!isPOCType() && !getHeader().hasBlock(5)){
			 throw new CJException("Invalid table structure.  Table "+getHeader().getTableName()+
							 	 		 " is of type "+ getHeader().getTableType() +
									      " and does not contain a data block.");
		 }

		 int position = 0;

		 //this loop gets BLOCKS2, 3, and 4
		 //these contain the point definitions.

		 for(int i=2; i < 5; i++){
		   if(getHeader().hasBlock(i)){
				CcnParameterDefs pblock = (CcnParameterDefs)readTableBlock(bus, address, i, instance);
				blocks[i-1] = pblock;

				int numpars = pblock.numberOfParameters();
				for(int j=0; j<numpars;j++){
					CcnPoint point = new CcnPoint(this, systemInMetric);
					point.setPosition(position);
					position++;
					pointlist.add(point);
				}
			}
		 }


		 // block 6, only for non-POC tables

		 try {
			     // POC tables never read block 6 here.
			     if(getHeader().hasBlock(6) && !isPOCType())
				 {
				  CcnBlock pblock = readTableBlock(bus, address, 6, instance);
				  blocks[5] = pblock;
				 }
		 }
		 catch(CJException e) {
		     if (
			     getType() == CcnTableType.USER_CONFIG ||
			     getType() == CcnTableType.SERVICE_CONFIG ||
			     getType() == CcnTableType.SET_POINT
			     )
			 {
				 // just continue on for 
				 // table 16 -- user config
				 // table 19 -- service config
				 // table 23 -- setpoint config
			 }
			 else{
				 throw e;  // rethrow it
			 }
		 }



		 for(int i=10; i < 16; i++){
		   	if(getHeader().hasBlock(i)){
				CcnBlock bblock = readTableBlock(bus, address, i, instance);
				blocks[i-1] = bblock;
			}
		 }

		 // block 9, only for non-POC status and maintenance tables
		 if(!isPOCType() && (getType() == CcnTableType.STATUS || getType() == CcnTableType.MAINTENANCE)) {
		    if(getHeader().hasBlock(9)) {
				 CcnBlock vblock = readTableBlock(bus, address, 9, instance);
				 blocks[8] = vblock;
			 }
		 }

		 for(int i=7; i < 9; i++){
		   	if(getHeader().hasBlock(i)){
				CcnBlock hlblock = readTableBlock(bus, address, i, instance);
				blocks[i-1] = hlblock;
			}
		 }

		 //now that we have read all the table defs, make sure the low - high limits are set up correctly
		 int offset = 0;
		 for(int j=0; j < pointlist.size(); j++){
			 CcnPoint point = (CcnPoint)pointlist.get(j);
 			 CcnParameterDefs.ParameterDef pd = point.getParDef();
			 if(pd.low_limit) {
                 point.setLowOffset(offset);
			     int fsize = CcnDataType.getFormatSize(pd.getType(), pd.getByte2());
			     offset += fsize;
			 }
			 if(pd.high_limit) {
                 point.setHighOffset(offset);
			     int fsize = CcnDataType.getFormatSize(pd.getType(), pd.getByte2());
			     offset += fsize;
			 }
		 }
		 return pointlist;
	 }

    /**
    * Extracts extended text from the director bytes.
    * @param pointlist The list of CcnPoints from this table
    * @param db Director bytes.  This should contain enough bytes to match the number
    * of points in the table
    * @param lt Language text entries to resolve the extended text
    */
    protected void setupExtendedText(List pointlist, Object[] db, Object[] lt)
    {
        // Entry i of db belongs to point i, so db must not be longer than the point list.
        if(db == null) return;
        for(int position=0; position < db.length; position++) {
            byte[] directorBytes = (byte[])db[position];
            if(directorBytes == null)
                continue;

            // Indexes 0, 2 and 3 are read, so each non-null entry needs at least 4 bytes.
            int directorByte0 = directorBytes[0] & 0xff;
            int directorByte2 = directorBytes[2] & 0xff;
            int directorByte3 = directorBytes[3] & 0xff;

            //if there isn't any extended text, we can continue our loop
            if(directorByte0==0 || (directorByte2 == 0 && directorByte3 == 0))
                continue;

            CcnPoint point = (CcnPoint)(pointlist.get(position));
            point.setupExtendedText(shelper, directorBytes, lt);
        }
    }

    /**
    * Accessor method to determine if the passed value
    * is one of the POC table types.
    * @param ttype table type number
    * @return true if ttype is a POC table number
    */
    protected static boolean isPOCType(int ttype) {
        // POC config/maintenance/setpoint types and the POC air side control range
        if(ttype != CcnTableType.POC_USER_CONFIG &&
                ttype != CcnTableType.POC_MAINTENANCE &&
                ttype != CcnTableType.POC_SERVICE_CONFIG &&
                ttype != CcnTableType.POC_SET_POINT &&
                !(ttype>=CcnTableType.POC_AIR_SIDE_CONTROL_RANGE_BEGIN &&
                        ttype<=CcnTableType.POC_AIR_SIDE_CONTROL_RANGE_END) )
        {
            return false;
        }
        else {
            return true;
        }
    }

    public boolean isPOCType() {
        int ttype = getHeader().getTableType();
        return isPOCType( ttype);
    }



	 protected CcnBlock getBlockNum(int number) {
		 return blocks[number-1];
	 }

    /**
    * Determines whether a table of the given type is addressed by instance:
    * POC data tables, alarm data and the POC air side control range.
    */
    public static boolean isPOCInstanceType(int type) {
        if(type >= CcnTableType.POC_DATA_TABLE_START) return true;
        if(type==CcnTableType.ALARM_DATA) return true;

        if(type >= CcnTableType.POC_AIR_SIDE_CONTROL_RANGE_BEGIN &&
                type <= CcnTableType.POC_AIR_SIDE_CONTROL_RANGE_END) return true;

        return false;
    }

    /**
    * Replaces the service used by this table.
    * @param service The ClientRequestProcess that should be used to read and write to this table from now on.
    */
    public void replaceService(CcnClientRequestProcessor service) {
        // Later reads and writes use the new service; blocks and points already loaded are kept.
        shelper = new CcnServiceHelper(service);


    }


}
