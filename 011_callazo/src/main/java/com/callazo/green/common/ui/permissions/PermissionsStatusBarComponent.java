/*
 * Shows a status-bar label that displays localized restricted-permissions text in red when the
 * current Permissions object has restrictions and permissions are enabled, and a single blank
 * space otherwise. initialize must run first, since it stores both callbacks, builds the label,
 * applies the starting language and registers for language changes. setCurrentPermissions moves
 * the change-listener registration from the old Permissions object to the new one. Permission
 * changes, language changes and permission swaps all end in updateText, and clicking the label can
 * open the permissions view through the edit callback.
 */
package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Permissions;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PermissionsStatusBarComponent implements Permissions.PermissionsChangedListener,InternationalizationObserver {
    private JLabel label;
    private Permissions currentPermissions;
    private LanguageInfo languageInfo;
    private EditPermissionsInteraction editPermissionsInteraction;
    private GeneralPermissionsInteraction generalPermissionsInteraction;


    public PermissionsStatusBarComponent() {
    }

    /**
     * Returns null until initialize has run setupUI.
     */
    public JComponent getComponent() {
        return label;
    }

    public void initialize(InternationalizationLord internationalizationLord,
                           EditPermissionsInteraction permissionsInteraction,
                           GeneralPermissionsInteraction generalPermissionsInteraction) {
        editPermissionsInteraction = permissionsInteraction;
        this.generalPermissionsInteraction = generalPermissionsInteraction;

        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        setupUI();

        // Run directly so the label gets its font, preferred size, tooltip and text from the
        // starting language; it needs the label, so setupUI must come before it.
        languageInfoChanged(languageInfo);

        internationalizationLord.addInternationalizationObserver(this, true);


    }

    private void setupUI() {
        label = new JLabel(" ");  //spaces needed to size correctly at startup
        label.setHorizontalAlignment(JLabel.CENTER);
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(1, 5, 0, 5)));

        label.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A click opens the permissions view when the product supports editing, or
                // otherwise only when a Permissions object is set and has restrictions.
                if (CJProduct.doesSupportEditingPermissions() ||
                        (currentPermissions != null && currentPermissions.hasAnyRestrictions())) {
                    editPermissionsInteraction.showCurrentPermissions();
                }
            }
        });
    }

    /**
     * Stops change notifications from the current Permissions object, if one is set.
     */
    public void close() {
        if (currentPermissions != null)
            currentPermissions.removePermissionsChangeListener(this);
    }

    /**
     * The old object is detached before the field is replaced so that it no longer calls back
     * here; passing null clears the permissions and blanks the label.
     */
    public void setCurrentPermissions(Permissions current) {
        if (currentPermissions != null)
            currentPermissions.removePermissionsChangeListener(this);

        currentPermissions = current;

        if (currentPermissions != null)
            currentPermissions.addPermissionsChangeListener(this, true);

        updateText();
    }

    /**
     * Ignores notifications from any Permissions object other than the current one, and does
     * nothing when none is set.
     */
    public void permissionsChanged(Permissions permissions) {
        if (currentPermissions == null)
            return;
        if (currentPermissions == permissions)
            updateText();
    }

    /**
     * Reads the enabled flag, language and label, so it works only after initialize; all three
     * conditions must hold for the red text, otherwise a space keeps the label's height.
     */
    private void updateText() {
        boolean arePermissionsEnabled = generalPermissionsInteraction.arePermissionsEnabled();
        if (currentPermissions != null && currentPermissions.hasAnyRestrictions() && arePermissionsEnabled) {
            String text = languageInfo.getText("permissions.restricted.status.bar.restricted.text");
            label.setText(text);
            label.setForeground(Color.red);
        } else {
            label.setText(" ");
        }
    }

    /**
     * Fixes the preferred size to fit the restricted text, so the label keeps its size whether it
     * is blank or filled.
     */
    private void resize() {
        String restrictedText = languageInfo.getText("permissions.restricted.status.bar.restricted.text");

        Dimension dimension = calculateMaximumLabelSize(label, languageInfo, restrictedText);
        label.setPreferredSize(dimension);
    }

    private Dimension calculateMaximumLabelSize(JLabel label, LanguageInfo languageInfo, String labelText) {
        Font font = languageInfo.getFont();
        label.setFont(font);

        // The bounds use no transform, antialiasing or fractional metrics, are truncated to int,
        // and then the compound border insets are added: for example, a 80.6 by 15.2 string with
        // the bevel's 2-pixel insets plus the 1, 5, 0, 5 empty border gives 80+7+7 = 94 by 15+3+2
        // = 20.
        Rectangle2D stringBounds = font.getStringBounds(labelText, new FontRenderContext(null,
                false, false));
        Insets insets = label.getBorder().getBorderInsets(label);
        int width = (int) stringBounds.getWidth() + insets.left + insets.right;
        int height = (int) stringBounds.getHeight() + insets.top + insets.bottom;
        return new Dimension(width, height);
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        // Stored first because resize, updateText and the tooltip all read this field.
        this.languageInfo = languageInfo;

        resize();
        // Refreshes the text in the new language; when no permissions are set this returns early
        // and the text is left unchanged.
        permissionsChanged(currentPermissions);

        String tooltip = languageInfo.getText("permissions.restricted.status.bar.tooltip");
        label.setToolTipText(tooltip);

    }

    /**
     * Tells the label whether restrictions should be shown at all.
     */
    public interface GeneralPermissionsInteraction{
        boolean arePermissionsEnabled();
    }

    /**
     * Invoked on a qualifying click to show the current permissions.
     */
    public interface EditPermissionsInteraction {
        void showCurrentPermissions();
    }

}
