package com.callazo.green.core.soap;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

/**
 * User session of one SOAP call, bound to the operator that signed in with the call.
 */
public class SoapUserSession extends UserSession
{
    public SoapUserSession(Operator operator)
    {
        super(operator, "core", false);
    }

    /**
     * The " [soap]" suffix tells this session apart from the operator's other sessions.
     */
    public String toString()
    {
        return getDisplayName() + " [soap]";
    }
}
