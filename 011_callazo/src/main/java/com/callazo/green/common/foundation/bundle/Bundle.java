/*
 * Contract for a closable archive that is also a permission Source. Entries are fetched by name,
 * permissions can be checked and carried as an encrypted string, and close declares no checked
 * exception.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;

import java.io.Closeable;

public interface Bundle extends Closeable, Source {
    EntryInputStreamInfo getEntry(String entryName);
    boolean isPermitted(PermissionsType permissionsType);
    String getPermissionsAsEncryptedString();
    void setPermissionsFromEncryptedString(String permissions);
	boolean isValid();
	void close();
}
