/*
 * Field that can be tested against search criteria, returning results of a type the implementation
 * chooses.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

public interface SearchableEditorField<SearchResults, SearchCritieria> extends EditorField
{
    public SearchResults matches(SearchCritieria searchCritieria);
}
