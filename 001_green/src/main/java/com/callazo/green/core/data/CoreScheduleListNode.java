/*
 * Keeps a schedule as an explicit list of dates, each stored as a child node of type 410 and
 * cached in sorted order by loadScheduleData on first use. appliesToDate matches a calendar
 * against any listed date. checkExpired prunes dates before a cutoff and reports how much was
 * removed, and mightConflict compares the list against another schedule's dates. setDates replaces
 * every child, while getDates hands out the cached list itself, so changes made through it alter
 * the cache.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.LanguageManager;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class CoreScheduleListNode extends CoreScheduleNode
{

    /**
     * This is null until loadScheduleData runs. Afterwards it mirrors the date children, and
     * setDates and checkExpired update it alongside the nodes they create or delete.
     */
    private List dateNodes = null;


    public CoreScheduleListNode(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    public void loadScheduleData()
    {
        if(dateNodes==null)
            dateNodes = CoreNode.sort(getChildrenByType((short) 410));
    }

    /**
     * Returns 0 when nothing was removed, when the list is empty or when a date could not be read.
     * It returns 1 when some dates were removed and others remain, and 2 when every date was
     * removed. For example, three dates with two before the cutoff give 1.
     */
    public int checkExpired(Calendar expirationDate) {

        int expiredChildCount = 0;

        try
        {
            loadScheduleData();
            Iterator iter = dateNodes.iterator();

            while (iter.hasNext())
            {
                CoreDateNode date = (CoreDateNode) iter.next();
                if (date.getValue().isBefore(expirationDate))
                {
                    // Each removal is logged against the grandparent node, naming this schedule
                    // and the removed date.
                    AuditLog.logComment(null, getParent().getParent(), "Auto deleted schedule \"" + getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale()) + " for " + date.getValueString() + "\"", "");
                    date.delete();
                    expiredChildCount++;
                    // Removing through the iterator keeps the cached list in step with the deleted
                    // node while the loop is still running.
                    iter.remove();
                }
            }
                
            if(expiredChildCount == 0)
                return 0;
            else if(!dateNodes.isEmpty())
                return 1;
            else
                return 2;
        }
        catch (CJException e)
        {
            // A failure partway through returns 0, even though dates earlier in the list may
            // already have been deleted.
            return 0;
        }

    }

    /**
     * Sets the dates when this schedule is active.  All previously added dates
     * will be deleted.
     *
     * @param newDates the new dates when this schedule will be active.
     *
     * @throws CoreDatabaseException if there is a problem with the database
     */
    public void setDates(CJDateContent[] newDates)
            throws CoreDatabaseException
    {
        loadScheduleData();

        if((dateNodes!=null) && (dateNodes.size()>0))
            for(int i=0; i<dateNodes.size(); i++)
                ((CoreNode)dateNodes.get(i)).delete();

        // loadScheduleData has just filled dateNodes, so the list exists here. Clearing it drops
        // the deleted nodes before the new ones are added.
        dateNodes.clear();
        
        for (int i = 0; i < newDates.length; i++) {
            // Children are named by position, as date0, date1 and so on. An empty array leaves the
            // schedule with no dates.
            CoreDateNode n = (CoreDateNode)createChild((short) 410, "date" + Integer.toString(i));
            n.setValue(newDates[i]);
            dateNodes.add(n);
        }

    }

    /**
     * Gets the dates when this schedule is active.
     *
     * @return a list of the date nodes when this schedule is active
     */
    public List getDates() {
        loadScheduleData();
        return dateNodes;
    }
                               
    /**
     * This method does not load the cache, so it returns null before dateNodes is loaded as well
     * as for a negative or out-of-range index.
     */
    public CoreDateNode getNextDate(int i)
    {
         if(i>-1)
            if(dateNodes!=null)
                if(i < dateNodes.size())
                    return (CoreDateNode) dateNodes.get(i);

         return null;
    }

    /**
     * The first matching date ends the search. An empty list yields false, and so does an
     * unreadable date reached before any match.
     */
    public boolean appliesToDate(Calendar cal) {
        try
        {
            loadScheduleData();
            Iterator iter = dateNodes.iterator();

             while(iter.hasNext())
             {
                CoreDateNode date = (CoreDateNode) iter.next();
                if(date.getValue().matchesCalendar(cal))
                    return true;
             }
        }
        catch (CJDataValueException e)
        {
            // an invalid date means the schedule does not apply
        }
        return false;
    }

    /**
     * The test counts a conflict when either date reports hasANYField, and otherwise only when the
     * two dates match. An empty list never conflicts.
     */
    private boolean testOneConflict(CJDateContent testContent)
            throws CJDataValueException
    {
        for ( int i=0; i<dateNodes.size(); i++) {
            CoreDateNode date = (CoreDateNode) dateNodes.get(i);
            CJDateContent thisContent = date.getValue();
            if (thisContent.hasANYField() || testContent.hasANYField() || thisContent.matchesDateContent(testContent))
                return true;
        }
        return false;
    }

    public boolean mightConflict(CoreScheduleNode testNode) {
        try {
            loadScheduleData();
            // Single-date and list schedules are compared here date by date. Dated schedules are
            // asked to test this node instead, and any other type is treated as a possible
            // conflict.
            if (testNode instanceof CoreScheduleDateNode) {
                CJDateContent testContent = ((CoreScheduleDateNode)testNode).getDate();
                return testOneConflict(testContent);
            }
            else if (testNode instanceof CoreScheduleListNode) {
                List dates = ((CoreScheduleListNode)testNode).getDates();
                for (int i=0; i<dates.size(); i++) {
                    CoreDateNode date = (CoreDateNode) dates.get(i);
                    if (testOneConflict(date.getValue()))
                        return true;
                }
                return false;
            }
            else if (testNode instanceof DatedSchedule) {
                // invert the test and return that
                return testNode.mightConflict(this);
            }
            // if we don't understand the testNode, assume it might conflict
            return true;
        }
        catch (CJDataValueException ex) {
            // if we have an invalid date, assume it will conflict
            return true;
        }
    }

    /**
     * Uses dateNodes directly, so the cache must already be loaded. Each date is quoted, and
     * commas separate them.
     */
    protected void recordAuditTypeInfo(AuditLog auditLog) { 
        StringBuffer buf = new StringBuffer();
        buf.append("   Type \"Date List\", dates: ");
        for (Iterator iter = dateNodes.iterator(); iter.hasNext();) {
            CoreDateNode date = (CoreDateNode) iter.next();
            buf.append('"');
            buf.append(date.getValueString());
            buf.append('"');
            if (iter.hasNext())
                buf.append(", ");
        }
        auditLog.addDetail(buf.toString());
    }

    /**
     * Writes a dates array of quoted values, using INVALID for any date that cannot be read,
     * followed by the base class fields.
     */
    public void outputJavaScriptDetail(PrintWriter out)
    {
        out.println("  dates: [");
        Iterator iter = dateNodes.iterator();

        while(iter.hasNext())
        {
            CoreDateNode date = (CoreDateNode) iter.next();
           String valueStr;
            try
            {
                valueStr = date.getValue().toString();

            }
            catch (CJDataValueException e)
            {
                valueStr="INVALID";
            }

            out.print("    '"+ valueStr+"' ");
            if(iter.hasNext())
              out.println(",");
            else
              out.println();
        }
        out.println("  ],");
        super.outputJavaScriptDetail(out);
    }
    /**
     * Joins the dates with commas, each formatted with the session's locale, date format and time
     * format. An unreadable date is logged, and its text is omitted.
     */
    public String describeType()
    {
        StringBuffer result = new StringBuffer(10);

        DateFormatter formatter = new DateFormatter(getSession().getOperator().getUserLocale(),getSession().getUserSession().getDateFormat(),getSession().getUserSession().getTimeFormat());
        List dates = getDates();

        for (int i = 0; i < dates.size(); i++)
        {
            CoreDateNode dn = (CoreDateNode) dates.get(i);

            try
            {
                if(result.length()>0) result.append(", ");
                result.append(formatter.toDisplayString(dn.getValue()));
            } catch (CJDataValueException e)
            {
               CJProduct.logFault("Invalid value in date content", e);
            }
        }

        return result.toString();

    }
}
