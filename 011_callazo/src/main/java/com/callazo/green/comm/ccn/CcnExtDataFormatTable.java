/*
 * Reads a table's data blocks from the device and keeps each present block in a list indexed by
 * block number minus 2. uploadTable walks blocks 2 through the header's block count, skips blocks
 * the header marks absent, and hands each read block to decodeBlock. decodeBlock pads the list
 * with nulls so an absent block leaves a null slot. toString numbers the entries from 1, in list
 * order.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CcnExtDataFormatTable
        extends CcnTable {

    List instancelist = new ArrayList();

    protected CcnExtDataFormatTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int
            instance) {
        super(service, header, bus, address, instance);
    }

    protected void decodeBlock(int blockNum, CcnBlock block) throws CommException {
        // Block 2 goes to index 0, block 3 to index 1, and so on.
        int instance = blockNum - 2;
        int listsize = instancelist.size();
        // For example, with one entry stored and block 5 arriving, instance is 3, so two nulls are
        // added and the block is then inserted at index 3.
        if (listsize < instance) {
            for (int i = 0; i < instance - listsize; i++) {
                instancelist.add(null);
            }
        }
        instancelist.add(instance, block);
    }

    public List getInstanceList() {
        return instancelist;
    }

    public String toString() {
        StringBuffer strbuf = new StringBuffer();
        // Starts at 1 because list index 0 holds block 2.
        int i = 1;
        for (Iterator iter = instancelist.iterator(); iter.hasNext();) {
            strbuf.append("Instance " + i + " ");
            Object db = iter.next();
            if (db == null) {
                strbuf.append("NULL");
            } else {
                CcnBlock block = (CcnBlock) db;
                strbuf.append(block.toString());
            }
            i++;
            strbuf.append("\r\n");
        }
        return strbuf.toString();
    }

    public void uploadTable() throws CJException {
        // Clearing first keeps a repeated upload from stacking new blocks after the old ones.
        instancelist.clear();
        // Block 1 is never read here; ascending order keeps each insert at the end of the list.
        for (int i = 2; i <= getHeader().getNumberBlocks(); i++) {
            if (getHeader().hasBlock(i)) {
                CcnBlock block = this.shelper.readTableBlockByType(bus, address, getType(), i, instance);
                decodeBlock(i, block);
            }
        }

    }
}
