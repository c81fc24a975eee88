package com.callazo.green.toolscommon.properties.foundation;

/**
 * The saveSettings flag tells observers whether this was a save or a cancel.
 */
public interface EditingCompleteObserver<E extends PropertiesEditor>  {
    /**
     * Will be notified of an event indicating that editing has completed.
     */
    public void editingSuccessfullyCompleted( E editor, boolean saveSettings );
}
