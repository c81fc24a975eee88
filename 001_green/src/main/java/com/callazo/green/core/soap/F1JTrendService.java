package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.core.trend.CoreTrendRecord;

import java.rmi.RemoteException;
import java.sql.Timestamp;

/**
 * The trend service the report designer's trend functions call (operation getF1JTrendData of
 * F1JTrendService): the trend records of a trend log or equipment location between two times,
 * for a caller that passes user and password with the call. A time of 0 leaves that bound open.
 */
public class F1JTrendService extends BaseTrend
{
    public CoreTrendRecord[] getF1JTrendData(String user, String passwd, String trendLogPath,
                                             long startTime, long endTime, boolean limitFromStart, int maxRecords)
            throws RemoteException
    {
        try {
            // A time of 0 milliseconds since the epoch becomes a null bound, so a bound at exactly
            // the epoch cannot be asked for.
            return processRequestHelper(user, passwd, trendLogPath,
                    startTime == 0 ? null : new Timestamp(startTime),
                    endTime == 0 ? null : new Timestamp(endTime),
                    limitFromStart, maxRecords);
        } catch (CJException cje) {
            // Only the message is passed on; the CJException is not attached as the cause.
            throw new RemoteException(cje.getMessage());
        }
    }
}
