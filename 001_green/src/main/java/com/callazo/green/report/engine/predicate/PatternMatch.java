/*
 * Predicate that matches a field's test value against a wildcard pattern taken from the element
 * text. The "ignore-case" attribute, which defaults to "false", can make the match
 * case-insensitive. init compiles the pattern once, and test requires the whole value to match.
 */
package com.callazo.green.report.engine.predicate;

import com.callazo.green.report.engine.BaseRequest;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.FieldPredicate;

import java.util.regex.Pattern;

import org.jdom.Element;

public class PatternMatch extends FieldPredicate
{
    private Pattern pattern;

    protected boolean init(Element elem, BaseRequest forRequest) throws Exception
    {
        field = forRequest.getFieldForPredicate(elem.getAttributeValue("field"));
        if (field==null) return false;
        boolean ignoreCase = elem.getAttributeValue("ignore-case", "false").equals("true");
        String regex = elem.getTextTrim();
        // Wildcards become regex, so "ab*c?" turns into "ab.*c.". Other regex characters in the
        // text are not escaped and keep their regex meaning.
        regex = regex.replaceAll("\\*", ".*");
        regex = regex.replaceAll("\\?", ".");
        if (ignoreCase)
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        else
            pattern = Pattern.compile(regex);

        return true;
    }

    public Result test(Context context, EvaluationCost maxCost, Object targetObject)
    {
        CharSequence value = field.getTestValue(targetObject);
        // A null test value never matches; matches() anchors at both ends, so a partial hit is
        // FALSE.
        return value != null && pattern.matcher(value).matches() ? TRUE : FALSE;
    }

}
