/*
 * Names the processes a permission can be checked in; General and null always pass isApplicable.
 */
package com.callazo.green.common.foundation.permissions;

public enum ProcessIdentity
{
    Test,
    General,
    Views,
    Equipment,
    UploadDownload
}
