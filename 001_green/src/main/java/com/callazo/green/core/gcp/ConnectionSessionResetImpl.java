package com.callazo.green.core.gcp;

import com.callazo.green.comm.IConnectionSession;
import com.callazo.green.core.comm.connection.ConnectionSession;

/**
 * This class is used to reset a session from the container.
 */
public class ConnectionSessionResetImpl implements IConnectionSession {
    /**
     * Held for the life of this object, so every reset call acts on the same connection session
     * that was passed in at construction.
     */
    private ConnectionSession session;

    /**
     * Create this object
     * @param session to reset.
     */
    public ConnectionSessionResetImpl(ConnectionSession session) {
        this.session = session;
    }

    /**
     * Here is where the magic happens.  The container gets the reset method.
     * We then call it on our current connection session.
     * This method must not do anything than reset the connection.  Make that clear.
     */
    public void reset() {
        session.reset();
    }
}
