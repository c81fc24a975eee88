/*
 * Makes the look-and-feel fonts for a fixed set of component keys in the global UIManager defaults
 * non-bold. Call it before the components are built so they pick up the changed entries.
 */
package com.callazo.green.common;

import java.awt.Font;

import javax.swing.UIManager;

public class BuilderUIHelper {

    /**
     * Sets a fixed list of fonts configured in UIManager to non-bold.
     */
    public static void setGlobalFonts() {
        setFontNonBold("Button.font");
        setFontNonBold("CheckBox.font");
        setFontNonBold("CheckBoxMenuItem.font");
        setFontNonBold("ColorChooser.font");
        setFontNonBold("ComboBox.font");
        setFontNonBold("MenuItem.font");
        setFontNonBold("Menu.font");
        setFontNonBold("MenuBar.font");
        setFontNonBold("MenuItem.acceleratorFont");
        setFontNonBold("Label.font");
        setFontNonBold("List.font");
        setFontNonBold("OptionPane.font");
        setFontNonBold("Panel.font");
        setFontNonBold("PasswordField.font");
        setFontNonBold("RadioButton.font");
        setFontNonBold("RadioButtonMenuItem.font");
        setFontNonBold("Spinner.font");
        setFontNonBold("TabbedPane.font");
        setFontNonBold("Table.font");
        setFontNonBold("TableHeader.font");
        setFontNonBold("TextField.font");
        setFontNonBold("TitledBorder.font");
        setFontNonBold("ToggleButton.font");
        setFontNonBold("ToolTip.font");
    }

    /**
     * deriveFont with Font.PLAIN keeps the family and size and drops bold and italic. If the key
     * has no font, the null throws. The id and stack trace are printed, and the original value,
     * null, is put back unchanged.
     */
    private static void setFontNonBold(String id) {
        Font font = UIManager.getFont(id);
        try {
            font = font.deriveFont(Font.PLAIN);
        } catch (Exception e) {
            System.out.println("ID: " + id);
            e.printStackTrace();
        }
        UIManager.put(id, font);
    }
}
