package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/** Used in the microblock package to indicate a function is not implemented. */
public class UnimplementedFunctionException extends Exception
{
    /**
     * The message names the function, the microblock class and the environment.
     */
    UnimplementedFunctionException(Microblock microblock, String function, MicroblockExecutionEnvironment exec)
    {
        super("Unimplemented function " + function + " in " + microblock.getClass().getName() + " in " + exec);
    }
}
