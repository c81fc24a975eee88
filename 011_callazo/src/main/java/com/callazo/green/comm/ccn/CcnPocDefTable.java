/*
 * Reads block 6 as the description of the data tables this definition table owns. It then probes
 * instances 1, 2, … by reading header block 1 of the described table type. For each instance it
 * creates one data table, or one per block when the description gives a block range. Results are
 * built lazily on the first getDataTables call.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class CcnPocDefTable extends CcnTable {

	private static final CJTrace trace=new CJTrace(CcnPocDefTable.class);

    private List dataTables = null;

    public CcnPocDefTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance) {
        super( service, header, bus, address, instance );
	}

    public List getDataTables() throws CJException
    {
    	if (dataTables==null) loadPocDataTables();
    	return dataTables;
    }
    
    @Override
    protected void loadPointValues() throws CJException {
    	if (dataTables == null) {
    	}
    }

	public void loadPocDataTables() throws CJException
	{
		this.dataTables = new ArrayList();
		// An empty list, not null, is left, so getDataTables does not retry the load.
		if (!getHeader().hasBlock(6)) return; // we have no data tables 
		CcnBlock pblock=null;
		try {
		    pblock = readTableBlock(bus, address, 6, instance );
			// The blocks array is zero-based, so block 6 is stored at index 5.
			this.blocks[6-1]=pblock;
		} catch (CJException e) {
		    e.addInfo("Error while trying to read block 6 of Type="+getType()+" Instance="+instance);
		    throw e;
		}
		CcnPocDef pDef = (CcnPocDef)pblock;
		pDef.decodeBlock();
		int i=1;
		// Reads instances until one can't be read
		while (i<1000) {
			try {
				CcnHeader headerBlock = (CcnHeader) shelper.readTableBlockByType(bus, address, pDef.getTableType(), 1, i );
				headerBlock.decodeBlock();
				int db = pDef.getDataBlock();
				// A data block of -1 means a range. For example, start 5 and end 7 give three
				// tables with indices 1, 2 and 3, reading blocks 5, 6 and 7.
				if (db==-1) {
					int start = pDef.getStartBlock();
					int end = pDef.getEndBlock();
					int k=0;
					for (int j=start; j<=end; j++) {
						k++;
						CcnPocDataTable dtable = new CcnPocDataTable(this, headerBlock, bus, address, i, k );
						dtable.setDataTableType(pDef.getTableType());
						dtable.setDataBlock(j);
						dataTables.add(dtable);
					}
				} else {
					CcnPocDataTable dtable = new CcnPocDataTable(this, headerBlock, bus, address, i );
					dtable.setDataTableType(pDef.getTableType());
					dtable.setDataBlock(db);
					dataTables.add(dtable);
				}
			} catch( CJException e ) {
				// Any read failure is taken as the end of the instances. The tables already
				// created are kept, and at most 999 instances are probed.
				break;
			}
			i++;
		}
	}
}
