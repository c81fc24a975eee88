/*
 * Interface whose implementers supply preChanges and postChanges hooks; it holds no state.
 */
package com.callazo.green.core.data;

public interface ChangeSetWatcher {
    public void preChanges();
    
    public void postChanges();
}
