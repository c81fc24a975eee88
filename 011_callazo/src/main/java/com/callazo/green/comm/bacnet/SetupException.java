package com.callazo.green.comm.bacnet;

import com.callazo.green.common.CJException;

/** Exception class for any problems related to setup
 */
public class SetupException extends CJException
{
    /**
     * The default message is used when no detail is available.
     */
    public SetupException()
    {
      super("Exception occurred during setup.");
    }
 
    public SetupException(String msg)
    {
      super(msg);
    }
}
