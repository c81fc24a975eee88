/*
 * Predicate that matches target objects whose date field is at or before a date parsed from the
 * element text. init resolves the field from the "field" attribute and parses the text. test then
 * fetches the target's date through that field, cast to DateTimeField, and compares the two dates.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.DateTimeField;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;
import com.callazo.green.report.engine.MalformedQueryException;

import java.text.ParseException;
import java.util.Date;

import org.jdom.Element;

public class Before extends FieldPredicate
{
    private Date date;

    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        field = forRequest.getFieldForPredicate(elem.getAttributeValue("field"));
        // An unresolved field ends init with false before any date text is parsed.
        if (field==null) return false;
        String value = elem.getTextTrim();
        try
        {
            if (value!=null)
                date = DateTimeField.parse(value);
            return true;
        }
        catch (ParseException e)
        {
            // Unparseable date text is reported as MalformedQueryException, with the
            // ParseException kept as its cause.
            throw new MalformedQueryException("The value "+value+" is not in a proper format", e);
        }
    }


    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        if (field==null) return UNKNOWN;
        java.util.Date testDate = ((DateTimeField)field).getDate(targetObject);
        // Missing dates do not filter anything out: a date-less query and a date-less target both
        // give TRUE.
        if (date==null || testDate==null)
            return TRUE;
        if (testDate.before(date) || testDate.equals(date))
            return TRUE; // also match on exact millisecond equality
        return FALSE;
    }

    public Date getDate()
    {
        return date;
    }
}
