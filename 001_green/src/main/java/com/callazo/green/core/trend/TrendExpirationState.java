/*
 * Package-visible autodelete state; the TID and newest expired sequence number start at -1 until
 * set.
 */
package com.callazo.green.core.trend;

public class TrendExpirationState
{
long startTime;
int defaultExpirationDays;
int currentTID = -1;
int newestExpiredSeqNum = - 1;

public TrendExpirationState(long autodeleteTime, int autoDeleteDays)
{
    this.startTime = autodeleteTime;
    this.defaultExpirationDays = autoDeleteDays;
}
}
