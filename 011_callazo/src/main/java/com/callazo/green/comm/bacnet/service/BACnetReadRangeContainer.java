/*
 * Holds the arguments and results of a BACnet ReadRange call for one property of an object. The
 * caller picks one range method through a setter, which records the method code together with the
 * reference index, timestamps and count that method uses. Getters expose these values for
 * encoding. setResultFlags and setItemCount record what the device returned. equals compares the
 * container base, the property id and the method, then only the fields the chosen method uses.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJTimeStamp;

/**
 * Container for the BACnetReadRange calls
 */
public class BACnetReadRangeContainer extends BACnetContainer {

    /**
     * Method codes stored in method and selected by the setBy/setTime setters.
     */
    public final static int BY_POSITION = 0;
    public final static int BY_TIME = 1;
    public final static int TIME_RANGE = 2;
    public final static int BY_SEQUENCE = 3;
    public final static int BY_TIME_NEW = 4;
    /**
     * Bit masks tested against resultFlags by isFirstItem, isLastItem and isMoreItem.
     */
    public final static byte FIRST_ITEM = (byte) 0x01;
    public final static byte LAST_ITEM = (byte) 0x02;
    public final static byte MORE_ITEMS = (byte) 0x04;

    /**
     * Stays -1 until a method setter runs; equals then falls to its default case and returns
     * false.
     */
    int method = -1;
    int propid = -1;
    /**
     * No setter assigns this, so it remains -1 here.
     */
    int index = -1;
    int referenceIndex;
    int count;
    boolean newTrendSupported = false;
    CJTimeStamp referenceDateTime = null;
    CJTimeStamp beginningDateTime = null;
    CJTimeStamp endingDateTime = null;
    int resultFlags = 0;
    int itemCount = 0;

    public BACnetReadRangeContainer() {
        super();
    }

    /**
     * Constructor
     *
     * @param sdevid  String representation of the Device ID
     * @param sobjid  String representation of the Object ID
     * @param propid  Property id according to the specification
     */
    public BACnetReadRangeContainer(String sdevid, String sobjid, int propid) {
        super(sdevid, sobjid);
        this.propid = propid;
    }

    public void setBeginningDate(CJTimeStamp date) {
        beginningDateTime = date;
    }

    public void setEndingDate(CJTimeStamp date) {
        endingDateTime = date;
    }

    /**
     * Setters change only the fields their method uses, so values set for a previous method stay
     * in place.
     */
    public void setByPosition(int referenceIndex, int count) {
        method = BY_POSITION;
        this.referenceIndex = referenceIndex;
        this.count = count;
    }

    public void setByTime(CJTimeStamp ts, int count) {
        method = BY_TIME;
        referenceDateTime = ts;
        this.count = count;
    }

    public void setTimeRange(CJTimeStamp beginning, CJTimeStamp ending) {
        method = TIME_RANGE;
        beginningDateTime = beginning;
        endingDateTime = ending;
    }

    public void setBySequence(int refIndex, int count) {
        method = BY_SEQUENCE;
        referenceIndex = refIndex;
        this.count = count;
    }

    /**
     * Stores the timestamp as both the beginning and the reference time, so either getter returns
     * it.
     */
    public void setByTimeNew(CJTimeStamp ts, int count) {
        method = BY_TIME_NEW;
        beginningDateTime = ts;
        referenceDateTime = ts;
        this.count = count;
    }

    /**
     * Also overwrites count, so calling this after a method setter replaces the count that setter
     * stored.
     */
    public void setNewTrendsSupported(boolean value, int count) {
        newTrendSupported = value;
        this.count = count;
    }

    public int getMethod() {
        return method;
    }

    public int getPropertyId() {
        return propid;
    }

    public int getIndex() {
        return index;
    }

    public int getReferenceIndex() {
        return referenceIndex;
    }

    public int getCount() {
        return count;
    }

    public boolean newTrendSupported() {
        return newTrendSupported;
    }

    public CJTimeStamp getReferenceDateTime() {
        return referenceDateTime;
    }

    public CJTimeStamp getBeginningDateTime() {
        return beginningDateTime;
    }

    public CJTimeStamp getEndingDateTime() {
        return endingDateTime;
    }

    public int getResultFlags() {
        return resultFlags;
    }

    /**
     * Masks a single bit and compares it to that bit's value; for flags 0x05, the first-item check
     * gives 1 (true), the last-item check gives 0 (false) and the more-items check gives 4 (true).
     */
    public boolean isFirstItem() {
        return (resultFlags & FIRST_ITEM) == 1;
    }

    public boolean isLastItem() {
        return (resultFlags & LAST_ITEM) == 2;
    }

    public boolean isMoreItem() {
        return (resultFlags & MORE_ITEMS) == 4;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setResultFlags(int flags) {
        resultFlags = flags;
    }

    public void setItemCount(int count) {
        itemCount = count;
    }

    public boolean equals(Object thatObject) {
        // Any other type is not equal.
        if (!(thatObject instanceof BACnetReadRangeContainer))
            return false;
        BACnetReadRangeContainer that = (BACnetReadRangeContainer) thatObject;
        // The base comparison runs before the fields of this subclass are compared.
        if (!super.equals(that))
            return false;
        if (propid != that.propid)
            return false;
        if (method != that.method)
            return false;
        switch (method) {
            case BY_POSITION:
                return referenceIndex == that.referenceIndex && count == that.count;
            // Both time methods compare only the reference time and count; the beginning time
            // stored by setByTimeNew is not compared.
            case BY_TIME:
            case BY_TIME_NEW:
                boolean ref = false;
                // Two null timestamps count as equal, while one null and one set timestamp count
                // as unequal.
                if (referenceDateTime == null && that.referenceDateTime == null)
                    ref = true;
                else if (referenceDateTime != null && that.referenceDateTime != null)
                    ref = referenceDateTime.equals(that.referenceDateTime);
                else
                    ref = false;
                return ref && count == that.count;
            // A time range compares only the two bounds; count is ignored.
            case TIME_RANGE:
                boolean begin = false, end = false;
                if (beginningDateTime == null && that.beginningDateTime == null)
                    begin = true;
                else if (beginningDateTime != null && that.beginningDateTime != null)
                    begin = beginningDateTime.equals(that.beginningDateTime);
                else
                    begin = false;
                if (endingDateTime == null && that.endingDateTime == null)
                    end = true;
                else if (endingDateTime != null && that.endingDateTime != null)
                    end = endingDateTime.equals(that.endingDateTime);
                else
                    end = false;
                return (begin && end);
            case BY_SEQUENCE:
                if (referenceIndex == that.referenceIndex && count == that.count) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }
}
