/*
 * Holds an inclusive rectangle of CCN bus and element numbers, compares ranges bound by bound, and
 * counts how many addresses a list of such ranges covers.
 */
package com.callazo.green.core.ccn;

import java.util.List;

/**
 * Represents a range of CCN bus and element addresses.
 *
 */
public class AddressRange
{
    private int startBus;
    private int endBus;
    private int startElement;
    private int endElement;

    public AddressRange(int startBus, int endBus, int startElement, int endElement)
    {
        this.startBus = startBus;
        this.endBus = endBus;
        this.startElement = startElement;
        this.endElement = endElement;
    }

    public int getStartBus()
    {
        return startBus;
    }

    public void setStartBus(int startBus)
    {
        this.startBus = startBus;
    }

    public int getEndBus()
    {
        return endBus;
    }

    public void setEndBus(int endBus)
    {
        this.endBus = endBus;
    }

    public int getStartElement()
    {
        return startElement;
    }

    public void setStartElement(int startElement)
    {
        this.startElement = startElement;
    }

    public int getEndElement()
    {
        return endElement;
    }

    public void setEndElement(int endElement)
    {
        this.endElement = endElement;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o instanceof AddressRange)
        {
            AddressRange rhs = (AddressRange) o;
            return startBus == rhs.startBus && endBus == rhs.endBus && startElement == rhs.startElement && endElement == rhs.endElement;
        }
        return false;
    }

    /**
     * Sums, for each range, the bus span times the element span, both counted inclusively, so bus
     * 1 to 2 with elements 1 to 3 gives 2 × 3 = 6, and an empty list gives 0. Each end is expected
     * not to be below its start, since a reversed range yields a zero or negative factor.
     */
    public static int getScanRangeDeviceCount(List<AddressRange> scanRangeList)
    {
        int devicesToDiscoverCount = 0;
        for (AddressRange range : scanRangeList)
        {
            devicesToDiscoverCount += (range.getEndBus() - range.getStartBus() + 1) * (range.getEndElement() - range.getStartElement() + 1);
        }
        return devicesToDiscoverCount;
    }

}
