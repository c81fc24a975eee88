/*
 * UI for tests that records whether its field called updateState, so a test can assert that a
 * notification did or did not happen.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

public class TestEditorFieldUI<E extends EditorField> implements EditorField.EditorFieldUI
{
    private boolean wasStateUpdated = false;
    private E editorField;

    public void setEditorField(E editorField)
    {
        this.editorField = editorField;

        // Registers itself with the field, so cleanup must be called later to detach it.
        editorField.addEditorFieldUI(this);
    }

    public void updateState()
    {
        wasStateUpdated = true;
    }

    public boolean wasStateUpdated()
    {
        return wasStateUpdated;
    }

    public void resetWasStateUpdated()
    {
        wasStateUpdated = false;
    }

    public void ensureWasUpdated()
    {
        // Throws when no update arrived; otherwise clears the flag, so the next check sees only
        // notifications that arrive after this one.
        if ( !wasStateUpdated )
            throw new RuntimeException("Was expecting to have been notified of state change but we were not.");

        wasStateUpdated = false;
    }

    public void ensureWasNotUpdated()
    {
        // Throws if an update arrived.
        if ( wasStateUpdated )
            throw new RuntimeException("Was expecting to NOT have been notified of state change but we were.");

        wasStateUpdated = false;
    }

    public void cleanup()
    {
        if ( editorField != null )
            editorField.removeEditorFieldUI(this);
    }

    public E getEditorField()
    {
        return editorField;
    }

    public String toString()
    {
        return editorField.toString();
    }
}
