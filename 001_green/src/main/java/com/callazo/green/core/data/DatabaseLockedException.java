/*
 * Exception that records who held a database lock: the system id, run mode and lock time, which
 * the three-argument constructor also builds into the message.
 */
package com.callazo.green.core.data;

import java.util.Date;

/**
 * Thrown when a database is locked by another system or runmode.
 */
public class DatabaseLockedException extends CoreDatabaseException
{
    private String systemId;
    private String runmode;
    private Date lockTime;

    public DatabaseLockedException(String systemId, String runmode, Date lockTime)
    {
        super("Database locked by " + systemId + " at " + lockTime + " for " + runmode);
        this.systemId = systemId;
        this.runmode = runmode;
        this.lockTime = lockTime;
    }

    /**
     * With only a message, getSystemId, getRunmode and getLockTime all return null.
     */
    public DatabaseLockedException(String msg)
    {
        super(msg);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    public String getSystemId()
    {
        return systemId;
    }

    public String getRunmode() {
        return runmode;
    }

    public Date getLockTime() {
        return lockTime;
    }
}
