package com.callazo.green.common.ui;

import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.MetalButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This is a button which can have its own actions plus can call down to a menu.
 */
public class DropDownButton2 {
    private JPanel mainPanel;
    private JButton actionButton;
    private JButton selectActionButton;
    private JWindow dropDownWindow;
    private Window parent;
    private Color defaultBackground = null;
    private boolean isEnabled = true;

    private DropDownInteraction dropDownInteraction;

    /**
     * A button which listens for updates to the enable state of its action.
     */
    private class PropertyListeningButton extends MetalButton {
        public PropertyListeningButton(String name) {
            super(name);
        }

        /**
         * Each call adds the shared enable listener to the new action, and the listener is never
         * removed from an earlier action.
         */
        @Override
        public void setAction(Action a) {
            super.setAction(a);
            // Listen for changes to the enable property of the associated action.
            a.addPropertyChangeListener(associatedActionEnableListener);
        }
    }

    /**
     * Used to listen for the associated action to get disabled.  Do the same to this button.
     */
    private PropertyChangeListener associatedActionEnableListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            if ("enabled".equals(propertyChangeEvent.getPropertyName())) {
                setEnabled(((Boolean) propertyChangeEvent.getNewValue()));
            }
        }
    };


    public JComponent getComponent() {
        return mainPanel;
    }

    public DropDownButton2(Window parentWindow, DropDownInteraction dropDownInteraction, ImageIcon downArrayImage) {
        this.parent = parentWindow;
        this.dropDownInteraction = dropDownInteraction;
        setupUI(downArrayImage);
    }

    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    public void setActionButtonIcon(Icon icon) {
        actionButton.setIcon(icon);
    }

    /**
     * The mnemonic is cleared, and the action's accelerator is bound in the focused-window input
     * map under the action's name.
     */
    public void setActionButtonAction(Action action) {
        actionButton.setAction(action);
        actionButton.setMnemonic(KeyEvent.VK_UNDEFINED);
        String name = (String) action.getValue(AbstractAction.NAME);
        InputMap im = actionButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        KeyStroke keyStroke = (KeyStroke) action.getValue(AbstractAction.ACCELERATOR_KEY);
        im.put(keyStroke, name);
        actionButton.getActionMap().put(name, action);
    }

    /**
     * The drop-down window takes the component's preferred size at the time it is added.
     */
    public void addMenuComponent(JComponent component){
        dropDownWindow.setSize(component.getPreferredSize());
        dropDownWindow.add(component);
    }


    private void setupUI(ImageIcon downArrayImage) {
        actionButton = new PropertyListeningButton("action");
        selectActionButton = new MetalButton(downArrayImage);
        dropDownWindow = new JWindow(parent);

        // When the action button resizes, it needs to make sure the other button is the same height.
        actionButton.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                synchronizeSizes();
            }
        });
        // The drop-down window is never smaller than 200 by 300, whatever size its content asks
        // for.
        dropDownWindow.setMinimumSize(new Dimension(200, 300));
        dropDownWindow.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // If the user moused click outside the dropdown window, then it hides itself.
                setVisible(false);
            }
        });
        // If the window that this button is contained in is moved, then the popup will overlap the button in the wrong place.  So just hide it.
        parent.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                setVisible(false);
            }
        });

        Insets insets = new Insets(0, 0, 0, 0);
        actionButton.setMargin(insets);
        selectActionButton.setMargin(insets);
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.add(actionButton);
        mainPanel.add(selectActionButton);
        // This must run after mainPanel exists, because it sets the panel's border, and after the
        // buttons are created, so their default background can be captured.
        initializeBuilderLookAndFeel();
    }

    /**
     * Creates the look and feel being utilized by the builder.
     */
    private void initializeBuilderLookAndFeel() {
        // Setup both buttons to use the internationalized buttons
        defaultBackground = actionButton.getBackground();
        actionButton.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
        actionButton.addMouseListener(new HighlightMouseListener());
        actionButton.setFocusPainted(false);
        selectActionButton.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
        selectActionButton.addMouseListener(new HighlightMouseListener());
        selectActionButton.setFocusPainted(false);
        mainPanel.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
    }

    /**
     * Listens for mouse events for both the action button and the select action button.
     */
    private class HighlightMouseListener extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            if (isEnabled()) {
                // When the mouse is over, then it should be highlighted.
                setBackground(InternationalizedBuilderButton.ON_MOUSE_OVER_BACKGROUND);
                mainPanel.setBorder(InternationalizedBuilderButton.ON_MOUSEOVER_BORDER);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (isEnabled()) {
                // Reverse the highlight when the button is clicked
                setBackground(InternationalizedBuilderButton.ON_BUTTON_PRESSED_BACKGROUND);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // The action fires on mouse release, not on press. The arrow button toggles even when
            // disabled, because toggleDropDown checks the enabled state only before showing.
            if (e.getSource() == actionButton) {
                // Perform the real action and go back to pre-click highlight color
                if (isEnabled()) {
                    performAction();
                    setBackground(InternationalizedBuilderButton.ON_MOUSE_OVER_BACKGROUND);
                }
            } else if (e.getSource() == selectActionButton) {
                toggleDropDown();
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // When the mouse leaves the button, unhighlight it and return to the non-highlighted (But not always default) color.
            if (dropDownWindow.isVisible()) {
                // If the drop down window is showing, then keep it seeming pressed.
                setBackground(InternationalizedBuilderButton.ON_BUTTON_PRESSED_BACKGROUND);
            } else {
                setBackground(defaultBackground);
            }
            mainPanel.setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
        }

    }

    private void setBackground(Color color) {
        mainPanel.setBackground(color);
        actionButton.setBackground(color);
        selectActionButton.setBackground(color);
    }

    /**
     * Clicking the main action also closes an open drop-down.
     */
    private void performAction() {
        dropDownInteraction.buttonClicked();
        if (dropDownWindow.isVisible()) {
            setVisible(false);
        }
    }

    /**
     * Called when the user clicks the down arrow button.
     * This will toggle the dropdown
     */
    private void toggleDropDown() {
        if (dropDownWindow.isVisible()) {
            setVisible(false);
        } else if (isEnabled) {
            dropDownInteraction.dropDownAboutToBeDisplayed();
            // The button's bounds are relative to its parent, but they are converted against the
            // button itself. Placement is exact only when the button sits at the origin of its
            // parent.
            Rectangle rectangle = actionButton.getBounds();
            Point location = new Point(rectangle.getLocation());
            SwingUtilities.convertPointToScreen(location, actionButton);
            // Puts the window's top-left corner just below the action button.
            dropDownWindow.setLocation(location.x, location.y + rectangle.height);
            setVisible(true);
        }
    }

    /**
     * Use this to return the DropDownButton2 to an open or a close state.  This should not be used for mouse
     * interactions.
     *
     * @param state true, then show the drop down list. False hide the drop down list.
     */
    public void setVisible(boolean state) {
        dropDownWindow.setVisible(state);
        if (state) {
            // If openned, show in a pressed state.
            if (isEnabled)
                setBackground(InternationalizedBuilderButton.ON_BUTTON_PRESSED_BACKGROUND);
        } else {
            setBackground(defaultBackground);
        }
    }

    /**
     * This will ensure that the sizes of actionButton and selectActionButton are synchronized
     */
    public void synchronizeSizes() {
        Dimension size = actionButton.getSize();
        int width = selectActionButton.getIcon().getIconWidth();
        Dimension newSelectActionButtonSize = new Dimension(width + 4, size.height);
        selectActionButton.setSize(newSelectActionButtonSize);
        selectActionButton.setPreferredSize(newSelectActionButtonSize);
        selectActionButton.setMinimumSize(newSelectActionButtonSize);
        selectActionButton.setMaximumSize(newSelectActionButtonSize);
        // Requires the arrow button to already have a parent, which setupUI provides by adding it
        // to mainPanel.
        selectActionButton.getParent().invalidate();
        selectActionButton.getParent().validate();
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enable) {
        // Returning on an unchanged value also stops repeated work when action property events
        // echo back.
        if (enable == isEnabled)
            return;
        this.isEnabled = enable;
        this.actionButton.setEnabled(enable);
        actionButton.setFocusable(enable);
        this.selectActionButton.setEnabled(enable);
        selectActionButton.setFocusable(enable);
        mainPanel.setEnabled(enable);
        mainPanel.setFocusable(enable);
        dropDownWindow.setEnabled(enable);
        dropDownWindow.setFocusable(enable);
    }

    public void setDropDownButtonTooltip(String tooltip) {
        selectActionButton.setToolTipText(tooltip);
    }

    public void setActionButtonTooltip(String tooltip) {
        actionButton.setToolTipText(tooltip);
    }

    public interface DropDownInteraction {
        void buttonClicked();

        void dropDownAboutToBeDisplayed();
    }
}
