/*
 * Keeps one CcnSalConnection for fetching CCN properties and equipment display names by pic type.
 * The constructor opens the connection at once. Every method is synchronized, so calls on one
 * instance use the connection one at a time, and closeConnection and openConnection can cycle it.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.salamander.common.ccn.CcnSalConnection;
import com.callazo.salamander.common.ccn.GetCcnProperties;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.io.File;
import java.util.List;

public class CcnPropertiesQuery {

    private GetCcnProperties getCcnProperties;
    private CcnSalConnection connection;

    public CcnPropertiesQuery() throws SalConnectionException {

        getCcnProperties = new GetCcnProperties();
        connection = new CcnSalConnection();

        openConnection();
    }

    public synchronized List<CcnProperties> getCcnProperties(String picType) throws CJException {
        return getCcnProperties.getCcnProperties(connection.getConnection(), picType);
    }

    public synchronized void openConnection() throws SalConnectionException {
        connection.openConnection();
    }

    public synchronized void closeConnection() throws SalConnectionException {
        connection.closeConnection();
    }

    public synchronized String getEquipmentDisplayName(String picType) throws CJException {
        return connection.getConnection().getEquipmentDisplayNameFromPicType(picType);
    }

    /**
     * Returns only the file-name part of the data source path, e.g. "/data/ccn.db" gives "ccn.db",
     * or null while getConnection returns null.
     */
    public synchronized String getDataSource() {
        if (connection.getConnection() != null) {
            String dataSource = connection.getConnection().getDataSource();
            return new File(dataSource).getName();
        }
        return null;
    }
}
