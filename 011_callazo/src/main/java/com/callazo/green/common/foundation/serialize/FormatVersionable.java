/*
 * Declares get and set access to a FormatVersion.
 */
package com.callazo.green.common.foundation.serialize;

public interface FormatVersionable {
    void setFormatVersion(FormatVersion formatVersion);
    FormatVersion getFormatVersion();
}
