package com.callazo.green.common;

/**
 * Listener interface for changes in a {@linkplain CJObservableValue}
 */
public interface CJObserver<T> {
    /**
     * This method is called when an observable value changes.
     * @param observable The observable value that has changed
     */
    public void cjObservableValueChanged(CJObservableValue<T> observable);
}
