package com.callazo.green.common.ui.languages.swing;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * A JToggleButton that keeps the Metal toggle look. Each of the five constructors installs a
 * MetalToggleButtonUI, and the setUI override drops any other ButtonUI, so a look and feel change
 * does not replace the Metal UI.
 */
public class MetalToggleButton extends JToggleButton {
    public MetalToggleButton(String text) {
        super(text);
        // MetalToggleButtonUI.createUI returns a ComponentUI, so this call binds to JComponent's
        // setUI(ComponentUI) rather than the ButtonUI override, and the Metal UI is installed even
        // when the current look and feel supplies a different one.
        setUI(MetalToggleButtonUI.createUI(this));
    }

    public MetalToggleButton(Icon icon) {
        super(icon);
        setUI(MetalToggleButtonUI.createUI(this));
    }

    public MetalToggleButton() {
        setUI(MetalToggleButtonUI.createUI(this));
    }

    public MetalToggleButton(Action a) {
        super(a);
        setUI(MetalToggleButtonUI.createUI(this));
    }

    public MetalToggleButton(String text, Icon icon) {
        super(text, icon);
        setUI(MetalToggleButtonUI.createUI(this));
    }

    public void setUI(ButtonUI ui) {
        // Keeps the Metal toggle UI and ignores other look and feel updates
        if (ui instanceof MetalToggleButtonUI) {
            super.setUI(ui);
        }
    }
}
