/*
 * Holds the shared state of one upgrade run: the data session, the user session, the source
 * version, the progress reporter, the executor and a free-form user data map. Asynchronous work
 * goes through executorSubmit, which keeps each future so failures can be rethrown on the caller's
 * thread; executorWait or executorShutdown collects whatever remains.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.ui.UserSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class UpgradeContext {
    private CoreDataSession session;
    private UserSession userSession;
    private String fromVersion;
    private UpgradeProgressReporter reporter;
    private ExecutorService executor;
    /**
     * Futures in submission order; one leaves only after get() succeeds, so a failed future
     * rethrows on every later call.
     */
    private ConcurrentLinkedQueue<Future> futures = new ConcurrentLinkedQueue<Future>();
    private Map<Object, Object> userData = new HashMap<Object, Object>();

    public UpgradeContext(UserSession userSession, String fromVersion, ExecutorService executor, UpgradeProgressReporter reporter) {
        this.userSession = userSession;
        this.fromVersion = fromVersion;
        this.executor = executor;
        this.reporter = reporter;
    }

    public void setSession(CoreDataSession cds) {
        session = cds;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public Object putUserData(Object key, Object value) {
        return userData.put(key, value);
    }

    public Object getUserData(Object key) {
        return userData.get(key);
    }

    public CoreDataSession getSession() {
        return session;
    }

    public void executorSubmit(Runnable runnable) {
        // Collects finished futures first, so an earlier task's failure is thrown before new work
        // is queued.
        executorProcessFutures(false);
        futures.add(executor.submit(runnable));
    }

    public void executorWait() {
        executorProcessFutures(true);
    }

    private void executorProcessFutures(boolean wait) {
        Iterator<Future> iter = futures.iterator();
        Future f;
        while (iter.hasNext()) {
            f = iter.next();
            // Without wait, collection stops at the first unfinished future, so finished ones
            // behind it wait for a later call.
            if (!wait && !f.isDone())
                break;
            try {
                f.get();
                iter.remove();
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Runtime exceptions pass through unchanged; checked exceptions and errors are
                // wrapped.
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                throw new UpgradeFailedException(cause.getMessage(), cause);
            } catch (InterruptedException e) {
                throw new UpgradeFailedException(e.getMessage(), e);
            }
        }
    }

    public void executorShutdown() {
        executor.shutdown();
        executorWait();
    }

    public void executorCancel() {
        // shutdownNow is skipped once shutdown has begun, so it does nothing after
        // executorShutdown.
        if (!executor.isShutdown())
            executor.shutdownNow();
    }

    public UpgradeProgressReporter getReporter() {
        return reporter;
    }

    public boolean upgradeCancelRequested() {
        return reporter.hasCancelled();
    }

    public void upgradeCancelCompleted() {
        reporter.operationHasBeenCanceled();
    }

    public boolean shouldVersionedTaskExecute(String version) {
        // Plain string comparison, so e.g. "10.0" sorts before "9.0"; true when the run starts at
        // or before version.
        return fromVersion.compareTo(version) <= 0;
    }

    public boolean onlyFromVersion(String version) {
        return fromVersion.equals(version);
    }

    public boolean isUpgradeFromPre20() {
        return fromVersion.compareTo("2.0") < 0;
    }
}
