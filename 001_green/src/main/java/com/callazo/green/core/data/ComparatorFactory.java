/*
 * Builds Comparator<CoreNode> instances that order nodes in several ways: by one attribute read as
 * a string, int, boolean or double, by presentation order, or by attributes of nodes reached
 * through evaluated expressions. Callers get the single factory from getInstance and choose a
 * comparator by a sort-type string, an attribute, or one or more expressions. The static overload
 * picks a comparator from a node type's data type. Several comparators fix their locale or their
 * delegate on the first compare call and keep it afterwards, and failures while reading or parsing
 * values are rethrown as CJRuntimeException.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.utility.MicroblockComparator;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/*
 * Factory for the Comparators used for sorting CoreNodes.
 *
 * @see CoreNode
 */
public class ComparatorFactory {
	/**
	 * Created lazily by getInstance and then reused; the constructor is private, so this is the
	 * only instance handed out.
	 */
	private static ComparatorFactory factory;

	public static final String DISPLAY_NAME = "display-name";
	public static final String INT = "int";
	public static final String STRING = "string";
	public static final String EXPRESSION = "expression";

    /**
     * Use PRESENTATION to sort a collection of nodes according to presentation order.
     * Nodes whose parent is in the microblock category are sorted with a MicroblockComparator,
     * all others by their CoreNodeConstants.SORT integers.
     */
    public static final String PRESENTATION = "PRESENTATION";

	private static final CJTrace trace = new CJTrace(ComparatorFactory.class);

	private ComparatorFactory() {}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two
	 * factories.
	 */
	public static synchronized ComparatorFactory getInstance() {
		if (factory == null)
			factory = new ComparatorFactory();
		return factory;
	}

	/**
	 * Any sort type other than PRESENTATION is taken as an attribute name, and the attribute it
	 * names is always compared as a string; an unknown name is logged and rejected.
	 */
	public Comparator<CoreNode> getComparator(String sortType) throws CJRuntimeException {
		if (PRESENTATION.equals(sortType))
			return new PresentationComparatorImpl();

		NodeAttribute attr = NodeAttribute.lookup(sortType);
		if (attr == null) {
			trace.error("The sort type " + sortType + " was not valid");
			throw new CJRuntimeException("Invalid sort type");
		}
		return getComparator(STRING, attr);
	}

    /**
     * Orders each node's VALUE attribute by the data type derived from the node type: 1 gives
     * boolean, 3 or 4 integer, 5 or 6 double, and any other type plain string comparison without
     * locale.
     */
    public static Comparator<CoreNode> getComparator(short nodeType) {
        short dataType = DataType.getDataType(nodeType);
        switch(dataType) {
            case 1:
                return new BooleanComparatorImpl(CoreNode.VALUE);
            case 3:
            case 4:
                return new IntComparatorImpl(CoreNode.VALUE);
            case 5:
            case 6:
                return new DoubleComparatorImpl(CoreNode.VALUE);
            default:
                return new StringComparatorImpl(CoreNode.VALUE, false);
        }
    }

	/**
	 * Only INT and STRING are accepted. For STRING, attributes that are extended instances or
	 * extensible get the locale-aware ordering, and all others get String.compareTo. A null
	 * sortType throws NullPointerException from equals.
	 */
	public Comparator<CoreNode> getComparator(String sortType, NodeAttribute attr) throws CJRuntimeException {
		if (sortType.equals(INT))
			return new IntComparatorImpl(attr);

		if (sortType.equals(STRING))
			return new StringComparatorImpl(attr, attr.isExtendedInstance() || attr.isExtensible());

		trace.error("The sort type " + sortType + " was not valid");
		throw new CJRuntimeException("Invalid sort type");
	}

	public Comparator<CoreNode> getComparator(String sortType, String expression) throws CJRuntimeException {
		if (sortType.equals(EXPRESSION))
			return new ExpressionComparatorImpl(expression);

		trace.error("The sort type " + sortType + " was not valid");
		throw new CJRuntimeException("Invalid sort type");
	}

	public Comparator<CoreNode> getComparator(String sortType, String[] expressions) throws CJRuntimeException {
		if (sortType.equals(EXPRESSION))
			return new MultipleExpressionComparatorImpl(expressions);

		trace.error("The sort type " + sortType + " was not valid");
		throw new CJRuntimeException("Invalid sort type");
	}

	private static class StringComparatorImpl implements Comparator<CoreNode> {
		private NodeAttribute attr;

		/**
		 * Simple String comparison.
		 * Used when not sorting for presentation; otherwise a locale-aware
		 * StringWithNumbersComparator is created on first use.
		 */
		private static class SimpleStringComparator implements Comparator<String> {
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		}

		/**
		 * When sorting for presentation this stays null until the first compare builds it from the
		 * locale of the first node's session operator, and that locale is then kept for every
		 * later pair.
		 */
		private Comparator<String> comparator = null;

		StringComparatorImpl(NodeAttribute attr, boolean forPresentation) {
			this.attr = attr;
			if (!forPresentation) {
				comparator = new SimpleStringComparator();
			}
		}

		public int compare(CoreNode one, CoreNode two) {
			try {
				if (comparator == null) {
					Locale locale = one.getSession().getOperator().getUserLocale();
					comparator = new StringWithNumbersComparator(locale);
				}
				// Any runtime failure, including one from reading an attribute, is logged and
				// rethrown as CJRuntimeException carrying only the message.
				return comparator.compare(one.getAttribute(attr), two.getAttribute(attr));
			} catch (RuntimeException e) {
				trace.error("Error in String comparison", e);
				throw new CJRuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Compare two boolean CoreNodeAttributes.
	 * The order is true then false.
	 */
	private static class BooleanComparatorImpl implements Comparator<CoreNode> {
		private NodeAttribute nodeAttribute = null;

		BooleanComparatorImpl(NodeAttribute nodeAttribute) {
			this.nodeAttribute = nodeAttribute;
		}

		public int compare(CoreNode one, CoreNode two) {
			boolean boolOne, boolTwo;
			try {
				boolOne = one.getBooleanAttribute(nodeAttribute);
				boolTwo = two.getBooleanAttribute(nodeAttribute);

				// For example, true against false gives -1, so true nodes come first in an
				// ascending sort.
				if (boolOne) {
					// boolOne true: -1 if boolTwo false; 0 if boolTwo true
					return (boolTwo ? 0 : -1);
				} else {
					// boolOne false: 0 if boolTwo false; 1 if boolTwo true
					return (boolTwo ? 1 : 0);
				}
			} catch (RuntimeException e) {
				throw new CJRuntimeException("Error comparing " + nodeAttribute.toString() + " as boolean", e);
			}
		}
	}

    /**
     * The comparator used when sorting for presentation order.
     * Branches between a simple comparator based on the CoreNodeConstants.SORT attribute
     * and the MicroblockComparator, chosen once from the parent of the first node compared.
     */
    private class PresentationComparatorImpl implements Comparator<CoreNode> {
        /**
         * Chosen on the first compare call and reused, so later pairs use the same ordering even
         * if their nodes have another parent; the class is non-static because it calls the
         * factory's instance getComparator.
         */
        private Comparator<CoreNode> comparator;

        public int compare(CoreNode one, CoreNode two) {
            if (comparator == null) {
                CoreNode parent = one.getParent();
                if (parent.isInCategory(8192)) {
                    comparator = new MicroblockComparator(true, one.getSession().getOperator().getUserLocale());
                }
                else {
                    comparator = getComparator(INT, CoreNodeConstants.SORT);
                }
            }
            return comparator.compare(one, two);
        }
    }


	private static class IntComparatorImpl implements Comparator<CoreNode> {
		private NodeAttribute nodeAttribute = null;

		IntComparatorImpl(NodeAttribute nodeAttribute) {
			this.nodeAttribute = nodeAttribute;
		}

		public int compare(CoreNode one, CoreNode two) {
			try {
				// Missing values read as 0, so a node without the attribute sorts like one holding
				// 0; for example, 7 against an absent value gives 7 - 0 = 7, which places the
				// first node after the second.
				return one.getIntAttribute(nodeAttribute, 0) - two.getIntAttribute(nodeAttribute, 0);
			} catch (RuntimeException e) {
				throw new CJRuntimeException("Error comparing " + nodeAttribute.toString() + " as integer", e);
			}
		}
	}

    /**
     * A Comparator implementation which parses a double value from the given attribute of the pair of CoreNodes,
     * and compares them using java.lang.Double.compare().
     * In the event of a parsing error, CJRuntimeException will be thrown.
     *
     * @see java.lang.Double#compare(double, double)
     */
    private static class DoubleComparatorImpl implements Comparator<CoreNode> {
        private NodeAttribute nodeAttribute = null;

        DoubleComparatorImpl(NodeAttribute nodeAttribute) {
            this.nodeAttribute = nodeAttribute;
        }

        public int compare(CoreNode one, CoreNode two) {
            try {
                // A null attribute value makes parseDouble throw NullPointerException, which is
                // wrapped below in the same way as a NumberFormatException.
                double doubleOne = Double.parseDouble(one.getAttribute(nodeAttribute));
                double doubleTwo = Double.parseDouble(two.getAttribute(nodeAttribute));
                return Double.compare(doubleOne, doubleTwo);
            } catch (RuntimeException e) {
                throw new CJRuntimeException("Error comparing " + nodeAttribute.toString() + " as double", e);
            }
        }
    }

	private class ExpressionComparatorImpl implements Comparator<CoreNode> {
		private NodeAttribute nodeAttribute = null;
		private String expression = null;
        private boolean useLocale;
        private Collator collator = null;

		/**
		 * Splits at the first dot. "parent.label" evaluates "parent" on each node and compares
		 * that node's "label" attribute, and "a.b.c" looks up the attribute "b.c" on the node from
		 * "a". Without a dot, the whole string is the expression and the "sort" attribute is
		 * compared, never using the locale.
		 */
		ExpressionComparatorImpl(String expression) {
			this.expression = expression;
			if (this.expression.indexOf('.') >= 0) {
				String attributeName = this.expression.substring(this.expression.indexOf('.') + 1);
				nodeAttribute = NodeAttribute.lookup(attributeName);
				this.expression = this.expression.substring(0, this.expression.indexOf('.'));
                useLocale = nodeAttribute.isExtendedInstance() || nodeAttribute.isExtensible();
			} else {
				nodeAttribute = NodeAttribute.lookup("sort");
                useLocale = false;
            }
		}

		public int compare(CoreNode n1, CoreNode n2) {
            String s1 = "";
            String s2 = "";
            try {
                // A failed evaluation is only logged, and any string not yet read stays empty, so
                // that node compares as the empty string and the sort carries on.
                try{
                    CoreNode one = n1.evalToNode(expression);
                    CoreNode two = n2.evalToNode(expression);
                    s1 = one.getAttribute(nodeAttribute);
                    s2 = two.getAttribute(nodeAttribute);
                }
                catch (CoreExpressionException e){
                    trace.error(e.getMessage());
                }
                if (useLocale) {
                    // The collator is built from the first pair's session locale and then kept.
                    if (collator == null)
                        collator = Collator.getInstance(n1.getSession().getOperator().getUserLocale());

                    return collator.compare(s1,s2);
                }
                else
                    return s1.compareTo(s2);
            } catch (RuntimeException e){
                throw new CJRuntimeException(e.getMessage());
            }
		}
	}

	private final class MultipleExpressionComparatorImpl implements Comparator<CoreNode> {

		private Comparator<CoreNode>[] singleComparators = null;

		/**
		 * A null array or a null entry falls back to the expression "sort", which has no dot, so
		 * the "sort" attribute of the node it evaluates to is compared.
		 */
		MultipleExpressionComparatorImpl(String[] expressions) {
			if (expressions == null) {
				singleComparators = new Comparator[1];
				singleComparators[0] = getComparator(EXPRESSION, "sort");
			} else {
				int comparatorCount = expressions.length;
				singleComparators = new Comparator[comparatorCount];
				for (int i = 0; i < comparatorCount; i++) {
					singleComparators[i] = getComparator(EXPRESSION,
							(expressions[i] == null ? "sort" : expressions[i]));
				}
			}
		}

		/**
		 * Comparators are tried in array order, and the first nonzero result decides. For
		 * comparators returning 0 and then 4, the result is 4; if all of them return 0, that last
		 * 0 is returned.
		 */
		public int compare(CoreNode n1, CoreNode n2) {
			int comparatorCount = singleComparators.length;
			int comparison = Integer.MIN_VALUE;
			for (int i = 0; i < comparatorCount; i++) {
				comparison = singleComparators[i].compare(n1, n2);
				if (comparison != 0)
					break;
			}
			return comparison;
		}
	}
}
