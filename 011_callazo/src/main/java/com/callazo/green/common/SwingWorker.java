package com.callazo.green.common;

import javax.swing.SwingUtilities;

/**
 * Runs construct on a thread of its own once start is called, then finished on the Swing event
 * thread. Subclasses put the slow work in construct and the user interface update in finished.
 */
public abstract class SwingWorker
{
   private Object value;
   private Thread thread;

   /**
    * The work done on the worker thread; what it returns is kept for getValue.
    */
   public abstract Object construct();

   /**
    * Called on the event thread after construct returns; does nothing here.
    */
   public void finished()
   {
   }

   protected synchronized Object getValue()
   {
      return value;
   }

   private synchronized void setValue(Object value)
   {
      this.value = value;
   }

   public void start()
   {
      Thread t = new Thread(new Runnable()
      {
         public void run()
         {
            try
            {
               // If construct throws, the thread is still cleared, but finished is never
               // scheduled.
               setValue(construct());
            }
            finally
            {
               // Clearing the thread lets get stop waiting and return the stored value.
               synchronized (SwingWorker.this)
               {
                  thread = null;
               }
            }
            // finished runs after the value is stored, so getValue called from it sees the result.
            SwingUtilities.invokeLater(new Runnable()
            {
               public void run()
               {
                  finished();
               }
            });
         }
      });
      // Set before the thread starts, so the worker's clearing in finally cannot be overwritten by
      // a thread that has already finished.
      synchronized (this)
      {
         thread = t;
      }
      t.start();
   }

   /**
    * Interrupts the worker thread if it is still running.
    */
   public synchronized void interrupt()
   {
      if (thread != null)
         thread.interrupt();
   }

   /**
    * Waits for construct to finish and returns its value; returns null if the calling thread is
    * interrupted while waiting (its interrupt flag is set again).
    */
   public Object get()
   {
      // Before start, or after the work ends, thread is null and the stored value (null before
      // start) comes back at once.
      while (true)
      {
         Thread t;
         synchronized (this)
         {
            t = thread;
         }
         if (t == null)
            return getValue();
         try
         {
            // The join happens outside the lock so the worker can take the lock to clear the
            // thread.
            t.join();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return null;
         }
      }
   }
}
