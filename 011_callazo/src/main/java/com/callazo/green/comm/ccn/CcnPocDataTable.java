/*
 * Holds point values for one instance of a data table whose point definitions come from a parent
 * definition table. loadPointValues reads a single block, numbered dataBlock and of type
 * dataTableType, and gives each point a byte offset into it. When one instance spans several
 * blocks, multiBlockIndex tells the tables apart by name. dataTableType starts at -1, so it must
 * be set before values are loaded.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class CcnPocDataTable extends CcnTable {

	private static final CJTrace trace=new CJTrace(CcnPocDataTable.class);
    private int dataTableType = -1;
    private int dataBlock=5;
    private int multiBlockIndex = 0;
    private CcnTable parent;
    List datablocks = null;

    public CcnPocDataTable(CcnTable parent, CcnHeader header, int bus, int address, int instance) {
        // Requests go through the parent's service, so both tables share one connection path.
        super( parent.shelper.getService(), header, bus, address, instance );
        this.parent = parent;
	}
    public CcnPocDataTable(CcnTable parent, CcnHeader header, int bus, int address, int instance, int multiBlockIndex) {
        this(parent, header, bus, address, instance );
        this.multiBlockIndex = multiBlockIndex;
	}
    
    public CcnTable getDefinitionTable()
    {
    	return this.parent;
    }
    
    @Override
    public String getName()
    {
    	String baseName = super.getName();
    	// A suffix is added only for multi-block tables, e.g. index 2 gives "name 2"; single-block
    	// tables keep the plain name.
    	if (multiBlockIndex>0)
    		return baseName + " " + multiBlockIndex;
    	return baseName;    	
    }
    
    public List getDataBlocks()
    {
    	return datablocks;
    }
    
    public void setDataTableType(int dtype)
    {
        this.dataTableType = dtype;
    }
    public int getDataBlockNumber()
    {
        return this.dataBlock;
    }
    public void setDataBlock(int block)
    {
        this.dataBlock = block;
    }
    public int getDataTableType()
    {
        return this.dataTableType;
    }
    @Override
    public void saveTableChanges() throws CJException
    {
        // Requires loadPointValues to have run first, since datablocks is null until then.
        if ( hasTableChanged() ) {
            int i;
            // blockchanged is zero-based while block numbers start at 1, hence i+1. Blocks that
            // the header does not mark writable are skipped silently.
            for ( i = 0; i < blockchanged.length; i++ ) {
            	if (!blockchanged[i]) continue; // block has not been changed
            	if (!getHeader().isBlockWritable(i+1)) continue; // don't write unless we know the block is writable (optional)
                if (trace.detail) trace.info("About to write block "+(i+1));
                shelper.writeTableBlock( bus, address, getType(), i+1, instance, (CcnBlock)datablocks.get(0) );
                if (trace.detail) trace.info("Just finish write to block "+(i+1));
            }
            // Change flags are cleared only after the loop finishes, so an exception during a
            // write leaves them set.
            clearTableChanged();
        }
        else {
            if (trace.general) trace.info("Nothing has changed in the table.  No need to write it out.");
        }
    }

    @Override
    protected void loadPointValues() throws CJException {
        CcnBlock valBlock;
        valBlock = shelper.readTableBlockByType(bus,
                address, this.dataTableType, this.dataBlock,
                getInstance() );
        // Each load replaces the list, which holds just the one value block.
        this.datablocks = new ArrayList();
        this.datablocks.add(valBlock);

        int lastoffset = 12;
        // Points lie back to back in the data block starting at offset 12;
        // each point's offset follows from the sizes of the points before it.
        for (int i=0; i<pointList.size(); i++) {
        	CcnPoint point = (CcnPoint) pointList.get(i);
        	point.setDataSource(this);
            point.setOffset(lastoffset);
            CcnParameterDefs.ParameterDef pd = point.getParDef();
            // With sizes 2 and 4, the first two points get offsets 12 and 14, and the next point
            // starts at 18.
            int size = CcnDataType.getFormatSize(pd.getType(), pd.getByte2());
            lastoffset+=size;
        }
    }

	@Override
	protected List loadPointDef(boolean useMetric)
		throws CJException {
	   
		// All data tables of one definition table share the parent's point definitions.
		return this.parent.loadPointDef(useMetric);
	}
}
