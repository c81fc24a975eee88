package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

/**
 * Common class for text based editor field
 */
public abstract class AbstractTextEditorField implements TextEditorField {
    private String value;
    private PropertiesEditor propertiesEditor;
    private String originalValue;
    protected EditorFieldError error;
    protected EditorFieldUIObserverLord editorFieldUIObserverLord = new EditorFieldUIObserverLord();
    protected EditorFieldValueChangeObserverLord editorFieldValueChangeObserverLord = new EditorFieldValueChangeObserverLord();
    private boolean isEnabled;
    private boolean convertNullToBlank;

    /**
     * Construct field with generic setting of preference null to blank string
     *
     * @param isEnabled enabled flag
     */
    protected AbstractTextEditorField(boolean isEnabled) {
        // The field stores "" in place of a null value, so hasMadeChanges can call value.equals
        // safely.
        this(isEnabled, true); // null is equivalent to blank for most fields
    }

    /**
     * Construct field
     *
     * @param isEnabled enabled flag
     * @param preferAssociationOfBlankWithNull control null to blank behavior for the field
     */
    protected AbstractTextEditorField(boolean isEnabled, boolean preferAssociationOfBlankWithNull) {
        this.isEnabled = isEnabled;
        convertNullToBlank = preferAssociationOfBlankWithNull;
    }

    /**
     * Initializes the field with its original value and registers it with the owning editor.
     *
     * @param initialValue original value
     * @param propertiesEditor owning editor
     */
    public void initialize(String initialValue, PropertiesEditor propertiesEditor) {
        if (convertNullToBlank && initialValue == null) {
            initialValue = ""; // prefer an empty string over null
        }

        originalValue = initialValue;
        value = originalValue;
        this.propertiesEditor = propertiesEditor;
        // Registration happens before validation so errorStatusChanged reaches an editor that
        // already knows this field.
        propertiesEditor.add(this);

        error = validate(initialValue);   // won't have a UI so no need to push error to UI as well
        // The editor is only told when the initial value is invalid; a valid start needs no status
        // change.
        if (error != null) propertiesEditor.errorStatusChanged();
    }

    /**
     * {@inheritDoc}
     */
    public boolean setValue(String newValue) {
        return setValueInternal(newValue, true);
    }

    /**
     * Sets the value but allows different flags to impact the level of notifications to be sent
     *
     * @param newValue new value to be entered
     * @param wasChangedViaSetValue flag: change by explicit setValue call (true) or not (false)
     * @return true if change made otherwise false if no change
     */
    protected boolean setValueInternal(String newValue, boolean wasChangedViaSetValue) {
        if (convertNullToBlank && newValue == null) {
            newValue = ""; // prefer an empty string over null
        }

        // With a null current value this check is skipped, so setting null again still counts as a
        // change when nulls are kept.
        if (value != null && value.equals(newValue)) {
            return false;
        }

        value = newValue;

        // determine where we stand with error handling before vs. after the change...
        boolean errorsDidExist = error != null;
        error = validate(newValue);  // use local validation method
        boolean errorsStillExist = error != null;

        // Always fire (local) value change, but only fire state update if we did not fire it above
        if (errorsDidExist != errorsStillExist) {
            propertiesEditor.errorStatusChanged();  // notify about the change in error state (returns to "ok" or goes from "ok" to "error")
            editorFieldUIObserverLord.notifyStateUpdated(); // always do this here since error status changed
        } else if (!wasChangedViaSetValue) {
            // the value was not pushed through setValue, so the UI needs a state update to reflect the change
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        // Fires for every real change, whatever happened to the error state.
        editorFieldValueChangeObserverLord.notifyValueChanged();

        return true;
    }

    /**
     * This re-runs the editor field validation without actually altering the edited value. Do this when the value
     * didn't change but when other state stored within the field might need to trigger a new validation. For example,
     * if this field is a sub-field of an outer field and the outer field values are changed by the user, this field
     * might be forced to be revalidated.
     */
    protected void revalidate() {
        // determine where we stand with error handling before vs. after the change...
        boolean errorsDidExist = error != null;
        error = validate(value);  // use local validation to revalidate
        boolean errorsStillExist = error != null;

        if (errorsDidExist != errorsStillExist) {
            propertiesEditor.errorStatusChanged();  // notify about the change in error state (returns to "ok" or goes from "ok" to "error")
            editorFieldUIObserverLord.notifyStateUpdated(); // always do this here since error status changed
        }
    }

    /**
     * Gets initially set value.
     *
     * @return value
     */
    public String getOriginalValue() {
        return originalValue;
    }

    /**
     * {@inheritDoc}
     */
    public String getValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public EditorFieldError getError() {
        return error;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMadeChanges() {
        // Null values are compared safely when null values are kept.
        return value == null ? originalValue != null : !value.equals(originalValue);
    }

    /**
     * Whether the field currently has no error.
     *
     * @return true if valid
     */
    public boolean isValid() {
        return getError() == null;
    }

    public abstract EditorFieldError validate(String text);

    /**
     * Error reporting method for derived class use.
     */
    protected String dumpErrorForDebugPurposes() {
        if (error == null) return "";
        // Assumes every error has a non-null level.
        return " Error: " + error.getErrorLevel().toString() + " - " + error.getMessage();
    }

    /**
     * Cleanup. Collections cleared but field must not be used after.
     */
    public void cleanup() {
        editorFieldUIObserverLord.removeAllObservers();
        editorFieldValueChangeObserverLord.removeAllObservers();
    }

    /**
     * {@inheritDoc}
     */
    public void addEditorFieldUI(EditorFieldUI editorFieldUI) {
        editorFieldUIObserverLord.addEditorFieldUIObserver(editorFieldUI);
    }

    /**
     * {@inheritDoc}
     */
    public void removeEditorFieldUI(EditorFieldUI editorFieldUI) {
        editorFieldUIObserverLord.removeEditorFieldUIObserver(editorFieldUI);
    }

    /**
     * {@inheritDoc}
     */
    public void addEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver) {
        editorFieldValueChangeObserverLord.addEditorFieldValueChangeObserverObserver(valueChangeObserver);
    }

    /**
     * {@inheritDoc}
     */
    public void removeEditorFieldValueChangeObserver(EditorFieldValueChangeObserver valueChangeObserver) {
        editorFieldValueChangeObserverLord.removeEditorFieldValueChangeObserverObserver(valueChangeObserver);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Sets the enabled state and notifies the UI if it changed.
     *
     * @param enabled enabled flag
     */
    public void setEnabled(boolean enabled) {
        if (isEnabled == enabled) {
            return;
        }

        isEnabled = enabled;
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    protected boolean hasOnlyValidCharacters(String value) {
        if (value == null) {
            // Null counts as valid, so blank-as-null fields pass this check.
            return true;
        }

        for(int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (!isValidCharacter(c)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Allows a field to fire notification to the UI that the state of the field changed somehow such that the UI needs
     * to update itself accordingly.
     */
    protected void fireStateUpdatedNotificationToUI() {
        editorFieldUIObserverLord.notifyStateUpdated();
    }
}
