/*
 * Stand-in for the Salamander tool's CCN properties data source (the host program's side, which
 * is not in this tree), not the real thing. There is no Salamander data source here, so opening
 * the connection fails with SalConnectionException, as it does where the tool is not installed.
 */
package com.callazo.salamander.common.ccn;

import com.callazo.salamander.foundation.connection.SalConnectionException;

public class CcnSalConnection
{
    /** The open data source, as the core's CCN properties query reads it. */
    public interface Source
    {
        String getDataSource();

        String getEquipmentDisplayNameFromPicType(String picType);
    }

    private Source connection;

    public void openConnection() throws SalConnectionException
    {
        throw new SalConnectionException("No Salamander CCN data source is installed");
    }

    public void closeConnection()
    {
        connection = null;
    }

    public Source getConnection()
    {
        return connection;
    }
}
