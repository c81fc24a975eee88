/*
 * Predicate over a list-valued field that matches when the target's test list is empty or contains
 * the trimmed element text. init accepts only fields that are ListField instances, because test
 * casts the field to ListField.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;
import com.callazo.green.report.engine.ListField;

import java.util.List;

import org.jdom.Element;

public class ListContains extends FieldPredicate
{
    private String value;

    protected boolean init(Element elem, BaseRequest forRequest) throws RuntimeException
    {
        field = forRequest.getFieldForPredicate(elem.getAttributeValue("field"));
        if (field == null || !(field instanceof ListField))
            return false;
        value = elem.getTextTrim();
        return true;
    }

    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        if (field==null) return UNKNOWN;
        List obj = ((ListField)field).getTestList(targetObject);
        // A null list fails, but an empty list passes, so an empty list matches any value.
        // Otherwise contains compares the stored string by equals.
        if (obj ==null) return FALSE;
        if (obj.isEmpty() || obj.contains(value))
            return TRUE;
        return FALSE;
    }
}
