package com.callazo.green.common.ui;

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
    /**
     * Give a JComponent as well as a validation tip, displays a small tooltip beneath
     * the specified JComponent. The JComponent should looks something like this:
     * <pre>
     * JComponent validatedComponent
     * ___
     * | | Invalid text entry!
     * </pre>
     * The popup tip disappears after a period of time if not dismissed
     * before then.
     *
     * @param validatedComponent The component being validated.
     * @param validationTipText The validation tip that pops up under the component.
     */
    public static void popupValidationTip(JComponent validatedComponent, String validationTipText) {
        // Any earlier tip is hidden first, so at most one validation tip is ever showing.
        hideValidationTip();
        // getLocationOnScreen below throws for a component that is not showing, so the tip is
        // skipped instead.
        if (!validatedComponent.isShowing()) {
	        return;
        }
        if (validationTipText == null || validationTipText.length() == 0) {
	        return;
        }
        validationTip = validatedComponent.createToolTip();
        validationTip.setTipText(validationTipText);
        validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);
        
        Point componentLocation = validatedComponent.getLocationOnScreen();
        // The tip is placed 5 pixels right of the component's left edge and 5 pixels below its
        // bottom edge, in screen coordinates.
        Point offsetFromComponent = new Point(componentLocation.x + 5, validatedComponent.getHeight() + componentLocation.y + 5);
        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        validationPopup = popupFactory.getPopup(validatedComponent, validationTip, offsetFromComponent.x, offsetFromComponent.y);
        validationPopup.show();
        // If a new tip is shown, the earlier tip's timer was stopped above, so each tip gets the
        // full delay.
        timer.start();
    }


    /**
     * Hides the validation popup, which is a singleton, so only one popup can be visible at any one time.
     */
    public static void hideValidationTip() {
        if (validationPopup != null) {
            validationPopup.hide();
            if (validationTip != null) {
                // The tooltip is created per popup, so its UI delegate is uninstalled when it is
                // hidden.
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
            hideValidationTip(); // hide the validation tip.
        }
    }
    
    private static Popup validationPopup = null;
    private static JToolTip validationTip = null;
    
    /**
     * The tip hides itself after 4000 ms; setRepeats(false) below makes it fire once.
     */
    private static Timer timer = new Timer(4000, new TimerAction());

    static {
        timer.setRepeats(false);
    }


    protected static final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);
    
}
