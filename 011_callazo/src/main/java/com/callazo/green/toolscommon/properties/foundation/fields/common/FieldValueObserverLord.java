/*
 * Broadcasts value changes to observers and passes the changed field, so one observer registered
 * with several fields can tell which one changed.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldValueObserverLord
{
    private List<ValueChangedObserver> observers = new ArrayList<ValueChangedObserver>();

    public void addValueChangedObserver(ValueChangedObserver valueChangedObserver)
    {
        // The list is edited in place and duplicates are kept; one remove call drops only the
        // first occurrence of an observer.
        observers.add(valueChangedObserver);
    }

    public void removeValueChangedObserver(ValueChangedObserver valueChangedObserver)
    {
        observers.remove(valueChangedObserver);
    }

    public void notifyValueChange(EditorField editorField)
    {
        for (Iterator<ValueChangedObserver> iterator = observers.iterator(); iterator.hasNext();)
        {
            ValueChangedObserver valueChangedObserver = iterator.next();

            valueChangedObserver.valueChanged(editorField);
        }
    }

    public void removeAllObservers()
    {
        observers.clear();
    }

    public interface ValueChangedObserver
    {
        public void valueChanged(EditorField editorField);
    }
}
