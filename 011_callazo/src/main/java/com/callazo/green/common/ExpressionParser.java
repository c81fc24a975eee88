/*
 * Splits a string into the pieces a regular expression matches and the gaps it skips, then serves
 * the matched pieces through the Iterator interface. The current token can be tested for $..$,
 * $$..$$ or ??..?? delimiters and read back with those delimiters removed. A static helper reuses
 * one shared instance under its lock to decide whether a path is more than one bare primitive.
 * Another static helper checks an expression's syntax using the parse, an operand split, operator
 * checks and bracket balancing. Each reset clears all state before parsing again.
 */
package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ExpressionParser implements Iterator {

    /**
     * Tokens in the order the pattern found them; next() walks them through matchedTokenIterator.
     */
    private ArrayList matchedTokens = new ArrayList();
    /**
     * Gaps the pattern skipped, including any tail after the last match; missedCharacterCount sums
     * their lengths, or is -1 when a regex string failed to compile.
     */
    private ArrayList missedTokens = new ArrayList();
    private int missedCharacterCount = 0;
    private Iterator matchedTokenIterator = null;
    private String current = null;
    private String expression = null;
    /**
     * -1 before any parse, and 0 after a parse that found no match.
     */
    private int lastMatchedIndex = -1;

        /**
         * Shared by doesPathContainExpressions, which holds its lock because reset and parse
         * change its fields.
         */
        private static final ExpressionParser expressionParser = new ExpressionParser();

    /**
     * A primitive starts with one letter or one of ~ . / $ # _ and goes on with letters, digits,
     * parentheses and the listed punctuation; a space or a quote ends it.
     */
    public static String PRIM_REXP = "[a-zA-Z~./$#_]{1}" + "([)(]|[a-z/A-Z0-9_.#~,+\\-\\[\\]])*";
    private static String GQL_PRIM_EXPR_REXP = "[$]{1}" + PRIM_REXP + "[$]{1}";
    private static String PAGELOC_PRIM_EXPR_REXP = "[$]{2}" + PRIM_REXP + "[$]{2}";
    private static String GQL_EXPR_CHECKER_REXP = "[?]{2}" + PRIM_REXP + "[?]{2}";
    /**
     * Alternatives are tried left to right, so $$..$$ wins over $..$; the last one takes runs of
     * text outside $ and quotes and keeps quoted strings whole.
     */
    private static String EXPR_REGEXPR = PAGELOC_PRIM_EXPR_REXP+"|"+GQL_PRIM_EXPR_REXP + "|" + GQL_EXPR_CHECKER_REXP  + "|"+"([^$'\"]|\"(\\\\\"|[^\"])*\"|'(\\\\'|[^'])*')+";
    private static String CANNON_PRIM_REGEXPR = "^" + PRIM_REXP + "$";

    /**
     * Gives null instead of throwing when the pattern does not compile.
     */
    public static Pattern regexProgramFactory(String regularExpression) {
        try {
            return Pattern.compile(regularExpression);
        } catch (PatternSyntaxException excp) {
        }
        return null;
    }

    public void initialize() {
        if (matchedTokens == null) {
            matchedTokens = new ArrayList();
        } else
            matchedTokens.clear();

        if (missedTokens == null) {
            missedTokens = new ArrayList();
        } else
            missedTokens.clear();

        missedCharacterCount = 0;
        matchedTokenIterator = null;
        current = null;
        expression = null;
        lastMatchedIndex = -1;
    }

    public void resetParser(String expression, Pattern compRegExpression) {
        // Clearing first is required because initParser appends to the token lists.
        initialize();
        this.expression = expression;
        initParser(compRegExpression);
    }

    public void resetParser(String expression, String regExpression) {
        try {
            initialize();
            this.expression = expression;
            initParser(Pattern.compile(regExpression));
        } catch (PatternSyntaxException excp) {
            // The token lists stay empty and -1 marks the failed compile.
            missedCharacterCount = -1;
        }
    }

    public ExpressionParser() {
        initialize();
    }

    public ExpressionParser(String expression, Pattern compRegExpression) {
        resetParser(expression, compRegExpression);
    }

    public ExpressionParser(String expression, String regExpression) {
        resetParser(expression, regExpression);
    }

    /**
     * Example: pattern \d+ on "ab12c3" matches "12" and "3", misses "ab" and "c", giving a missed
     * count of 3 and a lastMatchedIndex of 5.
     */
    private void initParser(Pattern pattern) {
        String match;
        Matcher matcher = pattern.matcher(expression);
        String missedSection;
        lastMatchedIndex = 0;
        int lastEndIndex = 0;

        while (matcher.find()) {
            match = matcher.group();
            lastMatchedIndex = matcher.start();
            // Text between the previous match end and this start was skipped.
            if (lastMatchedIndex != lastEndIndex) {
                missedSection = expression.substring(lastEndIndex, lastMatchedIndex);
                missedTokens.add(missedSection);
                missedCharacterCount += missedSection.length();
            }
            lastEndIndex = matcher.end();
            matchedTokens.add(match);
        }

        // Text after the last match, or the whole string when nothing matched.
        if (lastEndIndex != expression.length()) {
            missedSection = expression.substring(lastEndIndex);
            missedTokens.add(missedSection);
            missedCharacterCount += missedSection.length();
        }
        matchedTokenIterator = matchedTokens.iterator();
    }

    public String getExpression() {
        return expression;
    }

    public int getMissedCharacterCount() {
        return missedCharacterCount;
    }

    public int getLastMatchedIndex() {
        return lastMatchedIndex;
    }

    public ArrayList getMatchedTokens() {
        return matchedTokens;
    }

    public ArrayList getMissedTokens() {
        return missedTokens;
    }

    public boolean hasNext() {
        return matchedTokenIterator.hasNext();
    }

    public Object next() {
        return current = (String) matchedTokenIterator.next();
    }


    public void remove() {
        matchedTokenIterator.remove();
    }

    /**
     * "$a$" gives "a", "$$a$$" gives "a" through the second branch, and "??a??" gives "a".
     */
    public String getCurrent() {
        if (currentIsPrimitive())
            return current.substring(1, current.length() - 1);
        else if (currentIsPageLocalPrimitive() || currentIsGqlChecker())
            return current.substring(2, current.length() - 2);
        else
            return current;
    }

    public boolean currentIsPrimitive() {
        // Excluding a "$$" ending sends $$..$$ tokens to the page-local test instead.
        return (current.startsWith("$") && current.endsWith("$") && !current.endsWith("$$"));
    }

    public boolean currentIsGqlChecker() {
        return (current.startsWith("??") && current.endsWith("??"));
    }

    public boolean isCanonicalPrimitive() {
        // Relies on parse() having left current on the last token; with the anchored pattern this
        // means one whole-string match that is not $-delimited.
        return ((getLastMatchedIndex() == 0) && (getMissedCharacterCount() == 0) && (!currentIsPageLocalPrimitive()) &&  (!currentIsPrimitive()));
    }

    public void parse() {
        while (hasNext()) {
            next();
        }
    }

    public boolean currentIsPageLocalPrimitive() {
        return current.startsWith("$$") && current.endsWith("$$");
    }

    /**
     * True for anything but one bare primitive. An empty path leaves current null, so the check
     * throws and the catch returns false.
     */
    public static boolean doesPathContainExpressions(String path) {
        synchronized (expressionParser) {
            try {
                expressionParser.resetParser(path, canonicalPrimitiveRegEx);
                expressionParser.parse();
                return !expressionParser.isCanonicalPrimitive();
            } catch (Exception excp) {
            }
            return false;
        }
    }

    /**
     * Static fields initialize in text order, so these come after the regex strings they are built
     * from.
     */
    public static final Pattern primitiveExpressionRegEx = regexProgramFactory(EXPR_REGEXPR);
    public static final Pattern canonicalPrimitiveRegEx = regexProgramFactory(CANNON_PRIM_REGEXPR);

    static private Pattern ALLOWED_OPERATORS = Pattern.compile("([=!<>]=)|([|]{2})|([&]{2})|[+-/*%|&<>?:^]");
    static private String OPERANDS = PAGELOC_PRIM_EXPR_REXP+"|"+GQL_PRIM_EXPR_REXP+"|"+GQL_EXPR_CHECKER_REXP+"|"+""+"[a-zA-Z0-9-_ ]+|\"(\\\\\"|[^\"])*\"|'(\\\\'|[^'])*'";
    static private Pattern ALLOWED_OPERANDS = Pattern.compile(OPERANDS);

    public static boolean isValidGQLExpression(String gqlExpression) {

        if (gqlExpression == null || gqlExpression.isEmpty())
            return false;

        if (gqlExpression.endsWith("/"))
            return false;

        // A bare primitive passes without further checks.
        if (canonicalPrimitiveRegEx.matcher(gqlExpression).matches())
            return true;

        // Any character that no alternative of the expression pattern covers makes the expression
        // invalid.
        if (new ExpressionParser(gqlExpression, primitiveExpressionRegEx).getMissedCharacterCount() > 0) {
            return false;
        }

        // Removing the operands leaves only operators, brackets and spacing between them.
        String[] remainder = ALLOWED_OPERANDS.split(gqlExpression);

        final StringBuffer syntaxOnly = new StringBuffer();

        for (String str : remainder) {
            syntaxOnly.append(str);
           str = str.replace(')', ' ').replace('(',' ').trim();
            // With brackets and spaces removed, each piece must be exactly one allowed operator.
            if ((str.length() > 0) && (!ALLOWED_OPERATORS.matcher(str).matches()))
                return false;
        }

        // Example: "(a" splits to "(", which strips to empty and passes, but syntaxOnly "(" leaves
        // one open bracket, so the result is false.
        return hasMatching('(', ')', syntaxOnly.toString()) && hasMatching('?', ':', syntaxOnly.toString());
    }

    /**
     * Counts one as +1 and two as -1; ")(" fails at the first character even though the totals
     * balance.
     */
    private static boolean hasMatching(char one, char two, String str) {
        int startCount = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == one) startCount++;
            if (c == two) startCount--;
            if (startCount < 0)
                return false;
        }

        return startCount == 0;
    }
}
