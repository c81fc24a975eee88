/*
 * Predicate that matches when a field's test value equals the trimmed element text. init resolves
 * the field named by the "field" attribute and stores the text, and test compares that text with
 * the target's test value.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;

import org.jdom.Element;

public class FieldEquals extends FieldPredicate
{
    private String value;

    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        field = forRequest.getFieldForPredicate(elem.getAttributeValue("field"));
        if (field==null) return false;
        value = elem.getTextTrim();
        return true;
    }

    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        if (field==null) return UNKNOWN;
        boolean result;
        // A null stored value matches only targets whose test value is also null. Otherwise
        // String.equals decides, so a null target value never matches.
        if (value==null)
            result = field.getTestValue(targetObject)==null;
        else
            result = value.equals(field.getTestValue(targetObject));

        return result ? TRUE : FALSE;
    }

    public String getValue()
    {
        return value;
    }
}
