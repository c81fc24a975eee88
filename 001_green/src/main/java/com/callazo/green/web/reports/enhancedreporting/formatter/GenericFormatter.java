package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.ReportTable;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The flat tree format: one row an item, in the order the engine found them.
 */
public class GenericFormatter extends ReportFormatter
{
    /**
     * Every item becomes a level-0 row with no headings. The meta info is not read, so null is
     * fine.
     */
    public ReportTable format(ReportLayoutDefinition layout, Document results, Document metaInfo) throws CJException
    {
        List columns = columns(layout);
        ReportTable table = new ReportTable(title(layout), headers(columns));
        for (Element item : items(results))
            table.addRow(0, cells(item, columns));
        return table;
    }
}
