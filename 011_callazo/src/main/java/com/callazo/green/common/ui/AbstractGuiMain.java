package com.callazo.green.common.ui;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps the calling thread in executeMain until stop is called, then tells that caller whether a
 * restart was requested.
 */
public abstract class AbstractGuiMain {
    private final Lock exitLock = new ReentrantLock();
    private final Condition exitCondition = exitLock.newCondition();
    private boolean restart;
    private boolean stopped;

    public final boolean executeMain(String[] commandLineArguments){
        start(commandLineArguments);
        exitLock.lock();
        try {
            // The wait loops on a stopped flag, so a stop signalled before this point, or a spurious
            // wakeup, is guarded against. The wait also ignores interrupts.
            while (!stopped) {
                exitCondition.awaitUninterruptibly();
            }
            stopped = false;
            return restart;
        } finally {
            exitLock.unlock();
        }         
    }

    public abstract void start(String[] commandLineArguments);

    public final void stop(boolean restart){
        exitLock.lock();
        try {
            this.restart = restart;
            stopped = true;
            // signal wakes only one waiting thread, so a single executeMain caller is expected.
            exitCondition.signal();
        } finally {
            exitLock.unlock();
        }
    }
}
