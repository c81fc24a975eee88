package com.callazo.green.core.data;

/**
 * Extend this class if you want to get notification when
 * a database opens or closes.
 */
public abstract class CoreDatabaseListener
{
    /**
     * Called when database open succeeds.
     */
    public void databaseOpen()
    {
    }

    /**
     * called when database close succeeds.
     */
    public void databaseClose()
    {
    }
}
