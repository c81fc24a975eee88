/*
 * Shows one validation tool tip at a time as a popup just below a component, and hides it on
 * request or after four seconds. The popup, its tool tip and one timer are static state shared by
 * every caller, so showing a new tip first hides any tip already up.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

public class ValidationPopup {
    
    public static void popupValidationTip(JComponent validatedComponent, String validationTipText) {
        // Hiding first leaves only one popup alive and stops any pending timer before it restarts.
        hideValidationTip();
        // getLocationOnScreen throws when the component is not showing, so nothing is shown then;
        // null or empty text also shows nothing.
        if (validatedComponent.isShowing()) {
            if (validationTipText != null && validationTipText.length() > 0) {
                validationTip = validatedComponent.createToolTip();
                validationTip.setTipText(validationTipText);
                validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);

                // show the tip just below the component
                Point componentLocation = validatedComponent.getLocationOnScreen();
                // For example, a component at (100, 200) with height 20 puts the tip at (110,
                // 230).
                Point offsetFromComponent = new Point(componentLocation.x + 10, componentLocation.y + validatedComponent.getHeight() + 10);

                PopupFactory popupFactory = PopupFactory.getSharedInstance();
                validationPopup = popupFactory.getPopup(validatedComponent, validationTip, offsetFromComponent.x, offsetFromComponent.y);
                validationPopup.show();
                timer.start();
            }
        }
    }

    public static void hideValidationTip() {
        if (validationPopup != null) {
            validationPopup.hide();
            if (validationTip != null) {
                validationTip.getUI().uninstallUI(validationTip);
            }
            validationPopup = null;
            validationTip = null;
        }

        if (timer.isRunning()) {
            timer.stop();
        }
    }

    protected static class TimerAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            hideValidationTip();
        }
    }

    private static Popup validationPopup = null;
    private static JToolTip validationTip = null;

    private static Timer timer;
    static {
        // Fires once after 4000 ms, since repeats are turned off, and hides the tip.
        timer = new Timer(4000, new TimerAction());
        timer.setRepeats(false);
    }

    protected static final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);
}
