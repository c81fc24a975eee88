/*
 * Presents a time schedule as a fixed list of 25 schedule points: one manual override hours point,
 * then eight periods, each with a day-of-week flags point and occupied-from and occupied-to times.
 * The list is built on the first request, and values come from block 2 of the time schedules table
 * type, with every point decoding from that one buffer in list order. Saving encodes the points
 * back into the same buffer after the 12-character header and writes the whole block. dataBlock is
 * null until getPointList has run, so saving needs that call first.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CcnTimeScheduleTable extends CcnTable
{
    /**
     * Hides the inherited pointList, so the base class's point-list methods never see this list.
     */
    List pointList = null;
    /**
     * Holds the last block read; saving rewrites its buffer in place and sends it back.
     */
    CcnBlock dataBlock = null;


    public CcnTimeScheduleTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance){
        super(service, header, bus, address, instance);
    }

    @Override
    public boolean isScheduleTable()
    {
        return true;
    }

    @Override
    public List getPointList(boolean refresh, final Object[] directorBytes, final Object[] langText, final boolean systemInMetric) throws CJException
    {
        // The first call forces a read even when refresh is false, so that the newly built points
        // get filled.
        if(pointList == null)
        {
           initPointList();
           refresh = true;
        }

        if (refresh)
        {
           readPointData();
        }
        return pointList;
    }

    private void readPointData() throws CJException
    {
       // Reads by the time schedules table type and this instance, not by the type in this table's
       // header.
       dataBlock = shelper.readTableBlockByType(bus, address, CcnTableType.TIME_SCHEDULES, 2, instance);
       CcnBuffer buf = dataBlock.getBuffer();

       for(Iterator iterator = pointList.iterator(); iterator.hasNext();)
       {
          CcnSchedulePoint point = (CcnSchedulePoint) iterator.next();
          // All points decode from the same buffer, in list order.
          point.decode(buf);
       }
    }

    @Override
    public void saveTableChanges() throws CJException
    {
       CcnBuffer buf = dataBlock.getBuffer();

       buf.setWriteCursor(12);  //table header takes 12 characters

       // write the new values to the table block
       for(Iterator iterator = pointList.iterator(); iterator.hasNext();)
       {
          CcnSchedulePoint point = (CcnSchedulePoint) iterator.next();
          // Points are encoded in the same list order that readPointData uses.
          point.encode(buf);
       }

       // send this to the server
       shelper.writeTableBlock(bus, address, CcnTableType.TIME_SCHEDULES, 2, instance, dataBlock);
    }

    private void initPointList(){
        pointList = new ArrayList();
        pointList.add(new CcnSchedulePoint(this, "OVRD", CcnDataType.UNSIGNED_CHAR, ("Manual Override Hours")));

        // Rows 1 to 8 give the names DOW1 through UNOCC8.
        for(int i = 1; i <= 8; i++)
        {
            addPointsForRow(i, pointList);
        }
    }

    private void addPointsForRow(int rowNum, List rval)
    {
        rval.add(new CcnSchedulePoint(this, "DOW"+rowNum, CcnDataType.BIT_FLAGS, ("Period "+rowNum+": DOW (MTWTFSSH)")));
        rval.add(new CcnSchedulePoint(this, "OCC"+rowNum, CcnDataType.TIME_2BYTE, ("Period "+rowNum+": Occupied from")));
        rval.add(new CcnSchedulePoint(this, "UNOCC"+rowNum, CcnDataType.TIME_2BYTE, ("Period "+rowNum+": Occupied to" )));
    }


}
