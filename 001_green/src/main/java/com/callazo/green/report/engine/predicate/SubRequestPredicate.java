/*
 * Wraps a predicate so that it is tested only when its SubRequest reports canTest, giving UNKNOWN
 * otherwise. The wrapper resets only for that same subrequest and reports the wrapped predicate's
 * cost as its own.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Predicate;
import com.callazo.green.report.engine.SubRequest;

public class SubRequestPredicate extends Predicate
{
    private Predicate predicate;
    private SubRequest sub;

    public SubRequestPredicate(Predicate pred, SubRequest sub)
    {
        this.sub = sub;
        predicate = pred;
    }

    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        if (sub.canTest())
            return predicate.test(context, maxCost, targetObject);
        return UNKNOWN;
    }

    public void resetForSubrequest(SubRequest sub)
    {
        // The comparison is by identity: only the exact SubRequest instance passed to the
        // constructor triggers a reset.
        if (this.sub == sub)
            reset();
    }
    public EvaluationCost getCost()
    {
        return predicate.getCost();
    }
}
