/*
 * Keeps the UIs attached to a field and tells each one, in the order added, to refresh its state.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditorFieldUIObserverLord
{
    private List<EditorField.EditorFieldUI> observers = new ArrayList<EditorField.EditorFieldUI>();

    public void addEditorFieldUIObserver(EditorField.EditorFieldUI observer)
    {
        // Duplicates are not filtered, so a UI added twice gets updateState twice, and one remove
        // call drops only its first occurrence.
        observers.add(observer);
    }

    public void removeEditorFieldUIObserver(EditorField.EditorFieldUI observer)
    {
        observers.remove(observer);
    }

    public void removeAllObservers()
    {
        observers.clear();
    }

    public void notifyStateUpdated()
    {
        for (Iterator<EditorField.EditorFieldUI> iterator = observers.iterator(); iterator.hasNext();)
        {
            EditorField.EditorFieldUI editorFieldUI = iterator.next();

            editorFieldUI.updateState();
        }
    }
}
