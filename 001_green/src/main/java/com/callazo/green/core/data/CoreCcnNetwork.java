/*
 * A network node whose default connection is created by the shared CoreNetwork helper using the
 * CCN_IP connection type.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionType;

public class CoreCcnNetwork extends CoreNetwork
{
    private static final CJTrace trace = new CJTrace(CoreCcnNetwork.class);

    public CoreCcnNetwork(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    public void initDefaultConnection()
    {
        super.initDefaultConnectionHelper(ConnectionType.CCN_IP);
    }
}
