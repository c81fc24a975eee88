/*
 * Tracks per-dbid changes against a master node in two Trove long-keyed maps: overridesMap holds
 * one override string per dbid, and subtreesMap holds either a single CoreNode or a List of them
 * per dbid. putSubtree and removeSubtree keep that one-or-list shape and match list entries by
 * dbid. writeDeltaInfo and readDeltaInfo stream both maps in the same order, and reading needs the
 * master node to supply the session and parent dbids. copy gives separate maps and lists.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJIO;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DeltaInfo
{
    private final TLongObjectHashMap overridesMap;
    private final TLongObjectHashMap subtreesMap;

    public DeltaInfo()
    {
        overridesMap = new TLongObjectHashMap(CoreDbid.hashStrategy);
        subtreesMap = new TLongObjectHashMap(CoreDbid.hashStrategy);
    }

    /**
     * Clones both maps, then replaces each List value with a fresh ArrayList, so adding or
     * removing subtrees in the copy leaves the source's lists alone.
     */
    private DeltaInfo(DeltaInfo di)
    {
        overridesMap = (TLongObjectHashMap)di.overridesMap.clone();
        subtreesMap = (TLongObjectHashMap)di.subtreesMap.clone();

        TLongObjectIterator it = di.subtreesMap.iterator();
        while(it.hasNext())
        {
            it.advance();
            if(it.value() instanceof List)
            {
                subtreesMap.put(it.key(), new ArrayList((List)it.value()));
            }
        }
    }

    public void writeDeltaInfo(ObjectOutputStream out) 
    throws IOException
    {
        // Layout: the subtree count, then for each entry the long key, a list flag and either one
        // node or a count followed by nodes; then the override count, with a key and a UTF string
        // each. readDeltaInfo reads in exactly this order.
        out.writeInt(subtreesMap.size());

        TLongObjectIterator it = subtreesMap.iterator();
        while(it.hasNext())
        {
            it.advance();

            out.writeLong(it.key());
            Object val = it.value();
            if(val instanceof CoreNode)
            {
                // false marks a single node, which readDeltaInfo reads back without a count.
                out.writeBoolean(false);
                ((RootNode)val).writeNode(out);
            }
            else
            {
                out.writeBoolean(true);
                List nodeList = (List)val;

                out.writeInt(nodeList.size());

                Iterator nodeIt = nodeList.iterator();
                while (nodeIt.hasNext())
                {
                    ((RootNode)nodeIt.next()).writeNode(out);
                }
            }
        }

        out.writeInt(overridesMap.size());
        TLongObjectIterator it1 = overridesMap.iterator();
        while(it1.hasNext())
        {
            it1.advance();
            out.writeLong(it1.key());
            // writeUTF limits each override to 65535 encoded bytes and throws
            // UTFDataFormatException for longer strings.
            out.writeUTF((String)it1.value());
        }
    }

    public static DeltaInfo readDeltaInfo(ObjectInputStream in, BaseNode master) 
    throws IOException
    {
        DeltaInfo delta = new DeltaInfo();

        int subtreeSize = in.readInt();
        for(int i=0;i<subtreeSize;i++)
        {
            Long dbid = new Long(in.readLong());
            BaseNode parent = null;
            // Key 0 means the subtrees hang directly under master, so master is the parent while
            // reading. Any other key leaves the parent null, and PARENT_DBID is instead computed
            // from the key and master's dbid.
            if(dbid.longValue()==0L)
            {
                parent = master;
            }

            Object val;

            boolean isList = in.readBoolean();
            if (!isList)
            {
                val = RootNode.readNode(in, master.getSession(), parent);
                if(parent==null)
                {
                    long parentDbid = CoreDbid.getComputedDbidFromParts(dbid, master.getDbid());
                    ((RootNode)val).getDbNodeData().setLong(CoreNode.PARENT_DBID, parentDbid);
                }
            }
            else
            {
                int size = in.readInt();
                List valList = new ArrayList(size);
                for (int j = 0; j < size; j++)
                {
                    RootNode rootNode = RootNode.readNode(in, master.getSession(), parent);
                    if(parent==null)
                    {
                        long parentDbid = CoreDbid.getComputedDbidFromParts(dbid, master.getDbid());
                        rootNode.getDbNodeData().setLong(CoreNode.PARENT_DBID, parentDbid);
                    }
                    valList.add(rootNode);
                }
                val = valList;
            }

            delta.subtreesMap.put(dbid, val);
        }

        int overrideSize = in.readInt();
        for(int i=0; i<overrideSize; i++)
        {
            Long dbid = new Long(in.readLong());
            String override = in.readUTF();
            delta.overridesMap.put(dbid, override);
        }

        return delta;
    }

    public void putOverride(long dbid, String overrides)
    {
        overridesMap.put(dbid, overrides);
    }

    public String getOverride(long dbid)
    {
        return (String)overridesMap.get(dbid);
    }

    public boolean removeOverride(long dbid)
    {
        return overridesMap.remove(dbid) != null;
    }

    /**
     * Adds a subtree under dbid while keeping the value either a single node or a list without
     * repeated dbids. For example, key 5 holding node A (dbid 10) becomes the list [A, B] when B
     * (dbid 11) is added; adding B again, or another node with dbid 10, changes nothing.
     */
    public void putSubtree(Long dbid, CoreNode subtree)
    {
        Object val = subtreesMap.get(dbid);
        if (val != null)
        {
            if (val instanceof List)
            {
                List list = (List)val;
                if(!listContainsNode(list, subtree))
                {
                    list.add(subtree);
                }
            }
            else
            {
                // A second node with the same dbid as the single stored node is ignored.
                if(subtree.getDbid() != ((CoreNode)val).getDbid())
                {
                    List trees = new ArrayList();
                    trees.add(val);
                    trees.add(subtree);
                    subtreesMap.put(dbid, trees);
                }
            }
        }
        else
        {
                subtreesMap.put(dbid, subtree);
        }
    }

    /**
     * An empty list removes the key rather than being stored; a non-empty list is stored as the
     * same object, so later changes to it show here.
     */
    public void setSubtrees(long dbid, List subtrees)
    {
        if(subtrees.isEmpty())
            removeSubtrees(dbid);
        else
            subtreesMap.put(dbid, subtrees);
    }

    /**
     * Returns null when nothing is stored, the stored list itself when the value is a list (so
     * changes to it show in this DeltaInfo), and an immutable one-element list when the value is a
     * single node.
     */
    public List getSubtrees(long dbid)
    {
        Object val = subtreesMap.get(dbid);
        if (val == null)
        {
            return null;
        }
        else if (val instanceof List)
        {
            return (List)val;
        }
        else
        {
            return Collections.singletonList(val);
        }
    }

    /**
     * List entries are matched by dbid, and the key is dropped once the list empties. A single
     * stored node is removed only when it is the very same object, not merely a node with an equal
     * dbid.
     */
    public boolean removeSubtree(long dbid, CoreNode subtree)
    {
        Object val = subtreesMap.get(dbid);

        if (val instanceof List)
        {
            List list = (List)val;
            boolean ret = listRemoveNode(list, subtree);
            if(list.isEmpty()) removeSubtrees(dbid);
            return ret;
        }
        else
        {
            if(val==subtree)
            {
                return removeSubtrees(dbid);
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Returns true only if the key held a value.
     */
    public boolean removeSubtrees(long dbid)
    {
       return subtreesMap.remove(dbid) != null;
    }

    public void clear()
    {
        overridesMap.clear();
        subtreesMap.clear();
    }

    public DeltaInfo copy()
    {
        return new DeltaInfo(this);
    }

    /**
     * Returns the live maps rather than copies, so callers who edit them bypass the single-or-list
     * handling of putSubtree.
     */
    public TLongObjectHashMap getOverridesMap()
    {
        return overridesMap;
    }

    public TLongObjectHashMap getSubtreesMap()
    {
        return subtreesMap;
    }

    /**
     * Compares by dbid only, so distinct objects for the same node count as a match.
     */
    private boolean listContainsNode(List list, CoreNode node)
    {
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            CoreNode listNode = (CoreNode)it.next();
            if(listNode.getDbid() == node.getDbid())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first node with the same dbid, through the iterator so the list is not
     * changed in the middle of iteration.
     */
    private boolean listRemoveNode(List list, CoreNode node)
    {
        Iterator it = list.iterator();
        while (it.hasNext())
        {
            CoreNode listNode = (CoreNode)it.next();
            if(listNode.getDbid() == node.getDbid())
            {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a readable listing: each override as a padded dbid and its string, then each subtree
     * key followed by its nodes' reference names, comma-separated on one line.
     */
    public void dump(PrintWriter writer)
    {
        writer.println("Override Map:");

        TLongObjectIterator it = overridesMap.iterator();
        while(it.hasNext())
        {
            it.advance();
            writer.println(CJIO.formatToLength(CoreDbid.toString(it.key()),10, true) + "  " + it.value());
        }

        writer.println();
        writer.println("Subtrees Map:");

        TLongObjectIterator it1 = subtreesMap.iterator();
        while(it1.hasNext())
        {
            it1.advance();

            Iterator it2;
            List children;

            if(it1.value() instanceof CoreNode)
            {
                children = Collections.singletonList(it1.value());
            }
            else
            {
                children = (List)it1.value();
            }

            writer.print(CJIO.formatToLength(CoreDbid.toString(it1.key()),10, true) + "  ");
            for(it2 = children.iterator(); it2.hasNext();)
            {
                CoreNode node = (CoreNode)it2.next();

                writer.print(node.getReferenceName());

                if(it2.hasNext())
                {
                    writer.print(", ");
                }
            }
            writer.println();
        }
    }

    /**
     * Compares overrides with the map's own equals, and subtrees key by key, requiring the same
     * single-or-list shape and, for lists, the same nodes in the same order under
     * BaseNode.ztest_equals.
     */
    boolean ztest_equals(DeltaInfo dinfo)
    {
        if (dinfo == null)
            return false;

        if (!overridesMap.equals(dinfo.overridesMap))
            return false;

        if (subtreesMap.size() != dinfo.subtreesMap.size())
            return false;

        TLongObjectIterator it = subtreesMap.iterator();
        while (it.hasNext()) {
            it.advance();

            Object value = it.value();
            Object othervalue = dinfo.subtreesMap.get(it.key());

            // Sizes were already checked equal, so a missing key here means the key sets differ.
            if (othervalue == null)
                return false;

            if (value instanceof CoreNode) {
                if (!(othervalue instanceof CoreNode))
                    return false;

                if (!((BaseNode) value).ztest_equals((BaseNode) othervalue))
                    return false;
            } else {
                if (!(othervalue instanceof List))
                    return false;
                List thislist = (List) value;
                List otherlist = (List) othervalue;
                if (thislist.size() != otherlist.size())
                    return false;
                for (int i = 0; i < thislist.size(); i++) {
                    BaseNode thisnode = (BaseNode) thislist.get(i);
                    BaseNode othernode = (BaseNode) otherlist.get(i);
                    if (!thisnode.ztest_equals(othernode))
                        return false;
                }
            }
        }

        return true;
    }
}
