/*
 * Directory-only open dialog with a localized title that hides the file-name entry parts of the
 * standard chooser. The constructor walks the chooser's component tree depth-first, hiding every
 * text field and every label and combo box after the first one met, and recursing into toolbars
 * and panels.
 */
package com.callazo.green.toolscommon.utility.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class DirectoryChooser extends JFileChooser {

    /**
     * Shared across the whole recursive walk, so the first label or combo box found anywhere in
     * the tree stays visible and all later ones are hidden.
     */
    private int labelCount = 0;
    private int comboboxCount = 0;

    public DirectoryChooser(File currentDirectory, String dialogTitleResourceKey, LanguageInfo languageInfo) {
        super(currentDirectory);
        setFileSelectionMode(DIRECTORIES_ONLY);
        setDialogTitle(languageInfo.getText(dialogTitleResourceKey));
        setDialogType(OPEN_DIALOG);
        // Field initializers have run by this point, so both counters start at zero for the walk.
        disableFileFields(getComponents());
    }

    private boolean disableFileFields(Component[] components) {
        for (int cnt = 0; cnt < components.length; cnt++) {
            Component component = components[cnt];
            if (component instanceof JTextField) {
                component.setVisible(false);
                component.getParent().add(new JPanel());
            } else if (component instanceof JLabel) {
                if (labelCount > 0)
                    component.setVisible(false);
                labelCount++;
            } else if (component instanceof JComboBox) {
                if (comboboxCount > 0)
                    component.setVisible(false);
                comboboxCount++;
            } else if (component instanceof JToolBar) {
                if (disableFileFields(((JToolBar)component).getComponents()))
                    return true;
            }
            else if (component instanceof JPanel) {
                if (disableFileFields(((JPanel)component).getComponents()))
                    return true;
            }
        }
        return false;
    }

}
