package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The block order of a new system (/defs/ui/mbsort) by which MicroblockComparator sorts blocks:
 * a sort while the order cannot be read fails, and the next sort reads it.
 */
public class MicroblockComparatorTest
{
    /**
     * This test creates, opens and closes its own system, with no class fixtures, and closes the
     * database in its finally.
     */
    @Test
    public void blocksSortByTheShippedOrderOnceItCanBeRead() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("mbsortsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "mbsortsys");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode analog = session.getExpectedNode("/defs/cbs/modeled/bacnet/m$mbav/data/%cb_referencename");
            CoreNode binary = session.getExpectedNode("/defs/cbs/modeled/bacnet/m$mbbv/data/%cb_referencename");
            CoreNode order = session.getExpectedNode("/defs/ui/mbsort");
            // With the order node renamed, /defs/ui/mbsort no longer resolves, so the comparator
            // cannot read the block order.
            order.setReferenceName("mbsort_moved");
            try
            {
                // A sort without the order must throw CoreIntegrityException rather than return an
                // arbitrary result.
                new MicroblockComparator().compare(analog, binary);
                fail("sorted without the block order");
            }
            catch (CoreIntegrityException expected)
            {
            }
            // Renamed back in the same session. The next sort must read the order again rather
            // than keep the earlier failure.
            order.setReferenceName("mbsort");
            // In the shipped order m$mbav comes before m$mbbv. Both directions are checked, so
            // each call must give the opposite sign of the other.
            assertTrue(new MicroblockComparator().compare(analog, binary) < 0);
            assertTrue(new MicroblockComparator().compare(binary, analog) > 0);
        }
        finally
        {
            session.close();
            CoreDatabaseServer.close();
        }
    }
}
