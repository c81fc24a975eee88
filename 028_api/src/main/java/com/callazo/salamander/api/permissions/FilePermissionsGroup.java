/*
 * Collects FilePermissions entries and finds one by file type.
 */
package com.callazo.salamander.api.permissions;

import java.util.ArrayList;
import java.util.List;

public class FilePermissionsGroup {
    /**
     * Nothing here rejects two entries that share a file type.
     */
    List<FilePermissions> permissionsList = new ArrayList<FilePermissions>();

    public void addPermissions(FilePermissions filePermissions) {
        permissionsList.add(filePermissions);
        return;
    } // addPermissions() //

    /**
     * A linear scan in insertion order, so with duplicates the first entry added wins; if no type
     * matches it returns null, so callers must check.
     */
    public FilePermissions getPermissionsByFileType(PermissionsFileType fileType) {
        for (FilePermissions filePermissions : permissionsList) {
            if (filePermissions.getFileType() == fileType) {
                return filePermissions;
            } // if ... found //
        } // for each ... permissions //

        // Return NULL if not found.
        return null;
    } // getPermissionsByFileType() //

} // FilePermissionsGroup //
