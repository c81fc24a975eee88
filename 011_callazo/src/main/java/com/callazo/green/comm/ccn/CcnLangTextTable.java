/*
 * Loads a language text table and looks strings up by position. uploadTable reads blocks 5 and 6
 * as offset tables, then joins blocks 7 through the header's last block into one text buffer. A
 * lookup picks the offset block for the position, reads a two-byte offset, and decodes a
 * null-terminated string at that offset in the joined buffer. Both offset blocks and the text
 * buffer must be loaded before any lookup, and lookups move the shared buffers' read cursors.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class CcnLangTextTable
        extends CcnTable {

    private static final CJTrace trace = new CJTrace(CcnLangTextTable.class);

    /**
     * Index 0 holds block 5 (positions 0-119), index 1 holds block 6 (positions 120-239).
     */
    CcnBlock[] offsetBlocks = new CcnBlock[2];

    CcnBuffer textBuffer = null;

    protected CcnLangTextTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance) {
        super(service, header, bus, address, instance);
    }

    protected void readTextBlocks() throws CJException {
        // One slot per text block; with 10 blocks the array has 4 entries for blocks 7 to 10.
        byte[][] dataList = new byte[getHeader().getNumberBlocks() - 7 + 1][];
        for (int x = 7; x <= getHeader().getNumberBlocks(); x++) {
            CcnBlock b = shelper.readTableBlockByType(bus, address, CcnTableType.LANG_TEXT, x, instance);
            CcnBuffer buf1 = b.getBuffer();
            dataList[x - 7] = buf1.getData();
        }
        // Offsets point into the joined text, so the blocks are copied back to back in block
        // order.
        int size = 0;
        for (int i = 0; i <= getHeader().getNumberBlocks() - 7; i++) {
            size += dataList[i].length;
        }
        byte[] bytes = new byte[size];
        int cur = 0;
        for (int i = 0; i <= getHeader().getNumberBlocks() - 7; i++) {
            System.arraycopy(dataList[i], 0, bytes, cur, dataList[i].length);
            cur += dataList[i].length;
        }
        textBuffer = new CcnBuffer(bytes, bytes.length);

    }

    protected void readOffsetBlocks() throws CJException {
        for (int x = 5; x < 7; x++) {
            // Offset blocks are read from this table's instance, the same one the text comes from.
            CcnBlock b = shelper.readTableBlockByType(bus, address, CcnTableType.LANG_TEXT, x, instance);
            offsetBlocks[x - 5] = b;
        }
    }

    /**
     * Returns the text at a specified postion
     *
     * @param position position starting at 0
     * @return String with text
     */
    public String getTextAtPosition(int position) throws CJException {
        int block = 0;
        if (position >= 120) {
            block = 1;
        }
        CcnBlock offset = offsetBlocks[block];
        CcnBuffer offsetbuf = offset.getBuffer();
        // Offsets are two bytes each after a 12-byte prefix; position 125 selects block 6 and
        // reads at (5 * 2) + 12 = 22.
        offsetbuf.setReadCursor((position % 120) * 2 + 12);
        int offsetLocation = offsetbuf.decodeInteger(2);
        if (trace.detail) trace.info("Offset location=" + offsetLocation);

        // A zero offset means no text, except for position 0 whose text may truly start at 0.
        if (offsetLocation == 0 && position != 0) {
            return "";
        }

        textBuffer.setReadCursor(offsetLocation);
        String text = textBuffer.decodeCharStringNull();
        return text;
    }

    /**
     * Reads up to number consecutive strings starting at the offset for position; unlike
     * getTextAtPosition it does not treat a zero offset as empty.
     */
    public List getTextList(int position, int number) throws CJException {
        List textlist = new ArrayList();
        int block = 0;
        if (position >= 120) {
            block = 1;
        }
        CcnBlock offset = offsetBlocks[block];
        CcnBuffer offsetbuf = offset.getBuffer();
        offsetbuf.setReadCursor((position % 120) * 2 + 12);
        int offsetLocation = offsetbuf.decodeInteger(2);

        textBuffer.setReadCursor(offsetLocation);

        for (int i = 0; i < number; i++) {
            String text = textBuffer.decodeCharStringNull();
            textlist.add(text);
            // Checked after adding, so the last string in the buffer is kept and the list may be
            // shorter than number.
            if (!textBuffer.hasMore()) break;
        }
        return textlist;
    }

    public String toString() {
        StringBuffer strbuf = new StringBuffer();
        // The byte count is only an upper bound on how many strings are read; reading starts at
        // the buffer's current cursor.
        int size = textBuffer.getBufferSize();
        for (int i = 0; i < size; i++) {
            String text = null;
            try {
                text = textBuffer.decodeCharStringNull();
            } catch (CommException e) {
                text = "";
            }
            // Stops at the first empty string, including one produced by a decode failure.
            if (text.length() == 0) break;
            strbuf.append(text + " ");
        }
        return strbuf.toString();
    }

    public void uploadTable() throws CJException {
        // Offsets are read before the text blocks, and both steps are needed before any lookup
        // works.
        readOffsetBlocks();
        readTextBlocks();
    }
}
