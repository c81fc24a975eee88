package com.callazo.green.common;

import java.util.Arrays;
import java.util.Iterator;

/**
 * A storage container for listeners; changes are synchronized and replace the backing array.
 *
 */
public class ListenerList<T> implements Iterable<T> {

    //by using the same array over and over, we avoid an allocation in the
    //case of no listeners being registered.
    private static final Object[] ZERO_SIZE_ARRAY = new Object[0];

    //The content of the array should never be modified, only replaced.
    //That way, iterators don't have to lock, and listener registrations
    //must lock to update the array, but they don't take much time.
    private T[] listeners = (T[]) ZERO_SIZE_ARRAY;

    /**
     * Clears all registered listeners, leaving nothing behind.
     */
    public synchronized void clear() {
        // Reuses the shared empty array, which lets add and addIfNew spot the empty state by
        // identity.
        listeners = (T[]) ZERO_SIZE_ARRAY;
    }

    /**
     * Adds a new listener if it isn't currently in the list
     *
     * @param listener the listener to add.
     * @return true if the listener was added, false if it was already there
     */
    public synchronized boolean addIfNew(T listener) {
        //this is never initialized directly, so if it hasn't been initialized
        //it would have been initialized to a zero length array in the beginning.
        if(listeners == ZERO_SIZE_ARRAY) {
            // Always a new array, so the shared empty array is never written into.
            listeners = (T[]) new Object[]{listener};
        }
        else {
            for ( T l : listeners) {
                // Compares by identity, not equals, so two equal but distinct listeners are both
                // kept.
                if(l == listener) return false;
            }

            final int origLength = listeners.length;
            // Copy and grow by one, then publish the new array; any iterator already running keeps
            // walking the old one.
            T[] tmp = (T[]) new Object[origLength + 1];
            System.arraycopy(listeners, 0, tmp, 0, origLength);
            tmp[origLength] = listener;
            listeners = tmp;
        }

        return true;
    }


    /**
     * Unlike addIfNew, no duplicate check; a listener added twice is held twice and needs two
     * remove calls.
     */
    public synchronized void add(T listener) {
        //this is never initialized directly, so if it hasn't been initialized
        //it would have been initialized to a zero length array in the beginning.
        if(listeners == ZERO_SIZE_ARRAY) {
            listeners = (T[]) new Object[]{listener};
        }
        else {
            final int origLength = listeners.length;
            T[] tmp = (T[]) new Object[origLength + 1];
            System.arraycopy(listeners, 0, tmp, 0, origLength);
            tmp[origLength] = listener;
            listeners = tmp;
        }
    }

    public synchronized void remove(T listener) {
        // Also taken when the list is empty; the loop then finds nothing and leaves the list as it
        // is.
        if ( listeners.length != 1 ) {
            // Scans from the end, so with duplicates only the most recently added copy is removed.
            for (int i = listeners.length - 1; i >= 0; --i) {
                if (listeners[i] == listener) {
                    T[] tmp = (T[]) new Object[listeners.length - 1];
                    System.arraycopy(listeners, 0, tmp, 0, i);
                    // Skips the tail copy when the match was the last element.
                    if (i < tmp.length)
                        System.arraycopy(listeners, i + 1, tmp, i, tmp.length - i);
                    listeners = tmp;
                    break;
                }
            }
        } else { // One entry
            // Falls back to the shared empty array so later adds see the empty state again.
            if (listeners[0] == listener)
                listeners = (T[]) ZERO_SIZE_ARRAY;
        }
    }

    /**
     * Reads the field without locking.
     */
    public int size() {
        return listeners.length;
    }

    public T[] getListeners() {
        // Returns the live backing array without copying; callers must not write into it, since
        // every iterator relies on its contents never changing.
        return listeners;
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates a snapshot of the current array without taking the lock; changes made while
        // iterating are not seen. The iterator is backed by the array, so its remove is
        // unsupported.
        return Arrays.asList(listeners).iterator();
    }


}
