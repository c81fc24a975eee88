package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

/**
 * Base class for unit tests that need to do more than just interact with the
 * system database.  This includes writes and accesses that need to be logged to the audit trail.
 * 
 * 
 */
public abstract class SimpleSessionTestCase extends SimpleDatabaseTestCase {

    /**
     * Opened fresh in each setUp as the root operator, and closed in tearDown before the database
     * is released.
     */
    protected CoreDataSession session;

    protected SimpleSessionTestCase(String name) {
        super(name);
    }
    
    /* (non-Javadoc)
     * @see junit.framework.TestCase#setUp()
     */
    @Override
	protected void setUp() throws Exception {
        super.setUp();

        allocSession();
    }

    /* (non-Javadoc)
     * @see junit.framework.TestCase#tearDown()
     */
    @Override
	protected void tearDown() throws Exception {
        // The session is closed before super.tearDown(), because the database may be closed there.
        if (session != null)
        	session.close();
        session = null;
        super.tearDown();
    }

    protected void reinitDatabase(boolean force) {
        try {
            CoreDatabaseServer.ztest_reinit(force);
            // A new session is opened after the reinit, so the previous session field is replaced.
            allocSession();
        } catch (Exception ex) {
            throw new RuntimeException("Error during reinitDatabase", ex);
        }
    }
    
    public static class TestUserSession extends UserSession {
        public TestUserSession(Operator op) {
            super(op, "test");
        }
    }

    private void allocSession() throws Exception {
        session = CoreDataSession.open(new TestUserSession(Operator.getRootOperator()), 5);
    }

}
