package com.callazo.green.f1j;

import static org.junit.Assert.assertEquals;

import com.callazo.green.core.data.CoreDataSession;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;

import java.lang.reflect.Constructor;

import org.junit.Test;

/** A refresh that fails during its recalc does not stop the book's later refreshes. */
public class ForceRefreshFailureTest {
    @Test
    public void refreshRunsAgainAfterAFailedOne() throws Exception {
        // Developer mode is set with a loopback URL; no server is started for this test.
        ReportingManager.enableDeveloperMode("http://127.0.0.1:1", "/trees/geographic");
        // ZombieException is built through reflection, with no session, because its constructor is
        // not accessible here.
        Constructor<CoreDataSession.ZombieException> zombie = CoreDataSession.ZombieException.class
                .getDeclaredConstructor(String.class, CoreDataSession.class, Throwable.class);
        zombie.setAccessible(true);
        final RuntimeException sessionDied = zombie.newInstance("session closed", null, null);
        Book book = new BookImpl();
        final int[] recalcs = {0};
        book.addEndRecalcHook(new Runnable() {
            public void run() {
                // Only the first recalc throws; every later one passes.
                if (recalcs[0]++ == 0)
                    throw sessionDied;
            }
        });
        ReportingManager.forceRefresh(book);
        int afterFailure = recalcs[0];
        ReportingManager.forceRefresh(book);
        // A second forceRefresh after the failure must still run its full recalcs, two here.
        assertEquals(afterFailure + 2, recalcs[0]);
    }
}
