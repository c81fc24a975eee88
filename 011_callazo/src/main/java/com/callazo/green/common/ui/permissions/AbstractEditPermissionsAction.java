package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.FilePermissionsEditor;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.permissions.VendorPermissions;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.FormatVersionable;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * An AbstractAction that shows and edits a file's permissions.
 * 
 * @param <Type>  the type of object for which permissions are being edited.
 * 
 */
public abstract class AbstractEditPermissionsAction<Type> extends InternationalizedAbstractAction implements PermissionsStatusBarComponent.EditPermissionsInteraction {
    /**
     * Owner window for the modal permissions dialog.
     */
    private Window parent;
    private TemplateMarker templateMarker;
    private ProcessIdentity processIdentity;
    private PermissionsDialog.HelpInteraction helpInteraction;

    public AbstractEditPermissionsAction(Window parent, LanguageInfo languageInfo, 
                                         TemplateMarker templateMarker, ProcessIdentity processIdentity, PermissionsDialog.HelpInteraction helpInteraction) {
        super(languageInfo, "permission.simple.title", "resources/toolbar/empty.gif", null, null, null);

        this.parent = parent;
        this.templateMarker = templateMarker;
        this.processIdentity = processIdentity;
        this.helpInteraction = helpInteraction;
    }

    public void actionPerformed(ActionEvent e) {
        editPermissions();
    }

    /**
     * A collection of data about the permissions that might be edited.
     */
    protected class PermissionsInfo {
        Type object;
        VendorPermissions permissionsToEdit;             // The permissions to be edited.
        FormatVersionable formatVersionable;     // An object that can tell us if permissions are enabled.

        public PermissionsInfo(Type object, VendorPermissions permissions, FormatVersionable formatVersionable) {
            this.object = object;
            this.permissionsToEdit = permissions;
            this.formatVersionable = formatVersionable;
        }
    }

    /**
     * Edit the permissions for the file.  Shows in a modal dialog box.
     */
    public void editPermissions() {
        PermissionsInfo permissionsInfo = getPermissionInfo();

        // Nothing is shown when there is no object to edit, no permissions, or no way to tell
        // whether permissions are enabled.
        if ((permissionsInfo == null) || (permissionsInfo.permissionsToEdit == null) || (permissionsInfo.formatVersionable == null))
            return;

        PermissionsDialog dialog = new PermissionsDialog(parent, getLanguageInfo(), helpInteraction);
        // Blocks until the dialog closes; null means cancel or close.
        FilePermissionsEditor.PermissionsInfo newPermissionsInfo =
                dialog.show(permissionsInfo.permissionsToEdit, templateMarker, processIdentity, permissionsInfo.formatVersionable);
        // Only an OK result is saved; it carries both the new permissions and the new format
        // version.
        if (newPermissionsInfo != null)
            savePermissions(permissionsInfo.object, newPermissionsInfo.vendorPermissions, newPermissionsInfo.getFormatVersion());
    }

    protected abstract PermissionsInfo getPermissionInfo(); // Return the PermissionsInfo that should be edited.

    protected abstract void savePermissions(Type object, VendorPermissions permissions, FormatVersion formatVersion); // Save the updated permissions.

    protected abstract LanguageInfo getLanguageInfo();  // Return the LanguageInfo to use with the PermissionsDialog

    /**
     * Shows the same editable dialog; the OK button is enabled only when the permissions allow
     * changes.
     */
    public void showCurrentPermissions() {
        editPermissions();
    }
}
