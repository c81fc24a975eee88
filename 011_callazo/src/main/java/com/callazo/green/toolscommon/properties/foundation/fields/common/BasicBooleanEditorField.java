/*
 * Holds an on/off value for a properties editor and remembers the value it was initialized with,
 * so hasMadeChanges can compare against it. Either initialize method sets both values, registers
 * the field with the PropertiesEditor and then runs the initializationComplete hook. Value
 * observers hear about setValue, UI observers hear about setEnabled, and cleanup empties both
 * lists.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

public class BasicBooleanEditorField implements BooleanEditorField
{
    private boolean value;
    /**
     * Baseline for hasMadeChanges; only the initialize methods set it, so setValue alone never
     * moves it.
     */
    private boolean originalValue;

    protected EditorFieldUIObserverLord editorFieldUIObserverLord = new EditorFieldUIObserverLord();
    protected EditorFieldValueChangeObserverLord editorFieldValueChangeObserverLord = new EditorFieldValueChangeObserverLord();
    private boolean isEnabled;

    /**
     * Only subclasses can set this; the class itself leaves it null, so isValid stays true unless
     * they do.
     */
    protected EditorFieldError error;

    public BasicBooleanEditorField(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    public void initialize(String initialValue, PropertiesEditor propertiesEditor)
    {
        // Boolean.parseBoolean gives true only for "true" in any letter case; null, "yes" or "1"
        // all give false.
        this.value = Boolean.parseBoolean(initialValue);
        this.originalValue = this.value;

        // Registration happens before initializationComplete, so a subclass hook sees the field
        // already added; neither initialize method notifies value observers.
        propertiesEditor.add(this);
        initializationComplete();
    }

    public void initialize(boolean originalValue, PropertiesEditor propertiesEditor)
    {
        this.value = originalValue;
        this.originalValue = originalValue;

        propertiesEditor.add(this);
        initializationComplete();
    }

    protected void initializationComplete()
    {

    }

    public void setValue(boolean value)
    {
        // Setting the current value again returns early, so observers hear only real changes:
        // going from false to true twice notifies once.
        if ( this.value == value )
            return;

        this.value = value;

        editorFieldValueChangeObserverLord.notifyValueChanged();
    }
    public boolean getValue()
    {
        return value;
    }

    public boolean getOriginalValue()
    {
        return originalValue;
    }

    public String getValueAsString()
    {
        return Boolean.toString(value);
    }

    public boolean hasMadeChanges()
    {
        return !(this.originalValue == this.value);
    }

    public EditorFieldError getError()
    {
        return error;
    }

    public boolean isValid()
    {
        return getError() == null;
    }

    public void cleanup()
    {
        editorFieldUIObserverLord.removeAllObservers();
        editorFieldValueChangeObserverLord.removeAllObservers();
    }

    public void addEditorFieldUI(EditorField.EditorFieldUI editorFieldUI)
    {
        editorFieldUIObserverLord.addEditorFieldUIObserver(editorFieldUI);
    }

    public void removeEditorFieldUI(EditorField.EditorFieldUI editorFieldUI)
    {
        editorFieldUIObserverLord.removeEditorFieldUIObserver(editorFieldUI);
    }

    public void addEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver)
    {
        editorFieldValueChangeObserverLord.addEditorFieldValueChangeObserverObserver(valueChangeObserver);
    }

    public void removeEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver)
    {
        editorFieldValueChangeObserverLord.removeEditorFieldValueChangeObserverObserver(valueChangeObserver);
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setEnabled(boolean enabled)
    {
        // Same early return as setValue, so UIs get updateState only when the enabled flag
        // actually flips.
        if ( this.isEnabled == enabled)
            return;

        isEnabled = enabled;

        editorFieldUIObserverLord.notifyStateUpdated();
    }
}
