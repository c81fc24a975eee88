/*
 * Supplies one log record for a ReadRange reply as its encoded bytes, timestamp and text.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

import java.util.Date;

public interface ReadRangeData
{
    ASNBuffer getASNBuffer() throws CommException;
    Date getTime();
    String getStringValue();
}
