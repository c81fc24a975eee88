/*
 * Contract every editor field meets: reporting whether changes were made, an error that is null
 * when valid, cleanup, and two kinds of observers.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public interface EditorField
{
    public boolean hasMadeChanges();

    public EditorFieldError getError();

    public void cleanup();


    public void addEditorFieldUI(EditorFieldUI editorFieldUI);
    public void removeEditorFieldUI(EditorFieldUI editorFieldUI);

    public void addEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver);
    public void removeEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver);

    public boolean isEnabled();

    /**
     * BasicBooleanEditorField calls updateState when its enabled flag changes.
     */
    public interface EditorFieldUI
    {
        public void updateState();
    }

    /**
     * BasicBooleanEditorField calls valueChanged when its value actually changes.
     */
    public interface EditorFieldValueChangeObserver
    {
        public void valueChanged();
    }
}
