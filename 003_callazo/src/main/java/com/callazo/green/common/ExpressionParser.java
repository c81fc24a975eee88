package com.callazo.green.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Splits an expression into the tokens matched by a regular expression and keeps track of the
 * sections that no token matched.
 */
@SuppressWarnings({"ClassWithTooManyMethods","ClassWithTooManyFields"})
public class ExpressionParser implements Iterator {
	// Holds every token the pattern found, in the order they occur in the expression; initialize()
	// clears it instead of replacing it.
	private ArrayList matchedTokens   = new ArrayList();
	private ArrayList missedTokens    = new ArrayList();

	// Total length of all missed sections. It is set to -1 only when the String form of
	// resetParser gets a pattern that will not compile.
	private int missedCharacterCount  = 0;

	private Iterator  matchedTokenIterator = null;
	private String    current   = null;
	private String    expression= null;

	// Start index of the last token found. It is 0 when nothing matched, and -1 only before any
	// parse has run.
	private int lastMatchedIndex= -1;

	// Shared instance used by the static path checks. Each use locks on it because it keeps state
	// between resetParser and parse.
	private static final ExpressionParser expressionParser = new ExpressionParser();

	//primitive worst case example: $/something/with/extra/slashes/GQ.Line.DefaultCommEnable$ (no spaces)
	public static String PRIM_REXP = "[a-zA-Z~./$#_]{1}([)(]|[a-z/A-Z0-9_.#~,+\\-\\[\\]])*";

	// A single $ on each side of a primitive. The $$ form is listed before this one in
	// EXPR_REGEXPR, so "$$x$$" is not split into two single-dollar tokens.
	private static String GQL_PRIM_EXPR_REXP= "[$]{1}" + PRIM_REXP + "[$]{1}";

	private static String PAGELOC_PRIM_EXPR_REXP= "[$]{2}" + PRIM_REXP + "[$]{2}";

	/**
	 * Note that this merely indicates that the content should be parsed as a GQL
	 * expression - the content may or may not be valid and further parsing will
	 * likely be required.
	 */
	@SuppressWarnings({"JavaDoc"})
	private static String GQL_EXPR_CHECKER_REXP = "[?]{2}" + PRIM_REXP + "[?]{2}";

	// The order of the alternatives matters. The longer delimiters come first, and the reluctant
	// last branch takes plain text or quoted strings one character at a time. A bare $, or an
	// unclosed quote, matches none of the branches and is counted as missed.
	private static String EXPR_REGEXPR = PAGELOC_PRIM_EXPR_REXP + "|" +
	                                     GQL_PRIM_EXPR_REXP +"|" +
	                                     GQL_EXPR_CHECKER_REXP +"|" +"([^$'\"]|\"(\\\\\"|[^\"])*\"|'(\\\\'|[^'])*')+?";

	// Anchored at both ends, so find() either matches the whole input once or matches nothing.
	private static String CANNON_PRIM_REGEXPR =  "^" + PRIM_REXP + "$";

	public static final Pattern primitiveExpressionRegEx      = regexProgramFactory(EXPR_REGEXPR);
	public static final Pattern canonicalPrimitiveRegEx       = regexProgramFactory(CANNON_PRIM_REGEXPR);
	public static final Pattern pagelocalPrimitiveRegEx       = regexProgramFactory(PAGELOC_PRIM_EXPR_REXP);


	/**
	 * @param regularExpression the regular expression
	 * @return the compiled Pattern, or null if the regular expression is invalid.
	 */
	public static Pattern regexProgramFactory(String regularExpression){
		// Because this returns null on a bad pattern, a static Pattern field built from it can be
		// null and only fails later when it is used.
		try {
			return Pattern.compile(regularExpression);
		} catch (PatternSyntaxException excp) {
			//we'd rather not throw a checked exception here, but this will be apparent
			//in whatever method calls this converter with a null regular expression
			return null;
		}
	}

	/**
	 * Resets the parser state.
	 */
	public void initialize(){
		if (matchedTokens == null) matchedTokens = new ArrayList();
		else matchedTokens.clear();

		if (missedTokens == null) missedTokens = new ArrayList();
		else missedTokens.clear();

		missedCharacterCount = 0;
		matchedTokenIterator = null;
		current = null;
		expression = null;
		lastMatchedIndex = -1;
	}

	/**
	 * <p>
	 * Reset the expression parser to be able to parse the input expression against a given compiled regex.
	 * Causes lastMatchedIndex to be 0 for comparison with getMissedCharacterCount(), and provides with
	 * List of matched and missed tokens.
	 *
	 * @param expression        the input expression to be parsed.
	 * @param compRegExpression the compiled regular expression.
	 */
	public void resetParser(String expression, Pattern compRegExpression) {
		// The state has to be cleared before initParser runs, because initParser appends to the
		// token lists and adds to the missed count.
		initialize();
		this.expression = expression;
		initParser(compRegExpression);
	}

	/**
	 * <p>
	 * Provide the expression and regex pattern that parser will use.
	 *
	 * @param expression The String of expression that parser will use.
	 * @param regExpression compile the regex pattern for the matcher.
	 */
	public void resetParser(String expression, String regExpression){
		try {
			initialize();
			this.expression = expression;
			initParser(Pattern.compile(regExpression));
		} catch (PatternSyntaxException excp) {
			// -1 tells callers the pattern was bad, as opposed to a count of unmatched characters.
			// The matched-token iterator stays null, so hasNext() would throw in this state.
			missedCharacterCount = -1;
		}
	}

	/**
	 * Default constructor for ExpressionParser instances.   Sets initial state.
	 */
	public ExpressionParser() {
		initialize();
	}

	/**
	 * Constructs an ExpressionParser instance initialized to scan the input expression with the regex program.
	 * @param expression        the input expression to be parsed.
	 * @param compRegExpression the compiled regular expression.
	 */
	public ExpressionParser(String expression, Pattern compRegExpression) { this.resetParser(expression, compRegExpression); }

	public ExpressionParser(String expression, String regExpression){ this.resetParser(expression, regExpression); }

	/**
	 * Initializes parser and resets the parser's iterator.
	 * @param pattern   the compiled regular expression
	 */
	private void initParser(Pattern pattern) {
		// Cuts the expression into alternating missed and matched sections. For example, "ab" with
		// a pattern of "b" gives matched ["b"], missed ["a"], a missed count of 1 and a
		// lastMatchedIndex of 1.
		Matcher matcher = pattern.matcher(expression);

		lastMatchedIndex = 0;
		int lastEndIndex = 0;
		while (matcher.find()){
			String match = matcher.group();
			lastMatchedIndex = matcher.start();

			// A gap between the end of the previous match and the start of this one is text that
			// no token covered.
			if (lastMatchedIndex != lastEndIndex) {
				String missedSection = expression.substring(lastEndIndex, lastMatchedIndex);
				missedTokens.add(missedSection);
				missedCharacterCount += missedSection.length();
			}

			lastEndIndex = matcher.end();
			matchedTokens.add(match);
		}
		//add end segment if there was any text at "end" which matched no pattern.
		if (lastEndIndex != expression.length()) {
			String missedSection = expression.substring(lastEndIndex);
			missedTokens.add(missedSection);
			missedCharacterCount += missedSection.length();
		}

		// The iterator is created only after the list is complete; adding to the list after this
		// point would make it throw ConcurrentModificationException.
		matchedTokenIterator = matchedTokens.iterator();
	}

	/**
	 * @return gets the last expression that was parsed.
	 */
	public String getExpression() { return expression; }

	/**
	 * This is an accumulator, not necessarily just the missed tokens from the last parser match.
	 * @return
	 * Since this is an accumulator and similar to an array, if returning a length of -1
	 * incidate there was an exception thrown in creating a compiled regular expression
	 * Otherwise return Character Count that was not successfully matched by the expression.
	 */
	public int getMissedCharacterCount() { return missedCharacterCount; }

	/**
	 * @return gets the index of the last matched token.
	 */
	public int getLastMatchedIndex() { return lastMatchedIndex; }

	/**
	 * Display all the matched tokens from the expression that was parsed.
	 * @return  list of matched tokens.
	 */
	public ArrayList getMatchedTokens() { return matchedTokens; }

	/**
	 * Display all the sections of the parsed expression that no token matched.
	 * @return the list of missing tokens.
	 */
	public ArrayList getMissedTokens(){ return missedTokens; }

	public boolean hasNext() { return matchedTokenIterator.hasNext(); }

	public Object next() {
		current = (String) matchedTokenIterator.next();
		return current;
	}

	public void remove() { matchedTokenIterator.remove(); }

	/**
	 * @return the field current without its enclosing $, $$ or ?? delimiters.   The state of current depends on the last
	 * call to next()
	 */
	public String getCurrent() {
		// This test must come first: "$$x$$" also starts and ends with "$", but currentIsPrimitive
		// excludes it through the "$$" ending check. For example, "$a$" becomes "a" and "??a??"
		// becomes "a".
		if (currentIsPrimitive()) {
			return current.substring(1, current.length()-1);
		}

		if (currentIsPageLocalPrimitive() || currentIsGqlChecker()) {
			return current.substring(2, current.length()-2);
		}

		return current;
	}

	/**
	 * @return true if the current token is an unbroken set of GQL tokens enclosed by $'s but nothing else.
	 */
	public boolean currentIsPrimitive() {
		// A one-character token "$" passes this test, and getCurrent would then fail on
		// substring(1, 0).
		return current.startsWith("$")  && current.endsWith("$") && !current.endsWith("$$");
	}

	/**
	 * @return true if the current token is an unbroken set of GQL tokens enclosed by ??'s but nothing else.
	 */
	public boolean currentIsGqlChecker() {
		return current.startsWith("??")  && current.endsWith("??");
	}


	/**
	 * @return true if the whole expression was matched from its start without missed characters and the
	 *         current token is not enclosed by "$" or "$$".
	 */
	public boolean isCanonicalPrimitive(){
		// This depends on current, so parse() must run first. If nothing matched, current is null
		// and this throws; the static callers catch that and return false.
		return getLastMatchedIndex() == 0 && getMissedCharacterCount() == 0 && !currentIsPageLocalPrimitive()
				&& !currentIsPrimitive();
	}

	/**
	 * @return true if the whole expression is a single page local primitive (enclosed by "$$").
	 */
	public boolean isSinglePageLocalPrimitive(){
		return pagelocalPrimitiveRegEx.matcher(expression).matches();
	}

	// Walks through every token so that current ends up holding the last one.
	public void parse(){
		while(this.hasNext()) {
			this.next();
		}
	}

	/**
	 * @return true if the current token is an unbroken set of GQL tokens enclosed by $$'s but nothing else.
	 */
	public boolean currentIsPageLocalPrimitive() {
		return current.startsWith("$$")  && current.endsWith("$$");
	}

	// Uses the anchored canonical pattern, so any text that is not a bare primitive (including
	// $-wrapped text) leaves missed characters and returns true. Any exception, such as a null
	// path or no match at all, gives false.
	public static boolean doesPathContainExpressions(String path){
		synchronized (expressionParser){
			try {
				expressionParser.resetParser(path, canonicalPrimitiveRegEx);
				expressionParser.parse();
				return !expressionParser.isCanonicalPrimitive();
			} catch (Exception excp) {
				return false;
			}
		}
	}

	// This tests the whole path against the $$ pattern. The parse that comes before it only keeps
	// the shared parser's state consistent.
	public static boolean doesPathContainSinglePageLocalPrimitive(String path){
		synchronized (expressionParser){
			try {
				expressionParser.resetParser(path, canonicalPrimitiveRegEx);
				expressionParser.parse();
				return expressionParser.isSinglePageLocalPrimitive();
			} catch (Exception excp) {
				return false;
			}
		}
	}

	// Inside the character class, "+-/" is a range from '+' to '/', so ',' and '.' are accepted as
	// operators as well.
	private static Pattern ALLOWED_OPERATORS = Pattern.compile("([=!<>]=)|([|]{2})|([&]{2})|[+-/*%|&<>?:^]");
	private static String OPERANDS = PAGELOC_PRIM_EXPR_REXP + "|" +
		                                 GQL_PRIM_EXPR_REXP +"|" +
		                                 GQL_EXPR_CHECKER_REXP +"|" +"[a-zA-Z0-9-_ ]+|\"(\\\\\"|[^\"])*\"|'(\\\\'|[^'])*'";
	private static Pattern ALLOWED_OPERANDS = Pattern.compile(OPERANDS);

	// Checks the expression in stages: reject empty input and a trailing slash, accept a bare
	// primitive, make sure every character belongs to a token, then check what is left between
	// operands. Parentheses and ?: pairs must balance.
	public static boolean isValidGQLExpression(String gqlExpression){
		if (gqlExpression == null || gqlExpression.isEmpty()) return false;

		if (gqlExpression.endsWith("/")) return false;
		if (canonicalPrimitiveRegEx.matcher(gqlExpression).matches()) return true;

		ExpressionParser parser = new ExpressionParser(gqlExpression,primitiveExpressionRegEx);
		if (parser.getMissedCharacterCount() > 0) return false;
		// Splitting on the operands leaves only the operators and parentheses between them.
		String[] remainder = ALLOWED_OPERANDS.split(gqlExpression);
		StringBuffer syntaxOnly = new StringBuffer();
		for (String str : remainder){
			syntaxOnly.append(str);
			str = str.replace(')',' ').replace('(',' ').trim();
			if (str.length() > 0 && !ALLOWED_OPERATORS.matcher(str).matches()) return false;
		}
		return hasMatching('(',')',syntaxOnly.toString()) && hasMatching('?', ':', syntaxOnly.toString());
	}

	// Counts opening and closing characters. It fails as soon as a closing one comes before its
	// opening one; for example ")(" is false and "(()" ends at 1, which is also false.
	private static boolean hasMatching(char one, char two, String str) {
		int startCount = 0;
		for (int i=0;i<str.length();++i) {
			char c = str.charAt(i);
			if (c == one) startCount++;
			if (c == two) startCount--;
			if (startCount < 0) return false;
		}
		return startCount == 0;
	}

	// The optional scheme part is followed by at least three parts separated by "/", and the last
	// one has no whitespace.
	private static final Pattern BACNET_PATTERN = Pattern.compile("(bacnet://)*\\w+/[\\w:-]+/\\S+");

	public static boolean isValidBACnetExpression(String expression) {
		return BACNET_PATTERN.matcher(expression).matches();
	}
}
