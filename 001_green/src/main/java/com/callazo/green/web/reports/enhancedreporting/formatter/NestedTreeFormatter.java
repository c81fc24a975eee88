package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.ReportTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The nested tree format: the tree's locations as headings, each indented one level below its
 * parent, with the items at a location listed under it one level deeper. Locations with no items
 * at or below them are left out.
 */
public class NestedTreeFormatter extends ReportFormatter
{
    public ReportTable format(ReportLayoutDefinition layout, Document results, Document metaInfo) throws CJException
    {
        List columns = columns(layout);
        ReportTable table = new ReportTable(title(layout), headers(columns));
        // Keyed by the element objects location returns, which are nodes of metaInfo itself;
        // addLevel looks them up by the same nodes.
        Map<Element, List<Element>> itemsAt = new HashMap<Element, List<Element>>();
        // Items whose location is not found are listed first at level 0, before any tree.
        List<Element> unplaced = new ArrayList<Element>();
        for (Element item : items(results))
        {
            Element loc = location(metaInfo, item);
            if (loc == null)
            {
                unplaced.add(item);
                continue;
            }
            if (!itemsAt.containsKey(loc))
                itemsAt.put(loc, new ArrayList<Element>());
            itemsAt.get(loc).add(item);
        }
        for (Element item : unplaced)
            table.addRow(0, cells(item, columns));
        if (metaInfo != null)
            for (Iterator trees = metaInfo.getRootElement().getChildren("tree").iterator(); trees.hasNext();)
                addLevel(table, (Element) trees.next(), -1, itemsAt, columns);
        return table;
    }

    /** @return whether the location or one below it holds items */
    private static boolean addLevel(ReportTable table, Element location, int level, Map<Element, List<Element>> itemsAt, List columns) throws CJException
    {
        // A location with no items at or below it adds neither a heading nor rows.
        if (!holdsItems(location, itemsAt))
            return false;
        if (level >= 0)
            table.addHeading(level, label(location));
        // A location's own items come before its child locations, one level below its heading.
        List<Element> items = itemsAt.get(location);
        if (items != null)
            for (Element item : items)
                table.addRow(level + 1, cells(item, columns));
        // Child locations are visited in document order.
        for (Iterator it = location.getChildren().iterator(); it.hasNext();)
            addLevel(table, (Element) it.next(), level + 1, itemsAt, columns);
        return true;
    }

    /**
     * addLevel calls this for every location it visits, so each subtree is searched again once per
     * ancestor.
     */
    private static boolean holdsItems(Element location, Map<Element, List<Element>> itemsAt)
    {
        if (itemsAt.containsKey(location))
            return true;
        for (Iterator it = location.getChildren().iterator(); it.hasNext();)
            if (holdsItems((Element) it.next(), itemsAt))
                return true;
        return false;
    }
}
