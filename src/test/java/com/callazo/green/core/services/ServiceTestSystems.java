package com.callazo.green.core.services;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;

import java.io.File;

/**
 * A new HSQLDB system for the service tests, opened as the runmodes' static.database item opens
 * it (CoreDatabaseServer.openForServer), in CoreTestInstalls' install folder.
 */
public final class ServiceTestSystems
{
    private ServiceTestSystems()
    {
    }

    public static void open(String name) throws Exception
    {
        // The install is fetched first, before CJProduct.xmlfilesDir is read for the database
        // template.
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem(name, new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        // This is set before static.database runs, so the newly created system is the one opened.
        CJProduct.setProperty("system_directory", name);
        RunmodeItems.runStatic("static.database", true);
    }

    /**
     * Waits for the server's clock (CJIO, one tick a second) to tick, so that an alarm raised next
     * is newer than any raised before in this JVM: the event manager drops an alarm of the same
     * device, object, time and state as an earlier one as a duplicate.
     */
    public static void nextServerSecond() throws InterruptedException
    {
        long now = CJIO.currentTimeMillis();
        // Polling every 50 ms against a clock that ticks once a second returns within about a
        // second.
        while (CJIO.currentTimeMillis() == now)
            Thread.sleep(50);
    }

    public static void close() throws Exception
    {
        // The stop method is skipped when no database is open, for example after a failed open.
        if (CoreDatabaseServer.isDatabaseAvailable())
            RunmodeItems.runStatic("static.database", false);
    }

    /** An operator in the system's operator list, as the operators page adds one. */
    public static Operator addOperator(String login) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST).createChild(NodeType.toNodeType("OPERATOR"), login);
            operator.setAttribute(CoreNode.KEY, login);
            operator.setDisplayName(login);
            session.commit();
        }
        finally
        {
            session.close();
        }
        // The lookup comes after the commit, so the new operator is visible to it.
        return Operator.getOperator(login);
    }
}
