/*
 * Negates the single predicate that PredicateFactory builds from the element's first child
 * element. test swaps TRUE and FALSE and leaves UNKNOWN as it is. reset, resetForSubrequest and
 * accept pass on to the wrapped predicate, so it is reset and visited along with this one.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.PredicateFactory;
import com.callazo.green.report.engine.SubRequest;

import org.jdom.Element;

public class Not extends Predicate
{
    Predicate predicate;

    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        // The element needs at least one child, or get(0) throws; any further children are
        // ignored.
        predicate = PredicateFactory.createPredicate((Element) elem.getChildren().get(0), forRequest);
        return true;
    }

    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        Result r = predicate.doesMatch(context, maxCost, targetObject);
        if (r == TRUE) return FALSE;
        if (r == FALSE) return TRUE;
        return UNKNOWN;
    }

    public void reset()
    {
        super.reset();
        predicate.reset();
    }

    public void resetForSubrequest(SubRequest sub)
    {
        // Resets this node fully, then forwards the subrequest so the child decides for itself
        // whether to reset.
        super.reset();
        predicate.resetForSubrequest(sub);
    }

    public void accept(Predicate.Visitor v)
    {
        super.accept(v);
        predicate.accept(v);
    }
}
