package com.callazo.green.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to sort microblocks into a specific order.
 * Input and output blocks that are not in the kept list come first.
 * The kept blocks follow, in the order of KEPT_MICROBLOCKS_IN_ORDER
 * and then of any extra kept microblocks. All other blocks are left out.
 * Call compareTo in the normal way to sort MbInfo[], or just use the
 * getMbInfoList method to obtain a List of MbInfo objects sorted properly.
 */
@SuppressWarnings("unchecked")
public class MbInfo implements Comparable {

    private CoreNode node;
    private int sort;
    private String type;
    private String units;

    public CoreNode getNode() {
        return node;
    }

    public String getDisplayName() {return node.getDisplayName();}

    public String getReferenceName() {return node.getReferenceName();}

    public int getSort() {
        return sort;
    }

    public String getType() {
        return type;
    }

    public String getUnits() {
        return units;
    }

    private static final String[] KEPT_MICROBLOCKS_IN_ORDER = {
                "m\u0024baix1",         /* binary analog input */
                "m\u0024bbix1",         /* binary binary input */
                "m\u0024btlox1",        /* binary time of day input */
                "m\u0024baox1",         /* binary analog output */
                "m\u0024bbox1",         /* binary binary output */
                "m\u0024bfmx1",         /* binary fan mode output */
                "m\u0024flowx1",        /* binary flow output */
                "m\u0024lstatx1",       /* binary life safety status parameter */
                "m\u0024rs",            /* binary run status parameter */
                "m\u0024mbai",          /* multi-state analog input */
                "m\u0024mbbi",          /* multi-state binary input */
                "m\u0024mbmsi",         /* multi-state multi-state input */
                "m\u0024mbao",          /* multi-state analog output */
                "m\u0024mbbo",          /* multi-state binary output */
                "m\u0024mbmso",         /* multi-state multi-state output */
                "m\u0024mbav",          /* multi-state analog value */
                "m\u0024mbbv",          /* multi-state binary value */
                "m\u0024mbmsv",         /* multi-state multi-state value */
                "m\u0024gaix1",
                "m\u0024gai2x1",
                "m\u0024gbix1",
                "m\u0024gbi2x1",
                "m\u0024anox1",         /* total multi-state accumulator */
                "m\u0024ano2x1",        /* total multi-state accumulator previous value */
                "m\u0024bnox1",         /* total binary accumlator */
                "m\u0024bno2x1",        /* total binary accumlator previous value */
                "m\u0024parb",          /* parameter */
                "m\u0024parb\u0024",       /* binary parameter   */
                "m\u0024para\u0024",       /* multi-state analog parameter */
                "m\u0024part",             /* binary time of day parameter */
                "m\u0024bavpx1",           /* analog value with priority */
                "m\u0024bbvpx1",           /* binary value with priority */
                "m\u0024bmsvpx1",          /* multi-state value with priority */
                "m\u0024prime",          /* parameter with system name and instance */
                "m\u0024statb",          /* binary status parameter */
                "m\u0024stata\u0024",    /* multi-state analog status parameter */
                "m\u0024statt",          /* status parameter for total */
                "m\u0024bbvsx1",         /* binary value sequence (?) */
                "m\u0024bavsx1",         /* analog value sequence (?)*/
                "m\u0024bmsvsx1",        /* multi-state value sequence (?) */
                "m\u0024setrt", /* slider/setpoint control for red/blue colors on temp gauge */
                "m\u0024eventx1",
                "m\u0024setptx1",        /* slider/setpoint controls temperature setpoints */
                "m\u0024setptdx1",       /* slider/setpoint controls temperature differentials */
                "m\u0024setptfx1",       /* slider/setpoint controls temperature setpoint and differential */
                "m\u0024setp1",          /* digital setpoint control */
                "m\u0024setp1dx1",
                "m\u0024setp1fx1",
                "m\u0024bclockx1",
                "m\u0024btloclockx1",
                "m\u0024bmsclockx1",
                "m\u0024zone",
                "m\u0024enth",
                "m\u0024dewp",
                "m\u0024wetb"
    };

    /**
     * Builds the sort key for one block; node is the block itself and cb is the control block two
     * levels above its definition.
     */
    private MbInfo(CoreNode node, CoreNode cb, String[] keptMBs) {
        // Collect important details
        this.node = node;
        String displayName = cb.getDisplayName();
        // Falls back to "???" so type is never null even when the control block has no display
        // name.
        if (displayName == null) displayName = "???";
        type = displayName;
        units = "";
        // Units default to the empty string; a block with no "units" child keeps that default
        // rather than failing.
        try {
            CoreNode unitsNode = node.getChild("units");
            units = unitsNode.getDisplayValueString();
            if (units == null) units = "";
        }
        catch (CoreNotFoundException ignored) {
        }
        // Arrange proper ordering; unkept input/output blocks go first
        sort = getMbOrder(cb.getReferenceName(), keptMBs);
        // Unkept blocks in category 64 or 1024 get sort 0, ahead of every kept block (which starts
        // at 1), so they lead the list; any other unkept block stays negative and is dropped by
        // getMbInfoList.
        if ((sort < 0) && (node.isInCategory(64) || node.isInCategory(1024))) {
            sort = 0;
        }
    }

    /**
     * Returns the 1-based index of the first prefix cbref starts with, or -1 when none match.
     * Order matters: "m$parb" is listed before "m$parb$", so a reference starting "m$parb$" takes
     * the earlier index.
     */
    private int getMbOrder(final String cbref, final String[] keptMBs) {
        for(int i = 0; i < keptMBs.length; i++)
        {
            if(cbref.startsWith(keptMBs[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Simplifies sorting of MbInfo[] arrays by executing
     * Collections.sort(ArrayList).
     *
     * @param o the MbInfo object to compare
     * @return a positive value if this.sort &gt; o.sort,
     * a negative value if this.sort &lt; o.sort,
     * 0 if this.sort = o.sort
     */
    public int compareTo(final Object o) {
        // Subtraction cannot overflow here, since sort runs from -1 up to the length of the kept
        // list.
        return sort - ((MbInfo) o).sort;
    }

    /**
     * Obtains a List containing the kept microblocks and the
     * input/output microblocks of the given equipment, in sorted order.
     *
     * @param equDefOrInst The equipment instance/definition
     * @param extraKeptMBs Additional microblocks to consider important enough to
     *                     be kept, ordered after the standard kept microblocks
     * @return A list containing the microblocks in the given
     *         equipment, sorted and ready for display.
     * @throws CoreNotFoundException if a node cannot be found
     */
    public static List getMbInfoList( final CoreNode equDefOrInst, final String[] extraKeptMBs)
        throws CoreNotFoundException
    {
        // Computed once per call so every child is ranked against the same array.
        final String[] allKeepMBs = getAllKeptMBs(extraKeptMBs);

        //  Enumerate the children.
        final List mbList = new ArrayList();

        for (final Object o : equDefOrInst.getSortedChildren()) {
            final CoreNode n = (CoreNode) o;

                //  Have we found a microblock?  Skip "~" and "program" children and those without a definition.
            final String mbRef = n.getReferenceName();

            // Only children that have a definition are treated as microblocks; "~"-prefixed and
            // "program" children are skipped even if they have one.
            if ((mbRef.startsWith("~") == false) && (mbRef.equals("program") == false) && n.hasAttribute(CoreNode.DEFINITION)) {
                //  Take the definition reference and go up two levels to the control block node.
                final CoreNode nCbs = n.getCoreNodeAttribute(CoreNode.DEFINITION).getParent().getParent();
                final MbInfo mbInfo = new MbInfo(n, nCbs, allKeepMBs);
                // Keeps sort 0 (unkept input/output) and positive (kept) blocks; -1 blocks are
                // left out.
                if (mbInfo.sort >= 0) {
                    mbList.add(mbInfo);
                }
            }
        }

        // Collections.sort is stable, so blocks with equal sort keep the order of
        // getSortedChildren; this includes all the unkept input/output blocks at sort 0.
        Collections.sort(mbList);  //  Using MbInfo.compareTo(), above.
        return mbList;
    }

    public static List getMbInfoList( final CoreNode equDefOrInst ) throws CoreNotFoundException {
        // Same as passing no extra blocks: only the standard kept list applies.
        return getMbInfoList(equDefOrInst, new String[0]);
    }

    private static String[] getAllKeptMBs( final String[] extraKeptMBs ) {
        // With no extras, the shared static array itself is returned, so callers must not modify
        // it.
        String[] allKeepMBs = KEPT_MICROBLOCKS_IN_ORDER;
        if(extraKeptMBs != null && extraKeptMBs.length > 0)
        {
            ArrayList<String> uniqueExtraKeptsMBsList = new ArrayList(Arrays.asList(extraKeptMBs));
            // Drops extras that exactly equal a standard entry so they keep their standard
            // position. Only one copy is removed per loop pass, so an extra given twice is removed
            // twice, and duplicates among the extras themselves are kept.
            for (String extraKeptMB : extraKeptMBs) {
                boolean itsADupe = false;
                for (int keptMBIndex = 0; keptMBIndex < KEPT_MICROBLOCKS_IN_ORDER.length && !itsADupe; keptMBIndex++)
                    if (extraKeptMB.equals(KEPT_MICROBLOCKS_IN_ORDER[keptMBIndex])) {
                        uniqueExtraKeptsMBsList.remove(extraKeptMB);
                        itsADupe = true;
                    }
            }
            String[] uniqueExtraKeptsMBs = new String[uniqueExtraKeptsMBsList.size()];
            uniqueExtraKeptsMBsList.toArray(uniqueExtraKeptsMBs);

            // Extras come after the standard entries, so they always rank behind them; for
            // example, 55 standard entries put the first extra at sort 56.
            allKeepMBs = new String[KEPT_MICROBLOCKS_IN_ORDER.length + uniqueExtraKeptsMBs.length];
            System.arraycopy(KEPT_MICROBLOCKS_IN_ORDER, 0, allKeepMBs, 0, KEPT_MICROBLOCKS_IN_ORDER.length);
            System.arraycopy(uniqueExtraKeptsMBs, 0, allKeepMBs, KEPT_MICROBLOCKS_IN_ORDER.length, uniqueExtraKeptsMBs.length);
        }
        return allKeepMBs;
    }

    /**
     * Same order as getMbInfoList, but holding just the CoreNode of each entry.
     */
    public static List getCoreNodeChildList(final CoreNode equDefOrInst, final String[] extraKeptMBs) throws CoreNotFoundException
    {
        List mbInfoChildren = getMbInfoList( equDefOrInst, extraKeptMBs);
        Iterator mbInfoIterator = mbInfoChildren.iterator();
        List coreNodeChildren = new ArrayList(mbInfoChildren.size());
        while(mbInfoIterator.hasNext())
            coreNodeChildren.add(((MbInfo)mbInfoIterator.next()).getNode());
        return coreNodeChildren;
    }
}
