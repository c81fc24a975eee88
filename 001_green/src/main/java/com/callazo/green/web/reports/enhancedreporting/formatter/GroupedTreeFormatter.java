package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.ReportTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The grouped tree format: the items grouped by the tree location they sit at, each group under a
 * heading with that location's path (display names below the tree, joined by " / ").
 */
public class GroupedTreeFormatter extends ReportFormatter
{
    public ReportTable format(ReportLayoutDefinition layout, Document results, Document metaInfo) throws CJException
    {
        List columns = columns(layout);
        ReportTable table = new ReportTable(title(layout), headers(columns));
        // Insertion order keeps groups in the order their first item appeared, and items keep
        // engine order within a group. Items with no found location share one group whose heading
        // label is empty.
        Map<String, List<Element>> groups = new LinkedHashMap<String, List<Element>>();
        for (Element item : items(results))
        {
            String path = path(location(metaInfo, item));
            if (!groups.containsKey(path))
                groups.put(path, new ArrayList<Element>());
            groups.get(path).add(item);
        }
        for (Map.Entry<String, List<Element>> group : groups.entrySet())
        {
            table.addHeading(0, group.getKey());
            for (Element item : group.getValue())
                table.addRow(1, cells(item, columns));
        }
        return table;
    }

    /**
     * Walks up from the location, putting each parent's label in front, and stops at a tree or
     * meta-info element or at the top. For example, site > building > floor under a tree gives
     * "site / building / floor".
     */
    private static String path(Element location)
    {
        String path = "";
        for (Element loc = location; loc != null && !loc.getName().equals("tree") && !loc.getName().equals("meta-info"); loc = loc.getParentElement())
            path = path.length() == 0 ? label(loc) : label(loc) + " / " + path;
        return path;
    }
}
