package com.callazo.green.common.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;


public class ObserverLordNotificationTest
{
   /** MostRecentlyUsedList tells its listeners through an ObservableOverlord. */
   @Test
   public void mostRecentlyUsedListTellsListenersInOrderAndNotRemovedOnes()
   {
      MostRecentlyUsedList list = new MostRecentlyUsedList(3);
      final List<String> calls = new ArrayList<String>();
      MostRecentlyUsedList.MostRecentlyUsedListener first = new Recorder("first", calls);
      MostRecentlyUsedList.MostRecentlyUsedListener second = new Recorder("second", calls);
      // false makes the calls on the calling thread, so calls can be checked straight after each
      // change.
      list.addListener(first, false);
      list.addListener(second, false);
      list.addFilePath("a");
      // first is removed after "a", so only second hears "b", giving three calls in all.
      list.removeListener(first);
      list.addFilePath("b");
      assertEquals("[first, second, second]", calls.toString());
   }

   @Test
   public void queuedObserverIsToldOnTheEventQueue() throws Exception
   {
      ObserverLord<List<Boolean>> lord = new ObserverLord<List<Boolean>>();
      final List<Boolean> onQueue = new ArrayList<Boolean>();
      // true queues the call on the AWT event queue instead of making it here.
      lord.addObserver(onQueue, true);
      lord.notifyObservers(new ObserverLord.ObserverNotification<List<Boolean>>()
      {
         public void notify(List<Boolean> observer)
         {
            observer.add(EventQueue.isDispatchThread());
         }
      });
      // The event queue runs in order, so this empty task returns only after the queued
      // notification has run.
      EventQueue.invokeAndWait(new Runnable() { public void run() { } });
      assertEquals(1, onQueue.size());
      assertTrue(onQueue.get(0));
   }

   @Test
   public void observerMayRemoveItselfWhileBeingTold()
   {
      final ObservableOverlord overlord = new ObservableOverlord();
      final List<Object> told = new ArrayList<Object>();
      Object a = new Object();
      Object b = new Object();
      overlord.addObserver(a, false);
      overlord.addObserver(b, false);
      // Each observer removes itself while the overlord is still iterating.
      ObserverNotification removeSelf = new ObserverNotification()
      {
         public void notify(Object observer)
         {
            told.add(observer);
            overlord.removeObserver(observer);
         }
      };
      overlord.notifyObservers(removeSelf);
      overlord.notifyObservers(removeSelf);
      // Both are told in the first pass despite the removals, and the second pass tells nobody.
      assertEquals(2, told.size());
   }

   private static class Recorder implements MostRecentlyUsedList.MostRecentlyUsedListener
   {
      private final String name;
      private final List<String> calls;

      Recorder(String name, List<String> calls)
      {
         this.name = name;
         this.calls = calls;
      }

      public void mostRecentlyUsedChanged()
      {
         calls.add(name);
      }
   }
}
