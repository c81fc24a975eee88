/*
 * Carries a message together with the list of underlying exceptions collected for a commit;
 * getExceptionList returns the same list reference the constructor received.
 */
package com.callazo.green.core.ccn;

import java.util.List;

public class CcnCommitException extends CcnException
{
    private List causes;

    public CcnCommitException(final String msg, final List causes)
    {
        super(msg);
        this.causes = causes;
    }

    public List getExceptionList()
    {
        return causes;
    }
}
