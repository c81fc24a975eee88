/*
 * Picks the default connection type for a BACnet network from its media type and hands that choice
 * to the parent class's shared helper.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.ConnectionType;

public class CoreBACnetNetwork extends CoreNetwork
{
    public CoreBACnetNetwork(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    @Override
    public void initDefaultConnection()
    {
        MediaType mediaType =  this.getMediaType();
        // Only BACNET_IP media gets a BACNET_IP connection; any other media type, including null,
        // gets NO_CONNECT.
        final ConnectionType defType = mediaType == MediaType.BACNET_IP ? ConnectionType.BACNET_IP : ConnectionType.NO_CONNECT;
        super.initDefaultConnectionHelper(defType);
    }
}
