/*
 * Extends entry reading with a map from entry name to its DataEntry.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.util.Map;

public interface ExtendedDataInputter extends DataInputter {
    Map<String, DataEntry> getDataEntries();
}
