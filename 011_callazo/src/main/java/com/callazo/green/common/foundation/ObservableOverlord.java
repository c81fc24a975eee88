package com.callazo.green.common.foundation;

/**
 * The untyped form of ObserverLord: observers of any type, told through an ObserverNotification
 * that casts them.
 */
public class ObservableOverlord
{
   private final ObserverLord<Object> lord = new ObserverLord<Object>();

   /**
    * @param inEventQueue whether the observer is notified on the Swing event queue
    */
   public void addObserver(Object observer, boolean inEventQueue)
   {
      lord.addObserver(observer, inEventQueue);
   }

   public void removeObserver(Object observer)
   {
      lord.removeObserver(observer);
   }

   public void removeAllObservers()
   {
      lord.removeAllObservers();
   }

   /**
    * Same as removeAllObservers.
    */
   public void clear()
   {
      lord.removeAllObservers();
   }

   public void notifyObservers(final ObserverNotification notification)
   {
      // The untyped notification is wrapped so that ObserverLord's snapshot and event queue rules
      // apply to it unchanged.
      lord.notifyObservers(new ObserverLord.ObserverNotification<Object>()
      {
         public void notify(Object observer)
         {
            notification.notify(observer);
         }
      });
   }
}
