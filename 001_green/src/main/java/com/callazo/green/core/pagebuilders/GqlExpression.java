/*
 * Translates short GQL names into node expressions and tests whether a string is a single node
 * expression. map fills a shared static table on first use. A name found in the table maps to a
 * fixed expression and ignores the prefix. Any other name is treated as a property and joined to
 * the block prefix. isNodeExpression runs ExpressionParser with a regex compiled once for "$...$"
 * tokens. main prints one sample check.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.ExpressionParser;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

public class GqlExpression {
    private static HashMap expressionMap = new HashMap();
    /**
     * Matches a "$", then one or more letters, digits, "/", "_", "~", "#" or ".", then a second
     * "$" through the \1 backreference; "$#id7/~color$" matches.
     */
    private static final String EXPR_REGEXPR="([$])[a-zA-Z0-9/_~#\\.]+\\1";

    private GqlExpression() {}

    private static Pattern compiledRegex = ExpressionParser.regexProgramFactory(EXPR_REGEXPR);

    public static String map(String srcExpression, String blockPrefix) {
        //Init static hash
        if (expressionMap.size() == 0) {
            synchronized (expressionMap) {
                if (expressionMap.size() == 0) {
                    expressionMap.put("node_name", "~equipment/.display-name");
                    expressionMap.put("site", ".sitenumber");
                    expressionMap.put("gateway", ".gatewaynumber");
                    expressionMap.put("module", ".modulenumber");
                    expressionMap.put("equipment", ".programnumber");
                    expressionMap.put("flags", ".downloadflags");
                    expressionMap.put("node_id", "~equipment/.reference-name");
                    expressionMap.put("telephone",".telephone");
                }
            }
        }

        String retVal = (String)expressionMap.get(srcExpression);
        // Example: map("node_name", "blk") returns "~equipment/.display-name", map("temp", "blk")
        // returns "blk/temp", and map("temp", null) or map("temp", "") returns "temp".
        if (retVal == null){ // Must be a prop
            if (blockPrefix != null && blockPrefix.length() != 0)
                retVal = blockPrefix+"/"+srcExpression;
            else
                retVal = srcExpression;
        }
        return retVal;
    }

    public final static boolean isNodeExpression(String expression)
    {
        ExpressionParser parser = new ExpressionParser(expression,compiledRegex);
        try {
            // True only when the parser reports zero missed characters, yields exactly one
            // non-null token, and that token is primitive.
            if ((parser.getMissedCharacterCount() == 0) &&
                    ((parser.hasNext()) && (parser.next() != null)) &&
                    (!parser.hasNext())) {
                if (parser.currentIsPrimitive())
                    return true;
            }
        }
        catch (NoSuchElementException ex) { /* Do nothing */ }
        return false;
    }

    public static void main(String[] args) {
        System.out.println("Running testdummy for GqlExpression");
        String nodeExpr = "$#id7/~color$";
        System.out.println(nodeExpr+(isNodeExpression("$#id7/~color$") ? " is " : " is not ") + "a node expression");
    }
}
