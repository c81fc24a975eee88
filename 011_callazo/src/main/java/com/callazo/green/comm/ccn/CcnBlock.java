/*
 * Wraps one block of data from the unit in a CcnBuffer, decoding its header when the buffer is
 * attached through setBuffer and showing the raw bytes as a hex dump. putBuffer attaches a buffer
 * without decoding, so the header getters keep their earlier values.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJTrace;

public class CcnBlock
{
   private final static CJTrace trace = new CJTrace(CcnBlock.class);
   CcnBuffer buffer;
   int tableNumber;
   byte readblock;
   String tableName;

   public CcnBlock()
   {
   }

   public final String showRawBlockDetail()
   {
      // With no buffer this returns an empty string, while toString returns "no data".
      if (getBuffer() != null)
         return CommUtility.hexDump(getBuffer().getData(), 0);
      else
         return "";
   }

   public String showBlockDetail() throws CommException
   {
      return showRawBlockDetail();
   }

  public void setBuffer(CcnBuffer buf) throws CommException
  {
    // decode the header: table number, block number and, for table 0, the table name
    if (buf != null)
    {
      // The header is read in order: a two-byte table number, a one-byte block number, then an
      // eight-byte name only for table 0.
      tableNumber = buf.decodeInteger(2);
      readblock = buf.decodeByte();
      if (tableNumber == 0)
        tableName = buf.decodeCharString(8);
    }
    // A null buffer skips decoding but still clears the stored buffer.
    this.buffer = buf;
  }

    public void putBuffer(CcnBuffer buf)
    {
        this.buffer = buf;
    }

    public CcnBuffer getBuffer()
    {
        return this.buffer;
    }

   public int getTableNumber()
   {
      return this.tableNumber;
   }

   public int setTableNumber(int number)
   {
      return this.tableNumber = number;
   }

   public byte getBlockNumber()
   {
      return this.readblock;
   }

   public String getTableName()
   {
      return this.tableName;
   }

   public String toString()
   {
       if (buffer != null)
           return CommUtility.hexDump(buffer.getData(), 0);
       else
           return "no data";
   }
}
