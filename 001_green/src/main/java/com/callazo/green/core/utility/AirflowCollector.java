package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.sourcetree.TestAndBalance;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class is used to group air flow microblocks by their air source.
 */
public class AirflowCollector implements CoreNodeCollector {
    private static final CJTrace trace = new CJTrace(AirflowCollector.class);

    private CoreDataSession session;
    private HashMap hash = new HashMap();
    private Comparator comparator;

    /**
     * Constructs a new <CODE>AirflowCollector</CODE> object.
     *
     * @param session the CoreDataSession to use with this collector
     */
    public AirflowCollector(CoreDataSession session) {
        this.session = session;
        // The comparator is built once from the operator's locale; sorting follows that locale's
        // collation rules.
        comparator = new DisplayPathComparator(session.getUserSession().getOperator().getUserLocale());
    }

    /**
     * Adds an object to the air flow collector.
     *
     * @param node the CoreNode to add
     * @throws CoreNotFoundException if the requested node is not found
     */
    public void addNode(CoreNode node) throws CoreNotFoundException {
        // The stored node is the copy in this collector's session, not the caller's node, so later
        // display-path lookups run against that session.
        CoreNode microblockInMySession = node.copyToOtherSession(session);
        CoreNode airSourceNode = null;
        List microblockList = null;

        // 270 is the BAF microblock node type
        if (node.getNodeType() == 270) {
            try {
                TestAndBalance tab = new TestAndBalance(node);
                airSourceNode = tab.findAirSource();
            } catch (CJException e) {
                if (trace.detail)
                    trace.error("Air Source not found for BAF microblock at " + node.toString(), e);
            }
        }

        // A null key is used when no air source was found, so every microblock without a source,
        // including every non-BAF node, shares one AirSource whose source node is null.
        Object sourceKey = null;
        if (airSourceNode != null)
            sourceKey = airSourceNode.getDbidObject();

        Object lookup = hash.get(sourceKey);

        AirSource airSource = (AirSource) lookup;

        if (airSource == null) {
            airSource = new AirSource(airSourceNode);
            hash.put(sourceKey, airSource);
        }

        airSource.addNode(microblockInMySession);
    }

    /**
     * Returns the list of grouped points (the air flow microblocks and their corresponding air source
     * points.)
     *
     * @return the list of grouped points
     */
    public List getAirSourceList() {
        // The list is a fresh copy in HashMap order and is not sorted; callers that want order
        // must sort it, which uses AirSource.compareTo.
        return new ArrayList(hash.values());
    }


    /**
     * This class represents a single air source and all its air flow microblocks.
     */
    public class AirSource implements Comparable {
        private CoreNode sourceNode = null;
        ArrayList microblockList = null;

        /**
         * Constructs a new AirSource object.
         *
         * @param node the CoreNode representing the air source point
         *             for the AirflowCollector
         */
        public AirSource(CoreNode node) {
            sourceNode = node;
            microblockList = new ArrayList();
        }

        /**
         * Asks the AirSource class to add an additional CoreNode to the the Airsource object by this
         * AirflowCollector
         *
         * @param node the CoreNode object to add as an air flow microblock
         *             to the AirSource object managed by this AirflowCollector
         * @throws CoreNotFoundException if the requested CoreNode is not found
         */
        public void addNode(CoreNode node) throws CoreNotFoundException {
            microblockList.add(node);
        }

        /**
         * Gets the List object containing the air flow microblocks associated with this
         * AirSource object.
         *
         * @return a sorted List object with all microblocks associated with this
         *         AirSource object
         */
        public List getMicroblocks() {
            // Sorting happens on every call and reorders the stored list itself, so the returned
            // list is the live internal one.
            Collections.sort(microblockList, comparator);
            return microblockList;
        }

        /**
         * Gets the source CoreNode associated with this object.
         *
         * @return the requested CoreNode
         */
        public CoreNode getCoreNode() {
            return sourceNode;
        }

        /**
         * Compares air sources by the display path of their source nodes;
         * air sources without a source node sort last.
         */
        public int compareTo(Object o) {
            // A null-source argument always sorts after this one, so two null-source entries
            // compare as -1 each way; only one such entry can exist per collector, since the null
            // key is shared.
            if (((AirSource) o).getCoreNode() == null)
                return -1;

            if (getCoreNode() == null) {
                return ((AirSource) o).getCoreNode() == null ? 0 : 1;
            }

            int result = comparator.compare(getCoreNode(), ((AirSource) o).getCoreNode());
            return result;
        }
    }


    // Compares paths using a case-insensitive string comparison.
    private class DisplayPathComparator implements Comparator {
        private Collator collator;

        public DisplayPathComparator(Locale locale) {
            collator = Collator.getInstance(locale);
            // PRIMARY strength ignores case and accent differences, so "Zone" and "zone" compare
            // equal.
            collator.setStrength(Collator.PRIMARY);
        }

        public int compare(Object o1, Object o2) {
            // Integer.MAX_VALUE is passed so the full display path is compared rather than a
            // shortened one.
            return collator.compare(((CoreNode) o1).getDisplayPath(Integer.MAX_VALUE), ((CoreNode) o2).getDisplayPath(Integer.MAX_VALUE));
        }
    }
}
