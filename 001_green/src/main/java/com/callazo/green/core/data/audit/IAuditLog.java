/*
 * Common contract for audit destinations: writeToConsumer records one entry, and stop ends any
 * background work the destination started.
 */
package com.callazo.green.core.data.audit;

import java.util.Date;
import java.util.List;

public interface IAuditLog
{
    void writeToConsumer(Date dateStamp, String operator, String fullPath, String displayName, boolean contd, String summary, List changeDetails, String changeReason) throws AuditLogException;
    void stop();
}
