/*
 * Value holder that callers can read, wait on with a timeout, or observe for changes.
 */
package com.callazo.green.common;

public interface CJObservableValue<T>
{
   T getValue();
   T waitForValueChange(T lastKnownValue, int timeout);
   T waitForValue(T value, int timeout);
   String toString();
   void addObserver(CJObserver o);
   void removeObserver(CJObserver o);
}
