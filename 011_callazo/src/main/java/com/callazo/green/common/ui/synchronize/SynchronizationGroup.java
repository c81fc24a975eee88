/*
 * Contract for a group that passes one selection change on to all of its registered items.
 */
package com.callazo.green.common.ui.synchronize;

public interface SynchronizationGroup
{

    void notifySelectionChange(Object selectionID, boolean isSelected);


    void addSynchronizedItem(SynchronizedItem synchronizedItem);


    void removeSynchronizedItem(SynchronizedItem synchronizedItem);
}
