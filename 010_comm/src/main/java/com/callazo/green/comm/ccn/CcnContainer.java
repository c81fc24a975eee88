package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CJContainer;

public class CcnContainer extends CJContainer
{
    /**
     * Package-visible so the request processor can read the fields directly.
     */
    int bus, address, tableType, blockNum, instance;
    String tableName;
    CcnBlock block;

    public CcnContainer(int aBus, int anAddress, int theTableType, int theBlockNum, int theInstance)
    {
        bus = aBus;
        address = anAddress;
        tableType = theTableType;
        blockNum = theBlockNum;
        instance = theInstance;

        tableName = null;
    }


    /**
     * For access by name; instance is forced to 0, and tableType 0 makes toString print the name.
     */
    public CcnContainer(int aBus, int anAddress, String theTableName, int theTableType, int theBlockNum)
    {
        bus = aBus;
        address = anAddress;
        tableType = theTableType;
        blockNum = theBlockNum;

            // instance not necessary when dealing
            // with access by name.
        instance = 0;

        tableName = theTableName;
    }

    public CcnBlock getBlock()
    {
        return block;
    }

    public void setBlock(CcnBlock aBlock)
    {
        block = aBlock;
    }

    /**
     * <code>toString</code> puts together what it knows about us and returns a string representation.
     * @return the bus/address, table and block number as a string
     */
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append("(");
        str.append(bus + "," + address);
        str.append(") (");

        // Table type 0 means access by name. For example bus 1, address 5, name T, block 2 prints
        // "(1,5) (T) (2)".
        if (tableType == 0)
            str.append(tableName);
        else
            str.append(tableType + "," + instance);
        str.append(") (");
        str.append(blockNum);
        str.append(")");

        return str.toString();
    }
}
