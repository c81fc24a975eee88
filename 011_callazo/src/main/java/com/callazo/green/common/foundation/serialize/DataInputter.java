/*
 * Declares read access to named, sized entry streams, with name listing, validity and per-entry
 * encryption flags.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.Closeable;
import java.util.List;

public interface DataInputter extends Closeable {
    EntryInputStreamInfo getInputStream(String entryName);

    List<String> getEntryNames();

    boolean isValid();

    void close();

    boolean isEncrypted(String entryName);

    boolean hasEncryptedEntries();
}
