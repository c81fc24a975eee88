/*
 * Declares a closeable sink receiving each named entry as one whole byte array.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.Closeable;

public interface DataOutputter extends Closeable {
    void writeEntry(String entryName, byte[] buffer) throws Exception;
}
