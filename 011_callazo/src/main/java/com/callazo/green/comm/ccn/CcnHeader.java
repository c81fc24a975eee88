/*
 * Decodes a CCN table header: table type, an 8-character name, a size, a block count, then a size
 * byte and an access byte per block. Each pair becomes a BlockAccess stored at block number minus
 * 1, and hasBlock, getBlockSize and isBlockWritable look blocks up by that 1-based number. Until
 * decodeBlock has run the list is empty, so every block reports absent. The decoded flag decides
 * whether toString prints the parsed fields or falls back to CcnBlock's output.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;

public class CcnHeader extends CcnBlock {

    private static final CJTrace trace = new CJTrace(CcnHeader.class);

    private int tableType;
    private String tableName;
    private int size;
    private int numberBlocks;
    private ArrayList blockSizes = new ArrayList(20);

    boolean decoded = false;

    public CcnHeader() {
    }

    public int getNumberBlocks() {
        return numberBlocks;
    }

    public int getTableType() {
        return tableType;
    }

    public String getTableName() {
        return tableName;
    }

    public int getBlockSize(int block) {

        // An absent block reports size 0 instead of failing on the list lookup.
        if (!hasBlock(block)) return 0;

        // Block Number-1 = index in array
        BlockAccess ba = (BlockAccess) blockSizes.get(block - 1);
        return ba.size;
    }

    public boolean isBlockWritable(int block) {

        if (!hasBlock(block)) return false;

        // Block Number-1 = index in array
        BlockAccess ba = (BlockAccess) blockSizes.get(block - 1);
        return ba.writable;
    }


    /**
     * Verifies if specific block id exists in the table
     *
     * @param block Block ID to check for (1 = Block 1, 2=Block 2,etc)
     * @return if block id has a length>0
     */
    public boolean hasBlock(int block) {
        // Block numbers past the decoded count report absent.
        if (block - 1 >= blockSizes.size()) return false;

        // Block Number-1 = index in array
        BlockAccess ba = (BlockAccess) blockSizes.get(block - 1);
        // A block that is listed with size 0 still counts as absent.
        if (ba.size > 0) return true;
        return false;
    }

    /**
     * Splits an access byte into flags: 0x01 read, 0x02 write, 0x04 delete, 0x08 reset, 0x80
     * indirection; e.g. size 40 with access 0x03 prints "40|RW".
     */
    static class BlockAccess {
        int size;
        boolean readable, writable, deleteable, resetable, indirection;

        public BlockAccess(int size, int access) {
            this.size = size;
            this.readable = (access & 0x01) == 0x01;
            this.writable = (access & 0x02) == 0x02;
            this.deleteable = (access & 0x04) == 0x04;
            this.resetable = (access & 0x08) == 0x08;
            this.indirection = (access & 0x80) == 0x80;
        }

        public String toString() {
            return "" + (size & 0xFF) + "|" + (readable ? "R" : "") +
                    (writable ? "W" : "") +
                    (deleteable ? "D" : "") +
                    (resetable ? "r" : "") +
                    (indirection ? "i" : "");
        }


    }

    public void decodeBlock() throws CommException {
        // Fields are read in this fixed order from the block's buffer, so reordering these calls
        // misreads every later field.
        tableType = buffer.decodeInteger(2);
        tableName = buffer.decodeCharString(8);
        size = buffer.decodeInteger(2);
        numberBlocks = buffer.decodeInteger(1);
        for (int i = 0; i < numberBlocks; i++) {
            int block_size = buffer.decodeInteger(1);
            int access = buffer.decodeInteger(1);

            // Masking keeps sizes in 0..255, so the size > 0 test in hasBlock holds for sizes
            // above 127 even if the byte decodes as negative.
            blockSizes.add(new BlockAccess(block_size & 0xFF, access));
        }
        // Only after this do toString and showBlockDetail print the parsed fields.
        decoded = true;
    }

    public String toString() {
        if (decoded) {
            StringBuffer buf = new StringBuffer();
            buf.append("Table Type=" + tableType);
            buf.append(" Name=" + tableName);
            buf.append(" Size=" + size);
            buf.append(" Blocks=" + numberBlocks);
            for (int i = 0; i < numberBlocks; i++) {
                buf.append(" Block " + (i + 1));
                buf.append(" ");
                buf.append(blockSizes.get(i));
            }
            return buf.toString();
        }
        return super.toString();
    }

    public String showBlockDetail() throws CommException {
        if (!decoded) {
            decodeBlock();
        }
        return this.toString();
    }
}
