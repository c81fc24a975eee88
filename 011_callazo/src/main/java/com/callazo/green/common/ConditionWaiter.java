package com.callazo.green.common;

/**
 * Waiters over a count of held resources. acquire adds one to the count and free takes one off;
 * await blocks while the waiter's condition says to wait.
 */
public class ConditionWaiter
{
   public static abstract class ResourceWaiter
   {
      protected int count;

      /**
       * Neither acquire nor free ever blocks; both wake all waiters because any count change may
       * end a wait.
       */
      public synchronized void acquire() throws InterruptedException
      {
         count++;
         notifyAll();
      }

      public synchronized void free() throws InterruptedException
      {
         // The count is not kept at zero or above; extra frees make it negative.
         count--;
         notifyAll();
      }

      /**
       * Tells whether await would block now.
       */
      public abstract boolean shouldWait();

      /**
       * What await does to the count once it stops waiting; nothing here.
       */
      protected void passed()
      {
      }

      public synchronized void await() throws InterruptedException
      {
         // Loops because a wait may wake spuriously or on a change that leaves the condition
         // unchanged.
         while (shouldWait())
            wait();
         // passed runs under the same lock as the last check, so check and count change are one
         // step; notifyAll lets the others re-check the new count.
         passed();
         notifyAll();
      }

      /**
       * Waits at most timeout milliseconds.
       *
       * @return false if the time ran out while the condition still said to wait
       */
      public synchronized boolean await(long timeout) throws InterruptedException
      {
         long now = System.currentTimeMillis();
         // Guards against overflow: with timeout Long.MAX_VALUE, now + timeout wraps negative, so
         // the end becomes Long.MAX_VALUE. A negative timeout also makes the sum less than now, so
         // it too waits without limit.
         long end = now + timeout < now ? Long.MAX_VALUE : now + timeout;
         while (shouldWait())
         {
            // A timeout of 0 returns false at once while the condition says to wait.
            if (now >= end)
               return false;
            // end - now is above zero here, so this never becomes wait(0), which would wait
            // without limit.
            wait(end - now);
            now = System.currentTimeMillis();
         }
         passed();
         notifyAll();
         return true;
      }
   }

   /**
    * Waits until every acquired resource is freed again.
    */
   public static class ResourceNonZeroLatch extends ResourceWaiter
   {
      public synchronized boolean shouldWait()
      {
         // A negative count also counts as nonzero and keeps waiters waiting.
         return count != 0;
      }
   }

   /**
    * Waits until a resource has been acquired, then takes it (await frees one).
    */
   public static class ResourceZeroLatch extends ResourceWaiter
   {
      public synchronized boolean shouldWait()
      {
         return count <= 0;
      }

      protected void passed()
      {
         count--;
      }
   }

   /**
    * Waits while top resources are held, then holds one more (await acquires one).
    */
   public static class ResourceTopLatch extends ResourceWaiter
   {
      private final int top;

      public ResourceTopLatch(int top)
      {
         this.top = top;
      }

      public synchronized boolean shouldWait()
      {
         // With top at 0 or below, and the count not negative, await always waits.
         return count >= top;
      }

      protected void passed()
      {
         count++;
      }
   }
}
