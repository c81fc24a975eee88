package com.callazo.green.common.foundation;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of observers of type T and notifies them. An observer added with inEventQueue set
 * is notified on the Swing event queue: at once when notifyObservers runs there, else later by
 * invokeLater. The others are notified at once on the notifying thread, in the order they were
 * added.
 */
public class ObserverLord<T>
{
   public static interface ObserverNotification<T>
   {
      public void notify(T observer);
   }

   private static class Entry<T>
   {
      final T observer;
      final boolean inEventQueue;

      Entry(T observer, boolean inEventQueue)
      {
         this.observer = observer;
         this.inEventQueue = inEventQueue;
      }
   }

   /**
    * Registrations are not checked for duplicates, so an observer added twice is notified twice.
    */
   private final List<Entry<T>> observers = new ArrayList<Entry<T>>();

   public synchronized void addObserver(T observer, boolean inEventQueue)
   {
      observers.add(new Entry<T>(observer, inEventQueue));
   }

   /**
    * Removes every registration of the observer.
    */
   public synchronized void removeObserver(T observer)
   {
      for (int i = observers.size() - 1; i >= 0; i--)
      {
         // Compares by identity, not equals. Walking backwards keeps a removal from skipping the
         // entry after it.
         if (observers.get(i).observer == observer)
            observers.remove(i);
      }
   }

   public synchronized void removeAllObservers()
   {
      observers.clear();
   }

   /**
    * Notifies the observers registered when the call starts, so an observer may add or remove
    * observers while it is notified.
    */
   public void notifyObservers(final ObserverNotification<T> notification)
   {
      List<Entry<T>> snapshot;
      synchronized (this)
      {
         // The lock is held only for the copy, so observers are notified without holding it.
         snapshot = new ArrayList<Entry<T>>(observers);
      }
      for (final Entry<T> entry : snapshot)
      {
         // Off the event queue, such an observer is only queued. It is notified after this method
         // returns, even if it has been removed by then.
         if (entry.inEventQueue && !EventQueue.isDispatchThread())
         {
            EventQueue.invokeLater(new Runnable()
            {
               public void run()
               {
                  notification.notify(entry.observer);
               }
            });
         }
         else
         {
            notification.notify(entry.observer);
         }
      }
   }
}
