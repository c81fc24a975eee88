package com.callazo.green.core.data.handler;

/**
 * Interface for implementing handlers to perform work on commits of a CoreDataSession.
 *
 */
public interface OnCommitHandler {
    /**
     * Called when the owning CoreDataSession commits.
     */
    public void doWork();
}
