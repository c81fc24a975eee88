package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.ReportTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.xpath.XPath;

/**
 * Lays a report's results out as rows: the root request's items, each cell holding what the
 * column's field XPaths select from its item. The layout's format type (FormatType) names the
 * formatter class, which the service loads by that name.
 */
public abstract class ReportFormatter
{
    public abstract ReportTable format(ReportLayoutDefinition layout, Document results, Document metaInfo) throws CJException;

    /**
     * A new formatter is created for every run. The named class needs a public no-argument
     * constructor, and a class that is missing, lacks one or is not a ReportFormatter becomes a
     * CJException.
     */
    public static ReportFormatter create(ReportLayoutDefinition layout) throws CJException
    {
        String className = layout.getFormatterClass();
        if (className == null)
            throw new CJException("The format type of the report names no formatter");
        try
        {
            // Class.forName(String) uses the loader of this class, so the formatter must be
            // visible to it.
            return (ReportFormatter) Class.forName(className).getConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new CJException("The report formatter " + className + " cannot be loaded", e);
        }
    }

    /** The report's title: its header, else the report's name. */
    protected static String title(ReportLayoutDefinition layout)
    {
        String title = layout.getReportHeader();
        return title.length() > 0 ? title : layout.getReportLayoutElement().getParent().getDisplayName();
    }

    protected static List columns(ReportLayoutDefinition layout)
    {
        return layout.getRootLevelDatasource().getColumnList();
    }

    protected static List<String> headers(List columns)
    {
        List<String> headers = new ArrayList<String>();
        for (Iterator it = columns.iterator(); it.hasNext();)
        {
            ReportColumn column = (ReportColumn) it.next();
            // A column without a header is titled by its name.
            headers.add(column.getHeader() != null ? column.getHeader() : column.getName());
        }
        return headers;
    }

    /** The items of the root request's result list, errors left out. */
    protected static List<Element> items(Document results)
    {
        List<Element> items = new ArrayList<Element>();
        // Results with no root give no items, so the table has a title and headers but no rows.
        if (!results.hasRootElement())
            return items;
        for (Iterator it = results.getRootElement().getChildren().iterator(); it.hasNext();)
        {
            Element item = (Element) it.next();
            // Top-level children carrying an error-id attribute are skipped; every other top-level
            // child counts as an item.
            if (item.getAttribute("error-id") == null)
                items.add(item);
        }
        return items;
    }

    /**
     * One cell per column in column order, so the cells line up with headers.
     */
    protected static List<String> cells(Element item, List columns) throws CJException
    {
        List<String> cells = new ArrayList<String>();
        for (Iterator it = columns.iterator(); it.hasNext();)
            cells.add(value(item, (ReportColumn) it.next()));
        return cells;
    }

    /** A column's fields in their order, several values joined by commas. */
    protected static String value(Element item, ReportColumn column) throws CJException
    {
        StringBuilder sb = new StringBuilder();
        for (Iterator fields = column.getDsFields().iterator(); fields.hasNext();)
        {
            Field field = (Field) fields.next();
            if (field.isConstant())
            {
                // A constant field's value is used as is, without any XPath selection.
                append(sb, field.getValue());
                continue;
            }
            try
            {
                // The XPath is evaluated with the item as context. Element, attribute and text
                // values are trimmed, and other node kinds are ignored.
                for (Iterator nodes = field.getFieldXpath().selectNodes(item).iterator(); nodes.hasNext();)
                {
                    Object node = nodes.next();
                    if (node instanceof Element)
                        append(sb, ((Element) node).getTextTrim());
                    else if (node instanceof Attribute)
                        append(sb, ((Attribute) node).getValue().trim());
                    else if (node instanceof Text)
                        append(sb, ((Text) node).getTextTrim());
                }
            }
            catch (JDOMException e)
            {
                throw new CJException("Cannot select field " + field.getName() + " of column " + column.getName(), e);
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String text)
    {
        // Null or empty values are skipped so no stray separators appear. For example, "a", "" and
        // "b" give "a, b".
        if (text == null || text.length() == 0)
            return;
        if (sb.length() > 0)
            sb.append(", ");
        sb.append(text);
    }

    /**
     * The tree location an item sits at in the meta info: the location it cites (loc-ref, or the
     * parent it lies under), or, where that is a thing in the tree (equipment, a driver, a device),
     * the place that holds it.
     */
    protected static Element location(Document metaInfo, Element item) throws CJException
    {
        try
        {
            // loc-ref takes precedence over parent. With neither, or with no meta info, the item
            // has no location.
            String ref = item.getAttributeValue("loc-ref", item.getAttributeValue("parent"));
            if (ref == null || metaInfo == null)
                return null;
            // Takes the first element anywhere in the meta info whose loc attribute equals the
            // reference.
            Element loc = (Element) XPath.selectSingleNode(metaInfo, "//*[@loc='" + ref + "']");
            // Climbs out of nested things. For example, a device inside a driver inside an equ
            // resolves to the place holding the equ.
            while (loc != null && (loc.getName().equals("equ") || loc.getName().equals("driver") || loc.getName().equals("device")))
                loc = loc.getParentElement();
            return loc;
        }
        catch (JDOMException e)
        {
            throw new CJException("Cannot find the location of a report item", e);
        }
    }

    /** A location's display name. */
    protected static String label(Element location)
    {
        // The dn attribute, else rn, else "".
        return location.getAttributeValue("dn", location.getAttributeValue("rn", ""));
    }
}
