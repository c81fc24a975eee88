/*
 * Enumeration field whose choices each report whether they are common, with a switch to show only
 * the common ones. UIs registered through addEditorFieldWithOptionsUI receive
 * visibleChoicesHaveChanged, and isShowingOnlyCommon reads the switch back.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

public interface EnumerationWithOptionsEditorField<InternalValue, E extends EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice> extends EnumerationEditorField<InternalValue, E>
{
    public void showOnlyCommon(boolean showOnlyCommon);
    public boolean isShowingOnlyCommon();

    public void addEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI editorFieldUI);
    public void removeEditorFieldWithOptionsUI(EnumerationWithOptionsEditorFieldUI editorFieldUI);

    public interface EnumerationWithOptionsEditorFieldUI
    {
        public void visibleChoicesHaveChanged();
    }

    public interface EnumerationWithOptionsChoice<InternalValue> extends EnumerationChoice<InternalValue>
    {
        public boolean isCommon();
    }
}
