/*
 * The file categories a FilePermissions entry applies to, used as lookup keys.
 */
package com.callazo.salamander.api.permissions;

public enum PermissionsFileType {
    logic,
    graphic,
    bacview
} // PermissionsFileType //
