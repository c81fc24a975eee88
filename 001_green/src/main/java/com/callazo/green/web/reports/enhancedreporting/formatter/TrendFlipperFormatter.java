package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.ReportTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The trend flipper format: the engine gives each trend its list of samples; this flips them so
 * that the sample times are the rows and the trends the columns, each cell the trend's value at
 * that time (empty where the trend has no sample then).
 */
public class TrendFlipperFormatter extends ReportFormatter
{
    public ReportTable format(ReportLayoutDefinition layout, Document results, Document metaInfo) throws CJException
    {
        List<Element> trends = items(results);
        List<String> headers = new ArrayList<String>();
        headers.add("Time");
        // The TreeMap sorts rows by the time text, not by time value. For example, "10:00" sorts
        // before "9:00".
        Map<String, String[]> rows = new TreeMap<String, String[]>();
        for (int t = 0; t < trends.size(); t++)
        {
            Element trend = trends.get(t);
            headers.add(trendName(trend));
            // Samples are found at any depth under the trend, not only as direct children.
            for (Iterator it = trend.getDescendants(new org.jdom.filter.ElementFilter("sample")); it.hasNext();)
            {
                Element sample = (Element) it.next();
                String time = named(sample, "time");
                // Samples with no time child are skipped.
                if (time == null)
                    continue;
                if (!rows.containsKey(time))
                    rows.put(time, new String[trends.size()]);
                // A later sample with the same time replaces the earlier value for that trend.
                rows.get(time)[t] = named(sample, "value");
            }
        }
        ReportTable table = new ReportTable(title(layout), headers);
        for (Map.Entry<String, String[]> row : rows.entrySet())
        {
            List<String> cells = new ArrayList<String>();
            cells.add(row.getKey());
            for (String value : row.getValue())
                cells.add(value == null ? "" : value);
            table.addRow(0, cells);
        }
        return table;
    }

    private static String trendName(Element trend)
    {
        String name = named(trend, "display-name");
        // Uses the display-name child, else the rel-path attribute, else the element name.
        return name != null ? name : trend.getAttributeValue("rel-path", trend.getName());
    }

    /** The text of the child element of that name attribute, or null. */
    private static String named(Element parent, String name)
    {
        // Looks only at direct children, and the first match wins.
        for (Iterator it = parent.getChildren().iterator(); it.hasNext();)
        {
            Element child = (Element) it.next();
            if (name.equals(child.getAttributeValue("name")))
                return child.getTextTrim();
        }
        return null;
    }
}
