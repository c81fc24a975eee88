package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.ServiceTestSystems;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A connection's settings as ConnectionUtility reads them from its node on a new HSQLDB system.
 */
public class ConnectionUtilityTest
{
    @Test
    public void aParityItDoesNotKnowGivesTheDefault() throws Exception
    {
        ServiceTestSystems.open("paritysys");
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode conn = session.getExpectedNode("/trees/config/connections").createChild(NodeType.toNodeType("NODE"), "serial");
            conn.createChild(NodeType.toNodeType("STRING"), "parity").setValueString("mark");
            assertEquals(2, ConnectionUtility.getParity(conn, 2));
        }
        finally
        {
            session.close();
        }
    }
}
