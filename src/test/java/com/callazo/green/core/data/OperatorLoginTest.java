package com.callazo.green.core.data;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * An operator kept in a system's operator list signs in with its password and is refused with
 * another one.
 */
public class OperatorLoginTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        CoreTestInstalls.get();
        // One HSQLDB system is created for the whole class, before any test.
        CoreDatabaseServer.createSystem("opersys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "opersys");
        CoreDatabaseServer.openForServer();

        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode operator = session.getExpectedNode(Operator.DBPATH_OPERATORLIST).createChild(NodeType.toNodeType("OPERATOR"), "alice");
            operator.setAttribute(CoreNode.KEY, "alice");
            // The password is stored as CJIO.encrypt gives it, while getOperator is handed the
            // plain text.
            operator.createChild(NodeType.toNodeType("STRING"), "password").setValueString(CJIO.encrypt("Tulip-77", true));
            // The operator is committed before the tests sign in with it.
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @AfterClass
    public static void closeSystem()
    {
        // After a failed setup there may be no database to close.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void signsInWithItsPasswordOnly() throws Exception
    {
        assertEquals("alice", Operator.getOperator("alice", "Tulip-77", true, true, null).getLoginName());
        try
        {
            Operator.getOperator("alice", "Tulip-78", true, true, null);
            fail("a wrong password was taken");
        }
        catch (CJException expected)
        {
            // A wrong password is refused by exception, with error number 1017, not by a null
            // return.
            assertEquals(1017, expected.getErrorNumber());
        }
    }
}
