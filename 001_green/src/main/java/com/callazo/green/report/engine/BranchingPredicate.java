/*
 * Holds a predicate built from child predicates. init creates one child per XML child element
 * through PredicateFactory in document order. reset, resetForSubrequest and accept each handle
 * this node first and then pass on to every child.
 */
package com.callazo.green.report.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public abstract class BranchingPredicate extends Predicate {
    protected List childPredicates;

    protected boolean init(Element elem, BaseRequest forRequest) throws Exception {
        List childrenElems = elem.getChildren();
        childPredicates = new ArrayList(childrenElems.size());
        for (Iterator j = childrenElems.iterator(); j.hasNext();) {
            Element childElem = (Element) j.next();
            Predicate predicate = PredicateFactory.createPredicate(childElem, forRequest);
            childPredicates.add(predicate);
        }
        return true;
    }

    public void reset() {
        super.reset();
        for (Iterator iterator = childPredicates.iterator(); iterator.hasNext();) {
            Predicate predicate = (Predicate) iterator.next();
            predicate.reset();
        }
    }

    /**
     * This node gets a plain reset, and only the children receive the subrequest.
     */
    public void resetForSubrequest(SubRequest sub) {
        super.reset();
        for (Iterator iterator = childPredicates.iterator(); iterator.hasNext();) {
            Predicate predicate = (Predicate) iterator.next();
            predicate.resetForSubrequest(sub);
        }
    }

    /**
     * This node is visited before its children, giving a pre-order walk of the predicate tree.
     */
    public void accept(Visitor v) {
        super.accept(v);
        for (Iterator iterator = childPredicates.iterator(); iterator.hasNext();) {
            Predicate predicate = (Predicate) iterator.next();
            predicate.accept(v);
        }
    }
}
