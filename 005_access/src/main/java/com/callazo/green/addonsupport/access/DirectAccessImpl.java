package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.InvalidConnectionRequestException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.ui.UserSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;

/**
 * Connections for the root operator (a service session of its own) or for the operator whose user
 * session the web request's HTTP session holds under {@link UserSession#KEY_USERSESSION}.
 */
class DirectAccessImpl extends DirectAccess {
    // One service session for all root connections, made on first use, as CoreDataSession keeps
    // one for its internal sessions.
    private interface ROOT {
        UserSession SESSION = new ServiceUserSession("AddOn", Operator.getRootOperator());
    }

    @NotNull
    public SystemConnection getRootSystemConnection() {
        // Each call gives a new connection, and all of them share the one root session.
        return new SystemConnectionImpl(ROOT.SESSION);
    }

    @NotNull
    public SystemConnection getUserSystemConnection(@NotNull HttpServletRequest req) throws InvalidConnectionRequestException {
        // getSession(false) means a request without an HTTP session does not get one created here.
        HttpSession httpSession = req.getSession(false);
        Object userSession = httpSession == null ? null : httpSession.getAttribute(UserSession.KEY_USERSESSION);
        // The instanceof test also rejects a missing HTTP session or attribute, where the value is
        // null.
        if (!(userSession instanceof UserSession))
            throw new InvalidConnectionRequestException("The request " + req.getRequestURI() + " does not belong to a signed-in operator");
        // A user session that is found but no longer active is refused rather than used.
        if (!((UserSession) userSession).isActive())
            throw new InvalidConnectionRequestException("The operator's session has ended");
        return new SystemConnectionImpl((UserSession) userSession);
    }
}
