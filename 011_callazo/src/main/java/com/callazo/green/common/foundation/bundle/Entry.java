/*
 * Lists the fixed entry paths inside a bundle and decides which entry names get encrypted. A name
 * that matches a known path, ignoring case, uses the per-entry rule. Any other name is encrypted
 * only when it is a top-level .xml file.
 */
package com.callazo.green.common.foundation.bundle;

public enum Entry {
    source("source/source.xml"),
    preview("source/preview.png"),
    info("source/info.xml"),
    eq_selections("source/resources/hidden/equipmentbuilder/equipment_selections.xml"),
    marker("marker.p"),
	download_signature("download.signature"),
	;

    String entryName;
    Entry(String entryName) {
        this.entryName = entryName;
    }

    public static boolean shouldEncrypt(String entryName) {
        Entry entry = fromString(entryName);

        // For example, "Source/Source.xml" matches source and is encrypted, "source/info.xml"
        // matches info and is not, "pump.xml" is unknown but top-level and is encrypted, and
        // "docs/a.xml" is not.
        if (entry == null) {
            return isEquipmentEntry(entryName);
        } else {
            return shouldEncrypt(entry);
        }
    }

    public static boolean isEquipmentEntry(String entryName) {
        // Top-level means the name has no forward slash; the suffix test ignores case, so "A.XML"
        // qualifies.
        if (entryName.toLowerCase().endsWith(".xml") && entryName.indexOf('/') == -1) {
            return true;
        }

        return false;
    }

    public String toString() {
        return entryName;
    }

    private static boolean shouldEncrypt(Entry entry) {
        switch (entry) {
            case source:
            case preview:
            case eq_selections:
            case marker:
            case download_signature:
                return true;
            // Of the enum constants, only info reaches this branch.
            default:
                return false;
        }
    }

    /**
     * Linear search comparing each entry path while ignoring case. It returns null when nothing
     * matches, including for a null name, because equalsIgnoreCase(null) is false.
     */
    public static Entry fromString(String entryName) {
        for (Entry entry : Entry.values()) {
            if (entry.toString().equalsIgnoreCase(entryName)) {
                return entry;
            }
        }

        return null;
    }
}
