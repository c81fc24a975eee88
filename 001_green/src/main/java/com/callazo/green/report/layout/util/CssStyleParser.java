package com.callazo.green.report.layout.util;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A Properties map of CSS declarations, plus an optional style name taken from text before the
 * first '{'.
 */
public class CssStyleParser extends Properties
{
    private final static CJTrace trace = new CJTrace(CssStyleParser.class);
    private String styleName = "";

    public CssStyleParser(String cssStyleString)
    {
        parseStyleStringIntoNameAndProps(cssStyleString);
    }

    // Will parse in a syle string and load into the properties list
    private void parseStyleStringIntoProps(String styleStr)
    {
        if (styleStr != null)
        {
            StringTokenizer styleTok = new StringTokenizer(styleStr);
            while (styleTok.hasMoreTokens())
            {
                // Passing ";" switches the tokenizer's delimiters, so pairs split on ';' and empty
                // segments such as ";;" are skipped.
                String attrValuePair = styleTok.nextToken(";");
                // Now  get the property - assumes format <property>:<value>
                String attrValue[] = attrValuePair.split(":");
                // Only the first two ':' parts are kept, so "a:b:c" stores "b". A segment without
                // ':' throws, including whitespace-only text after the last ';'.
                if (attrValue.length > 1)
                {
                    put(attrValue[0].trim(),
                            attrValue[1].trim()); // @todo make sure we are ok with the trimming here.
                } else
                {
                    if (trace.general)
                    {
                        trace.error("Error parsing style string - poorly formed pair," + "'" + attrValuePair + "'" +
                           " in string '" + styleStr + "'");
                    }
                    // throw an exception to sting and bomb out.
                    throw new CJRuntimeException("Bad CSS Style string, see tracer for more info");
                }
            }
        }
    }


    private void parseStyleStringIntoNameAndProps(String fullStyleString)
    {
        // Null input leaves the map empty and the name "".
        if (fullStyleString != null)
        {
            // Find the opening brace, as that indicates we have a name to extract
            int openBraceIndex = fullStyleString.indexOf("{");
            if (openBraceIndex > -1)
            {
                // For "h1 { color:red }" the name is "h1" and the rest becomes "color:red".
                styleName = fullStyleString.substring(0, openBraceIndex);
                styleName = styleName.trim();
                fullStyleString = fullStyleString.substring(openBraceIndex + 1);
                // zap that annoying trailing }
                fullStyleString = fullStyleString.replace('}', ' ').trim();
            } else
                styleName = "";
            // Now parse the property - value pairs into the properties names.
            parseStyleStringIntoProps(fullStyleString);
        }
    }

    public String getStyleName()
    {
        return styleName;
    }
}
