/*
 * Signals that an audit entry could not be written, carrying either a fixed default message or the
 * caller's text.
 */
package com.callazo.green.core.data.audit;

import com.callazo.green.common.CJException;

public class AuditLogException extends CJException
{
    public AuditLogException()
    {
        super("Exception occurred writing to audit log.");
    }
    public AuditLogException(String what)
    {
        super(what);
    }

}
