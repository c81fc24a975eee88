/*
 * Builds the same link as the anchor link response. When the href calls jumpToTreeLocation, it
 * marks the link internal and copies the call's arguments, in order, into path, action,
 * action-category, instance and facet attributes.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.StringTokenizer;

import org.jdom.Element;

public class ScriptedAnchorResponse extends AnchorLinkResponse
{
    private static final String JUMP_TO_TREE_LOCATION = "jumpToTreeLocation";

    /**
     * Attribute names in argument order. Their count caps how many arguments are read.
     */
    private static final String[] parseConstants =
            {"path", "action", "action-category", "instance", "facet"};

    protected Element createLink(Element sourceElement, ProcessMemory memory) throws ConversionException
    {
        Element link = super.createLink(sourceElement, memory);

        String hrefValue = sourceElement.getAttributeValue("href");

        int jumpToTreeLocationStart = hrefValue.indexOf(JUMP_TO_TREE_LOCATION);

        if (jumpToTreeLocationStart > -1)
        {
            // The argument text runs from the first parenthesis after the function name to the
            // next closing parenthesis. A quoted argument holding a ")" or "," is therefore cut or
            // split there.
            int beginParen = hrefValue.indexOf("(", jumpToTreeLocationStart);
            int endParen = hrefValue.indexOf(")", beginParen);

            link.setAttribute("scope", "internal");
            // Splits the call's arguments on commas, trims them and strips surrounding quotes. For
            // "jumpToTreeLocation('a/b','view',null)" this gives "a/b" as path and "view" as
            // action, and skips "null". A skipped token still uses its position, and tokens after
            // the fifth are ignored.
            StringTokenizer jScriptArgParser = new StringTokenizer(hrefValue.substring(beginParen + 1, endParen), ",");

            int index = 0;
            while (jScriptArgParser.hasMoreTokens() && index < parseConstants.length)
            {
                String value = jScriptArgParser.nextToken().trim();
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
                    value = value.substring(1, value.length() - 1);
                if ((value.length() > 0) && !("null".equals(value)))
                    link.setAttribute(parseConstants[index], value);
                index++;
            }
            // No tokens at all, as for "jumpToTreeLocation()" or an argument list of only commas,
            // fails the conversion. A first token of null still counts, so it passes with no path
            // attribute.
            if (index == 0)
                throw new ConversionException(ConversionException.INVALID_VALUE, "jumpToTreeLocation method requires at least the path be defined");

        }

        return link;
    }
}
