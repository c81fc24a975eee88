package com.callazo.green.core.proxy;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.utility.DuplicateNodeHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A location holding one node of each kind the proxies copy (EveryKind) is copied and pasted beside
 * itself as DuplicateNodeHelper does it, and the copy holds the same; an operator's groups are
 * found, everybody among them, as a login finds them.
 */
public class EveryKindCopyTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        File dir = CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("kindsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "kindsys");
        CoreDatabaseServer.openForServer();
        // The system must be open before EveryKind builds its location in it, and the test method
        // assumes that location is already there.
        EveryKind.make(dir);
    }

    @AfterClass
    public static void closeSystem()
    {
        // If setup failed before the database opened, this skips a close that has nothing to
        // close.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void locationOfEveryKindIsCopiedAndPasted() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // Checking the source first means a later mismatch can only come from the copy.
            assertEquals(EveryKind.KINDS, EveryKind.describe(session, EveryKind.LOCATION));
            DuplicateNodeHelper helper = new DuplicateNodeHelper();
            helper.prepareCopy(session.getExpectedNode(EveryKind.LOCATION));
            helper.executeCopy(session.getExpectedNode("$geo/site"), "Floor 2", "floor2", null);
            session.commit();
        }
        finally
        {
            session.close();
        }

        // A fresh session after the commit reads back what was stored, not what the writing
        // session still holds.
        session = CoreDataSession.open();
        try
        {
            assertEquals(EveryKind.KINDS, EveryKind.describe(session, "$geo/site/floor2"));
            // The source must still describe the same after the paste, so the copy has neither
            // moved nor changed it.
            assertEquals(EveryKind.KINDS, EveryKind.describe(session, EveryKind.LOCATION));
            List<String> groups = new ArrayList<String>();
            for (Object group : Operator.findGroups(Operator.getOperatorNode(session, "olga")))
                groups.add(((CoreNode) group).getReferenceName());
            // A null comparator sorts by natural order, so the check does not depend on the order
            // findGroups returns.
            groups.sort(null);
            assertEquals("[engineers, everybody]", groups.toString());
        }
        finally
        {
            session.close();
        }
    }
}
