/*
 * Shows and edits a PermissionsEditor's permissions, with one checkbox per editable permission, an
 * optional vendor combo box, an optional enable checkbox and two message panels. Nothing is built
 * in the constructor: the first load(editor) builds the components, because building them reads
 * the editor, and every load then rebuilds the checkboxes and refills the vendors. Checkbox
 * toggles and vendor choices write straight back into the editor last loaded. Enabled and visible
 * states are recomputed in setEnabledAsAppropriate, on each load, on setEnabled and on the
 * editor's permissionsEnabledChanged callback; language changes reapply all texts through
 * initResources.
 */
package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.PermissionsEditor;
import com.callazo.green.common.foundation.permissions.VendorId;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * A panel for editing the permissions on files or keys.
 */
public class PermissionsPanel<F extends PermissionsEditor> extends JPanel implements InternationalizationObserver, PermissionsEditor.PermissionsObserver {
    /**
     * Stays null unless the editor given to the first load supports vendors, since the vendor
     * panel is created only once, in init.
     */
    private JComboBox targetVendorsComboBox;
    private JLabel targetVendorsLabel;
    /**
     * Holds the checkboxes for the current editor only; buildCheckBoxes clears and refills it on
     * each load.
     */
    private List<PermissionsCheckBox> permissionCheckBoxes = new ArrayList<PermissionsCheckBox>();
    private LanguageInfo languageInfo;

    // If isForFile is true, the panel will show information specific to files.   Otherwise,  the panel
    // will show variables specific to editing keys.
    private boolean isForFile;
    /**
     * When true, init adds the enable checkbox and the warning panel, and initResources indents
     * the permissions group by 20 pixels.
     */
    private boolean allowDisablingPermissions;

    /**
     * Null when allowDisablingPermissions is false, which is why each use checks for null.
     */
    private JCheckBox enablePermissionsCheckbox;

    // Define resource keys that are common to both modes.
    private ResourceKey permissionsTitleResourceKey = new ResourceKey("permission.permissions.title");

    private ResourceKey cannotEditResourceKey = new ResourceKey("permissions.cannot-edit-permissions.message");
    private ResourceKey warningResourceKey = new ResourceKey("permissions.version-warning.message");

    // Specify the key to use for the title in the group box that contains the permissions.
    private ResourceKey groupBoxTitleResourceKey = permissionsTitleResourceKey;

    // Specify the key to use for the target vendor label.
    private ResourceKey targetVendorsLabelResourceKey = new ResourceKey("permissionskeybuilider.vendor-id.title");

    /**
     * Shown only in file mode when the editor reports that it cannot edit.
     */
    private JLabel cannotEditLabel;
    private JPanel cannotEditPanel;

    private JLabel warningMessageLabel;
    /**
     * Always created, but added to the layout only when allowDisablingPermissions is true.
     */
    private JPanel warningMessagePanel;

    private JPanel titledCheckBoxPanel;
    private JPanel checkBoxPanel;

    /**
     * Null until the first load; init, setEnabledAsAppropriate and the listeners all dereference
     * it.
     */
    private F editor;

    /**
     * Guards the one-time build in load and keeps setEnabled from touching components that do not
     * exist yet.
     */
    private boolean wasInitialized;

    /**
     * Construct a PermissionsPanel.
     *
     * @param languageInfo used for getting the display language.
     */
    public PermissionsPanel(LanguageInfo languageInfo, boolean isForFile) {
        // Defaults to allowing the enable checkbox.
        this(languageInfo, isForFile, true);
    }

    public PermissionsPanel(LanguageInfo languageInfo, boolean isForFile, boolean allowDisablingPermissions) {
        this.languageInfo = languageInfo;
        this.isForFile = isForFile;
        this.allowDisablingPermissions = allowDisablingPermissions;
    }

    /**
     * Adds components top to bottom: the cannot-edit message, then optionally the enable checkbox
     * and warning, then the permissions group and then the vendor row.
     */
    private void init() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(createCannotEditMessageLabelPanel());
        // Created even when it is not added, because initResources and setEnabledAsAppropriate set
        // its label text and visibility without a null check.
        createVersionWarningMessageLabelPanel();

        if (allowDisablingPermissions) {
            enablePermissionsCheckbox = new JCheckBox(languageInfo.getText("permission.permissions.enable.option"));
            enablePermissionsCheckbox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Writes to whichever editor load set last, not the one present when the
                    // listener was made.
                    editor.setArePermissionsEnabled(enablePermissionsCheckbox.isSelected());
                }
            });

            final JPanel enablePermissionsPanel = new JPanel();
            enablePermissionsPanel.setLayout(new BoxLayout(enablePermissionsPanel, BoxLayout.X_AXIS));
            enablePermissionsPanel.add(enablePermissionsCheckbox);
            enablePermissionsPanel.add(Box.createHorizontalGlue());
            enablePermissionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

            add(enablePermissionsPanel);
            add(warningMessagePanel);
        }
        add(createCheckBoxPanel());

        createTargetVendorPanelAsNeeded();
        // On the first load the checkbox list is still empty here; load calls this again after the
        // checkboxes are built.
        setEnabledAsAppropriate();
    }

    /**
     * Returns the panel that receives the titled border in initResources; checkBoxPanel inside it
     * is the container that buildCheckBoxes refills.
     */
    private JPanel createCheckBoxPanel() {
        titledCheckBoxPanel = new JPanel();
        titledCheckBoxPanel.setLayout(new BoxLayout(titledCheckBoxPanel, BoxLayout.X_AXIS));
        checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.Y_AXIS));
        checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 5, 5));
        titledCheckBoxPanel.add(checkBoxPanel);
        titledCheckBoxPanel.add(Box.createHorizontalGlue());

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.X_AXIS));
        outerPanel.add(titledCheckBoxPanel);
        outerPanel.add(Box.createHorizontalGlue());
        return titledCheckBoxPanel;
    }

    private JPanel createCannotEditMessageLabelPanel() {
        // Create a message label to be shown when a file cannot be edited by the current user.

        cannotEditPanel = new JPanel();
        cannotEditPanel.setLayout(new BoxLayout(cannotEditPanel, BoxLayout.X_AXIS));
        cannotEditLabel = new JLabel();
        cannotEditLabel.setForeground(new Color(208, 74, 74));
        cannotEditPanel.add(Box.createHorizontalGlue());
        cannotEditPanel.add(cannotEditLabel);
        cannotEditPanel.add(Box.createHorizontalGlue());
        // Stays hidden until setEnabledAsAppropriate finds it is needed.
        cannotEditPanel.setVisible(false);
        cannotEditPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return cannotEditPanel;
    }

    /**
     * Create the message label that warns a user about permissions being enabled.
     */
    private JPanel createVersionWarningMessageLabelPanel() {

        warningMessagePanel = new JPanel();
        warningMessagePanel.setLayout(new BoxLayout(warningMessagePanel, BoxLayout.X_AXIS));
        warningMessageLabel = new MultilineLabel();
        warningMessageLabel.setForeground(Color.blue);


        warningMessagePanel.add(Box.createHorizontalGlue());
        warningMessagePanel.add(warningMessageLabel);
        warningMessagePanel.add(Box.createHorizontalGlue());
        warningMessagePanel.setVisible(false);
        warningMessagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return warningMessagePanel;
    }

    /**
     * Editor callback: a change to the enabled flag can change which controls are usable and
     * whether the warning is shown.
     */
    public void permissionsEnabledChanged() {
        setEnabledAsAppropriate();
    }

    public void permissionsOptionsChanged() {
    }

    public void vendorChanged() {
    }

    /**
     * Looks at the editor only once, during init, so later editors never add or remove the vendor
     * row.
     */
    private void createTargetVendorPanelAsNeeded() {
        if (editor.supportsVendors()) {
            JPanel targetVendorPanel = new JPanel();
            targetVendorPanel.setLayout(new BoxLayout(targetVendorPanel, BoxLayout.Y_AXIS));

            JPanel inner = new JPanel();
            inner.setLayout(new BoxLayout(inner, BoxLayout.X_AXIS));
            targetVendorsLabel = new JLabel();
            targetVendorsLabel.setForeground(UIManager.getColor("TitledBorder.titleColor"));
            targetVendorsComboBox = new JComboBox();
            // Caps the width at 300 while keeping the natural height, so BoxLayout does not
            // stretch the combo box.
            targetVendorsComboBox.setMaximumSize(new Dimension(300, targetVendorsComboBox.getPreferredSize().height));
            inner.add(Box.createHorizontalStrut(10));
            inner.add(targetVendorsLabel);
            inner.add(Box.createHorizontalStrut(5));
            inner.add(targetVendorsComboBox);
            inner.add(Box.createHorizontalGlue());
            targetVendorPanel.add(inner);
            add(Box.createHorizontalStrut(10));
            add(targetVendorPanel);
        }
    }

    /**
     * Load and display the specified permission editor.
     *
     * @param editor a permission editor already set up to access the file
     *               or key that we are working with.
     */
    public void load(F editor) {
        // Must be set before init, because init asks the editor whether it supports vendors.
        this.editor = editor;

        if (!wasInitialized) {
            init();
            initResources();
            wasInitialized = true;
        }

        if (enablePermissionsCheckbox != null)
            enablePermissionsCheckbox.setSelected(editor.arePermissionsEnabled());

        // Registers on each load; no earlier editor is unregistered here.
        editor.addPermissionsObserver(this, true);
        buildCheckBoxes();
        initTargetVendorComboBox();
        setEnabledAsAppropriate();
    }

    private void buildCheckBoxes() {
        // Clears both the panel and the list so that no checkbox from an earlier editor survives.
        checkBoxPanel.removeAll();
        permissionCheckBoxes.clear();
        for (PermissionsEditor.SinglePermission permission : editor.getEditablePermissions()) {
            PermissionsCheckBox permissionCheckBox = new PermissionsCheckBox(permission);
            permissionCheckBoxes.add(permissionCheckBox);
            checkBoxPanel.add(permissionCheckBox);
        }
        // Replaces each new checkbox's getName text with the localized title of its permission
        // type.
        initResources();
    }

    /**
     * A JCheckBox that updates its permission when toggled.
     */
    private class PermissionsCheckBox extends JCheckBox {

        private PermissionsEditor.SinglePermission permission;

        private PermissionsCheckBox(final PermissionsEditor.SinglePermission permission) {
            super(permission.getName(), permission.isSelected());
            this.permission = permission;
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Pushes the new state into the single permission this checkbox wraps.
                    permission.setSelected(isSelected());
                }
            });
        }
    }

    private void initTargetVendorComboBox() {
        // Does nothing when the vendor row was never built or when the current editor has no
        // vendors.
        if ((targetVendorsComboBox == null) || !editor.supportsVendors())
            return;

        final DefaultComboBoxModel model = (DefaultComboBoxModel)targetVendorsComboBox.getModel();
        // Detached while the model is cleared and refilled, because those model changes can change
        // the selection and fire actions. The editor therefore gets no setCurrentVendor call for
        // an in-between value, and the listener is reattached only after the editor's current
        // vendor is selected.
        targetVendorsComboBox.removeActionListener(targetVendorComboBoxAction);
        model.removeAllElements();
        ListUtil.forEach(editor.getAvailableVendors(), new ListUtil.Operation<VendorId>() {
            @Override
            public void operate(VendorId vendorId) {
                model.addElement(vendorId);
            }
        });

        targetVendorsComboBox.setSelectedItem(editor.getCurrentVendor());
        targetVendorsComboBox.addActionListener(targetVendorComboBoxAction);
    }

    /**
     * Reapplies every text from the current languageInfo and uses the components built by init, so
     * it relies on load having run.
     */
    private void initResources() {
        TitledBorder titledBorder = BorderFactory.createTitledBorder(languageInfo.getText(groupBoxTitleResourceKey.getKey()));
        Border border;
        // Indents the titled group 20 pixels on the left, under the enable checkbox.
        if (allowDisablingPermissions)
            border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0), titledBorder);
        else
            border = titledBorder;

        titledCheckBoxPanel.setBorder(border);

        for (PermissionsCheckBox permissionCheckBox : permissionCheckBoxes)
            permissionCheckBox.setText(languageInfo.getText(permissionCheckBox.permission.getPermissionsType().getTitleResourceKey().getKey()));

        cannotEditLabel.setText(languageInfo.getText(cannotEditResourceKey.getKey()));
        warningMessageLabel.setText(languageInfo.getText(warningResourceKey.getKey()));

        // Setup the target vendor label if used.
        if (targetVendorsLabel != null)
            targetVendorsLabel.setText(languageInfo.getText(targetVendorsLabelResourceKey.getKey()));
    }

    @Override
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        initResources();
    }

    private class TargetVendorComboBoxAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The model holds only the VendorId values added in initTargetVendorComboBox.
            final VendorId selectedItem =
                    (VendorId) targetVendorsComboBox.getSelectedItem();
            editor.setCurrentVendor(selectedItem);
        }
    }

    /**
     * A single instance, so the removeActionListener call in initTargetVendorComboBox removes
     * exactly the listener it added.
     */
    private TargetVendorComboBoxAction targetVendorComboBoxAction = new TargetVendorComboBoxAction();

    /**
     * Enable or disable the permissions controls as appropriate.  Only a subset of the permissions may be selectable.
     */
    private void setEnabledAsAppropriate() {
        // A checkbox is usable only when both its permission and this panel are enabled.
        for (PermissionsCheckBox permissionCheckBox : permissionCheckBoxes)
            permissionCheckBox.setEnabled(permissionCheckBox.permission.isEnabled() && isEnabled());

        if (targetVendorsComboBox != null)
            targetVendorsComboBox.setEnabled(editor.canEdit() && isEnabled());

        if (enablePermissionsCheckbox != null)
            enablePermissionsCheckbox.setEnabled(editor.canEdit() && isEnabled());

        cannotEditPanel.setVisible(!editor.canEdit() && isForFile);
        // The warning follows the editor's enabled flag, and only in file mode.
        warningMessagePanel.setVisible(editor.arePermissionsEnabled() && isForFile);
    }

    public F getEditor() {
        return editor;
    }

    /**
     * JPanel.setEnabled does not cascade to children, so the child states are recomputed here, but
     * only after load has built them.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (wasInitialized)
            setEnabledAsAppropriate();
    }
}
