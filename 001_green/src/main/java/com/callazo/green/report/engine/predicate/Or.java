/*
 * Disjunction of the child predicates, evaluated in list order through doesMatch; with no children
 * the loop is skipped and the result is FALSE.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BranchingPredicate;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Predicate;

public class Or extends BranchingPredicate
{
    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        boolean foundUndef = false;

        for (Object childPredicate : childPredicates)
        {
            Predicate pred = (Predicate) childPredicate;
            Result res = pred.doesMatch(context, maxCost, targetObject);
            // The first TRUE returns at once, so later children are not evaluated. UNKNOWN wins
            // only if no child is TRUE, so FALSE, UNKNOWN, FALSE gives UNKNOWN.
            if (res == TRUE)
                return TRUE;
            if (res == UNKNOWN)
                foundUndef = true;
        }
        return foundUndef ? UNKNOWN : FALSE;
    }
}
