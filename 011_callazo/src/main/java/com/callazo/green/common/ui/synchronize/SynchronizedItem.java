/*
 * Receives selection changes that a group passes on, keyed by an ID object.
 */
package com.callazo.green.common.ui.synchronize;

public interface SynchronizedItem
{

    public void select(Object selectionID, boolean isSelected);

}
