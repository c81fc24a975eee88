/*
 * Keeps a field's value-change observers and calls valueChanged on each in the order added. Every
 * change to the list replaces it with a new list instead of editing the current one. A
 * notification loop therefore keeps iterating the list it started with, even if an observer adds
 * or removes observers from inside valueChanged.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EditorFieldValueChangeObserverLord
{
    private List<EditorField.EditorFieldValueChangeObserver> observers = new ArrayList<EditorField.EditorFieldValueChangeObserver>();

    public void addEditorFieldValueChangeObserverObserver(EditorField.EditorFieldValueChangeObserver observer)
    {
        ArrayList<EditorField.EditorFieldValueChangeObserver> workingObservers = new ArrayList<EditorField.EditorFieldValueChangeObserver>(observers);

        // contains uses equals, so an observer already present is ignored and is notified only
        // once per change.
        if ( !workingObservers.contains(observer) )
        {
            workingObservers.add(observer);
            observers = workingObservers;
        }
    }

    public void removeEditorFieldValueChangeObserverObserver(EditorField.EditorFieldValueChangeObserver observer)
    {
        // Copying before removing leaves any list still being iterated untouched.
        observers = new ArrayList<EditorField.EditorFieldValueChangeObserver>(observers);

        observers.remove(observer);
    }

    public void removeAllObservers()
    {
        observers = new ArrayList<EditorField.EditorFieldValueChangeObserver>();
    }

    public void notifyValueChanged()
    {
        for (Iterator<EditorField.EditorFieldValueChangeObserver> iterator = observers.iterator(); iterator.hasNext();)
        {
            EditorField.EditorFieldValueChangeObserver valueChangeObserver = iterator.next();

            valueChangeObserver.valueChanged();
        }
    }
}
