/*
 * Exception for backup and restore errors that passes its number, message, cause and arguments to
 * CJException.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJException;

public class BackupRestoreException extends CJException
{

    public BackupRestoreException(int errorNumber, String msg, Throwable cause,
            Object[] args)
    {
        super(errorNumber, msg, cause, args);
    }

}
