/*
 * CMnet network node whose network number is kept in the router device's bntp/net1 parameter. When
 * that value is zero, the number is derived from the router's gateway address. Its default
 * connection is CMNET_IP.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionType;

public class CoreCMnetNetwork extends CoreNetwork
{
    private static final CJTrace trace = new CJTrace(CoreCMnetNetwork.class);

    public CoreCMnetNetwork(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Under a parent of node type 105 the result is always 0. Otherwise a nonzero net1 on the
     * router wins. If net1 is zero, the number is 2400 plus the router's gateway, so gateway 5
     * gives 2405. Any CJException is traced and yields 0.
     */
    public int getNetworkNumber()
    {
        try
        {
            if(getParent().getNodeType() == 105)
                return 0; // netnum is zero for ctree, whatever the computed netnum is
            final CoreNode router = findMyDevice();
            final CoreUnsignedNode node = (CoreUnsignedNode) router.evalToNode("driver/legacy_fb/parameters/bntp/net1");
            if(node != null && node.getValue() != 0)
                return node.getValue();

            CmnetAddressInfo info=new CmnetAddressInfo();
            router.getSGMP(info);
            return 2400 + info.gateway;
        }
        catch(CJException e)
        {
            if(trace.general)
                trace.error("Exception while trying to get Network Number: " + e);
            return 0;
        }
    }

    /**
     * Writes net1 on the router; failures are only traced, so a caller cannot tell whether the
     * write took effect.
     */
    public void setNetworkNumber(int networkNum)
    {
        try
        {
            final CoreNode router = findMyDevice();
            final CoreNode node = router.evalToNode("driver/legacy_fb/parameters/bntp/net1");
            node.setValueString(CJIO.numToString(networkNum));
        }
        catch(CJException e)
        {
            if(trace.general)
                trace.error("Failed to set network number: " + e);
        }
    }

    public void initDefaultConnection()
    {
        super.initDefaultConnectionHelper(ConnectionType.CMNET_IP);
    }
}
