/*
 * A checked CJException raised when a report file cannot be configured or built.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;

public class ReportConfigurationException extends CJException
{

    public ReportConfigurationException(String reason)
    {
        super(reason);
    }

    public ReportConfigurationException(String reason, Throwable cause)
    {
        super(reason, cause);
    }

}
