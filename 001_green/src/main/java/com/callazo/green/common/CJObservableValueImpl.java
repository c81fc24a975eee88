/*
 * Holds one value that threads can read, wait on with a timeout, or watch through registered
 * observers. setValue writes the volatile field, wakes any threads blocked in wait when the waiter
 * count is above zero, and then calls each observer on the setter's thread. Waits compare values
 * by reference, not with equals.
 */
package com.callazo.green.common;

public class CJObservableValueImpl<T> implements CJObservableValue<T>
{
   private final static CJTrace trace = new CJTrace(CJObservableValueImpl.class);

   private volatile T currentValue;
   private ListenerList<CJObserver> observers;
   /**
    * Counts the threads inside wait, which lets notifyOfValueChange skip taking the lock when
    * nobody is waiting.
    */
   private volatile int waiterCount;

   public CJObservableValueImpl(T initialValue)
   {
      currentValue = initialValue;
      observers = new ListenerList<CJObserver>();
   }

   public CJObservableValueImpl()
   {
      this(null);
   }

   public String toString()
   {
      return currentValue == null ? null : currentValue.toString();
   }

   public T getValue()
   {
      return currentValue;
   }

   public T waitForValueChange(T fromValue, int timeout)
   {
      return wait(fromValue, false, timeout);
   }

   public T waitForValue(T waitValue, int timeout)
   {
      return wait(waitValue, true, timeout);
   }

   private T wait(T value, boolean forValue, int timeout)
   {
      // A zero or negative timeout returns the current value at once, without waiting.
      if (timeout <= 0)
         return currentValue;

      CJTimer timer = new CJTimer(timeout);    // create a timer that we WILL expire
      T currentValue;

      synchronized (this)
      {
         waiterCount++;
         try
         {
            // Each loop checks its condition again after every wake-up. A change to some other
            // value therefore keeps a waitForValue caller waiting until the requested value
            // appears or the timer expires.
            if (forValue)
               while (this.currentValue != value && !timer.expired())
                  timer.waitUntilExpired(this);
            else
               while (this.currentValue == value && !timer.expired())
                  timer.waitUntilExpired(this);
         }
         catch (InterruptedException e)
         {
            if (trace.general)
               trace.info("waitForValueChange interrupted");
         }
         finally
         {
            waiterCount--;
         }

         // The value is read under the lock, so the caller gets the value seen when the wait
         // ended, whether it ended by a match, a timeout or an interrupt.
         currentValue = this.currentValue;
      }

      return currentValue;
   }

   private void notifyOfValueChange()
   {
      if (waiterCount > 0)
      {
         synchronized (this)
         {
            notifyAll();
         }
      }
   }

   public void setValue(T newVal)
   {
      currentValue = newVal;
      notifyOfValueChange();

      for (CJObserver o : observers)
         o.cjObservableValueChanged(this);
   }

   public void addObserver(CJObserver o)
   {
      observers.add(o);
   }

   public void removeObserver(CJObserver o)
   {
      observers.remove(o);
   }
}
