package com.callazo.green.report.engine;

import com.callazo.green.report.engine.predicate.SubRequestPredicate;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * A factory for producing individual {@link com.callazo.green.report.engine.Predicate} instances.
 * This factory derives the predicate class name from the element name and
 * loads it from the predicate package.
 */
public class PredicateFactory {
    /**
     * The predicate package is resolved relative to the engine package, for example
     * engine.predicate.
     */
    private static final String predicatePackage = RequestFactory.class.getPackage().getName() + ".predicate";

    public static final Predicate UNKNOWN_PREDICATE = new Predicate() {
        public Result test(Context context, EvaluationCost phase, Object targetObject) {
            return UNKNOWN;
        }
    };
    public static final Predicate TRUE_PREDICATE = new Predicate() {
        public Result test(Context context, EvaluationCost phase, Object targetObject) {
            return TRUE;
        }
    };
    /**
     * Returns a predicate represented by the specified
     * <code>Element</code>.
     *
     * @param elem the definition of the predicate
     * @param forRequest the request the predicate applies to
     * @return the predicate
     * @throws com.callazo.green.report.engine.MalformedQueryException error
     *          if the definition of the predicate is not valid
     */
    public static Predicate createPredicate(Element elem, BaseRequest forRequest) throws MalformedQueryException {

        // first offer this as a special predicate to the specified requestor
        Predicate predicate = forRequest.createSpecialPredicate(elem);
        if (predicate != null) {
            return predicate;
        }

        try {
            String className = convertElementNameToClassName(elem.getName());
            Class clazz = Class.forName(predicatePackage + '.' + className);
            predicate = (Predicate) clazz.newInstance();
            // True means the predicate applies to this request directly; false means it needs a
            // sub-request.
            if (predicate.init(elem, forRequest)) {
                return predicate;
            }
            // now search for nested sub-requests that might result in a matching predicate
            predicate = createSubRequestPredicate(forRequest, predicate, elem);
            if (predicate != null) {
                return predicate;
            }
            // When no request in the tree accepts the element, the predicate always evaluates to
            // UNKNOWN instead of failing.
            return UNKNOWN_PREDICATE;
        } catch (MalformedQueryException ex) {
            // Rethrown as-is so the more general catch below does not wrap it.
            throw ex;
        } catch (Exception e) {
            throw new InternalEngineException("Error creating requested predicate", e);
        }
    }

    private static Predicate createSubRequestPredicate(BaseRequest forRequest, Predicate predicate, Element elem) throws Exception {
        Iterator it = forRequest.getSubRequests().iterator();
        while (it.hasNext()) {
            SubRequest subRequest = (SubRequest) it.next();
            // Depth first: a sub-request is tried before its own nested sub-requests, and the
            // first match wins.
            if (predicate.init(elem, subRequest)) {
                return new SubRequestPredicate(predicate, subRequest);
            }
            Predicate pred = createSubRequestPredicate(subRequest, predicate, elem);
            if (pred != null) {
                return pred;
            }
        }
        return null;
    }

    private static String convertElementNameToClassName(String elementName) {
        StringTokenizer strtok = new StringTokenizer(elementName, "-");
        StringBuffer classNameBuffer = new StringBuffer();
        while (strtok.hasMoreTokens()) {
            String nextWord = strtok.nextToken();
            // For example "date-range" becomes "DateRange"; an empty token cannot occur because
            // the tokenizer drops empty ones.
            classNameBuffer.append(Character.toUpperCase(nextWord.charAt(0))).append(nextWord.substring(1));
        }
        return classNameBuffer.toString();
    }
}
