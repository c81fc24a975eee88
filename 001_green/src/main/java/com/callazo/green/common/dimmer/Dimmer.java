/*
 * Changes the transparency of AWT windows through two native calls from the library named by
 * JNIDimmerDLL, which is loaded when the class initializes. dim and the fade overloads apply the
 * change on a SwingWorker that is recorded per window in threadCollector, so brighten,
 * interuptExistingThread and cleanUp can interrupt it later. fade steps the level down from 100 to
 * the target in small timed increments. dim sets the level in one call after an optional wait on
 * the caller's thread. brighten cancels the window's registered worker and restores 100 at once.
 */
package com.callazo.green.common.dimmer;

import com.callazo.green.common.SwingWorker;

import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;

public class Dimmer {
    /**
     * Percent arguments are bytes, so values above 127 cannot be passed; 50 is used by the dim and
     * fade overloads that take no percent.
     */
    private static final byte DIM_DEFAULT_PERCENT = 50;
    private static final byte BRIGHTEN_DEFAULT_PERCENT = 100;

    /**
     * DimmerSupport.isSupported loads the same library name inside a catch, so support can be
     * tested without the initialization failure a load error causes here.
     */
    public static String JNIDimmerDLL = "DimNDimmer";

    /**
     * Maps each window to the last worker started for it. A new dim on the same window replaces
     * the entry without interrupting the older worker, while a new fade interrupts it first.
     */
    private static Hashtable threadCollector = new Hashtable();

    static
    {
        // A load failure here fails initialization of Dimmer, so every later use of the class
        // fails as well.
        System.loadLibrary(Dimmer.JNIDimmerDLL);
        System.loadLibrary(Dimmer.JNIDimmerDLL);
    }

    private Dimmer()
    {
    }

    /**
     * Six seconds of waiting before a dim or fade starts when the caller gives no delay.
     */
    public static final int DEFAULT_MILLISECONDS_DELAY = 6000;

    public static void dim(final Window window)
    {
        Dimmer.dim(window, Dimmer.DIM_DEFAULT_PERCENT, Dimmer.DEFAULT_MILLISECONDS_DELAY);
    }

    public static void dim(final Window window, final byte percent)
    {
        Dimmer.dim(window, percent, Dimmer.DEFAULT_MILLISECONDS_DELAY);
    }

    /**
     * The wait runs on the calling thread before any worker exists, so a caller on the event
     * thread is blocked for that long; an interrupted wait is printed and the dim still goes
     * ahead.
     */
    public static void dim(final Window window, final byte percent, final int milliSecondsDelay)
    {
        if (milliSecondsDelay > 0)
        {
            try
            {
                Thread.sleep(milliSecondsDelay);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // The worker only applies the level, through the null-checked setTransparentPercentage.
        SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                Dimmer.setTransparentPercentage(window, percent);
                return null;
            }
        };
        Dimmer.threadCollector.put(window, worker);
        worker.start();
    }

    public static void brighten(final Window window)
    {
        // Interrupting first ends a registered fade at its next sleep; the level is then set to
        // 100 on the calling thread, not on a worker.
        Dimmer.interuptExistingThread(window);
        Dimmer.setTransparentPercentage(window, Dimmer.BRIGHTEN_DEFAULT_PERCENT);
    }

    /**
     * Interrupt failures are ignored, and the entry is removed once found, so a second call for
     * the same window does nothing.
     */
    public static void interuptExistingThread(final Window window)
    {
        if (Dimmer.threadCollector.containsKey(window))
        {
            SwingWorker thread = (SwingWorker) Dimmer.threadCollector.get(window);
            if (thread != null)
            {
                try
                {
                    thread.interrupt();
                }
                catch (Exception e)
                {
                } // Swallow thread interrupts
                Dimmer.threadCollector.remove(window);
            }
        }
    }

    public static void cleanUp()
    {
        // Interrupts every worker still registered, then empties the map so later calls start from
        // nothing.
        Enumeration threads = Dimmer.threadCollector.elements();
        while (threads.hasMoreElements())
        {
            SwingWorker thread = (SwingWorker) threads.nextElement();
            try
            {
                thread.interrupt();
            }
            catch (Exception e)
            {
            } // Swallow thread interrupts
        }
        Dimmer.threadCollector.clear();
    }

    private static void setTransparentPercentage(final Window window, final byte percent)
    {
        // A null window is ignored; otherwise the layered style is added before the percentage is
        // set, the same order FADE uses.
        if (window != null)
        {
            Dimmer.AddLayeredStyle(window);
            Dimmer.SetTransparentPercentage(window, percent);
        }
    }

    /**
     * Runs only on a fade worker. If either sleep is interrupted the method returns at once and
     * leaves the window at whatever level it last reached.
     */
    private static void FADE(final Window window, final byte percent, final int milliSecondsDelay)
    {
        if (milliSecondsDelay > 0)
        {
            try
            {
                Thread.sleep(milliSecondsDelay);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }

        // sizes for the alterations to do 100 down to percent
        final byte decrementBy = 4;
        byte adjustedPercentage = 100; // this is the current percentage which was currently set.
        int repaintTimeDelay = 60;
        Dimmer.AddLayeredStyle(window);
        Dimmer.SetTransparentPercentage(window, adjustedPercentage);

        // Example with percent 50: difference 50 gives 12 steps of 4 and remainder 2, so the level
        // goes 100, 96, ... 52 over about 720 ms, then 50. A percent of 100 or more gives no steps
        // and leaves the window at 100.
        byte difference = (byte) (adjustedPercentage - percent);
        byte decrementLoopCount = (byte) (difference / decrementBy);
        byte decrementRemainder = (byte) (difference % decrementBy);

        while (decrementLoopCount > 0)
        {
            adjustedPercentage -= decrementBy;

            Dimmer.SetTransparentPercentage(window, adjustedPercentage);
            // Repaint after each step so the new level shows during the 60 ms pause.
            window.repaint();

            try
            {
                Thread.sleep(repaintTimeDelay);
                // The step is counted only after a full sleep; an interrupt returns before the
                // count drops.
                decrementLoopCount--;
            }
            catch (InterruptedException e)
            {
                return;
            }
        }

        // finalize
        if (decrementRemainder > 0)
        {
            adjustedPercentage -= decrementRemainder;
            Dimmer.SetTransparentPercentage(window, adjustedPercentage);
        }
    }

    public static void fade(final Window window, final byte percent, final int delay)
    {
        SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                Dimmer.FADE(window, percent, delay);
                return null;
            }
        };
        // The old worker is interrupted and removed before the new one is stored; in the reverse
        // order interuptExistingThread would find and remove the new worker instead.
        Dimmer.interuptExistingThread(window);
        Dimmer.threadCollector.put(window, worker);
        worker.start();
    }

    /**
     * An int literal, as in fade(w, 30), resolves here as a delay, not a percent; pass (byte) 30
     * to reach the percent overload.
     */
    public static void fade(final Window window, final int delay)
    {
        Dimmer.fade(window, Dimmer.DIM_DEFAULT_PERCENT, delay);
    }

    public static void fade(final Window window, final byte percent)
    {
        Dimmer.fade(window, percent, Dimmer.DEFAULT_MILLISECONDS_DELAY);
    }

    /**
     * Like the other overloads, this one runs the fade on a registered worker, so the caller does
     * not block and brighten can cancel it.
     */
    public static void fade(final Window window)
    {
        Dimmer.fade(window, Dimmer.DIM_DEFAULT_PERCENT, Dimmer.DEFAULT_MILLISECONDS_DELAY);
    }

    // //////////// JNI METHODS ////////////////////////
    private native static void AddLayeredStyle(Object frame);

    private native static void SetTransparentPercentage(Object frame, byte percentTransparent);
}
