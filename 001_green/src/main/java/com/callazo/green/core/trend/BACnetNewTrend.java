/*
 * Reads BACnet trend log data in batches, setting each ReadRange request up by a start time and a
 * record count rather than by a start and end pair. processByInterval checks the node's access
 * specifier and builds a ReadRange request for its device and object. It closes an open end time
 * at the current time, starts an open start time at 1 January 1990, and takes the batch size from
 * the trends_to_read property. It then hands the request to the parent's processMoreIntervalItems
 * and returns the result list gathered on the interval container it used.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A BACnet trend that should support the more efficient method for reading trend data.
 * It reads chunks of trends (number given by the trends_to_read property) at one shot.
 */
public class BACnetNewTrend extends BACnetTrend
{
    private final static CJTrace trace = new CJTrace(BACnetNewTrend.class);
    /**
     * This is the fallback start, 1 January 1990 at local midnight (month 0 is January), used when
     * a request has no start date.
     */
    static private Date oldDate = new GregorianCalendar(1990, 0, 1, 0,0,0).getTime();

    protected BACnetNewTrend(CoreNode moduleNode)
    {
        super(moduleNode);
    }

    /**
     * Count requests treat the given time as the starting point and ask for count records from
     * there.
     */
    @Override
	protected void setupCountTrendRequest(BACnetReadRangeContainer container, CJTimeStamp time, int count)
    {
        container.setByTimeNew(time, count);
    }

    /**
     * The end time is ignored, and the count already stored on the container decides how many
     * records follow the start.
     */
    @Override
	protected void setupIntervalTrendRequest(BACnetReadRangeContainer container, CJTimeStamp start, CJTimeStamp notused)
    {
        // the difference here is that we specify the starting time and count.
        container.setByTimeNew(start, container.getCount());
    }


    @Override
	protected List processByInterval(BaseContainer baseContainer) throws CJException 
    {
        IntervalContainer container = (IntervalContainer) baseContainer;

        final AccessSpecifier access = getAccess();

        // An empty access type is handled like a missing specifier, and the error quotes the raw
        // ACCESS attribute.
        if (access == null || access.getType().length() == 0) {
            String tmpString = "Invalid access specifier \"" + getNode().getAttribute(CoreNode.ACCESS) + "\" for node " + getFullPath();
            if (trace.general) trace.error(tmpString);
            throw new CJException(tmpString);
        }

        final BACnetReadRangeContainer request = new BACnetReadRangeContainer(access.getDevice(), access.getObject(), 0x83);
        IntervalContainer convertedRequest = container;
        // An open-ended request is closed at the current time, so a request from 10:00 made at
        // 10:30 covers 10:00 to 10:30.
        if (container.getEndDate() == null)
            convertedRequest = new IntervalContainer(container.getStartDate(), new Date());

        // This is the batch size; with no property set, each ReadRange asks for 50 records.
        int trendsToRead = Core.getIntProperty("trends_to_read",50);
        request.setNewTrendsSupported(true, trendsToRead);

        if (trace.detail) trace.info("Requesting trends: " + convertedRequest + " For " + access.getObject());

        IntervalContainer requestContainer;
        // A null start is replaced by the 1990 date while the end is kept, so the read covers
        // everything up to the end.
        if (convertedRequest.getStartDate() == null)
            requestContainer = new IntervalContainer(oldDate, convertedRequest.getEndDate());
        else
            requestContainer = convertedRequest;
        // The first ReadRange asks for trendsToRead records beginning at the chosen start time.
        request.setByTimeNew(new CJTimeStamp(requestContainer.getStartDate()), trendsToRead);

        processMoreIntervalItems(requestContainer, request);
        // Results build up on requestContainer, which can be a new container rather than the
        // caller's, so the list is returned from it.
        return requestContainer.getResultList();
    }
}
