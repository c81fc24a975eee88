/*
 * Holds the names of unused system and user files and a count of supporting files, and derives
 * totals from them.
 */
package com.callazo.green.core.ui;

import java.util.List;

public class UnusedFileInfo {
    private List<String> unusedSystemFiles;
    private List<String> unusedUserFiles;
    private int supportingFileCount;

    public UnusedFileInfo(List<String> unusedSystemFiles, List<String> unusedUserFiles, int supportingFileCount) {
        this.unusedSystemFiles = unusedSystemFiles;
        this.unusedUserFiles = unusedUserFiles;
        this.supportingFileCount = supportingFileCount;
    }

    public List<String> getUnusedSystemFiles() {
        return unusedSystemFiles;
    }

    public List<String> getUnusedUserFiles() {
        return unusedUserFiles;
    }

    public int getSupportingFileCount() {
        return supportingFileCount;
    }

    /**
     * User files are left out, so 2 system files, 3 user files and 4 supporting files give 6.
     */
    public int getSystemAndSupportingFileCount () {
        return unusedSystemFiles.size() + supportingFileCount;
    }

    /**
     * Both lists must be non-null here; empty lists with a count of 0 give false.
     */
    public boolean containsFiles() {
        return ((unusedSystemFiles.size() + unusedUserFiles.size() + supportingFileCount) > 0);
    }
}
