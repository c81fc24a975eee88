package com.callazo.green.f1j;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

/**
 * This exception may be thrown by the Reporting component when it
 * cannot make a connection to the Excel/F1J process.  
 * 
 */
public class CJFormulaOneConnectionException
    extends CJException
{
    private static final CJTrace trace = new CJTrace(CJFormulaOneConnectionException.class);

    /**
     * Logs the message as an error when tracing is on, at construction time rather than when the
     * exception is thrown.
     */
    public CJFormulaOneConnectionException(String msg)
    {
        super(msg);
        if (trace.general)
            trace.error(msg);
    }
}
