package com.callazo.green.core.comm.setup;

import com.callazo.green.common.CJException;

/**
 * An Exception specific to the SetupManager.
 */

public class SetupException
    extends CJException
{
    /**
     * Supplies a generic setup message when no detail is given.
     */
    public SetupException()
    {
        super("Exception occurred during setup.");
    }

    public SetupException( String msg )
    {
        super( msg );
    }

} /* class SetupException */
