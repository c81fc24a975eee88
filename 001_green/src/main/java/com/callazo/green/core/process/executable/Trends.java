/*
 * Developer command that dispatches on its first argument to read trend records, delete stored
 * trend data by date, or print a per-equipment metadata summary. The getby and getall subcommands
 * resolve a node and ask TrendAdapter.getMyAdapter for that node's adapter. Each returned
 * CoreTrendRecord is printed through displayTrendRecords. The two delete subcommands run only when
 * the runmode property is DESIGN, and they hand a midnight cutoff Date to TrendRecordManager.
 * metadata reads every metadata row from the trend database, groups the rows by equipment with
 * groupMetadata and sortMetadata, and prints only equipment at or under the current node.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendRecordManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Trends extends CoreBuiltinBase
{
    private static final CJTrace trace = new CJTrace(Trends.class);
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_DEVELOPER;
        info.helpType = info.HELPTYPE_DEVELOPER;
        info.description = "General trend functions.";
        info.usage = "trends getbyinterval [<nodepath>] <minutes>\r\ntrends getbycount [<nodepath>] <count>\r\ntrends getbyrange [<nodepath>] mm/dd/yy hh:mm:ss mm/dd/yy hh:mm:ss\r\ntrends getall [<nodepath>]\r\ntrends disconnect\r\ntrends deletebefore [mm/dd/yy]\r\ntrends deleteafter [mm/dd/yy]\r\ntrends metadata";
    }
    public static final CoreProcInfo getProcInfo()
    {
        return (info);
    }

    public int builtinMain()
    {
        try
        {
            // A missing subcommand becomes the empty string and falls through to the usage message
            // at the end; lowercasing makes the matching case-insensitive.
            String runclass = this.nextStringArg("").toLowerCase();

            if (runclass.equals("getbyinterval"))
            {
                CoreNode node = this.nextNodeArg();
                // Minutes are multiplied in long arithmetic so the product cannot overflow, then
                // narrowed to int for getByInterval. Example: 60 minutes gives 3,600,000 ms, which
                // fits; 40,000 minutes gives 2,400,000,000 ms, which changes value in the int
                // cast.
                long lMillis = Integer.parseInt(this.nextStringArg("0")) * 60L * 1000L;
                int millis = (int)lMillis;
                // Rejects a zero or missing count of minutes, and any product that changed when
                // narrowed to int, before an adapter is fetched.
                if (millis == 0 || millis != lMillis)
                {
                    this.stdout.println("Enter time in minutes for how much data to retrieve.");
                    return (CoreProcess.EXEC_OK);
                }
                this.stdout.println("Get by interval.");
                TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                List list = ta.getByInterval(millis);
                displayTrendRecords(list);
                return (CoreProcess.EXEC_OK);
            }
            else if (runclass.equals("getbycount"))
            {
                CoreNode node = this.nextNodeArg();
                // A non-numeric count throws NumberFormatException, which the outer catch prints;
                // zero or a negative count only prints a prompt.
                int count = Integer.parseInt(this.nextStringArg("0"));
                if (count <= 0)
                {
                    this.stdout.println("Enter the number of records you want to retrieve.");
                    return (CoreProcess.EXEC_OK);
                }
                this.stdout.println("Get by count.");
                TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                List list = ta.getByCount(count);
                displayTrendRecords(list);
                return (CoreProcess.EXEC_OK);
            }
            else if (runclass.equals("getbyrange"))
            {
                CoreNode node = this.nextNodeArg();

                // Set the start date and time.
                DateFormat df = new SimpleDateFormat("MM/dd/yy");
                // Parses month/day/two-digit-year in the default time zone, which gives midnight
                // of that day; the time of day is added separately below.
                Date startDate = df.parse(this.nextStringArg(""));

                // Parse the time string separate adding seconds to totalSeconds.
                CJTimeContent tc = new CJTimeContent();
                tc.parse(this.nextStringArg("") + ":00");
                // With hour 13, minute 45 and second 30, totalSeconds is ((13*60)+45)*60+30 =
                // 49530, so 49,530,000 ms are added to the parsed midnight. A full day of seconds
                // times 1000 still fits in an int.
                int totalSeconds = ((tc.hour * 60) + tc.minute) * 60 + tc.second;
                startDate.setTime(startDate.getTime() + (totalSeconds * 1000)); // seconds, ms

                // Set the end date and time.
                Date endDate = df.parse(this.nextStringArg(""));
                tc.parse(this.nextStringArg("") + ":00");
                totalSeconds = ((tc.hour * 60) + tc.minute) * 60 + tc.second;
                endDate.setTime(endDate.getTime() + (totalSeconds * 1000)); // seconds, ms

                if (startDate == null || endDate == null)
                {
                    this.stdout.println("Enter the valid start and end dates for records you want to retrieve.");
                    return (CoreProcess.EXEC_OK);
                }
                this.stdout.println("Get by range: " + startDate + " to " + endDate);
                TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                // Both bounds are handed to the adapter as they are; the order of start and end is
                // not checked here.
                List list = ta.getByRange(startDate, endDate);
                displayTrendRecords(list);
                return (CoreProcess.EXEC_OK);
            }
            else if (runclass.equals("getall"))
            {
                CoreNode node = this.nextNodeArg();
                // getall fetches every record for the node's adapter with no limit and prints them
                // all.
                this.stdout.println("Get by All Records... This may take a while.");
                TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                List list = ta.getAll();
                displayTrendRecords(list);
                return (CoreProcess.EXEC_OK);
            }
            else if (runclass.equals("disconnect"))
            {
                this.stdout.println("NOT IMPLEMENTED! Needs to disconnect from current node for this session!");
                return (CoreProcess.EXEC_OK);
            }
            else if (runclass.equals("deletebefore"))
            {
                // Both delete subcommands require Core's runmode property to equal DESIGN exactly,
                // a case-sensitive comparison; in any other mode they print a notice and return
                // EXEC_OK.
                String strRunmode = Core.getProperty("runmode");

                // This command can only be run in DESIGN mode.
                if (!strRunmode.equals("DESIGN"))
                {
                    this.stdout.println("This command can only be run in DESIGN mode.");
                    return (CoreProcess.EXEC_OK);
                }

                DateFormat df = new SimpleDateFormat("MM/dd/yy");

                // Get the date argument.
                String strDate = this.nextStringArg("");

                Date date = null;

                // Parse the given string for a date.
                if (strDate.length() > 0)
                {
                    // A typed date is used as is, so its midnight becomes the cutoff and that
                    // day's own records are kept.
                    date = df.parse(strDate);
                }
                else
                {
                    // Does the user really want to delete data
                    // before the current date?
                    this.stdout.println("Do you want to delete all trends before the current date? (Y/N)");
                    // When getYesNo returns false, nothing is deleted and the command ends
                    // normally.
                    if (!this.getYesNo())
                    {
                        return (CoreProcess.EXEC_OK);
                    }

                    // The cutoff becomes today at 00:00:00 local time, so records from earlier
                    // days are removed and today's are kept.
                    date = this.getCurrentDate(false);
                }

                // Delete all records before the given date (less than that date).
                this.stdout.println("Deleting all trends before " + date + ".");
                this.stdout.println("This may take a while...");

                // Delete all records before the given date excluding that date.
                TrendRecordManager trendRecordManager = new TrendRecordManager();
                // Unlike deleteAfter below, this call is given no CoreDataSession by the command.
                trendRecordManager.deleteBefore(date);

                this.stdout.println("Deletion complete.");

                return (CoreProcess.EXEC_OK);
            }
            else if (runclass.equals("deleteafter"))
            {
                String strRunmode = Core.getProperty("runmode");

                // This command can only be run in DESIGN mode.
                if (!strRunmode.equals("DESIGN"))
                {
                    this.stdout.println("This command can only be run in DESIGN mode.");
                    return (CoreProcess.EXEC_OK);
                }

                DateFormat df = new SimpleDateFormat("MM/dd/yy");

                // Get the date argument.
                String strDate = this.nextStringArg("");

                Date date = null;

                // Parse the given string for a date.
                if (strDate.length() > 0)
                {
                    // Start at the day after the given date.
                    date = this.getNextDate(df.parse(strDate));
                }
                else
                {
                    // Ask for confirmation before deleting on or after the current date.
                    this.stdout.println("Do you want to delete all trends after the current date? (Y/N)");
                    if (!this.getYesNo())
                    {
                        return (CoreProcess.EXEC_OK);
                    }

                    // Takes the current time plus 24 hours, set back to the start
                    // of that day, i.e. tomorrow @ 12AM.
                    date = this.getCurrentDate(true);
                }

                // Delete all records on or after the given date.
                this.stdout.println("Deleting all trends on or after " + date + ".");
                this.stdout.println("This may take a while...");

                TrendRecordManager trendRecordManager = new TrendRecordManager();
                // The session exists only for this deletion and is closed in the finally block,
                // even when deleteAfter throws.
                CoreDataSession cds = null;
                try
                {
                    cds = CoreDataSession.open();
                    trendRecordManager.deleteAfter(cds, date);
                }
                finally
                {
                    if (cds != null)
                    {
                        cds.close();
                    }
                }

                this.stdout.println("Deletion complete.");

                return (CoreProcess.EXEC_OK);
            }

            // Show the metadata from the embedded metadata table.
            else if (runclass.equalsIgnoreCase("metadata"))
            {
                // The integer status from doShowMetadata is ignored; this branch always returns
                // EXEC_OK.
                this.doShowMetadata();
                return (CoreProcess.EXEC_OK);
            }

            // The command was not entered in the correct format.
            this.stdout.println("You must enter a trend command: getbycount, getbyinterval, getbyrange, deletebefore, deleteafter, or metadata");
            return (CoreProcess.EXEC_OK);
        }
        catch (Exception e)
        {
            this.stderr.println("Invoke failed. Error: " + e);
            return (CoreProcess.EXEC_OK);
        }
    }

    /**
     * Prints each record's toString on its own line; every element must be a CoreTrendRecord, or
     * the cast throws and the outer catch reports it.
     */
    private void displayTrendRecords(List list)
    {
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            CoreTrendRecord record = (CoreTrendRecord)iter.next();
            stdout.println(record.toString());
        }
    }

    /**
     * Returns today's midnight, or tomorrow's when fAfter is true, using CJIO's clock and the Date
     * setters, which work in the default time zone. Example: at 15:20 with fAfter true, 24 hours
     * are added and then the hours, minutes and seconds are zeroed, giving tomorrow at 00:00:00.
     */
    private Date getCurrentDate(boolean fAfter)
    {
        long msecs = CJIO.currentTimeMillis();

        if (fAfter == true)
        {
            // 24 * 3600 * 1000 = 86,400,000, which fits in an int, so this product does not
            // overflow before it is added to the long.
            msecs += 24 * 3600 * 1000;
        }

        Date date = new Date(msecs);
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);

        return (date);
    }

    private Date getNextDate(Date date)
    {
        // Adds a fixed 86,400,000 ms to the given instant; the result is used as the deleteafter
        // cutoff.
        return (new Date(date.getTime() + (24 * 3600 * 1000)));
    }

    /** Show the metadata from the embedded metadata table. */
    private int doShowMetadata()
    {
        CoreNode currentNode = this.getCurrentNode();

        // Allow to run command from Areas and Equipment
        short nodeType = currentNode.getNodeType();

        // The command is refused only when all four tests hold: the node is not the root, it is a
        // tree root, its type is not 9, and it is not in category 2105344.
        if (!(currentNode.isRootNode()) && TreeType.isTreeRoot(currentNode) && (nodeType != 9) && !NodeType.isInCategory(nodeType, 2105344))
        {
            this.stdout.println("This command can be used only at an area or an equipment");
            return (0);
        }

        TrendDB trendDB = CoreDatabaseServer.getTrendDB();

        Locale locale = currentNode.getSession().getUserSession().getOperator().getUserLocale();
        // Sample times are printed in the operator's locale with the short date and short time
        // styles; the cast relies on getDateTimeInstance returning a SimpleDateFormat.
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);

        List allMetadata;
        try
        {
            allMetadata = trendDB.getAllMetaData();
            // groupMetadata sorts allMetadata in place before grouping it, so each key in the map
            // comes out in ascending dbid order.
            Map metadataGroups = groupMetadata(allMetadata);

            this.stdout.println("Trend source               Num.Samples    First sample date  Last sample date");
            this.stdout.println("============               ===========    =================  ================");

            // Iterate through each equipments metadata list. allMetadata is still sorted.
            Iterator it = metadataGroups.keySet().iterator();
            while (it.hasNext())
            {
                Long dbidObj = (Long)it.next();
                List eqMetadata = (List)metadataGroups.get(dbidObj);

                CoreDataSession tempSession = null;
                try
                {
                    // Each equipment group gets its own session, opened for the command's user and
                    // closed in finally, so both nodes compared below come from one session.
                    tempSession = CoreDataSession.open(getUser());
                    CoreNode eqNode = tempSession.getNode(dbidObj.longValue());
                    // The current node is mapped into the temporary session so that the identity
                    // test and isAncestorOf compare nodes from the same session.
                    CoreNode tmpCurrNode = tempSession.getCorrespondingCoreNode(currentNode);

                    // If the node's equipment is under selected current node.
                    if (tmpCurrNode == eqNode || tmpCurrNode.isAncestorOf(eqNode))
                    {
                        this.stdout.println("Equipment: " + eqNode.getDisplayPath());

                        // Iterate through each parameter of the equipment.
                        Iterator eqIt = eqMetadata.iterator();
                        while (eqIt.hasNext())
                        {
                            MetaDataObject metaDataObject = (MetaDataObject)eqIt.next();
                            String trendLogName = null;

                            CoreNode trendLog = null;
                            try
                            {
                                // A row whose trend log cannot be resolved is skipped without
                                // printing anything for it.
                                trendLog = metaDataObject.getTrendLogObject(tempSession);
                            }
                            catch (CoreExpressionException e)
                            {
                                // Continue to the next iteration if the node can't be found.
                                continue;
                            }

                            // When the log object's reference name is trend_log, its parent's
                            // display name labels the row; otherwise the log's own display name
                            // does.
                            if (trendLog.getReferenceName().equalsIgnoreCase("trend_log"))
                            {
                                trendLogName = trendLog.getParent().getDisplayName();
                            }
                            else
                            {
                                trendLogName = trendLog.getDisplayName();
                            }

                            this.stdout.print(" ");
                            // The columns are the name at width 30, the count at 7 and each sample
                            // time at 15, with four spaces between them, lined up under the
                            // header.
                            this.stdout.print(CJIO.formatToLength(trendLogName, 30, true));

                            this.stdout.print(CJIO.formatToLength(String.valueOf(metaDataObject.getRecordCount()), 7, false));
                            this.stdout.print("    ");
                            this.stdout.print(CJIO.formatToLength(sdf.format(metaDataObject.getOldestSampleTime()), 15, true));
                            this.stdout.print("    ");
                            this.stdout.println(CJIO.formatToLength(sdf.format(metaDataObject.getNewestSampleTime()), 15, true));
                        }

                        this.stdout.println("");
                    }
                }
                catch (CoreDatabaseException e)
                {
                    this.stderr.println(e.getMessage());
                }
                finally
                {
                    if (tempSession != null)
                    {
                        tempSession.close();
                    }
                }
            }
        }
        catch (DatabaseException e)
        {
            this.stderr.println(e.getMessage());
            return (2);
        }
        return (0);
    }

    /**
     * Walks the sorted list once and starts a new group whenever the equipment dbid changes,
     * storing each finished group under its dbid in a LinkedHashMap, which keeps ascending order.
     * Example: dbids 5, 5, 7 produce {5: [first, second], 7: [third]}. The value 0 serves as the
     * marker for "no previous group", and each dbid is narrowed to int before it is compared.
     */
    private Map groupMetadata(List allMetadata)
    {
        // Sort the metadata by EquipmentDbid.
        this.sortMetadata(allMetadata);

        // Use a Map that has a Long of EquipmentDbid as the key
        // and a List<MetaDataObject> of equipments metadata as the value.
        Map metadataGroups = new LinkedHashMap();

        // Used only for grouping the metadata.
        List eqMetadata = new ArrayList();
        int prevEqDbid = 0;
        Iterator it = allMetadata.iterator();
        while (it.hasNext())
        {
            MetaDataObject metadata = (MetaDataObject)it.next();
            int currEqDbid = (int)metadata.getEquipmentDbid();

            // A new equipment starts a new group.
            if (prevEqDbid != currEqDbid)
            {
                // Skip the first iteration, which has no previous group.
                if (prevEqDbid != 0)
                {
                    // Add the previous prevEqDbid and its metadata to the map.
                    metadataGroups.put(new Long(prevEqDbid), eqMetadata);
                }

                // Create new list for current node metadata.
                eqMetadata = new ArrayList();
                prevEqDbid = currEqDbid;
            }
            eqMetadata.add(metadata);
        }

        // Ensure the last equipment metadata is added.
        if (prevEqDbid != 0)
        {
            metadataGroups.put(new Long(prevEqDbid), eqMetadata);
        }

        return (metadataGroups);
    }

    /**
     * Sorts the list in place by equipment dbid, narrowed to int, and returns the same list.
     * Collections.sort is stable, so rows with equal dbids keep the order they came in, which is
     * what returning 0 relies on.
     */
    private List sortMetadata(List metadata)
    {
        Comparator metadataCompartor = new Comparator()
        {
            public int compare(Object object1, Object object2)
            {
                int equipmentDbid1 = (int)((MetaDataObject)object1).getEquipmentDbid();
                int equipmentDbid2 = (int)((MetaDataObject)object2).getEquipmentDbid();

                if (equipmentDbid1 < equipmentDbid2)
                {
                    return (-1);
                }
                else if (equipmentDbid1 > equipmentDbid2)
                {
                    return (1);
                }
                else
                {
                    // Keeps the natural order of the database.
                    return 0;
                }
            }
        };

        // Sort the list using the metadataCompartor class.
        Collections.sort(metadata, metadataCompartor);

        return (metadata);
    }
}
