package com.callazo.green.addonsupport.access;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A connection of an add-on to the system: the user session (and so the operator) that every
 * session it opens on the system database runs under.
 */
public class SystemConnectionImpl implements SystemConnection {
    private final UserSession userSession;

    SystemConnectionImpl(@NotNull UserSession userSession) {
        // The user session is fixed for the connection's life, and every session opened through it
        // runs as that operator.
        this.userSession = userSession;
    }

    @NotNull
    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * Opens a session on the system database for this connection's operator; the caller closes it.
     */
    @NotNull
    public CoreDataSession openSession(boolean writable) {
        try {
            return CoreDataSession.open(userSession, writable ? CoreDataSession.OPEN_WRITABLE : 0);
        } catch (CoreDatabaseException e) {
            // An unavailable database becomes the unchecked SystemRuntimeException, so the getters
            // built on this declare nothing.
            throw new SystemRuntimeException("The system database is not available", e);
        }
    }

    /**
     * The location of the node with the given dbid.
     */
    @NotNull
    public Location getLocation(long dbid) {
        // The dbid is not checked here; it is first read when a getter of the location runs.
        return new LocationImpl(this, dbid);
    }

    /**
     * The display name of a node, or its reference name where it has none (a node made without
     * one).
     */
    @NotNull
    static String displayName(@NotNull CoreNode node, @Nullable Locale locale) {
        String name = locale == null ? node.getDisplayName() : node.getDisplayName(locale);
        return name == null ? node.getReferenceName() : name;
    }

    /**
     * The dbid of the node behind a location this connection's implementation made.
     */
    public long getDbid(@NotNull Location location) {
        // Only a LocationImpl carries a dbid; any other Location throws ClassCastException.
        return ((LocationImpl) location).getDbid();
    }
}
