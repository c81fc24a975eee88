/*
 * Holds the permission flags for one kind of file: upload, download, viewing logic and editing.
 * The constructor sets every field and there are no setters, so a change means building a new
 * instance. FilePermissionsGroup finds entries by their PermissionsFileType.
 */
package com.callazo.salamander.api.permissions;

public class FilePermissions {

    /**
     * This is the key that getPermissionsByFileType compares by identity.
     */
    private PermissionsFileType fileType;

    private boolean permitUpload;
    private boolean permitDownload;
    private boolean permitViewLogic;
    private boolean permitEdit;

    public FilePermissions(PermissionsFileType fileType, boolean permitUpload, boolean permitDownload, boolean permitViewLogic, boolean permitEdit) {
        this.fileType = fileType;
        this.permitUpload = permitUpload;
        this.permitDownload = permitDownload;
        this.permitViewLogic = permitViewLogic;
        this.permitEdit = permitEdit;
    } // FilePermissions() //

    public PermissionsFileType getFileType() {
        return fileType;
    } // getFileType() //

    public boolean isPermitUpload() {
        return permitUpload;
    } // isPermitUpload() //

    public boolean isPermitDownload() {
        return permitDownload;
    } // isPermitDownload() //

    public boolean isPermitViewLogic() {
        return permitViewLogic;
    } // isPermitViewLogic() //

    public boolean isPermitEdit() {
        return permitEdit;
    } // isPermitEdit() //

} // FilePermissions //
