package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.sched.DailyScheduleEntry;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the schedule nodes. A schedule's DEFINITION is the base node of its schedule category,
 * its PRIORITY orders it among the others, and its transitions are the TIME children (time
 * nodes) of its one "schedule" child, each with the category value that starts at that time as
 * its DEFINITION (Checksched and the schedule upgrades read them there).
 */
public abstract class CoreScheduleNode extends WeakNode
{
    /** Node type of the transition children. */
    public static final short TRANSITION_TYPE = 411;

    // The schedule types a schedule category level may allow; bit i of a level's "bits" is ALL_TYPES[i].
    public static final NumericConstant TYPE_WEEKLY = new NumericConstant("weekly", 20);
    public static final NumericConstant TYPE_DATE = new NumericConstant("date", 21);
    public static final NumericConstant TYPE_DATERANGE = new NumericConstant("daterange", 22);
    public static final NumericConstant TYPE_CALENDAR = new NumericConstant("calendar", 23);
    public static final NumericConstant TYPE_DATELIST = new NumericConstant("datelist", 24);
    public static final NumericConstant TYPE_WILDCARD = new NumericConstant("wildcard", 25);
    public static final NumericConstant TYPE_CONTINUOUS = new NumericConstant("continuous", 50);
    public static final NumericConstant TYPE_DATEDWEEKLY = new NumericConstant("datedweekly", 51);
    public static final NumericConstant TYPE_RESERVED1 = new NumericConstant("reserved1", -1);

    /**
     * Array position is the bit position: TYPE_WEEKLY is bit 0, TYPE_DATEDWEEKLY bit 7 and
     * TYPE_RESERVED1 bit 8. Reordering or inserting entries changes what stored bits mean.
     */
    public static final NumericConstant[] ALL_TYPES = {
        TYPE_WEEKLY, TYPE_DATE, TYPE_DATERANGE, TYPE_CALENDAR, TYPE_DATELIST, TYPE_WILDCARD,
        TYPE_CONTINUOUS, TYPE_DATEDWEEKLY, TYPE_RESERVED1};

    public CoreScheduleNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    /** Fetches the children that hold this kind's dates and days. */
    public abstract void loadScheduleData();

    public abstract boolean appliesToDate(Calendar cal);

    /**
     * @return 0 when not expired, 1 when partly expired (some dates removed), 2 when expired
     */
    public abstract int checkExpired(Calendar expirationDate);

    /** Unless a kind knows better, any two schedules might conflict. */
    public boolean mightConflict(CoreScheduleNode testNode)
    {
        return true;
    }

    public String describeType()
    {
        return NodeType.toString(getNodeType());
    }

    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        auditLog.addDetail("   Type \"" + NodeType.toString(getNodeType()) + "\"");
    }

    /** The base node of the schedule category (the DEFINITION of this schedule). */
    public CoreNode getCategoryNode() throws CoreNotFoundException
    {
        return getCoreNodeAttribute(DEFINITION);
    }

    /** The transitions of the "schedule" child, in time order (none without that child). */
    public List getTransitionNodes()
    {
        // Each call returns a new sorted list. A schedule without the "schedule" child gives an
        // empty list rather than an exception.
        return hasChild("schedule") ? sortTransitions(getExpectedChild("schedule").getChildrenByType(TRANSITION_TYPE)) : new ArrayList();
    }

    /** The transitions in force on the given date; for most kinds the date does not change them. */
    public List getEffectiveTransitions(CJDateContent date)
    {
        // The date is ignored here; kinds whose transitions vary by date override this.
        return new DailyScheduleEntry(getTransitionNodes()).getTransitions();
    }

    public CoreNode insertTransitionNode(CoreNode valueNode, CJTimeContent tc) throws CoreNotFoundException
    {
        // getChild throws CoreNotFoundException when there is no "schedule" child.
        return insertTransitionNodeIntoSchedule(getChild("schedule"), valueNode, tc);
    }

    /**
     * Adds a transition at time tc to parent (a schedule, or a category's default schedule). A
     * null valueNode makes a transition to no value.
     */
    public static CoreNode insertTransitionNodeIntoSchedule(CoreNode parent, CoreNode valueNode, CJTimeContent tc)
    {
        // makeUniqueRefName lets several transitions share the "transition" base name under one
        // parent.
        CoreTimeNode tNode = (CoreTimeNode) parent.createChild(TRANSITION_TYPE, parent.makeUniqueRefName("transition"));
        tNode.setValue(tc);
        // A transition without a DEFINITION is written as value null by outputJavaScriptDetail.
        if (valueNode != null)
            tNode.setCoreNodeAttribute(DEFINITION, valueNode);
        return tNode;
    }

    /**
     * For the dated kinds: two dated schedules might conflict when their date ranges overlap; an
     * open or unreadable end counts as overlapping.
     */
    protected boolean datedScheduleMightConflict(CoreScheduleNode testNode)
    {
        // When either schedule is not dated, there is no date range to compare, so a conflict is
        // assumed.
        if (!(this instanceof DatedSchedule) || !(testNode instanceof DatedSchedule))
            return true;
        try
        {
            DatedSchedule me = (DatedSchedule) this;
            DatedSchedule other = (DatedSchedule) testNode;
            CJDateContent myStart = me.getStartDate();
            CJDateContent myEnd = me.getEndDate();
            CJDateContent otherStart = other.getStartDate();
            CJDateContent otherEnd = other.getEndDate();
            // Only an end before the other's start separates the two. A null start or end leaves
            // that side open, which counts as overlap.
            if (myEnd != null && otherStart != null && myEnd.isBefore(otherStart))
                return false;
            if (otherEnd != null && myStart != null && otherEnd.isBefore(myStart))
                return false;
            return true;
        }
        catch (CJDataValueException e)
        {
            // An unreadable date is treated as overlapping.
            return true;
        }
    }

    /** Writes this schedule as a JavaScript object. */
    public void outputJavaScript(PrintWriter out)
    {
        // Loads the kind's children before the kinds write their fields.
        loadScheduleData();
        out.println("{");
        out.println("  type:'" + NodeType.toString(getNodeType()) + "', ");
        out.println("  path:'" + getFullPath() + "', ");
        outputJavaScriptDetail(out);
        out.println("}");
    }

    /** Writes the priority and the transitions; the kinds write their own fields first. */
    public void outputJavaScriptDetail(PrintWriter out)
    {
        out.println("  priority:" + getIntAttribute(PRIORITY, 0) + ", ");
        out.print("  transitions:[");
        for (Iterator it = getTransitionNodes().iterator(); it.hasNext();)
        {
            CoreTimeNode tNode = (CoreTimeNode) it.next();
            // A transition without a value, or whose value node is not found, prints null.
            String value = "null";
            try
            {
                if (tNode.hasAttribute(DEFINITION))
                    value = "'" + tNode.getCoreNodeAttribute(DEFINITION).getReferenceName() + "'";
            }
            catch (CoreNotFoundException e)
            {
                // an unknown value reads as null
            }
            out.print("{time:'" + tNode.getValueString() + "', value:" + value + "}");
            // The comma goes only between entries, so the array has no trailing comma.
            if (it.hasNext())
                out.print(", ");
        }
        out.println("]");
    }

    /** One display band per transition, from its time to the next transition's time. */
    public List getBands() throws CoreNotFoundException, CJException
    {
        List results = new ArrayList();
        List nodes = getTransitionNodes();
        for (int i = 0; i < nodes.size(); i++)
        {
            CoreTimeNode tNode = (CoreTimeNode) nodes.get(i);
            // The last band has a null end; the others end at the next transition's time.
            CJTimeContent end = (i + 1 < nodes.size()) ? ((CoreTimeNode) nodes.get(i + 1)).getValue() : null;
            results.add(new ScheduleDisplayBand(tNode.getTransitionType(), tNode.getValue(), end));
        }
        return results;
    }

    private static List sortTransitions(List nodes)
    {
        // Sorts a copy, so the child list passed in keeps its own order.
        List sorted = new ArrayList(nodes);
        Collections.sort(sorted, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                // Compares minutes since midnight: 8:30 is 510, and 9:00 is 540, which comes after
                // it.
                return minutesOf((CoreTimeNode) o1) - minutesOf((CoreTimeNode) o2);
            }
        });
        return sorted;
    }

    private static int minutesOf(CoreTimeNode node)
    {
        try
        {
            CJTimeContent tc = node.getValue();
            return tc.hour * 60 + tc.minute;
        }
        catch (CJDataValueException e)
        {
            // An unreadable time sorts after every readable one.
            return Integer.MAX_VALUE;
        }
    }
}
