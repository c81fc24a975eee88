package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;

/**
 * This class represents a POC Definition Table for the CCN platform.
 *
 */
public class CcnPocDef extends CcnBlock
{
    /**  
     * Marker value for a POC that spans multiple blocks.
     */
    public static final int MULTI_BLOCK_POC = -1;

    /**
     * Field order matches decodeBlock: a 2-byte table type, then single bytes for block, pid and
     * block size.
     */
    private int tableType;
    private int block;
    private int pid;
    private int blockSize;
    private int startBlock;
    private int endBlock;
    private int pocVer;
    private int helpInstance;

    public CcnPocDef()
    {
        super();
    }

    /**
     * Returns the value of datablock.
     * @return datablock
     */
    public int getDataBlock()
    {
        return block;
    }

    /**
     * Returns the tableType.
     * @return tableType
     */
    public int getTableType()
    {
        return tableType;
    }

    /**
     * Returns the startBlock.
     * @return startBlock
     */
    public int getStartBlock()
    {
        return startBlock;
    }

    /**
     * Returns the endBlock.
     * @return endBlock
     */
    public int getEndBlock()
    {
        return endBlock;
    }

    /**
     * Decodes contents of buffer and sets values on this object
     * @throws CommException
     */
    public void decodeBlock() throws CommException
    {
        tableType = buffer.decodeInteger(2);
        block = buffer.decodeInteger(1);
        pid = buffer.decodeInteger(1);
        blockSize = buffer.decodeInteger(1);

        // Short buffers end after block size, leaving the start block, end block, POC version and
        // help instance fields at 0; the help instance has its own optional byte.
        if(buffer.hasMore())
        {
            startBlock = buffer.decodeInteger(1);
            endBlock = buffer.decodeInteger(1);
            pocVer = buffer.decodeInteger(1);

            if(buffer.hasMore())
                helpInstance = buffer.decodeInteger(1);
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Type " + tableType);
        buf.append("\n");
        buf.append("block " + block);
        buf.append("\n");
        buf.append("pid " + pid);
        buf.append("\n");
        buf.append("block Size=" + blockSize);
        buf.append("\n");
        buf.append("Start block=" + startBlock);
        buf.append("\n");
        buf.append("End block=" + endBlock);
        buf.append("\n");
        buf.append("POC Ver=" + pocVer);
        buf.append("\n");
        buf.append("Help Instance=" + helpInstance);
        buf.append("\n");

        return buf.toString();
    }

    /**
     * Decodes the block and returns information on it.
     * @return information on this block
     * @throws CommException
     */
    public String showBlockDetail() throws CommException
    {
        // Decodes only while unread data remains; once the buffer is used up, this just prints the
        // fields already set.
        if(buffer.hasMore())
            decodeBlock();

        return toString();
    }

}
