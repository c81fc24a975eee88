package com.callazo.green.web.reports.enhancedreporting;

import com.callazo.green.common.CJException;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.report.layout.Restrict;
import com.callazo.green.report.layout.Where;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Builds the report engine's query (xmlfiles/schemas/report/query.xsd) from a report layout. The
 * root data source names the tree (its value) and the request (its schema reference, get-...);
 * a column of the "datasource" class becomes a nested request named after the column's field
 * group, whose results the column's XPaths select (result-list[@name=group]/item/*[@name=field]);
 * any other column selects its fields. The where restrictions become predicates named by their
 * operation, with the restriction's class as the field and its value as the text.
 */
public class ReportQuery
{
    private static final String GQL_EXPRESSION = "gql-expression";
    private static final String TREND_SAMPLE = "trend-sample";

    public static Document build(ReportLayoutDefinition layout) throws CJException
    {
        DatasourceLayout root = layout.getRootLevelDatasource();
        Element query = new Element("query");
        query.addContent(new Element("tree").setText(root.getDatasourceValue()));
        Element request = new Element("get-" + root.getDatasourceSchemaRef());
        Element select = new Element("select");
        request.addContent(select);
        for (Iterator it = root.getColumnList().iterator(); it.hasNext();)
        {
            ReportColumn column = (ReportColumn) it.next();
            // Case-insensitive, so "Datasource" also makes a nested request.
            if ("datasource".equalsIgnoreCase(column.getFieldGroupClass()))
                select.addContent(subRequest(column));
            else
                addFields(select, column.getDsFields());
        }
        // Only the trend sample request takes a flat where.
        addWhere(request, root.getRootWhereElement(), TREND_SAMPLE.equals(root.getDatasourceSchemaRef()));
        query.addContent(request);
        return new Document(query);
    }

    private static void addFields(Element select, List fields)
    {
        for (Iterator it = fields.iterator(); it.hasNext();)
        {
            Field field = (Field) it.next();
            // Skips fields excluded from the query and names already selected, so two columns on
            // one field select it once.
            if (field.includeInQuery() && !hasField(select, field.getName()))
                select.addContent(new Element("field").setText(field.getName()));
        }
    }

    private static boolean hasField(Element select, String name)
    {
        for (Iterator it = select.getChildren("field").iterator(); it.hasNext();)
            if (((Element) it.next()).getTextTrim().equals(name))
                return true;
        return false;
    }

    /** The column's own request: its schema reference names it, its field group name labels it. */
    private static Element subRequest(ReportColumn column) throws CJException
    {
        String schemaRef = column.getSchemaRef();
        Element request = new Element("get-" + schemaRef).setAttribute("name", column.getGroupFieldName());
        Element select = new Element("select");
        request.addContent(select);
        // The GQL expression request gets no field list and no where. Each field becomes an
        // expression-set holding every source restriction, the same ones for each field.
        if (GQL_EXPRESSION.equals(schemaRef))
        {
            // the expressions to evaluate are the column's source restrictions
            for (Iterator it = column.getDsFields().iterator(); it.hasNext();)
            {
                Element set = new Element("expression-set").setAttribute("name", ((Field) it.next()).getName());
                for (Iterator exprs = column.getSourceRestrictions().iterator(); exprs.hasNext();)
                    set.addContent(new Element("expression").setText((String) exprs.next()));
                select.addContent(set);
            }
            return request;
        }
        addFields(select, column.getDsFields());
        addWhere(request, column.getFieldGroupwhereClause(), TREND_SAMPLE.equals(schemaRef));
        return request;
    }

    /**
     * A request takes one predicate, so several top-level restrictions are joined by "and"; the
     * trend sample request reads its before, after, interval and locations as where's children.
     */
    private static void addWhere(Element request, Where where, boolean flat) throws CJException
    {
        // No where adds nothing, but a where that is not valid fails the whole build.
        if (where == null)
            return;
        if (!where.isValid())
            throw new CJException("A required restriction of the report has no value");
        Element whereElem = new Element("where");
        addRestrictions(whereElem, where.getChildRestrictions());
        // If every restriction was skipped, no where element is added.
        if (whereElem.getChildren().isEmpty())
            return;
        // Example: restrictions a and b give where/and/(a, b), while a single one stays as
        // where/a.
        if (!flat && whereElem.getChildren().size() > 1)
        {
            Element and = new Element("and");
            and.addContent(whereElem.removeContent());
            whereElem.addContent(and);
        }
        request.addContent(whereElem);
    }

    private static void addRestrictions(Element parent, List restrictions)
    {
        for (Iterator it = restrictions.iterator(); it.hasNext();)
        {
            Restrict restrict = (Restrict) it.next();
            if (restrict == null)
                continue;
            String operation = restrict.getOperationName();
            if ("link".equals(operation))
            {
                // a link stands for the restrictions kept under its target
                addRestrictions(parent, restrict.getMacroRestrictions());
                continue;
            }
            // No operation, "unknown" or an expression operation adds no predicate.
            if (operation == null || "unknown".equals(operation) || operation.startsWith("expression"))
                continue;
            if (restrict.isHasList())
            {
                // a list parameter matches any of its values
                Element or = new Element("or");
                for (Iterator values = restrict.getChildStringValueList().iterator(); values.hasNext();)
                    or.addContent(predicate(restrict, operation, (String) values.next()));
                parent.addContent(or);
                continue;
            }
            String value = value(restrict, operation);
            Element elem = predicate(restrict, operation, value);
            // A restriction with children is a group: it is kept only if some child gave a
            // predicate.
            if (restrict.hasChildren())
            {
                addRestrictions(elem, restrict.getChildRestrictions());
                if (elem.getChildren().isEmpty())
                    continue;
            }
            else if ("and".equals(operation) || "or".equals(operation) || "not".equals(operation)
                     || value == null || value.length() == 0)
                continue;
            parent.addContent(elem);
        }
    }

    /**
     * A time window the designer gives as a period back from now (time-period of time-units, as
     * DatasourceLayout.setTimePeriod and setTimeUnit keep it) becomes the dates the engine takes:
     * "after" the start of the period, "before" now.
     */
    private static String value(Restrict restrict, String operation)
    {
        // the trend locations' path is kept as the restriction's location path
        if ("reference-name-path".equals(operation))
            return restrict.getLocationPath();
        // Example: a period of 2 "hours" with after gives now minus two hours. Before always gives
        // now, whatever the period. A period that is not a whole number throws
        // NumberFormatException out of build.
        String period = restrict.getTimePeriod();
        String units = restrict.getTimeUnits();
        if (!("after".equals(operation) || "before".equals(operation)) || period == null || units == null)
            return restrict.getValue();
        // Units are matched by prefix, so "hour" and "hours" both work. Any other unit keeps the
        // stored value.
        int field = units.startsWith("minute") ? Calendar.MINUTE : units.startsWith("hour") ? Calendar.HOUR_OF_DAY
                    : units.startsWith("day") ? Calendar.DAY_OF_MONTH : units.startsWith("week") ? Calendar.WEEK_OF_YEAR
                    : units.startsWith("month") ? Calendar.MONTH : units.startsWith("year") ? Calendar.YEAR : -1;
        if (field < 0)
            return restrict.getValue();
        // The default time zone's calendar, at the time of the build.
        Calendar time = Calendar.getInstance();
        if ("after".equals(operation))
            time.add(field, -Integer.parseInt(period.trim()));
        return DateTimeField.format(time.getTime());
    }

    private static Element predicate(Restrict restrict, String operation, String value)
    {
        Element elem = new Element(operation);
        String field = restrict.getClassName();
        // No field attribute is set when the class name is missing or empty.
        if (field != null && field.length() > 0)
            elem.setAttribute("field", field);
        // A group carries no text; its children form the predicate.
        if (!restrict.hasChildren() && value != null)
            elem.setText(value);
        return elem;
    }
}
