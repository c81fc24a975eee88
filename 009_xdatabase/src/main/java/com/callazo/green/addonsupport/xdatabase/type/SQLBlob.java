package com.callazo.green.addonsupport.xdatabase.type;

/**
 * Maps to a SQL Binary Large Object (BLOB) object with helpers
 */
public interface SQLBlob extends SQLType<byte[]> {
}
