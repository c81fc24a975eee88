/*
 * Records which field matched a search and the text it matched, with a display string built once
 * in the constructor, e.g. "Title" and "abc" give Title: 'abc'.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

public class BasicTextMatchingResults
{
    private String fieldName;
    public String matchingText;
    private String toStringText;

    public BasicTextMatchingResults(String fieldName, String matchingText)
    {
        this.fieldName = fieldName;
        this.matchingText = matchingText;

        // Built once here, so a later assignment to the public matchingText does not change what
        // toString returns.
        this.toStringText = fieldName + ": '" + matchingText + "'";

    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getMatchingText()
    {
        return matchingText;
    }

    public String toString()
    {
        return toStringText;
    }
}
