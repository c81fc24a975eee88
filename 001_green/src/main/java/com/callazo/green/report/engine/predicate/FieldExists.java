/*
 * Predicate that matches when the field named by the element's trimmed text has a non-null value
 * for the target; init reports whether that name resolved.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;

import org.jdom.Element;

public class FieldExists extends  FieldPredicate
{
    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        field = forRequest.getFieldForPredicate(elem.getTextTrim());
        return field!=null;
    }

    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        if (field==null) return UNKNOWN;
        // When field.needsCom() holds and getComError() is not null, the target counts as a match
        // without its value being read.
        if (field.needsCom() && field.getComError()!=null) return TRUE;
        return field.getValue(targetObject)!=null ? TRUE:FALSE;
    }
}
