/*
 * Holds one page of ReadRange records together with first, last and more-items flags and a
 * sequence number. ReadRangeServiceExecute trims the record list when the reply is too large and
 * then sets hasMore and clears isLast. It then turns the three flags into the reply's result-flags
 * bit string. The constructor stores the given list reference, so that trimming removes entries
 * from the list the caller supplied.
 */
package com.callazo.green.comm.bacnet.protocol;

import java.util.List;

public class ReadRangeResult
{
    private List<ReadRangeData> data;
    private boolean isFirst;
    private boolean isLast;
    private boolean hasMore;
    /**
     * Written into the ack only when the request was by sequence number, or by time with a
     * positive count.
     */
    private int sequenceNumber;

    public ReadRangeResult(List<ReadRangeData> data, boolean first, boolean last, boolean hasMore, int seq)
    {
        this.data = data;
        this.isFirst = first;
        this.isLast = last;
        this.hasMore = hasMore;
        this.sequenceNumber = seq;
    }

    public void setHasMore(boolean val)
    {
        this.hasMore = val;
    }
    public void setIsFirst(boolean val)
    {
        this.isFirst = val;
    }
    public void setIsLast(boolean val)
    {
        this.isLast = val;
    }
    public boolean isFirst()
    {
        return isFirst;
    }

    public boolean isLast()
    {
        return isLast;
    }

    public boolean isHasMore()
    {
        return hasMore;
    }

    public List<ReadRangeData> getData()
    {
        return data;
    }

    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

}
