package com.callazo.green.common.ui.languages.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * A JButton that keeps the Metal button look under any look and feel. Each of the five
 * constructors installs a MetalButtonUI, and the setUI override drops any other ButtonUI, such as
 * the one updateUI supplies when the look and feel changes.
 */
public class MetalButton extends JButton {
    public MetalButton(String text) {
        super(text);
        // createUI returns a ComponentUI, so this call binds to JComponent's protected
        // setUI(ComponentUI) and skips the filtering override below.
        setUI(MetalButtonUI.createUI(this));
    }

    public MetalButton(Icon icon) {
        super(icon);
        setUI(MetalButtonUI.createUI(this));
    }

    public MetalButton() {
        setUI(MetalButtonUI.createUI(this));
    }

    public MetalButton(Action a) {
        super(a);
        setUI(MetalButtonUI.createUI(this));
    }

    public MetalButton(String text, Icon icon) {
        super(text, icon);
        setUI(MetalButtonUI.createUI(this));
    }

    public void setUI(ButtonUI ui) {
        // Ignores every UI change that is not a Metal button UI, including look and feel updates
        if (ui instanceof MetalButtonUI) {
            super.setUI(ui);
        }
    }
}
