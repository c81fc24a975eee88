/*
 * Finishes an edit session. When saving, it refuses while any field error is fatal or while the
 * subclass save fails. Otherwise it notifies the editing-complete observers and cleans up. These
 * observers live in their own ObserverLord beside the base class's, and cleanup clears both.
 */
package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

/**
 * Adds editing complete support for the properties editor.
 *
 */
public abstract class AbstractCancelablePropertiesEditor<EF extends EditorField> extends BasicPropertiesEditor<EF> implements CancelablePropertiesEditor<EF> {
    private ObserverLord<EditingCompleteObserver<PropertiesEditor>> editingCompleteObserverObserverLord = new ObserverLord<EditingCompleteObserver<PropertiesEditor>>();

    public AbstractCancelablePropertiesEditor(boolean isEditable) {
        super(isEditable);
    }

    public boolean editingComplete(final boolean saveSettings) {
        if (saveSettings) {
            // A false return skips notification and cleanup and leaves the editor open for
            // correction; on cancel both checks are skipped.
            if (hasFatalError()) {
                return false;
            }

            if (!saveSettings()) {
                return false;
            }
        }

        editingCompleteObserverObserverLord.notifyObservers(new ObserverLord.ObserverNotification<EditingCompleteObserver<PropertiesEditor>>() {
            @Override
            public void notify(EditingCompleteObserver<PropertiesEditor> observer) {
                observer.editingSuccessfullyCompleted(AbstractCancelablePropertiesEditor.this, saveSettings);
            }
        });
        // Runs after notification because cleanup removes the observers that were just notified.
        cleanup();
        return true;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        editingCompleteObserverObserverLord.removeAllObservers();
    }

    /**
     * @return True if the settings are saved, false if they are not saved.
     */
    protected abstract boolean saveSettings();

    public void addEditingCompleteObserver(EditingCompleteObserver<PropertiesEditor> observer) {
        // false is the same inEventQueue flag that addPropertiesEditorObserver passes through.
        editingCompleteObserverObserverLord.addObserver(observer, false);
    }

    public void removeEditingCompleteObserver(EditingCompleteObserver<PropertiesEditor> observer) {
        editingCompleteObserverObserverLord.removeObserver(observer);
    }
}
