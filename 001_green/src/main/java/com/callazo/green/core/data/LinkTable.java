/*
 * Keeps an in-memory table of links between ASCII paths, each with an integer id, a type and two
 * flag bits, loaded lazily from the core database and written back in batches. Committed links
 * live in static maps shared by every instance: an id lookup and a path-sorted multimap that
 * indexes each link under both its from and its to path, so one prefix search finds every link
 * touching a subtree. Each LinkTable instance holds its own pending edits as ChangedLinkData
 * entries, which shadow the committed entries in getLink and findLinks. Callers edit through
 * findAndUpdateLink, updateAllLinks, cleanupAllLinks, deleteLink and the flag updaters. They then
 * call commitChanges to fold those edits into the shared maps, and commitChangesToDB to write
 * every changed id to the database.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TLongObjectHashMap;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The static fields hold the committed table for the whole process. The instance fields hold only
 * this instance's uncommitted edits, so two instances can stage different edits against the same
 * committed links.
 */
public class LinkTable
{
    private static final CJTrace trace = new CJTrace(LinkTable.class);

    /**
     * Prefix of the reference string stored in a node's link attribute, followed by the link id.
     * For example, id 12 gives "link12".
     */
    public static final String LINK_NAME_BASE = "link";

    /**
     * Precomputed lists of link attributes for CoreNodes, indexed by node type.
     * Any CoreNode that has a link attribute must: 1) have an entry
     * in this table; and 2) update the corresponding link(s) when
     * that attribute changes.
     */
    private static List[] linkAttrs = new List[621];

    /**
     * Fills the table read by getLinkAttributes, indexed by the numeric node type. Types 207 and
     * 302 list two attributes each, and every other listed type lists one. A type left out here
     * gets null from getLinkAttributes.
     */
    static
    {
        linkAttrs[19] = Arrays.asList(new NodeAttribute[] {CoreNode.VALUE});
        linkAttrs[3] = Arrays.asList(new NodeAttribute[] {CoreNode.TARGET});

        linkAttrs[7] = Arrays.asList(new NodeAttribute[] {CoreNode.VALUE});
        linkAttrs[2] = Arrays.asList(new NodeAttribute[] {CoreNode.TARGET});
        linkAttrs[71] = Arrays.asList(new NodeAttribute[] {CoreNode.TARGET});
        linkAttrs[207] = Arrays.asList(new NodeAttribute[] {CoreNode.DEVICE, CoreNode.CONTROL_DEVICE});
        linkAttrs[302] = Arrays.asList(new NodeAttribute[] {CoreNode.DEVICE, CoreNode.CONTROL_DEVICE});

        linkAttrs[35] = Arrays.asList(new NodeAttribute[] {CoreNode.DEFINITION});

        linkAttrs[66] = Arrays.asList(new NodeAttribute[] {CoreNode.HSVALUE});
        linkAttrs[67] = Arrays.asList(new NodeAttribute[] {CoreNode.HSVALUE});
        linkAttrs[68] = Arrays.asList(new NodeAttribute[] {CoreNode.HSVALUE});

        linkAttrs[59] = Arrays.asList(new NodeAttribute[] {CoreNode.LOCATION_PATH});

        linkAttrs[72] = Arrays.asList(new NodeAttribute[] {CoreNode.VALUE});
    }

    /**
     * A committed link record. The from and to paths are kept as ASCII bytes so that they can key
     * the byte-wise RefPathComparator maps without converting them on each search.
     */
    public static class LinkData
            implements Comparable
    {
        protected int id;
        protected byte[] from;
        protected byte[] to;
        protected short type;
        protected byte flags;

        /**
         * Bits of the flags byte. A link can carry both, e.g. flags 0x03 is tools-locked and
         * clean-up-to-link.
         */
        protected static final byte TOOLS_LOCKED = 0x01;
        protected static final byte CLEAN_UP_TO_LINK = 0x02;

        protected LinkData()
        {
        }

        /**
         * Orders and equates links by id only, ignoring paths and flags. A TreeSet of links
         * therefore holds one entry per id, and a committed link and its pending ChangedLinkData
         * compare as equal.
         */
        public int compareTo(Object o)
        {
            LinkData d = (LinkData) o;
            if (id == d.id)
                return 0;
            else
                return (id < d.id) ? -1 : 1;
        }

        /**
         * Copies field references, not array contents, so the copy shares the same from and to
         * arrays. The identity tests in registerChangedLink and the update methods depend on this
         * sharing.
         */
        protected void copyFrom(LinkData template)
        {
            id = template.id;
            from = template.from;
            to = template.to;
            type = template.type;
            flags = template.flags;
        }

        /**
         * Sets or clears the bits of flag without touching other bits. For example, flags 0x03
         * with flag 0x01 cleared becomes 0x02.
         */
        protected void setFlag(byte flag, boolean b)
        {
            if (b)
                flags |= flag;
            else
                flags &= ~flag;
        }

        /**
         * True only when every bit of flag is set. This differs from hasChangeType, which is true
         * on any shared bit.
         */
        protected boolean getFlag(byte flag)
        {
            return (flags & flag) == flag;
        }

        protected boolean isToolsLocked()
        {
            return getFlag(TOOLS_LOCKED);
        }

        protected void setToolsLocked(boolean b)
        {
            setFlag(TOOLS_LOCKED, b);
        }

        protected boolean cleanUpToLink()
        {
            return getFlag(CLEAN_UP_TO_LINK);
        }

        protected void setCleanUpToLink(boolean b)
        {
            setFlag(CLEAN_UP_TO_LINK, b);
        }

        public String getTo()
        {
            return fromBytes(to);
        }

        public String getFrom()
        {
            return fromBytes(from);
        }

        // should *only* be used by upgrade process to fix up bad link table entry
        public void _upgrade_only_setFrom(String newFrom)
        {
            from = toBytes(newFrom);
        }

        /**
         * A committed link has no earlier state, so it reports itself. ChangedLinkData overrides
         * this to return the record it was made from.
         */
        public LinkData getOldData()
        {
            return this;
        }

        /**
         * Builds the reference string stored in node attributes. getLinkFor parses it back into an
         * id.
         */
        public String getName()
        {
            return LINK_NAME_BASE + id;
        }

        public int getId()
        {
            return id;
        }

        public String getType()
        {
            return NodeType.toString(type);
        }

        /**
         * A committed link has no pending changes, so null is returned. ChangedLinkData returns a
         * text list instead.
         */
        public String getChangeReasons()
        {
            return null;
        }

        /**
         * Builds a standalone record that is not placed in any map. The two booleans are turned
         * into flag bits through the normal setters.
         */
        public static LinkData ztest_create(int id, String from, String to, short type, boolean toolslocked, boolean cleanuptolink)
        {
            LinkData data = new LinkData();
            data.id = id;
            data.from = toBytes(from);
            data.to = toBytes(to);
            data.type = type;
            data.setToolsLocked(toolslocked);
            data.setCleanUpToLink(cleanuptolink);
            return data;
        }
    }

    /**
     * A link with pending changes that have not yet been committed.
     */
    private static class ChangedLinkData
            extends LinkData
    {
        /**
         * Change bits combine in one byte. For example, a link added and then retargeted holds
         * 0x01 | 0x08 = 0x09.
         */
        private static final byte CHANGETYPE_ADD = 0x01;
        private static final byte CHANGETYPE_DELETE = 0x02;
        private static final byte CHANGETYPE_CHANGEDFROM = 0x04;
        private static final byte CHANGETYPE_CHANGEDTO = 0x08;
        private static final byte CHANGETYPE_CHANGEDFLAGS = 0x10;

        /**
         * The committed record this entry shadows, or this entry itself for a new link. The from
         * and to arrays are compared by identity against it to tell whether a path was changed.
         */
        private LinkData origData;
        private byte changeType;

        /**
         * Used for new links. Pointing origData at this makes origData.from and origData.to always
         * the current arrays, so registerChangedLink indexes only the current paths.
         */
        protected ChangedLinkData(byte changeType)
        {
            this.origData = this;
            this.changeType = changeType;
        }

        /**
         * Starts as a copy that shares the committed record's arrays. A later path change replaces
         * an array reference, which makes it differ by identity from origData.
         */
        protected ChangedLinkData(LinkData data, byte changeType)
        {
            copyFrom(data);
            this.origData = data;
            this.changeType = changeType;
        }

        public void addChangeType(byte changeType)
        {
            this.changeType |= changeType;
        }
        public boolean hasChangeType(byte changeType)
        {
            return (this.changeType & changeType) != 0;
        }

        public LinkData getOldData()
        {
            return origData;
        }

        /**
         * Joins the set bits in fixed order with ", " and cuts the trailing separator. For
         * example, ADD plus CHANGEDTO gives "added, to changed".
         */
        public String getChangeReasons()
        {
            StringBuffer buf = new StringBuffer();
            if (hasChangeType(CHANGETYPE_ADD))
                buf.append("added, ");
            if (hasChangeType(CHANGETYPE_DELETE))
                buf.append("deleted, ");
            if (hasChangeType(CHANGETYPE_CHANGEDFROM))
                buf.append("from changed, ");
            if (hasChangeType(CHANGETYPE_CHANGEDTO))
                buf.append("to changed, ");
            if (hasChangeType(CHANGETYPE_CHANGEDFLAGS))
                buf.append("flags changed, ");
            return buf.substring(0, buf.length() - 2);
        }
    }

    /**
     * A single comparator shared by the committed and pending search maps and by the merge in
     * findLinks. All three must use the same order for the merge to line up.
     */
    private static final Comparator refPathComparator = new RefPathComparator();

    private static class RefPathComparator
        implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            return compare((byte []) o1, (byte []) o2);
        }
        /**
         * Compares byte by byte. At the first difference a '/' loses to any other byte; otherwise
         * the signed byte difference decides. When one path is a prefix of the other, the shorter
         * sorts first. Thus "/a" < "/a/b" < "/a.b", even though '.' is below '/' in ASCII.
         */
        public int compare(byte [] path1, byte [] path2)
        {
            int len1 = path1.length;
            int len2 = path2.length;
            int n = Math.min(len1, len2);
            for(int i = 0;i < n;i++)
            {
                byte c1 = path1[i];
                byte c2 = path2[i];
                if (c1 != c2)
                {
                    // slash sorts before any other byte, so a path's descendants directly follow it
                    if (c1 == '/')
                        return -1;
                    else
                    if (c2 == '/')
                        return 1;
                    else
                        return c1 - c2;
                }
            }
            return len1 - len2;
        }
    }

    /**
     * A multimap from path bytes to the list of links indexed under that path. Each link is put
     * once under its from path and once under its to path.
     */
    private static class RefPathSearchMap
    {
        private SortedMap searchMap;

        public RefPathSearchMap()
        {
            searchMap = new TreeMap(refPathComparator);
        }

        public int size()
        {
            return searchMap.size();
        }

        /**
         * A link whose from and to are the same path is put into that key's list twice.
         */
        public void put(byte [] key, LinkData value)
        {
            List list = (List) searchMap.get(key);
            if (list == null)
            {
                list = new ArrayList();
                searchMap.put(key, list);
            }
            list.add(value);
        }

        /**
         * Removal uses the list's equals, which LinkData does not override, so the exact object
         * must be passed. A key whose list empties stays in the map, so size() counts keys rather
         * than links.
         */
        public void remove(byte [] key, LinkData value)
        {
            List list = (List) searchMap.get(key);
            if (list != null)
                list.remove(value);
        }

        /**
         * Returns a live view of the keys from path up to, but not including, path followed by a
         * zero byte. By the comparator, this holds path itself and every key that continues path
         * with '/'. For path "/a", "/a" and "/a/x" are in range, while "/ab" is not because 'b'
         * sorts above zero. For an empty path, only keys that are empty or start with '/' fall in
         * range.
         */
        public SortedMap findPathStartsWith(byte [] path, byte [] pathPlusNull)
        {
            SortedMap map =
                searchMap.subMap(path, pathPlusNull);
            return map;
        }
    }
        
    
    /**
     * Committed links by id. All four static fields are reset together in init, the close
     * listener, and the two ztest_ setup methods.
     */
    private static TIntObjectHashMap lookupMap;
    private static RefPathSearchMap searchMap;
    /**
     * Ids changed since the last commitChangesToDB. An id absent from lookupMap is written as a
     * delete.
     */
    private static TIntHashSet changedLinks;
    /**
     * Next id to hand out. It is set from the highest loaded id and only moves upward afterwards.
     */
    private static AtomicInteger nextId = new AtomicInteger();

    /**
     * Loads the table only when lookupMap is null, so repeated calls are cheap. Calls after a
     * database close reload it from the database.
     */
    public static synchronized void init()
    {
        if (lookupMap == null)
        {
            lookupMap = new TIntObjectHashMap();
            searchMap = new RefPathSearchMap();
            changedLinks = new TIntHashSet();
            nextId.set(0);

            final TIntObjectHashMap localLookupMap = lookupMap;
            final RefPathSearchMap localSearchMap = searchMap;

            // Nulls the static fields rather than the locals, so that the next init call reloads
            // from the reopened database.
            CoreDatabaseServer.addListener(new CoreDatabaseListener()
            {
                @Override
                public void databaseClose()
                {
                    lookupMap = null;
                    searchMap = null;
                    changedLinks = null;
                }
            });

            CoreDataSession rootSession = RootDataSession.getSingleton();
            if (rootSession != null)
            {
                // Indexes each row under both of its paths as it is read and tracks the highest
                // id, which seeds nextId.
                class MyConsumer
                        implements CoreDB.LinkDataConsumer
                {
                    int lastId;

                    public boolean process(int id, String from, String to, short type, byte flags)
                            throws SQLException
                    {
                        LinkData data = new LinkData();
                        data.id = id;
                        data.from = toBytes(from);
                        data.to = toBytes(to);
                        data.type = type;
                        data.flags = flags;
                        localLookupMap.put(data.id, data);
                        localSearchMap.put(data.from, data);
                        localSearchMap.put(data.to, data);
                        lastId = Math.max(lastId, data.id);
                        return true;
                    }
                }

                MyConsumer consumer = new MyConsumer();
                try
                {
                    // Rows are passed to the consumer's process method, which returns true for
                    // every row. A DatabaseException is rethrown as a CoreIntegrityException,
                    // which leaves the maps partly filled.
                    CoreDatabaseServer.getCoreDB().selectLinkData(0, consumer);
                }
                catch (DatabaseException e)
                {
                    throw new CoreIntegrityException("Error reading link table from database", e);
                }
                // For example, loaded ids 3, 9 and 5 give nextId 10. An empty table gives 1,
                // because lastId starts at 0.
                nextId.set(consumer.lastId + 1);
            }
            else
            {
                // db not initialized yet, don't load anything yet
                lookupMap = null;
                searchMap = null;
                changedLinks = null;
            }
        }
    }

    /**
     * Replaces the committed state with the given records instead of reading the database, and
     * registers no close listener. nextId is one past the highest given id.
     */
    static synchronized void ztest_init(List dataList)
    {
        lookupMap = new TIntObjectHashMap();
        searchMap = new RefPathSearchMap();
        changedLinks = new TIntHashSet();

        int lastId = 0;

        for (Iterator it = dataList.iterator(); it.hasNext();)
        {
            LinkData data = (LinkData) it.next();
            lookupMap.put(data.id, data);
            searchMap.put(data.from, data);
            searchMap.put(data.to, data);
            lastId = Math.max(lastId, data.id);
        }
        nextId.set(lastId + 1);
    }

    static synchronized void ztest_uninit()
    {
        lookupMap = null;
        searchMap = null;
        changedLinks = null;
    }

    /**
     * Writes straight into the committed maps, bypassing pending changes, and marks the id changed
     * so the next commitChangesToDB stores it. nextId is raised past id when needed: with nextId
     * 12 and id 40, nextId becomes 41.
     */
    public static void addLinkDuringUpgrade(int id, String from, String to, short type, byte flags)
    {
        init();
        LinkData data = new LinkData();
        data.id = id;
        data.from = toBytes(from);
        data.to = toBytes(to);
        data.type = type;
        data.flags = flags;
        lookupMap.put(data.id, data);
        searchMap.put(data.from, data);
        searchMap.put(data.to, data);
        changedLinks.add(data.id);
        if (nextId.get() <= id)
            nextId.set(id+1);
    }

    //
    // Data maps for storing changes BEFORE they are committed into the database.
    //

    private TLongObjectHashMap changesLookupMap;
    /**
     * Created together with the pending-change lookup map on the first edit, and both are set back
     * to null by commitChanges. A changed link is indexed here under its current paths and also
     * under its original paths.
     */
    private RefPathSearchMap changesSearchMap;

    public LinkTable()
    {
    }

    /**
     * Applies each pending entry to the static maps and records its id in changedLinks. Deletes
     * take precedence over every other change type, and adds over path or flag changes. Nothing is
     * written to the database until commitChangesToDB is called.
     */
    public void commitChanges()
    {
        if (changesLookupMap != null)
        {
            Object [] values = changesLookupMap.getValues();
            for(int i = 0;i < values.length;i++)
            {
                ChangedLinkData cdata = (ChangedLinkData) values[i];
                changedLinks.add(cdata.id);
                if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
                {
                    // Removes the committed record from the id map and from both of its path keys.
                    LinkData oldData = (LinkData) lookupMap.remove(cdata.id);
                    searchMap.remove(oldData.to, oldData);
                    searchMap.remove(oldData.from, oldData);
                }
                else
                if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_ADD))
                {
                    // Stores a plain LinkData copy, so the committed maps never hold a
                    // ChangedLinkData. Later edits then see it as unchanged through the instanceof
                    // tests.
                    LinkData newData = new LinkData();
                    newData.copyFrom(cdata);
                    lookupMap.put(newData.id, newData);
                    searchMap.put(newData.to, newData);
                    searchMap.put(newData.from, newData);
                }
                else
                {
                    // Updates the committed object in place, moving it between search keys
                    // whenever a path changes. Anyone already holding that object sees the new
                    // values.
                    LinkData existingData = (LinkData) lookupMap.get(cdata.id);
                    if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDTO))
                    {
                        searchMap.remove(existingData.to, existingData);
                        existingData.to = cdata.to;
                        searchMap.put(existingData.to, existingData);
                    }
                    if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFROM))
                    {
                        searchMap.remove(existingData.from, existingData);
                        existingData.from = cdata.from;
                        searchMap.put(existingData.from, existingData);
                    }
                    if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFLAGS))
                    {
                        existingData.flags = cdata.flags;
                    }
                }
            }
            // Dropping both maps ends the pending set, so the next edit starts a new one.
            changesLookupMap = null;
            changesSearchMap = null;
        }
    }

    /**
     * Writes every id in changedLinks: an id with no entry in lookupMap is deleted, and any other
     * is written with its current values. It returns quietly when the table is not loaded.
     */
    public static synchronized void commitChangesToDB()
            throws DatabaseException
    {
        if (lookupMap == null)
            return;

        // Reads the static fields once, because the close listener can set them to null.
        TIntObjectHashMap localLookupMap = lookupMap;
        TIntHashSet localChangedLinks = changedLinks;
        if (localLookupMap == null || localChangedLinks == null)
            return;

        CoreDB coreDb = CoreDatabaseServer.getCoreDB();
        TIntIterator it = localChangedLinks.iterator();
        while (it.hasNext())
        {
            int id = it.next();
            LinkData data = (LinkData) localLookupMap.get(id);
            if (data == null)
                coreDb.deleteLinkData(id);
            else
                coreDb.updateLinkData(id, data.getFrom(), data.getTo(), data.type, data.flags);
        }
        // changedLinks is cleared only after the database commit returns. If a database call
        // throws, the ids stay queued for the next call.
        coreDb.commit();
        localChangedLinks.clear();
    }

    private LinkData createLink(String fromLink, String toLink, short linkType, boolean toolsLocked,
                                boolean cleanUpToLink)
    {
        return createLink(toBytes(fromLink), toBytes(toLink), linkType, toolsLocked, cleanUpToLink);
    }

    /**
     * Builds a pending add. The id is taken from nextId at once, so an add that is later deleted
     * before commit still uses up its id.
     */
    private LinkData createLink(byte [] fromLink, byte [] toLink, short linkType, boolean toolsLocked,
                                boolean cleanUpToLink)
    {
        if (fromLink == null || toLink == null)
            throw new NullPointerException();
        ChangedLinkData cdata = createChangedLink(null, ChangedLinkData.CHANGETYPE_ADD);
        cdata.id = nextId.getAndIncrement();
        cdata.from = fromLink;
        cdata.to = toLink;
        cdata.type = linkType;
        cdata.setToolsLocked(toolsLocked);
        cdata.setCleanUpToLink(cleanUpToLink);
        registerChangedLink(cdata);
        return cdata;
    }

    /**
     * Pending changes win over committed data. A pending delete hides the link and returns null,
     * even though the committed record still exists.
     */
    private LinkData getLink(int id)
    {
        if (changesLookupMap != null)
        {
            ChangedLinkData cdata = (ChangedLinkData) changesLookupMap.get(id);
            if (cdata != null)
            {
                if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
                    return null;
                return cdata;
            }
        }
        else
        {
            init();
        }
        return (LinkData) lookupMap.get(id);
    }

    /**
     * Returns every visible link with a from or to path equal to the prefix or below it, with
     * pending changes merged in. The result is a TreeSet ordered by id, so a link found under both
     * of its paths appears once.
     */
    private Collection findLinks(byte [] pathStartsWith)
    {
        init();
        SortedSet results = new TreeSet();
        byte [] pathStartsWithPlusNull = appendNull(pathStartsWith);
        SortedMap matches = searchMap.findPathStartsWith(pathStartsWith, pathStartsWithPlusNull);
        SortedMap changeMatches = null;
        if (changesSearchMap != null)
            changeMatches = changesSearchMap.findPathStartsWith(pathStartsWith, pathStartsWithPlusNull);
        // The fast path returns committed records only.
        if (changeMatches == null || changeMatches.isEmpty())
        {
            // fast path -- if we didn't get any changed-link matches, then the search matches is all we need
            for (Iterator it = matches.values().iterator(); it.hasNext(); )
            {
                List list = (List) it.next();
                results.addAll(list);
            }
            return results;
        }
        Map.Entry matchesEntry = null;
        Map.Entry changeMatchesEntry = null;
        Iterator matchesIter = matches.entrySet().iterator();
        Iterator changeMatchesIter = changeMatches.entrySet().iterator();
        // matches is sorted by map's sort order (refPathComparator), so this is just a merge
        while (matchesEntry != null || matchesIter.hasNext() ||
               changeMatchesEntry != null || changeMatchesIter.hasNext())
        {
            if (matchesEntry == null && matchesIter.hasNext())
                matchesEntry = (Map.Entry) matchesIter.next();
            if (changeMatchesEntry == null && changeMatchesIter.hasNext())
                changeMatchesEntry = (Map.Entry) changeMatchesIter.next();
            // now compare and merge -- matchesEntry and changeMatchesEntry are path entries, or null if end of sequence
            int pathComp = -1;
            if (matchesEntry == null)
            {
                // only have changed matches
                pathComp = 1; // pretend that changeMatches has less
            }
            else if (changeMatchesEntry == null)
            {
                // only have unchanged matches
                pathComp = -1; // pretend that matches has less
            }
            else
            {
                // Equal keys mean both maps hold links for the same path, and only then are
                // individual links compared.
                pathComp = refPathComparator.compare(matchesEntry.getKey(), changeMatchesEntry.getKey());
            }
            if (pathComp == 0)
            {
                // both have links for same path, merge them
                List matchesList = (List) matchesEntry.getValue();
                // Sorts the stored lists in place by id, so the merge below can pair a committed
                // link with its pending entry.
                Collections.sort(matchesList);
                List changeMatchesList = (List) changeMatchesEntry.getValue();
                Collections.sort(changeMatchesList);
                // both lists are now sorted by link id, so merge them
                LinkData matchedData = null;
                ChangedLinkData changedMatchedData = null;
                Iterator matchesListIter = matchesList.iterator();
                Iterator changeMatchesListIter = changeMatchesList.iterator();
                while (matchedData != null || matchesListIter.hasNext() ||
                       changedMatchedData != null || changeMatchesListIter.hasNext())
                {
                    if (matchedData == null && matchesListIter.hasNext())
                        matchedData = (LinkData) matchesListIter.next();
                    if (changedMatchedData == null && changeMatchesListIter.hasNext())
                        changedMatchedData = (ChangedLinkData) changeMatchesListIter.next();
                    // now compare
                    int dataComp = -1;
                    if (matchedData == null)
                    {
                        dataComp = 1; // only have changed data
                    }
                    else if (changedMatchedData == null)
                    {
                        dataComp = -1; // only have unchanged data
                    }
                    else
                    {
                        dataComp = matchedData.compareTo(changedMatchedData);
                    }
                    if (dataComp == 0)
                    {
                        // both have the data -- if link was changed, then we only use the changed data
                        if (changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
                        {
                            // pending delete -- the link is not reported
                        }
                        else
                        if (changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_ADD))
                            results.add(changedMatchedData);
                        else
                        if (changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFROM) ||
                            changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_CHANGEDTO))
                        {
                            // A moved link is reported only if it still lies under the prefix. For
                            // example, a link from "/a/x" to "/b" whose from became "/c/x" is
                            // found under "/a/x" when searching "/a", but it is omitted.
                            if (pathStartsWith(pathStartsWith, changedMatchedData.from) ||
                                pathStartsWith(pathStartsWith, changedMatchedData.to))
                                results.add(changedMatchedData);
                        }
                        else
                            results.add(changedMatchedData);
                        matchedData = null;
                        changedMatchedData = null;
                    }
                    else if (dataComp < 0)
                    {
                        // link only in the unchanged list
                        results.add(matchedData);
                        matchedData = null;
                    }
                    else
                    {
                        // A pending entry with no committed partner under this path is reported
                        // unless it is a delete.
                        if (!changedMatchedData.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
                            results.add(changedMatchedData);
                        changedMatchedData = null;
                    }
                }
                matchesEntry = null;
                changeMatchesEntry = null;
            }
            else if (pathComp < 0)
            {
                // path only in matches -- no changes for it
                results.addAll((List) matchesEntry.getValue());
                matchesEntry = null;
            }
            else
            {
                // changeMatches sub-list contains something not in matches -- just use changeMatches
                for (Iterator cit = ((List) changeMatchesEntry.getValue()).iterator(); cit.hasNext(); )
                {
                    ChangedLinkData cdata = (ChangedLinkData) cit.next();
                    if (!cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
                        results.add(cdata);
                }
                changeMatchesEntry = null;
            }
        }
        return results;
    }

    /**
     * Moves every link that points into the old subtree into the new one. From paths are always
     * rewritten. A to path is rewritten only when fixupUserMaintainedLinks is set or the link is
     * tools-locked. Equal beginnings return early, with no work.
     */
    public void updateAllLinks(String oldBeginning, String newBeginning, boolean fixupUserMaintainedLinks)
    {
        if (oldBeginning.equals(newBeginning))
            return;
        byte [] oldBytes = toBytes(oldBeginning);
        byte [] newBytes = toBytes(newBeginning);
        Collection links = findLinks(oldBytes); // side effect: creates lookupMap
        for (Iterator it = links.iterator(); it.hasNext(); )
        {
            LinkData data = (LinkData) it.next();
            // Uses the '/' boundary test, so a link under "/ab" is left alone when moving "/a".
            if (pathStartsWith(oldBytes, data.from))
            {
                // For example, old "/a", new "/bb" and from "/a/c" give "/bb/c".
                byte [] newFrom = buildNewPathBytes(newBytes, oldBytes, data.from);
                // Reassigning data passes the pending entry to the to-path update, so both changes
                // build up on one ChangedLinkData.
                data = updateFromLink(data, newFrom);
            }
            // it can be the case that the to link is in the beginning, but
            // that the from link is not in the beginning, so handled independently
            if (pathStartsWith(oldBytes, data.to) &&
                (fixupUserMaintainedLinks || data.isToolsLocked()))
            {
                byte [] newTo = buildNewPathBytes(newBytes, oldBytes, data.to);
                data = updateToLink(data, newTo);
            }
        }
    }

    /**
     * Handles links that touch the subtree being removed. A link whose from path lies inside it is
     * deleted. For any other found link, the from node is changed only when the link is
     * tools-locked and marked clean-up-to-link, according to the from node's ON_TARGET_DELETE
     * value. Other links are left as they are.
     */
    public void cleanupAllLinks(CoreDataSession session, String pathStartsWith)
    {
        byte [] oldBytes = toBytes(pathStartsWith);
        Collection links = findLinks(oldBytes);
        for (Iterator it = links.iterator(); it.hasNext(); )
        {
            LinkData data = (LinkData) it.next();
            if (pathStartsWith(oldBytes, data.from))
            {
                if (trace.general)
                    trace.info("Cleaning up " + data.getName() + " (from " + data.getFrom() + ")");
                deleteLink(data);
            }
            else
            {
                if (trace.general)
                    trace.info("Cleaning up " + data.getName() + " (to " + data.getTo() + ")");
                // tools locked isn't enough -- need to know if we should clean up targets
                if (data.isToolsLocked() && data.cleanUpToLink())
                {
                    String msg;
                    try
                    {
                        // Resolves the from node from the stored path. An expression or database
                        // failure is logged and rethrown unchecked, which stops the loop.
                        CoreNode fromNode = session.getRoot().evalToNode(data.getFrom());
                        String onTargetDelete = fromNode.getAttribute(CoreNode.ON_TARGET_DELETE);
                        // "delete" removes the from node itself, and "parent-delete" removes its
                        // parent. "clear" removes only the attributes that resolve to this exact
                        // link object.
                        if ("delete".equals(onTargetDelete))
                            fromNode.delete(); // ok, but do nothing else with the node!
                        if ("parent-delete".equals(onTargetDelete))
                            fromNode.getParent().delete(); // ok, but do nothing else with the node!
                        else
                        if ("clear".equals(onTargetDelete))
                        {
                            // clear every link attribute of the node that refers to this link
                            List linkAttrs = getLinkAttributes(fromNode);
                            for (Iterator attrIt = linkAttrs.iterator(); attrIt.hasNext(); )
                            {
                                NodeAttribute linkAttr = (NodeAttribute) attrIt.next();
                                // Identity works here because getLinkFor returns the same pending
                                // or committed object that findLinks returned.
                                if (getLinkFor(fromNode, linkAttr) == data)
                                    fromNode.clearAttribute(linkAttr); // ok, but do nothing else with the node!
                            }
                        }
                    }
                    catch (CoreExpressionException e)
                    {
                        msg = "Error cleaning up link table.";
                        if (trace.general)
                            trace.error(msg, e);
                        throw new CJRuntimeException(msg, e);
                    }
                    catch (CoreDatabaseException e)
                    {
                        msg = "Error cleaning up link table.";
                        if (trace.general)
                            trace.error(msg, e);
                        throw new CJRuntimeException(msg, e);
                    }
                }
            }
        }
    }

    /**
     * A pending add is simply dropped from the pending maps, so nothing reaches the committed maps
     * or the database. An existing pending entry is marked deleted, and a committed link gets a
     * new delete entry.
     */
    public void deleteLink(LinkData data)
    {
        ChangedLinkData cdata = (data instanceof ChangedLinkData) ? (ChangedLinkData) data : null;
        if (cdata != null)
        {
            if (cdata.hasChangeType(ChangedLinkData.CHANGETYPE_ADD))
                deregisterChangedLink(cdata);
            else
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_DELETE);
        }
        else
        {
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_DELETE);
            registerChangedLink(cdata);
        }
    }

    public Collection findLinksOfType(short linkType)
    {
        if (trace.detail)
            trace.info("Entering findLinksOfType(" + linkType + ")");
        // An empty prefix spans every key that starts with '/', which serves as the whole table
        // here.
        Collection links = findLinks(new byte [0]);
        List results = new ArrayList();
        for (Iterator it = links.iterator(); it.hasNext(); )
        {
            LinkData data = (LinkData) it.next();
            if (data.type == linkType)
                results.add(data);
        }
        return results;
    }

    /**
     * The prefix search also returns links whose from path or descendant paths match, so the loop
     * keeps only links whose to path equals toLink exactly.
     */
    public Collection findLinksTo(String toLink, short linkType)
    {
        if (trace.detail)
            trace.info("Entering findLinksTo(" + toLink + ", " + linkType + ")");
        byte [] toLinkBytes = toBytes(toLink);
        Collection links = findLinks(toLinkBytes);
        List results = new ArrayList();
        for (Iterator it = links.iterator(); it.hasNext(); )
        {
            LinkData data = (LinkData) it.next();
            // link type 0 matches any type
            if (Arrays.equals(data.to, toLinkBytes) &&
                ((linkType == 0) || (data.type == linkType)))
                results.add(data);
        }
        return results;
    }

    /**
     * Like findLinksTo, but keeps links whose to path equals the prefix or lies below it on a '/'
     * boundary.
     */
    public Collection findLinksToStartsWith(String toLinkStartsWith, short linkType)
    {
        if (trace.detail)
            trace.info("Entering findLinksToStartsWith(" + toLinkStartsWith + ", " + linkType + ")");
        byte [] toLinkStartsWithBytes = toBytes(toLinkStartsWith);
        Collection links = findLinks(toLinkStartsWithBytes);
        List results = new ArrayList();
        for (Iterator it = links.iterator(); it.hasNext(); )
        {
            LinkData data = (LinkData) it.next();
            if (pathStartsWith(toLinkStartsWithBytes, data.to) &&
                ((linkType == 0) || (data.type == linkType)))
                results.add(data);
        }
        return results;
    }

    public Collection getAllLinks()
    {
        return findLinks(new byte []{});
    }

    /**
     * Unlike getLink, returns a pending entry even when it is marked deleted, so its change
     * reasons can be inspected.
     */
    public LinkData getLinkForDebug(int id)
    {
        if (changesLookupMap != null)
        {
            ChangedLinkData cdata = (ChangedLinkData) changesLookupMap.get(id);
            if (cdata != null)
                return cdata;
        }
        else
        {
            init();
        }
        return (LinkData) lookupMap.get(id);
    }

    /**
     * Marks link references and paths held by node type 7. Such a node stores "exp:link12" where
     * other types store "link12".
     */
    private static final String EXP_PREFIX = "exp:";

    /**
     * Reads the raw attribute string and resolves it as a link reference for the node's type.
     */
    public LinkData getLinkFor(CoreNode node, NodeAttribute na)
    {
        String linkValue = node.getDbNodeData().getString(na, null);
        return getLinkFor(node.getNodeType(), linkValue);
    }

    /**
     * Returns null when the value does not carry the type's prefix. Otherwise the rest is parsed
     * as the id: "link42" gives 42, and a non-numeric rest makes parseInt throw
     * NumberFormatException.
     */
    private LinkData getLinkFor(short nodeType, String attrValue)
    {
        String prefix = LINK_NAME_BASE;
        if (nodeType == 7)
            prefix = EXP_PREFIX + LINK_NAME_BASE;
        if (attrValue == null || !attrValue.startsWith(prefix))
            return null;
        return getLink(Integer.parseInt(attrValue.substring(prefix.length())));
    }


    /**
     * Creates the pending maps on first use, but does not register the entry; callers must still
     * call registerChangedLink.
     */
    private ChangedLinkData createChangedLink(LinkData data, byte changeType)
    {
        if (changesLookupMap == null)
        {
            changesLookupMap = new TLongObjectHashMap();
            changesSearchMap = new RefPathSearchMap();
        }
        if (data == null)
            return new ChangedLinkData(changeType);
        else
            return new ChangedLinkData(data, changeType);
    }

    /**
     * Removes the entry from the id map and from its current path keys only.
     */
    private void deregisterChangedLink(ChangedLinkData cdata)
    {
        if (changesLookupMap != null)
        {
            changesLookupMap.remove(cdata.id);
            changesSearchMap.remove(cdata.from, cdata);
            changesSearchMap.remove(cdata.to, cdata);
        }
    }

    /**
     * Indexes the entry by id and by its current paths, and also by any original path it has moved
     * away from. The committed record stays indexed under the original paths, so the merge in
     * findLinks needs the pending entry there too in order to shadow it.
     */
    private void registerChangedLink(ChangedLinkData cdata)
    {
        if (changesLookupMap == null)
        {
            changesLookupMap = new TLongObjectHashMap();
            changesSearchMap = new RefPathSearchMap();
        }
        changesLookupMap.put(cdata.id, cdata);
        changesSearchMap.put(cdata.from, cdata);
        changesSearchMap.put(cdata.to, cdata);
        // need to also register original values in case search uses it
        if (cdata.from != cdata.origData.from)
            changesSearchMap.put(cdata.origData.from, cdata);
        if (cdata.to != cdata.origData.to)
            changesSearchMap.put(cdata.origData.to, cdata);
    }

    private ChangedLinkData updateToLink(LinkData data, String newPath)
    {
        return updateToLink(data, toBytes(newPath));
    }

    /**
     * For an entry that already exists, the current to key is removed only if it is not the
     * original path, or if the link is new. The original key has to remain so that it keeps
     * shadowing the committed record. A pending delete is returned unchanged.
     */
    private ChangedLinkData updateToLink(LinkData data, byte [] newPath)
    {
        ChangedLinkData cdata;
        if (data instanceof ChangedLinkData)
        {
            cdata = (ChangedLinkData) data;
            if (!cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
            {
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_CHANGEDTO);
                if (cdata.to != cdata.origData.to || cdata.hasChangeType(ChangedLinkData.CHANGETYPE_ADD))
                    changesSearchMap.remove(cdata.to, cdata);
                cdata.to = newPath;
                changesSearchMap.put(cdata.to, cdata);
            }
        }
        else
        {
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_CHANGEDTO);
            cdata.to = newPath;
            registerChangedLink(cdata);
        }
        return cdata;
    }

    /**
     * Mirrors updateToLink for the from path, with the same rule for keeping the original key.
     */
    private ChangedLinkData updateFromLink(LinkData data, byte [] newPath)
    {
        ChangedLinkData cdata;
        if (data instanceof ChangedLinkData)
        {
            cdata = (ChangedLinkData) data;
            if (!cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
            {
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFROM);
                if (cdata.from != cdata.origData.from || cdata.hasChangeType(ChangedLinkData.CHANGETYPE_ADD))
                    changesSearchMap.remove(cdata.from, cdata);
                cdata.from = newPath;
                changesSearchMap.put(cdata.from, cdata);
            }
        }
        else
        {
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_CHANGEDFROM);
            cdata.from = newPath;
            registerChangedLink(cdata);
        }
        return cdata;
    }

    /**
     * Flags are not search keys, so only the change bit and the flag value change. A pending
     * delete is returned unchanged.
     */
    private ChangedLinkData updateFlags(LinkData data, byte flag, boolean newValue)
    {
        ChangedLinkData cdata;
        if (data instanceof ChangedLinkData)
        {
            cdata = (ChangedLinkData) data;
            if (!cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE))
            {
                cdata.addChangeType(ChangedLinkData.CHANGETYPE_CHANGEDFLAGS);
                cdata.setFlag(flag, newValue);
            }
        }
        else
        {
            cdata = createChangedLink(data, ChangedLinkData.CHANGETYPE_CHANGEDFLAGS);
            cdata.setFlag(flag, newValue);
            registerChangedLink(cdata);
        }
        return cdata;
    }

    /**
     * A null newTo or newFrom leaves that end untouched.
     */
    void ztest_updateLink(int id, String newFrom, String newTo)
    {
        LinkData data = getLink(id);
        if (newTo != null)
        {
            updateToLink(data, toBytes(newTo));
        }
        if (newFrom != null)
        {
            updateFromLink(data, toBytes(newFrom));
        }
    }

    void ztest_deleteLink(int id)
    {
        LinkData data = getLink(id);
        deleteLink(data);
    }

    long ztest_createLink(String from, String to, short type, boolean toolsLocked, boolean cleanUpToLink)
    {
        LinkData data = createLink(from, to, type, toolsLocked, cleanUpToLink);
        return data.id;
    }

    /**
     * Reports only deletes pending in this instance. An id that has never been changed here, or
     * that has already been committed, gives false.
     */
    boolean ztest_isLinkDeleted(long id)
    {
        if (changesLookupMap != null)
        {
            ChangedLinkData cdata = (ChangedLinkData) changesLookupMap.get(id);
            if (cdata != null)
                return cdata.hasChangeType(ChangedLinkData.CHANGETYPE_DELETE);
        }
        return false;
    }

    LinkData ztest_getLink(int id)
    {
        return getLink(id);
    }

    /**
     * Returns the string to store in the node's link attribute: a link reference ("link<id>", or
     * "exp:link<id>" for node type 7), or newPath itself when no link is kept. An existing link is
     * retargeted only when its to path differs. Otherwise a new link is created from the node's
     * path with the node's type.
     */
    public String findAndUpdateLink(CoreNode fromNode, NodeAttribute linkAttr, String linkRef, String newPath)
    {
        if (trace.detail)
            trace.info("Entering findAndUpdateLink(" + fromNode + ", " + linkAttr + ", " + linkRef + ", " + newPath + ")");
        if (fromNode.getTreeType() == 0)
        {
            // nodes of tree type 0 are not kept in the link table
            return newPath;
        }
        // Computed before the exp: prefix is stripped, because the type 7 rule in onlyCheckDelete
        // tests for that prefix.
        boolean onlyCheckDelete = onlyCheckDelete(newPath, fromNode);
        boolean isToolsLocked = true;
        LinkData data = null;
        init();
        if (fromNode.getNodeType() == 7)
        {
            if (linkRef != null && linkRef.startsWith(EXP_PREFIX + LINK_NAME_BASE))
            {
                data = getLink(Integer.parseInt(linkRef.substring((EXP_PREFIX + LINK_NAME_BASE).length())));
            }
            if (newPath != null && newPath.startsWith(EXP_PREFIX))
                newPath = newPath.substring(EXP_PREFIX.length());
            // For type 7, the tools-locked flag follows the node's TOOLS_LOCKED attribute; every
            // other type creates tools-locked links.
            isToolsLocked = fromNode.hasAttribute(CoreNode.TOOLS_LOCKED);
        }
        else
        {
            if (linkRef != null && linkRef.startsWith(LINK_NAME_BASE))
            {
                data = getLink(Integer.parseInt(linkRef.substring(LINK_NAME_BASE.length())));
            }
        }
        // In this mode any existing link is scheduled for deletion, and the path is returned for
        // storage as it is.
        if (onlyCheckDelete)
        {
            if (data != null)
            {
                deleteLink(data);
            }
            return newPath;
        }
        if (data != null)
        {
            if (!data.getTo().equals(newPath))
            {
                // The session's modifyCoreNode and logAuditDetail are called only when the target
                // actually changed.
                data = updateToLink(data, newPath);
                fromNode.getSession().modifyCoreNode(fromNode, linkAttr);
                fromNode.getSession().logAuditDetail(fromNode, linkAttr, null);
            }
        }
        else
        {
            // cleanUpToLink is taken directly from the presence of the ON_TARGET_DELETE attribute
            data = createLink(fromNode.getPath(), newPath, fromNode.getNodeType(), isToolsLocked,
                              fromNode.hasAttribute(CoreNode.ON_TARGET_DELETE));
        }
        // For example, a type 7 node with linkRef "exp:link12" and newPath "exp:/a/b" retargets
        // link 12 to "/a/b" if needed, and returns "exp:link12".
        if (fromNode.getNodeType() == 7)
            return EXP_PREFIX + data.getName();
        else
            return data.getName();
    }

    /**
     * Decides when newPath is kept as plain text instead of becoming a link: null, empty or ".";
     * node type 19 with a leading '!'; node type 35 under a parent in category 16384 with that
     * fixed path; or node type 7 without the exp: prefix.
     */
    private boolean onlyCheckDelete(String newPath, CoreNode fromNode)
    {
        if (newPath == null)
            return true;
        if (newPath.length() == 0 || newPath.equals("."))
        {
            return true;
        }
        else if (fromNode.getNodeType() == 19 && newPath.charAt(0) == '!')
        {
            return true;
        }
        else if (fromNode.getNodeType() == 35
                && (fromNode.getParent().isInCategory(16384) && newPath
                .equals("/defs/reports/~trendgraph")))
        {
            return true;
        }
        else if (fromNode.getNodeType() == 7 && (!newPath.startsWith(EXP_PREFIX)))
        {
            // only do special handling for node refs
            return true;
        }
        return false;
    }

    /**
     * Copies a new tools-locked value to every link referenced from the node's link attributes.
     * Only node type 7 outside tree type 0 is handled, and attributes without a link reference are
     * skipped.
     */
    public void findAndUpdateToolsLocked(CoreNode fromNode, boolean newValue)
    {
        if (fromNode.getTreeType() == 0)
            return;
        if (fromNode.getNodeType() != 7)
            return;
        List linkAttrs = getLinkAttributes(fromNode);
        for (Iterator it = linkAttrs.iterator(); it.hasNext(); )
        {
            NodeAttribute na = (NodeAttribute) it.next();
            LinkData data = getLinkFor(fromNode, na);
            if (data == null)
                continue;
            data = updateFlags(data, ChangedLinkData.TOOLS_LOCKED, newValue);
        }
    }

    /**
     * Same walk as findAndUpdateToolsLocked, but it sets the clean-up-to-link bit that
     * cleanupAllLinks checks.
     */
    public void findAndUpdateOnTargetDelete(CoreNode fromNode, boolean newValue)
    {
        if (fromNode.getTreeType() == 0)
            return;
        if (fromNode.getNodeType() != 7)
            return;
        List linkAttrs = getLinkAttributes(fromNode);
        for (Iterator it = linkAttrs.iterator(); it.hasNext(); )
        {
            NodeAttribute na = (NodeAttribute) it.next();
            LinkData data = getLinkFor(fromNode, na);
            if (data == null)
                continue;
            data = updateFlags(data, ChangedLinkData.CLEAN_UP_TO_LINK, newValue);
        }
    }

    /**
     * The reverse of findAndUpdateLink: it turns a stored reference back into the target path,
     * adding exp: again for node type 7. A value that is not a known link reference is returned
     * unchanged, and so is a reference to a link with a pending delete.
     */
    public String findAndResolveLink(CoreNode fromNode, String inputVal)
    {
        if (trace.detail)
            trace.info("Entering findAndResolveLink(" + fromNode + ", " + inputVal + ")");
        if (fromNode.getTreeType() == 0 || inputVal == null)
            return inputVal;
        LinkData data = getLinkFor(fromNode.getNodeType(), inputVal);
        if (data == null)
            return inputVal;
        String toStr = data.getTo();
        if (fromNode.getNodeType() == 7)
            return EXP_PREFIX + toStr;
        else
            return toStr;
    }

    /**
     * Returns null for a node type with no entry, and a type outside 0 to 620 makes the array
     * access throw.
     */
    public static List getLinkAttributes(CoreNode node)
    {
        return linkAttrs[node.getNodeType()];
    }

    public static boolean hasLinkAttribute(CoreNode node, NodeAttribute na)
    {
        List attrs = getLinkAttributes(node);
        return attrs != null && attrs.contains(na);
    }

    /**
     * Swaps oldBeginning for newBeginning at the front of oldPath, and expects oldPath to start
     * with oldBeginning. The length is the new prefix plus the part after the old one: new "/bb",
     * old "/a" and path "/a/c" give 3 - 2 + 4 = 5 bytes, "/bb/c".
     */
    private byte [] buildNewPathBytes(byte [] newBeginning, byte [] oldBeginning, byte [] oldPath)
    {
        byte [] newPath = new byte[newBeginning.length - oldBeginning.length + oldPath.length];
        System.arraycopy(newBeginning, 0, newPath, 0, newBeginning.length);
        System.arraycopy(oldPath, oldBeginning.length, newPath, newBeginning.length, oldPath.length - oldBeginning.length);
        return newPath;
    }

    /**
     * String.getBytes replaces any character outside ASCII with '?', so two paths that differ only
     * in such characters map to the same key.
     */
    private static byte [] toBytes(String str)
    {
        try
        {
            return str.getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new UnsupportedOperationException("US-ASCII is an unknown encoding, but it is a required charset!");
        }
    }

    private static String fromBytes(byte [] bytes)
    {
        try
        {
            return new String(bytes, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new UnsupportedOperationException("US-ASCII is an unknown encoding, but it is a required charset!");
        }
    }

    private static byte [] appendNull(byte [] b)
    {
        // the appended zero byte makes an exclusive upper bound for prefix searches
        byte [] b2 = new byte[b.length + 1];
        System.arraycopy(b, 0, b2, 0, b.length);
        return b2;
    }

    /**
     * True when path2 equals path1 or continues it with '/'. For example, "/a" matches "/a" and
     * "/a/b" but not "/ab". An empty path1 matches an empty path2 or any path starting with '/'.
     */
    private static boolean pathStartsWith(byte [] path1, byte [] path2)
    {
        int len1 = path1.length;
        int len2 = path2.length;
        if (len1 > len2)
            return false;
        for(int i = 0;i < len1;i++)
            if (path1[i] != path2[i])
                return false;
        if (len1 == len2)
            return true;
        return (path2[len1] == '/');
    }

    static boolean ztest_bytesPathStartsWith(String path1, String path2)
    {
        return pathStartsWith(toBytes(path1), toBytes(path2));
    }

    /**
     * The String form of the byte test, with null on either side giving false.
     */
    public static boolean pathStartsWith(String path1, String path2)
    {
        if (trace.verbose)
            trace.info("Entering pathStartsWith(" + path1 + ", " + path2 + ")");
        if (path1 == null || path2 == null)
            return false;
        if (path1.length() > path2.length())
            return false;
        if (!path2.startsWith(path1))
            return false;
        if (path1.length() == path2.length())
            return true;
        return path2.charAt(path1.length()) == '/';
    }

}
