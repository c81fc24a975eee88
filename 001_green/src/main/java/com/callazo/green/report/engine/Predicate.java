package com.callazo.green.report.engine;

import com.callazo.green.common.Constant;

import org.jdom.Element;

/**
 * This is the base class for all predicate methods.
 */
public abstract class Predicate {
    public interface Visitor {
        void visit(Predicate pred);
    }

    public static class Result extends Constant {
        public Result(String stringForm) {
            super(stringForm);
        }
    }

    public static final Result TRUE = new Result("true");
    public static final Result FALSE = new Result("false");
    public static final Result UNKNOWN = new Result("unknown");

    /**
     * Holds the result once it has been evaluated, until reset; UNKNOWN means not yet evaluated.
     */
    private Result cachedResult = UNKNOWN;

    /**
     * Initialize the predicate.  If {@link #test} can be called on the predicate with the given
     * element and request, then return true.  If the predicate needs a sub-request, then return
     * false.  Throw an exception if the element cannot be applied to the request.
     * @param elem the element to apply to the request.
     * @param forRequest the request
     * @return true if the predicate is fully initialized, otherwise false for a sub-request.
     * @throws Exception if the element cannot be applied to the request
     */
    protected boolean init(Element elem, BaseRequest forRequest) throws Exception {
        return true;
    }

    public final Result doesMatch(Context context, EvaluationCost phase, Object targetObject) {
        if (cachedResult == UNKNOWN) {
            EvaluationCost myCost = getCost();
            // Costly predicates are evaluated only in their matching phase; in other phases
            // UNKNOWN is returned and nothing is cached.
            if ((myCost != EvaluationCost.FREE) && (myCost != phase)) {
                return UNKNOWN;
            }
            // evaluation cost is the right phase, evaluate the test
            cachedResult = test(context, phase, targetObject);
        }
        return cachedResult;
    }

    public abstract Result test(Context context, EvaluationCost phase, Object targetObject);

    /**
     * This must be called between targets, or a cached result leaks into the next evaluation.
     */
    public void reset() {
        cachedResult = UNKNOWN;
    }

    public void resetForSubrequest(SubRequest sub) {
    }

    public void accept(Visitor v) {
        v.visit(this);
    }

    public EvaluationCost getCost() {
        return EvaluationCost.FREE;
    }
}
