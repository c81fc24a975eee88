package com.callazo.green.core.data;

import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;

import gnu.trove.TLongHashingStrategy;

/**
 * Allocation and handling of "dbid" values.
 * <p/>
 * New dbid values are handed out from blocks reserved in the DBID table.
 * <p/>
 * A computed dbid is a 64-bit value consisting of two components: the dbid of a master node in the
 * upper 32 bits and a unique part in the lower 32 bits. A value is computed when it is not negative
 * and its upper 32 bits are not zero.
 * <p/>
 * Blob dbids are computed from the master node's dbid and the master's NEXT_BLOB_DBID sequence.
 * When the master is not a blob master, the lower part is the inverted sequence number with the
 * delta blob child bit set.
 */
public class CoreDbid
{
    // block state read from and written to the DBID table
    public long base;
    public int  increment;

    private static CoreDbid theCoreDbid;
    private static long nextDbid;
    private static long lastDbid;
    private static long transientDbid = 0;

    private static final long DBIDMASK_UNIQUEPART                = 0x00000000ffffffffL;
    private static final long DELTA_BLOB_CHILD_BIT               = 0x0000000080000000L;

    /**
     * Obtain a new dbid, reserving a new block in the DBID table when the current block is used up.
     *
     * @return the new dbid
     */
    public static synchronized long getNewDbid()
    {
        // The first call has nextDbid == lastDbid == 0, so it always loads a block.
        if (nextDbid >= lastDbid)
        {
            if (theCoreDbid == null)
            {
                theCoreDbid = new CoreDbid();
                try
                {
                    CoreDatabaseServer.getCoreDB().selectCoreDbid(theCoreDbid);
                }
                catch (DatabaseException e)
                {
                    String msg = "Error reading from DBID table.";
                    CoreDataSession.getRootSession().close();
                    Core.fatalError(msg, e);
                    // The throw follows fatalError so the caller never continues with an unset
                    // block.
                    throw new CoreIntegrityException(msg, e);
                }
                // no row in the DBID table yet: initialize the block values and write them out
                if (theCoreDbid.increment == 0)
                {
                    theCoreDbid.base = 1000;
                    theCoreDbid.increment = 20;
                    try
                    {
                        CoreDatabaseServer.getCoreDB().insertCoreDbid(theCoreDbid);
                    } catch (DatabaseException e)
                    {
                        String msg = "Error writing to DBID table.";
                        CoreDataSession.getRootSession().close();
                        Core.fatalError(msg, e);
                        throw new CoreIntegrityException(msg, e);
                    }
                    // The first row is inserted with increment 20, then blocks of 100 are reserved
                    // from here on.
                    theCoreDbid.increment = 100;
                }
            }
            // Example: base 1000, increment 100 hands out 1000..1099 and stores base 1100.
            nextDbid = theCoreDbid.base;
            theCoreDbid.base += theCoreDbid.increment;
            lastDbid = theCoreDbid.base;
            // In read-only mode the new base is not persisted, so a restart may reissue the same
            // dbids.
            if (!CoreDatabaseServer.isReadOnly())
                try
                {
                    CoreDatabaseServer.getCoreDB().updateCoreDbid(theCoreDbid);
                } catch (DatabaseException e)
                {
                    String msg = "Error updating DBID table.";
                    CoreDataSession.getRootSession().close();
                    Core.fatalError(msg, e);
                    throw new CoreIntegrityException(msg, e);
                }
        }
        // Post-increment returns the current value, so lastDbid itself is never handed out.
        return nextDbid++;
    }


    /**
     * Forget the current dbid block so that the next call to getNewDbid reads the DBID table again.
     */
    public static synchronized void resetDbid()
    {
        lastDbid = 0;
        nextDbid = 0;
        theCoreDbid = null;
    }

    /**
     * Get a new dbid for a blob referenced from a master, and update the master node with the next sequence number used
     * in the blob dbids assigned from it.
     *
     * @param master master node to which the blob will be attached
     * @return the new blob dbid
     */
    public static long getNewBlobDbid(CoreNode master)
    {
        // The sequence starts at 1 when the master has no NEXT_BLOB_DBID yet.
        final int nextBlobDbid = master.getIntAttribute(CoreNode.NEXT_BLOB_DBID, 1);
        master.setIntAttribute(CoreNode.NEXT_BLOB_DBID, nextBlobDbid + 1);

        if (master.getIsBlobMaster())
            return (master.getDbid() << 32) | nextBlobDbid;

        // Example: sequence 1 gives lower part 0xFFFFFFFE, which has the delta bit set; the OR
        // forces it for any sequence.
        return (master.getDbid() << 32) | (DELTA_BLOB_CHILD_BIT | (nextBlobDbid ^ DBIDMASK_UNIQUEPART));
    }

    public static long getComputedDbidForNewMaster(CoreNode node, CoreNode master)
    {
        return getComputedDbidForNewMaster(node.getDbid(), master.getDbid());
    }

    public static long getComputedDbidForNewMaster(long dbid, long master)
    {
        return getComputedDbidFromParts(dbid, master);
    }

    public static long getComputedDbidFromParts(long dbid, long master)
    {
        // The master part is shifted up; the unique part keeps only the low 32 bits of dbid.
        return (master << 32) | (dbid & DBIDMASK_UNIQUEPART);
    }

    /**
     * @param dbid computed dbid
     * @return the lower 32 bits of the dbid
     */
    public static long getUniquePartOfComputedDbid(long dbid)
    {
        return dbid & DBIDMASK_UNIQUEPART;
    }

    public static long getMasterPartOfComputedDbid(long dbid)
    {
        // Arithmetic shift, so a negative (transient) dbid gives a negative master part.
        return dbid >> 32;
    }

    public static boolean isComputedDbid(long dbid)
    {
        // Negative values are transient dbids and are never treated as computed.
        return dbid >= 0 && (dbid >> 32) != 0;
    }

    public static boolean isDeltaBlobDbid(long dbid)
    {
        return isComputedDbid(dbid) && (dbid & DELTA_BLOB_CHILD_BIT) != 0;
    }

    public static synchronized long getNewTransientDbid()
    {
        // Transient dbids are negative, starting at -1, so they never clash with table-allocated
        // or computed ones.
        transientDbid--;
        return transientDbid;
    }

    public static String toString(long dbid)
    {
        if (isComputedDbid(dbid))
            return Integer.toString((int)(dbid >> 32)) + ':' + Integer.toString((int)dbid);
        else
            return Integer.toString((int)dbid);
    }

    public static long parseDbid(String dbidStr)
    {
        final int idx = dbidStr.indexOf(':');
        if (idx == -1)
            return Integer.parseInt(dbidStr);

        // The master part is shifted here and again in getComputedDbidFromParts, and the int shift
        // by 32 leaves it unchanged, so "5:7" does not come back as the toString input.
        return getComputedDbidFromParts(Integer.parseInt(dbidStr.substring(idx + 1)),
                                        Integer.parseInt(dbidStr.substring(0, idx)) << 32);
    }

    public static int hash(long dbid)
    {
        if (isComputedDbid(dbid))
        {
            // mix the top half with the bottom half so that dbids sharing a master don't collide
            return (int)(dbid ^ (dbid >> 16) ^ (dbid >> 48));
        }
        else
            return (int)dbid;
    }

    public static final TLongHashingStrategy hashStrategy = new TLongHashingStrategy()
    {
        public int computeHashCode(long l)
        {
            return CoreDbid.hash(l);
        }
    };
}
