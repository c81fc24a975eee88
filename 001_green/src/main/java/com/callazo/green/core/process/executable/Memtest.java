/*
 * Hidden diagnostic command that cross-checks four sets of definition dbids held by the root data
 * session and prints their differences. The four sets are: definition nodes under /defs, masters
 * of computed nodes in the node cache, keys of the serialize manager's in-memory blob map, and
 * nodes in the prune manager's queue. builtinMain prints each set's size, then four comparisons
 * between them. The last two sets come from private fields read through reflection, so renaming
 * those fields breaks this command at run time. Any exception is printed as a stack trace and
 * yields EXEC_ERROR.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.PruneManager;
import com.callazo.green.core.data.RootDataSession;
import com.callazo.green.core.data.SerializeManager;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Memtest extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description = "Display statistics about memory usage and tests for certain memory issues.";
        info.usage =
"memtest \r\n";
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public final static CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            RootDataSession rds = CoreDataSession.getRootSession();

            Set allDefs = getAllDefs(rds);
            Set allCacheDefs = getDefsInAllCache(rds);
            Set inMemoryDefs = getDefsInMemory(rds);
            Set pruneQDefs = getDefsInPruneQueue(rds);

            stdout.println("All defs              : " + allDefs.size());
            stdout.println("Defs in all cache     : " + allCacheDefs.size());
            stdout.println("Defs in in-memory blob: " + inMemoryDefs.size());
            stdout.println("Defs in prune queue   : " + pruneQDefs.size());
            stdout.println();

            // This joins the cache set and the blob set without removing duplicates, so a dbid in
            // both appears twice. removeAll then strips every copy that is a known definition,
            // leaving only the extras.
            List allFoundDefs = new ArrayList(allCacheDefs.size()+inMemoryDefs.size());
            allFoundDefs.addAll(allCacheDefs);
            allFoundDefs.addAll(inMemoryDefs);

            allFoundDefs.removeAll(allDefs);

            if (allFoundDefs.isEmpty())
            {
                stdout.println("No extra defs found");
            }
            else
            {
                stdout.println("Found " + allFoundDefs.size() + " defs that should not exist:\n    " + allFoundDefs + "\n");
            }

            List allCacheDefsCopy = new ArrayList(allCacheDefs);
            // Keeps only the cache-set dbids that are also blob keys; these are reported as
            // overlapping.
            allCacheDefsCopy.retainAll(inMemoryDefs);

            if (allCacheDefsCopy.isEmpty())
            {
                stdout.println("No overlapping defs found");
            }
            else
            {
                stdout.println("Found " + allCacheDefsCopy.size() + " overlapping defs:\n    " + allCacheDefsCopy + "\n");
            }
            
            List allCacheDefsCopy2 = new ArrayList(allCacheDefs);
            // Cache-set masters that are absent from the prune queue. The reverse difference below
            // reports queue entries that have no cached master.
            allCacheDefsCopy2.removeAll(pruneQDefs);

            if (allCacheDefsCopy2.isEmpty())
            {
                stdout.println("No all cache defs missing from the prune queue");
            }
            else
            {
                stdout.println("Found " + allCacheDefsCopy2.size() + " defs missing from prune queue; defs:\n    " + allCacheDefsCopy2 + "\n");
            }

            List pruneQDefsCopy = new ArrayList(pruneQDefs);
            pruneQDefsCopy.removeAll(allCacheDefs);

            if (pruneQDefsCopy.isEmpty())
            {
                stdout.println("No extra defs found in prune queue");
            }
            else
            {
                stdout.println("Found " + pruneQDefsCopy.size() + " extra defs in prune queue; defs:\n    " + pruneQDefsCopy + "\n");
            }

            return CoreProcess.EXEC_OK;
        }
        catch (Exception e)
        {
            e.printStackTrace(stdout);
            return CoreProcess.EXEC_ERROR;
        }
    }

    private Set getAllDefs(final CoreDataSession session)
    {
        // Equipment and gcps definitions are merged into one list. The loop then replaces each
        // node in that list with its dbid object.
        List allDefs = session.getExpectedNode("/defs/equipment").getChildren();
        allDefs.addAll(session.getExpectedNode("/defs/gcps").getChildren());
        
        ListIterator it = allDefs.listIterator();
        while (it.hasNext())
        {
            CoreNode node = (CoreNode)it.next();
            it.set(node.getDbidObject());
        }

        // The TreeSet drops duplicates, so a dbid listed under both parents counts once in the
        // total.
        return new TreeSet(allDefs);
    }

    private Set getDefsInAllCache(final CoreDataSession session)
    {
        final Set masters = new HashSet();
        final Set notFoundMasters = new HashSet();

        // doneWalking always returns false, so the walk is never stopped early.
        session.visitAllNodesInCache(new CoreNodeUtility.INodeTester()
        {
            public List processThisNode(CoreNode node)
            {
                long dbid = node.getDbid();
                // Only nodes with computed dbids are considered; the master part of each dbid is
                // then looked up in the cache.
                if (!CoreDbid.isComputedDbid(dbid))
                    return null;

                Long masterDbid = new Long(CoreDbid.getMasterPartOfComputedDbid(dbid));
                CoreNode master = session.findInCache(masterDbid);
                if (master == null)
                {
                    // Masters missing from the cache are collected separately and printed once
                    // after the walk, without stopping it.
                    notFoundMasters.add(masterDbid);
                }
                else
                {
                    // collect masters that are definition nodes (by category or node type)
                    if (master.isInCategory(4202496) ||
                        master.isInCategory(5242880) ||
                        master.getNodeType() == 200)
                    {
                        // masters is a HashSet, so each master is counted once, however many
                        // computed nodes point at it.
                        masters.add(master.getDbidObject());
                    }
                }

                return null;
            }

            public boolean doneWalking()
            {
                return false;
            }
        });

        if (!notFoundMasters.isEmpty())
            stdout.println("Masters not found: " + notFoundMasters);
        return masters;
    }

    private Set getDefsInMemory(final CoreDataSession session) throws Exception
    {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, and builtinMain
        // reports that as an error.
        Field smField = CoreDataSession.class.getDeclaredField("serializeManager");
        smField.setAccessible(true);
        SerializeManager sm = (SerializeManager)smField.get(session);
        
        Field bdField = SerializeManager.class.getDeclaredField("inMemoryBlobData");
        bdField.setAccessible(true);
        Map blobData = (Map)bdField.get(sm);
        // Copying the key set keeps the later list operations away from the manager's live map.
        return new HashSet(blobData.keySet());
    }

    private Set getDefsInPruneQueue(CoreDataSession session) throws Exception
    {
        if (!session.isRootSession())
            return Collections.EMPTY_SET;

        Field smField = RootDataSession.class.getDeclaredField("pruneManager");
        smField.setAccessible(true);
        PruneManager pm = (PruneManager)smField.get(session);

        Field queueField = PruneManager.class.getDeclaredField("queue");
        queueField.setAccessible(true);
        Map queue = (Map)queueField.get(pm);

        Set result = new HashSet();

        Iterator it = queue.keySet().iterator();
        while (it.hasNext())
        {
            // Queue keys are nodes, not dbids, so each one is converted to match the other three
            // sets.
            CoreNode node = (CoreNode)it.next();
            result.add(node.getDbidObject());
        }

        return result;
    }
}
