package com.callazo.green.core.process.executable;

import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.ccn.CcnColumn;
import com.callazo.green.core.ccn.CcnException;
import com.callazo.green.core.ccn.CcnRow;
import com.callazo.green.core.ccn.CcnTable;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shell builtin that walks carrier devices below the current node and either prints each device's
 * setpoint table or reports values outside their low/high limits.
 */
public class Ccnscan extends CoreBuiltinBase
{
    /**
     * Attempts per CCN read; with the 500 ms sleep, one failing read costs about 2.5 seconds
     * before it is given up.
     */
    private final static int MAX_RETRIES = 5;
    private final static int RETRY_SLEEP_TIME = 500;   // 1/2 second
    static public final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "CCN table scanning utility.  Either checks the values of the setpoint table or " +
                "checks that all values are inside their allowed range.  Note that this output is also written to " +
                "the log file.";

        info.usage = "ccnscan [setpoints | rangecheck]";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Counts retries across a whole range check; reset at the start of each run and printed at the
     * end.
     */
    private int totalRetries = 0;

    @Override
    public int builtinMain()
    {
        // An unknown or missing argument runs neither check and still returns 0.
        if (nextStringArgIs("setpoints"))
        {
            return doCheckSetpoints();
        }
        else if (nextStringArgIs("rangecheck"))
        {
            return doRangeCheck();
        }
        else
        {
            return CoreProcess.EXEC_OK;
        }
    }

    /**
     * Prints the first "tabletype_5" table of each device, retrying only on CCN errors.
     */
    private int doCheckSetpoints()
    {
        println("Beginning sepoint check at " + new Date().toString());

        CoreNode currNode = getCurrentNode();
        List<CoreNode> devices = findCarrierDevices(currNode);
        for (CoreNode device : devices)
        {
            int errorCount = 0;
            // A missing table breaks out at once, while CCN errors loop until errorCount reaches
            // MAX_RETRIES, so the message below is printed only when every attempt failed.
            while (errorCount < MAX_RETRIES)
            {
                try
                {
                    CoreNode realNode = getFirstCCNTable(device, "tabletype_5");
                    printTable(realNode, device.getDisplayName());
                }
                catch (CoreNotFoundException e)
                {
                    println("********************* Skipping " + device.getDisplayName() + " CoreNotFound error");
                    break;
                }
                catch (CcnException e)
                {
                    errorCount++;

                    // Sleep for a bit
                    try
                    {
                        Thread.sleep(RETRY_SLEEP_TIME);
                    }
                    catch (InterruptedException e1)
                    {
                        // An interrupt only cuts this sleep short; the retry goes on and the
                        // interrupt flag is not restored.
                        ;
                    }
                    continue;
                }

                // If we got here, then we got the table, so we can skip the rest of this loop
                break;
            }
            if (errorCount >= MAX_RETRIES)
            {
                println("********************* " + MAX_RETRIES + " CCN comm errors reading " + device.getDisplayName() + " -- skipping");
            }
        }

        println("Ending sepoint check at " + new Date().toString());

        return 0;
    }


    /**
     * Checks every table of every device against its limits; the alarm table of a device is
     * printed only when at least one of its tables failed.
     */
    private int doRangeCheck()
    {
        totalRetries = 0;
        boolean deviceIsOK;
        CoreNode currNode = getCurrentNode();
        List<CoreNode> devices = findCarrierDevices(currNode);

        println("Beginning range check at " + new Date().toString());

        for (CoreNode device : devices)
        {
            deviceIsOK = true;
            List<CoreNode> tables = findCCNTables(device);
            // Try to sort tables in ascending order based
            // on long table names
            sortCCNTables(tables);
            println("Checking device:" + device.getDisplayName());
            for (CoreNode table : tables)
            {
                // Non-short-circuit &= so every table is still checked and printed after the first
                // failure.
                deviceIsOK &= checkTableRanges(table);
            }
            // if device has an alarm, print the alarm table
            if (!deviceIsOK)
            {
                printAlarmTable(device);
            }
        }
        println("Total number of communications retries:" + totalRetries);
        println("Ending range check at " + new Date().toString());
        return 0;
    }

    /**
     * Returns the first table of the given table type below the
     * driver of a carrier device.
     */
    private CoreNode getFirstCCNTable(CoreNode crDevice, String tableTypeName) throws CoreNotFoundException
    {
        CoreNode driverNode = crDevice.findMyDriver();
        return driverNode.getChild(tableTypeName).getChildren().get(0);
    }

    /**
     * Orders tables by long name with number-aware comparison, so "T2" sorts before "T10".
     */
    private static class tableNameComparator implements Comparator
    {
        private static StringWithNumbersComparator comparator = new StringWithNumbersComparator(Locale.ENGLISH);

        public int compare(Object o1, Object o2)
        {
            CoreNode node1 = (CoreNode) o1;
            CoreNode node2 = (CoreNode) o2;

            String string1 = getLongTableName(node1);
            String string2 = getLongTableName(node2);

            return comparator.compare(string1, string2);
        }
    }

    private void sortCCNTables(List<CoreNode> tableList)
    {
        Comparator comparator = new tableNameComparator();
        Collections. sort(tableList, comparator);
    }

    /**
     *  Return a List<CoreNode> containing all CCN tables
     *  below a given startNode
     */
    private List<CoreNode> findCCNTables(CoreNode startNode)
    {
        ArrayList<CoreNode> result = new ArrayList<CoreNode>();

        if (startNode.getNodeType() == 602) // DriverNode
        {
            // jump to the driver
            try
            {
                CoreNode driverNode = startNode.findMyDriver();
                result.addAll(findCCNTables(driverNode));
            }
            catch (CoreNotFoundException e)
            {
                println("Can't find driver for " + startNode.getDisplayPath());
            }
        }
        else if (startNode.getNodeType() == 604) // Table
        {
            // It is a table
            result.add(startNode);
        }
        else
        {
            // examine it's children, recursively
            List<CoreNode> children = startNode.getChildren();
            for (CoreNode child : children)
            {
                List<CoreNode> nextTable = findCCNTables(child);
                result.addAll(nextTable);
            }
        }
        return result;
    }

    /**
     * Return a List<CoreNode> containing the child (or irep target)
     * of all CCN carrier devices below a given startNode
     */
    private List<CoreNode> findCarrierDevices(CoreNode startNode)
    {
        ArrayList<CoreNode> result = new ArrayList<CoreNode>();

        if (startNode.getNodeType() == 207) // control device
        {
            // jump to the driver
            try
            {
                CoreNode carrierDev = startNode.findMyControlDevice();
                if (carrierDev.getNodeType() == 602) // It is a driver => Carrier Device
                    result.add(carrierDev);
            }
            catch (CoreNotFoundException e)
            {
            }
        }
        else if (startNode.isInEquipment())
        {
            // Examine the equipment
            try
            {
                result.add(startNode.findMyEquipment());
            }
            catch (CoreNotFoundException e)
            {
            }
        }
        else
        {
            // examine it's children, recursively
            List<CoreNode> children = startNode.getSortedChildren();
            for (CoreNode child : children)
            {
                List<CoreNode> nextDevices = findCarrierDevices(child);
                result.addAll(nextDevices);
            }
        }
        return result;
    }

    /**
     * Prints all rows in a CCN table, if it is not an Alarm table
     *
     * @param tableNode the table to print
     * @param name the heading printed before the rows
     * @throws CcnException on a communication error
     */
    private void printTable(CoreNode tableNode, String name) throws CcnException
    {
        CcnTable table = CcnTable.getTable(tableNode);
        if (!table.isAlarmTable())
        {
            println(name);
            List<CcnRow> rows = table.getRows();
            for (CcnRow row : rows)
            {
                String description = row.get(CcnColumn.DESCRIPTION);
                String value = row.get(CcnColumn.VALUE);
                println("    " + description + " = " + value);
            }
        }
    }

    /**
     * insert a timed delay in mSec
     *
     * @param mSec delay in milliseconds
     */
    private void sleep(int mSec)
    {
        try
        {
            Thread.sleep(mSec);
        }
        catch (InterruptedException e)
        {
            ;
        }
    }

    /**
     * Return a table column value, retrying several times if needed
     */
    private String getTableColumn(CcnRow row, CcnColumn column)
    {
        String result = null;
        int retries = MAX_RETRIES;

        // The labelled break leaves both loops on the first successful read.
        try_again:
        {
            while (retries-- > 0)
            {
                try
                {
                    result = row.get(column);
                    break try_again;
                }
                catch (CcnException e)
                {
                    sleep(RETRY_SLEEP_TIME);
                    totalRetries++;
                }
            }

        }
        return result;
    }

    /**
     * Return a table row's lowLimit value, retrying several times if needed
     */
    private String getLowLimit(CcnRow row)
    {
        String result = null;
        int retries = MAX_RETRIES;

        try_again:
        {
            while (retries-- > 0)
            {
                try
                {
                    result = row.getLowLimit();
                    break try_again;
                }
                catch (CcnException e)
                {
                    sleep(RETRY_SLEEP_TIME);
                    totalRetries++;
                }
            }

        }
        return result;
    }

    /**
     * Return a table row's highLimit value, retrying several times if needed
     */
    private String getHighLimit(CcnRow row)
    {
        String result = null;
        int retries = MAX_RETRIES;

        try_again:
        {
            while (retries-- > 0)
            {
                try
                {
                    result = row.getHighLimit();
                    break try_again;
                }
                catch (CcnException e)
                {
                    sleep(RETRY_SLEEP_TIME);
                    totalRetries++;
                }
            }

        }
        return result;
    }

    /**
     * Print all alarms for a carrier device
     *
     * @param deviceNode the carrier device
     */
    private void printAlarmTable(CoreNode deviceNode)
    {
        CoreNode tableNode = null;
        CcnTable table = null;
        int retries = MAX_RETRIES;

        try
        {
            tableNode = deviceNode.getChild("tabletype_7").getChildren().get(0);
        }
        catch (CoreNotFoundException e)
        {
            println("No alarm table found");
            return;
        }
        println("Alarms:");

        try_again:
        {
            while (retries-- > 0)
            {
                try
                {
                    table = CcnTable.getTable(tableNode);
                    break try_again;
                }
                catch (CcnException e)
                {
                    sleep(RETRY_SLEEP_TIME);
                    totalRetries++;
                }
            }

        }
        // Stays null when every getTable attempt failed; then only the "Alarms:" heading is
        // printed.
        if (table != null)
        {
            List<CcnRow> rows = table.getRows();
            for (CcnRow row : rows)
            {
                println("    " + getConcatenatedColumns(row,
                        CcnColumn.DEVICE_NAME,
                        CcnColumn.BUS,
                        CcnColumn.ELEMENT,
                        CcnColumn.TYPE,
                        CcnColumn.LEVEL,
                        CcnColumn.TIME,
                        CcnColumn.DATE,
                        CcnColumn.CUSTOM_TEXT,
                        CcnColumn.INDEXED_TEXT,
                        CcnColumn.ALARM_VALUE,
                        CcnColumn.ALARM_LIMIT,
                        CcnColumn.ALARM_VARIABLE));
            }
        }
    }

    /**
     * Return a single String comprised of the concatenation
     * of one or more CCN columns from a row
     * with spaces added between each colummn's text
     * eg, name, type, value, status, subsystem
     *
     * @param row the row to read
     * @param columns the columns to concatenate
     * @return the trimmed column texts, each followed by a space
     */
    private String getConcatenatedColumns(CcnRow row, CcnColumn... columns)
    {
        StringBuilder text = new StringBuilder();
        String result;

        for (CcnColumn column : columns)
        {
            result = getTableColumn(row, column);
            if (result != null)
            {
                text.append(result.trim());
                text.append(" ");
            }
        }
        return text.toString();
    }

    /**
     * Walks backwards through the tree, prepending the display name
     * at each step until a node of type 603 is reached
     *
     * @param tableNode the table
     * @return table's long name, made of display names separated by "/"
     */
    private static String getLongTableName(CoreNode tableNode)
    {
        StringBuilder text = new StringBuilder();

        text.append(tableNode.getDisplayName());
        tableNode = tableNode.getParent();

        while (tableNode.getNodeType() != 603) // while not a devicenode...
        {
            text.insert(0, "/");
            text.insert(0, tableNode.getDisplayName());
            tableNode = tableNode.getParent();
        }
        return text.toString();
    }

    /**
     * Returns false only when a row's limits are out of range or hold an "e"; an unreadable table
     * or unparsable values still count as OK.
     */
    private boolean checkTableRanges(CoreNode tableNode)
    {
        CcnRow row;
        String valueString;
        float value, high, low;
        String highString;
        String lowString;
        List<CcnRow> rows;

        CcnTable table = null;
        String reason = null;
        int retries = MAX_RETRIES;
        boolean isOK = true;

        // Status tables are treated as passing without being read.
        if (tableNode.getParent().getReferenceName().equals("tabletype_1"))
        {
            // Skip status tables
            println("Skipping status table - " + getLongTableName(tableNode));
            return true;
        }
        println(" --- " + getLongTableName(tableNode));

        try_again:
        {
            // The table == null test is redundant with the labelled break but keeps the loop from
            // running after a success.
            while ((retries-- > 0) && (table == null))
            {
                try
                {
                    table = CcnTable.getTable(tableNode);
                    break try_again;
                }
                catch (CcnException e)
                {
                    reason = e.getMessage();
                    sleep(RETRY_SLEEP_TIME);
                    totalRetries++;
                }
            }
        }
        if (table != null)
        {
            rows = table.getRows();
            for (CcnRow row1 : rows)
            {
                row = row1;
                valueString = getTableColumn(row, CcnColumn.VALUE);
                if (valueString != null)
                {
                    lowString = getLowLimit(row);
                    highString = getHighLimit(row);
                    if ((lowString != null) && (highString != null))
                    {
                        // now that all interesting columns are present, why not check for
                        // strange values like "e"...
                        if ((highString.indexOf("e") >= 0) || (lowString.indexOf("e") >= 0))
                        {
                            isOK = false;
                            println("****** STRANGE LIMITS - " + getTableColumn(row, CcnColumn.DESCRIPTION) + " = " + valueString + " (" + lowString + " - " + highString + ")");
                        }
                        else
                        {
                            try
                            {
                                value = Float.parseFloat(valueString);
                                high = Float.parseFloat(highString);
                                low = Float.parseFloat(lowString);

                                // Limits are inclusive: a value equal to low or high passes.
                                if ((value > high) || (value < low))
                                {
                                    isOK = false;
                                    println("****** OUTSIDE LIMITS - " + getTableColumn(row, CcnColumn.DESCRIPTION) + " = " + valueString + " (" + lowString + " - " + highString + ")");
                                }
                            }
                            catch (NumberFormatException e)
                            {
                                // Must not have been numeric values
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // reason holds the message of the last failed attempt.
            println("CCN Comm error reading table structure (retried " + MAX_RETRIES + " times): " + reason);
        }
        return isOK;
    }

    /**
     * Every line goes both to the command's output and to the process console.
     */
    private void println(String data)
    {
        stdout.println(data);
        System.out.println(data);
    }
}
