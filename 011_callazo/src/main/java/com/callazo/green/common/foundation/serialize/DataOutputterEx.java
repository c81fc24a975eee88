package com.callazo.green.common.foundation.serialize;

/**
 * DataOutputterEx provides an extra set of operations in addition to those
 * defined in DataOutputter.
 */
public interface DataOutputterEx extends DataOutputter {
    /**
     * Name suffix that marks an entry as holding encrypted contents.
     */
    String ENCRYPTED_EXTENSION = "_z";
    /**
     * Entry name under which entry sizes are stored, using the tag and attributes below.
     */
    String SIZE_VALUES = "resources/sign/size-values";
    String SIZE_TAG = "size";
    String NAME_ATTTRIBUTE = "name";
    String VALUE_ATTRIBUTE = "value";

    /**
     * adds an entry with encrypted contents
     * @param entry the name of the entry to be added
     * @param contents the contents of the entry to be serialized
     * @throws Exception indicating out of room on disk, etc.
     */
    public void cipherEntry(String entry, byte[] contents) throws Exception;

    enum Properties{
        /**
         * toString() returns the property key, so the constant can be used directly as a key
         * string.
         */
        CLEAN_VIEW_PROPERTY("file-created-signed"),
        DOWNLOAD_SIGNATURE("download-signature");

        protected String property;

        Properties(String property) {
            this.property = property;
        }

        public String toString(){
            return property;
        }
    }
}
