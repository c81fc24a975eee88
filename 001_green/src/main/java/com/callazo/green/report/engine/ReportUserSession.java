/*
 * Wraps an operator in a UserSession built with the fixed arguments "core" and false.
 */
package com.callazo.green.report.engine;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

public class ReportUserSession extends UserSession
{
    public ReportUserSession (Operator operator)
    {
        super(operator, "core", false);
    }
}
