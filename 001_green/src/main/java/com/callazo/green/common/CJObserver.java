/*
 * Callback interface notified with the observable whose value was just set.
 */
package com.callazo.green.common;

public interface CJObserver
{
   void cjObservableValueChanged(CJObservableValue observable);
}
