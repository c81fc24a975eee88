package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages active state change observers.
 */
public class ActiveFieldStateChangeObserverLord {
    private List<ActiveStateChangeObserver> observers = new ArrayList<ActiveStateChangeObserver>();

    /**
     * Add new observer to receive active state change notifications.
     *
     * @param observer observer.
     */
    public void addEditorFieldValueChangeObserver(ActiveStateChangeObserver observer) {
        // Writers replace the list instead of changing it, so an activeStateChanged loop in
        // progress keeps iterating its own snapshot even if an observer adds or removes observers.
        observers = new ArrayList<ActiveStateChangeObserver>(observers); //copy on write
        observers.add(observer);
    }

    /**
     * Removes observer from notification list
     *
     * @param observer observer
     */
    public void removeEditorFieldValueChangeObserver(ActiveStateChangeObserver observer) {
        observers = new ArrayList<ActiveStateChangeObserver>(observers); //copy on write
        observers.remove(observer);
    }

    /**
     * Removes all observers from further notification.
     */
    public void removeAllObservers() {
        // A fresh list is assigned rather than clearing the old one, so a notification loop
        // already running finishes on the old list.
        observers = new ArrayList<ActiveStateChangeObserver>();
    }

    /**
     * Notifies all observers that the active state changed.
     */
    public void activeStateChanged() {
        // Iterates the snapshot current when the loop starts; observers added during notification
        // are not called until the next change.
        for(ActiveStateChangeObserver activeStateChangeObserver : observers) {
            activeStateChangeObserver.activeStateChanged();
        }
    }

    /**
     * Observer of active state changes.
     */
    public interface ActiveStateChangeObserver {
        /**
         * Fired when active state changes
         */
        void activeStateChanged();
    }
}
