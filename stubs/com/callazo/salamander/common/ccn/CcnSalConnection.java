/*
 * Stand-in for the Salamander tool's CCN properties data source (the host program's side, which
 * is not in this tree), not the real thing. Opening it opens a plain source that holds no product
 * data: it names itself "standin" and gives a PIC type as its equipment's display name.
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
        connection = new Source()
        {
            public String getDataSource()
            {
                return "standin";
            }

            public String getEquipmentDisplayNameFromPicType(String picType)
            {
                return picType;
            }
        };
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
