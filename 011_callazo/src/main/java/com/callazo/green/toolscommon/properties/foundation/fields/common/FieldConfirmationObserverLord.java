/*
 * Passes a field that needs confirmation to every registered observer, in the order they were
 * added. Add and remove each build a new list rather than editing the old one. An observer may
 * therefore register or unregister during fieldConfirmationNeeded without affecting the loop
 * already running.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldConfirmationObserverLord
{
    private List<FieldConfirmationObserver> observers = new ArrayList<FieldConfirmationObserver>();

    public void addFieldConfirmationObserver(FieldConfirmationObserver fieldConfirmationObserver)
    {
        this.observers = new ArrayList<FieldConfirmationObserver>(observers);
        // Unlike EditorFieldValueChangeObserverLord, this does not check for duplicates, so an
        // observer added twice hears each request twice.
        this.observers.add(fieldConfirmationObserver);
    }

    public void removeFieldConfirmationObserver(FieldConfirmationObserver fieldConfirmationObserver)
    {
        this.observers = new ArrayList<FieldConfirmationObserver>(observers);
        this.observers.remove(fieldConfirmationObserver);
    }

    public void removeAllObservers()
    {
        observers = new ArrayList<FieldConfirmationObserver>();
    }

    public void fieldConfirmationNeeded(EditorField confirmField)
    {
        for (Iterator<FieldConfirmationObserver> iterator = observers.iterator(); iterator.hasNext();)
        {
            FieldConfirmationObserver fieldConfirmationObserver = iterator.next();

            fieldConfirmationObserver.fieldConfirmationNeeded(confirmField);
        }
    }

    public interface FieldConfirmationObserver
    {
        public void fieldConfirmationNeeded(EditorField confirmField);
    }
}
