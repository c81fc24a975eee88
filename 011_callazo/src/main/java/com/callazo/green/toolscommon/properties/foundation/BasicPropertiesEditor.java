/*
 * Holds a list of editor fields and tracks two things for them: the most severe error among them
 * and a nested busy state, reporting changes to registered observers. Calling errorStatusChanged
 * rescans every field, caches the worst level in mostSevereError and notifies the observers.
 * setBusy keeps a counter, so overlapping busy periods notify only when the editor moves between
 * idle and busy. cleanup cleans each field and then drops all observers.
 */
package com.callazo.green.toolscommon.properties.foundation;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BasicPropertiesEditor<EF extends EditorField> implements PropertiesEditor<EF> {
    protected List<EF> editorFields = new ArrayList<EF>();
    /**
     * Cached result; only errorStatusChanged recomputes it, so it stays unchanged until that
     * method is called.
     */
    protected ErrorLevel mostSevereError = ErrorLevel.None;

    private ObserverLord<PropertiesEditorObserver> propertiesEditorObserverLord = new ObserverLord<PropertiesEditorObserver>();
    private boolean isEditable;
    /**
     * Count of outstanding setBusy(true) calls; the editor is busy while it is above zero.
     */
    private int busyCounter;

    public BasicPropertiesEditor(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public void add(EF editorField) {
        // Null is rejected, and a field already present is not added twice, so each field is
        // scanned and cleaned once.
        if (editorField == null) {
            throw new RuntimeException("Attempting to add null editor field!");
        }
        if (!editorFields.contains(editorField)) {
            editorFields.add(editorField);
        }
    }

    public boolean hasMadeChanges() {
        return PropertiesEditorUtility.hasMadeChanges(editorFields);
    }

    public ErrorLevel getMostSevereError() {
        return mostSevereError;
    }

    public boolean hasFatalError() {
        return mostSevereError == ErrorLevel.Fatal;
    }

    /**
     * Convenience method that dumps all of the errors from all of the registered fields into a single string.
     *
     * @return A string containing all errors from all of the registered fields.  Returns an empty string if there are no errors.
     */
    public String dumpErrors() {
        return PropertiesEditorUtility.dumpErrors(editorFields);
    }


    public void errorStatusChanged() {
        mostSevereError = ErrorLevel.None;

        Iterator<EF> iterator = editorFields.iterator();
        EF editorField;
        EditorFieldError editorFieldError;
        // Stops early once Fatal is reached because nothing is more severe, and skips fields with
        // no error. For fields whose errors are Warning then Fatal, the result is Fatal after two
        // fields.
        while (iterator.hasNext() && mostSevereError != ErrorLevel.Fatal) {
            editorField = iterator.next();
            editorFieldError = editorField.getError();
            if (editorFieldError != null) {
                mostSevereError = ErrorLevel.getMostSevereErrorLevel(mostSevereError, editorFieldError.getErrorLevel());
            }
        }
        notifyObserversOfErrorStatusChange();
    }

    protected void notifyObserversOfErrorStatusChange() {
        propertiesEditorObserverLord.notifyObservers(new ObserverLord.ObserverNotification<PropertiesEditorObserver>() {
            public void notify(PropertiesEditorObserver observer) {
                observer.notificationErrorStatusChanged(mostSevereError);
            }
        });
    }

    public void addPropertiesEditorObserver(PropertiesEditorObserver observer, boolean inEventQueue) {
        propertiesEditorObserverLord.addObserver(observer, inEventQueue);

        // If this editor is already busy, observers are notified of the busy state right away.
        if (isBusy()) {
            // Sends the notice to every registered observer, not only the new one.
            notifyIsBusy(true);
        }
    }

    public void removePropertiesEditorObserver(PropertiesEditorObserver observer) {
        propertiesEditorObserverLord.removeObserver(observer);
    }


    public boolean isEnabled() {
        return isEditable;
    }

    public void cleanup() {
        walkFields(new FieldWalker<EF>() {
            public void walkField(EF editorField) {
                editorField.cleanup();
            }
        });
        propertiesEditorObserverLord.removeAllObservers();
    }

    public List<EF> getEditorFields() {
        // Returns the internal list itself, so changes made through it affect this editor.
        return editorFields;
    }


    public void walkFields(FieldWalker<EF> fieldWalker) {
        // Iterates the live ArrayList, so a walker that adds or removes fields can cause a
        // ConcurrentModificationException.
        Iterator<EF> iterator = editorFields.iterator();
        EF editorField;
        while (iterator.hasNext()) {
            editorField = iterator.next();
            fieldWalker.walkField(editorField);
        }
    }

    public static interface FieldWalker<EF> {
        void walkField(EF editorField);
    }

    public void setBusy(boolean isBusy) {
        boolean wasReallyBusyBefore = isBusy();

        if (isBusy) {
            busyCounter++;
        } else {
            busyCounter--;
        }

        // Unbalanced false calls are clamped to zero after a console message, so the counter never
        // goes negative.
        if (busyCounter < 0) {
            System.out.println("Busy counter has dropped below zero. Calls to setBusy( true ) are not in synch with calls to setBusy( false ).");
            busyCounter = 0;
        }
        boolean isReallyBusy = isBusy();
        // Notifies only on a change of state: calls of true, true, false move the counter to 1, 2,
        // 1 and notify once, when it first reaches 1.
        if (wasReallyBusyBefore != isReallyBusy) {
            notifyIsBusy(isReallyBusy);
        }
    }

    private void notifyIsBusy(final boolean reallyBusy) {
        propertiesEditorObserverLord.notifyObservers(new ObserverLord.ObserverNotification<PropertiesEditorObserver>() {
            public void notify(PropertiesEditorObserver observer) {
                observer.notificationBusyStatusChanged(reallyBusy);
            }
        });
    }

    public boolean isBusy() {
        return busyCounter > 0;
    }
}
