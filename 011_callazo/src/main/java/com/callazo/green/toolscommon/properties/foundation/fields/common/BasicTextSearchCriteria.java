/*
 * Decides whether a piece of text matches a search string, either as the whole text or as a
 * substring, with or without regard to case; subclasses choose which fields to search through
 * shouldSearch.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

public abstract class BasicTextSearchCriteria<FieldType extends EditorField>
{
    protected String textToMatch;
    protected boolean isCaseSensitive;
    protected boolean matchWholeText;

    public BasicTextSearchCriteria(String textToMatch, boolean isCaseSensitive, boolean matchWholeText)
    {
        this.textToMatch = textToMatch;
        this.isCaseSensitive = isCaseSensitive;
        this.matchWholeText = matchWholeText;

        // For case-insensitive searches the search text is lowercased once here, and
        // isTextuallyAMatch then lowercases only the text being searched; a null textToMatch
        // therefore works only when case-sensitive.
        if ( !isCaseSensitive)
            this.textToMatch = textToMatch.toLowerCase();
    }

    public boolean isTextuallyAMatch(String possibleMatchingText)
    {
        if ( possibleMatchingText == null )
        {
            //Nothing to search in; only a missing or blank search text matches.
            return this.textToMatch == null || this.textToMatch.equals("");
        }

        //Simplest case.
        if ( matchWholeText )
        {
            if ( isCaseSensitive )
                return possibleMatchingText.equals(textToMatch);
            else
                return possibleMatchingText.equalsIgnoreCase(textToMatch);

        }

        // An empty search text matches any text, since indexOf("") is 0. Example: "Foo"
        // case-insensitive is stored as "foo" and matches "myFOOd" because that lowercases to
        // "myfood".
        if ( isCaseSensitive )
            return possibleMatchingText.indexOf(textToMatch) != -1;
        else
            return possibleMatchingText.toLowerCase().indexOf(textToMatch) != -1;

    }

    public abstract boolean shouldSearch(FieldType editorField);


}
