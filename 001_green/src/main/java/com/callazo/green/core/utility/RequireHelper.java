package com.callazo.green.core.utility;

import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;

import java.util.Iterator;
import java.util.List;

/**
 * Evaluates the REQUIRE children of an object definition. Every REQUIRE must pass, optionally
 * inverted by a 'not' expression, for the definition to be usable.
 */
public class RequireHelper {
    private static final CJTrace trace = new CJTrace(RequireHelper.class);

    // the directive within the REQUIRE list that specifies
    // the class name for the require
    private static final String FUNC_PRIV_CLASS = "func-privilege";
    private static final String PRIV_CLASS = "privilege";
    private static final String FEATURE_CLASS = "feature";
    private static final String CONDITION_CLASS = "condition";
    private static final String NODE_TYPE_CLASS = "node-types";
    private static final String NODE_CAT_CLASS = "node-category";
    private static final String HAS_ATTR_CLASS = "has-attribute";
    private static final String LOCATION_CONDITION_CLASS = "location-condition";

    // child REQUIRE nodes may contain a location dependent requirement
    // or may represent a globally defined requirement for the object.

    public static boolean checkLocationRequires(CoreNode parentNode, CoreNode location) {
        // default return value - can only set it to false and alway start out true - easier this way.
        boolean shouldPass = true;

        // get all children of the specified node (assumed to be an object definition)
        // that are REQUIRE nodes
        List<CoreNode> nodes = parentNode.getChildrenByType((short) 74);

        // process all REQUIRE children
        Iterator<CoreNode> it = nodes.iterator();
        // Evaluation stops at the first failing REQUIRE, so later REQUIREs are never evaluated
        // once one fails. With no REQUIRE children the result is true.
        while (it.hasNext()) {
            CoreNode requireNode = it.next();

            // check to see if the result should be reversed
            boolean invert = isInverted(requireNode);

            // basic assumption upon entry - this will be overriden by the
            // specific require logic.   We need to catch exceptions because
            // we can not leave the system in a state where an installed, but
            // invalid REQUIRE causes the entire object definition to become unusable.
            try {
                // presume pass since there may be no require-xxx directives
                boolean hasIt = true;

                // get the required class name
                String className = requireNode.getAttribute(CoreNode.CLASS);

                // check for known classes
                if (PRIV_CLASS.equalsIgnoreCase(className)) {
                    hasIt = hasLocationPrivilege(requireNode, location);
                } else if (NODE_TYPE_CLASS.equalsIgnoreCase(className)) {
                    hasIt = hasNodeType(requireNode, location);
                } else if (NODE_CAT_CLASS.equalsIgnoreCase(className)) {
                    hasIt = hasCategory(requireNode, location);
                } else if (HAS_ATTR_CLASS.equalsIgnoreCase(className)) {
                    hasIt = hasAttribute(requireNode, location);
                } else if (LOCATION_CONDITION_CLASS.equalsIgnoreCase(className)) {
                    hasIt = hasLocationCondition(requireNode, location);
                } else {
                    // Any class not tied to a location falls through to the global handler, which
                    // throws for unknown classes. The catch below turns that into a failure.
                    hasIt = handleGlobalRequire(requireNode);
                }

                // determine whether we passd or not
                if (!hasIt && !invert || hasIt && invert) {
                    // FAILED
                    shouldPass = false;
                    // Stop evaluating REQUIRES
                    break;
                }

            } catch (Throwable e) {
                // Throwable is caught so that one malformed REQUIRE fails only this check instead
                // of breaking the caller. Parse errors and unknown classes all land here.
                trace.error("Unexpected Exception checking REQUIRES node:" + requireNode.toString(), e);
                // exception while evaulating Require - this means we
                // should fail.
                shouldPass = false;
                break;
            }
        }
        return shouldPass;
    }

    /**
     * This method checks all of the globally defined REQUIREs to see if they are satisfied.  The
     * method requires that the requirement be globally defined and that there is no dependence
     * on the location at which the requirement should be checked.
     *
     * @param parentNode - the parent node - expected to be an object definition.
     * @return true if and only if all REQUIRE clauses of the specified node are satisfied.
     */
    public static boolean checkGlobalRequires(CoreNode parentNode) {
        // default return value - can only set it to false and alway start out true - easier this way.
        boolean shouldPass = true;

        // get all children of the specified node (assumed to be an object definition)
        // that are REQUIRE nodes
        List<CoreNode> nodes = parentNode.getChildrenByType((short) 74);

        // process all REQUIRE children
        Iterator<CoreNode> it = nodes.iterator();
        // Only global classes are accepted here. A location class such as "privilege" reaches
        // handleGlobalRequire, throws, and makes the whole check fail.
        while (it.hasNext()) {
            CoreNode nextNode = it.next();

            // check to see if the result should be reversed
            boolean invert = isInverted(nextNode);

            try {
                boolean hasIt = handleGlobalRequire(nextNode);

                // determine whether we passd or not
                if (!hasIt && !invert || hasIt && invert) {
                    // FAILED
                    shouldPass = false;
                    // Stop evaluating REQUIRES
                    break;
                }

            } catch (Throwable e) {
                trace.error("Unexpected Exception checking REQUIRES node:" + nextNode.toString(), e);
                // exception while evaulating Require - this means we
                // should fail.
                shouldPass = false;
                break;
            }
        }
        return shouldPass;
    }

    /**
     * Accepts only func-privilege, feature and condition, compared ignoring case. Any other class,
     * including a null class attribute, throws CJRuntimeException.
     */
    private static boolean handleGlobalRequire(CoreNode requireNode) {
        // presume pass since there may be no require-xxx directives
        boolean hasIt = true;

        // get the required class name
        String className = requireNode.getAttribute(CoreNode.CLASS);

        // check for known classes
        if (FUNC_PRIV_CLASS.equalsIgnoreCase(className)) {
            hasIt = hasFunctionalPrivilege(requireNode);
        } else if (FEATURE_CLASS.equalsIgnoreCase(className)) {
            hasIt = hasFeature(requireNode);
        } else if (CONDITION_CLASS.equalsIgnoreCase(className)) {
            hasIt = hasCondition(requireNode);
        } else {
            trace.error("Bad REQUIRE class '" + className + "'");
            throw new CJRuntimeException("Bad REQUIRE class '" + className + "'");
        }
        return hasIt;
    }


    /**
     * Only an EXPRESSION attribute equal to "not", ignoring case, inverts the result. A missing or
     * other value leaves the result as is.
     */
    private static boolean isInverted(CoreNode requireNode) {
        // see if we are supposed to use a 'not' expression.
        return "not".equalsIgnoreCase(requireNode.getAttribute(CoreNode.EXPRESSION));
    }


    private static boolean hasFunctionalPrivilege(CoreNode requireNode) {
        String param = requireNode.getValueString();
        Operator op = requireNode.getSession().getOperator();
        // The node value must be a decimal integer. Otherwise NumberFormatException propagates and
        // the caller treats it as a failed REQUIRE.
        int priv = Integer.parseInt(param);
        return op.hasFunctionalPrivilege(priv);
    }

    private static boolean hasLocationPrivilege(CoreNode requireNode, CoreNode locationNode) {
        String param = requireNode.getValueString();
        Operator op = requireNode.getSession().getOperator();
        int priv = Integer.parseInt(param);
        return op.hasLocationPriv(locationNode, priv);
    }

    private static boolean hasNodeType(CoreNode requireNode, CoreNode locationNode) {
        String nodeTypes = requireNode.getValueString();
        short targetNodeType = locationNode.getNodeType();

        // The value is a comma-separated list with no trimming, so "a, b" looks up " b" with its
        // leading space. It passes if any listed name matches the location's node type.
        String nodeTypeNames[] = nodeTypes.split(",");
        for (int i = 0; i < nodeTypeNames.length; i++)
            try {
                if (NodeType.toNodeType(nodeTypeNames[i]) == targetNodeType)
                    // node type matches
                    return true;
            } catch (NodeType.NodeTypeException e) {
                // Invalid names are only traced and skipped, so a list holding nothing valid
                // yields false rather than an error.
                if (trace.on) {
                    trace.error("\"" + nodeTypeNames[i] + "\" is not a valid node type name in the node_types restriction at " + requireNode.toString());
                }

            }
        return false;
    }

    private static boolean hasCategory(CoreNode requireNode, CoreNode locationNode) {
        String catName = requireNode.getValueString();
        try {
            int catType = NodeType.toCategory(catName);
            return NodeType.isInCategory(locationNode.getNodeType(), catType);
        }
        catch (NodeType.CategoryTypeException e) {
            if (trace.on) {
                trace.error("invalid category name specified '" + catName + "' for node " + requireNode);
            }
            // An unknown category name fails the requirement instead of throwing.
            return false;
        }
    }

    private static boolean hasAttribute(CoreNode requireNode, CoreNode locationNode) {
        // has-attribute="(attribute name)"
        String attrName = requireNode.getValueString();
        NodeAttribute attrib = NodeAttribute.lookup(attrName);
        return locationNode.hasAttribute(attrib);
    }

    private static boolean hasLocationCondition(CoreNode requireNode, CoreNode location) {
        String param = requireNode.getValueString();
        try {
            return StringCondition.hasLocationCondition(param, location);
        } catch (CJParameterException e) {
            // Parameter errors are rethrown unchecked, and the REQUIRE loop catches them as a
            // failure.
            trace.error("Invalid feature lookup - specified feature:" + param, e);
            throw new CJRuntimeException("Invalid feature lookup - specified feature:" + param, e);
        }
    }

    private static boolean hasFeature(CoreNode requireNode) {
        String param = requireNode.getValueString();
        try {
            return CoreProduct.hasFeature(param);
        } catch (CJParameterException e) {
            trace.error("Invalid feature lookup - specified feature:" + param, e);
            throw new CJRuntimeException("Invalid feature lookup - specified feature:" + param, e);
        }
    }

    private static boolean hasCondition(CoreNode requireNode) {
        String param = requireNode.getValueString();
        try {
            return StringCondition.hasCondition(param);
        } catch (CJParameterException e) {
            trace.error("Invalid feature lookup - specified feature:" + param, e);
            throw new CJRuntimeException("Invalid feature lookup - specified feature:" + param, e);
        }
    }
}
