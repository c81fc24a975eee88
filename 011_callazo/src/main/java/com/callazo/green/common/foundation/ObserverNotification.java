package com.callazo.green.common.foundation;

/**
 * What an ObservableOverlord tells each of its observers; the implementation casts the observer
 * to the listener type it expects.
 */
public interface ObserverNotification
{
   /**
    * Called once for each observer registered when the notification starts.
    */
   public void notify(Object observer);
}
