/*
 * A toggle button from the builder whose constructors each set the application-wide
 * "ToggleButton.select" colour to white at alpha 208 of 255, then refresh this button's UI so it
 * picks up the change. UIManager.put is global, so toggle buttons created or refreshed later use
 * the same colour.
 */
package com.callazo.green.common;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class FlatToggleButton extends BuilderToggleButton {
    public FlatToggleButton(){
        super();
        javax.swing.UIManager.put("ToggleButton.select",new Color(255,255,255,208));
        SwingUtilities.updateComponentTreeUI(this);
    }

    public FlatToggleButton(Action action){
        // This overload always shows the button as icon only.
        super(action, true);
        javax.swing.UIManager.put("ToggleButton.select",new Color(255,255,255,208));
        SwingUtilities.updateComponentTreeUI(this);
    }

    public FlatToggleButton(Action action, boolean iconOnly){
        super(action, iconOnly);
        javax.swing.UIManager.put("ToggleButton.select",new Color(255,255,255,208));
        SwingUtilities.updateComponentTreeUI(this);
    }

    public FlatToggleButton(Action action, boolean iconOnly, boolean showSelectedBorder) {
        super(action, iconOnly, showSelectedBorder);
        javax.swing.UIManager.put("ToggleButton.select",new Color(255,255,255,208));
        SwingUtilities.updateComponentTreeUI(this);
    }
}
