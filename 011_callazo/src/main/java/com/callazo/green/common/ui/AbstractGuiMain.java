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

    public final boolean executeMain(String[] commandLineArguments){
        start(commandLineArguments);
        exitLock.lock();
        try {
            // The wait has no predicate loop, so a stop signalled before this point, or a spurious
            // wakeup, is not guarded against. The wait also ignores interrupts.
            exitCondition.awaitUninterruptibly();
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
            // signal wakes only one waiting thread, so a single executeMain caller is expected.
            exitCondition.signal();
        } finally {
            exitLock.unlock();
        }
    }
}
