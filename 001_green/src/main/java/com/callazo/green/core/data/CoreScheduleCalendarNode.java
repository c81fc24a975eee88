/*
 * Schedule node whose active days come from a separate calendar rather than from its own dates. A
 * child reference node named "calendar" is fetched lazily by loadScheduleData and cached in
 * calRefNode, and that node's TARGET attribute points at the calendar whose children of type 410
 * are the date nodes. appliesToDate walks those sorted dates and stops at the first match, while
 * setCalendar resolves a name or takes a node and stores it as the target. recordAuditTypeInfo and
 * outputJavaScriptDetail read calRefNode without calling loadScheduleData, so they expect it to
 * have run first.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Object model representation of a schedule of type CALENDAR.
 */
public class CoreScheduleCalendarNode extends CoreScheduleNode
{
    /**
     * Cached "calendar" child reference; null until loadScheduleData fills it.
     */
    CoreNode calRefNode;

    public CoreScheduleCalendarNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    @Override
    public void loadScheduleData()
    {
        // The child lookup happens once per object; later calls reuse the cached reference.
        if(calRefNode == null)
        {
            calRefNode = getExpectedChild("calendar");
        }
    }

    @Override
    public int checkExpired(java.util.Calendar expirationDate)
    {
        // Always returns 0, the value the continuous and date schedules return when not expired,
        // so a calendar schedule is never reported as expired here.
        return 0;
    }

    public List getDates() throws CoreNotFoundException
    {
        loadScheduleData();
        // A missing TARGET raises CoreNotFoundException, which is passed to the caller.
        CoreNode calNode = calRefNode.getCoreNodeAttribute(NodeAttribute.TARGET);
        return CoreNode.sort(calNode.getChildrenByType((short) 410));
    }

    /**
     * Returns the reference name of the calendar this schedule's calendar reference node targets.
     *
     * @return refname of the calendar, null when the reference targets none.
     */
    public String getCalendar()
    {
        loadScheduleData();
        try
        {
            return calRefNode.getCoreNodeAttribute(NodeAttribute.TARGET).getReferenceName();
        }
        catch(CoreNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * Sets the calendar being referred to by this schedule.
     *
     * @param refName identifies the calendar the schedule should reference.
     * @throws com.callazo.green.common.CJDataValueException if the supplied refName corresponds to no known calendar.
     */
    public void setCalendar(String refName) throws CJDataValueException
    {
        try
        {
            // The name is appended as a path segment under the calendars tree; a path that does
            // not resolve raises CoreExpressionException, which is rethrown as
            // CJDataValueException.
            setCalendar(this.evalToNode("/trees/config/calendars/" + refName));
        }
        catch(CoreExpressionException ex)
        {
            throw new CJDataValueException("Cannot set schedule calendar, no such calendar named \"" + refName + "\"");
        }
    }

    public void setCalendar(CoreNode cal)
    {
        this.loadScheduleData();
        calRefNode.setCoreNodeAttribute(NodeAttribute.TARGET, cal);
    }

    public boolean appliesToDate(Calendar cal)
    {
        try
        {
            for(Iterator e = getDates().iterator(); e.hasNext();)
            {
                CoreDateNode n = (CoreDateNode) e.next();
                try
                {
                    // A date whose value cannot be read ends the whole search with false instead
                    // of skipping to the next date.
                    if(n.getValue().matchesCalendar(cal))
                        return true;
                }
                catch(CJDataValueException cve)
                {
                    return false;
                }
            }
        }
        catch(CoreNotFoundException ex)
        {
            // No calendar target means the schedule applies to no date.
            return false;
        }
        return false;
    }

    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        try
        {
            auditLog.addDetail("   Calendar: " + calRefNode.getCoreNodeAttribute(NodeAttribute.TARGET).getDisplayName());
        }
        catch(CoreNotFoundException ex)
        {
            auditLog.addDetail("   Calendar: <unknown>");
        }
    }

    public void outputJavaScriptDetail(PrintWriter out)
    {
        try
        {
            // The reference name is escaped with CJIO.js before it goes into the single-quoted
            // literal; when the target is missing, an empty name is written and the exception text
            // follows as a JavaScript comment.
            out.println("  calendar:'" + CJIO.js(calRefNode.getCoreNodeAttribute(NodeAttribute.TARGET).getReferenceName()) + "', ");
        }
        catch(CoreNotFoundException ex)
        {
            out.println("  calendar:'', // " + ex.toString());
        }
        super.outputJavaScriptDetail(out);
    }
}
