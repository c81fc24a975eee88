/*
 * Builds the first screen of an install4j installer: a bold welcome heading with the application
 * name and version, plus a hidden panel that shows the default installation directory and program
 * group when developer mode is on. createComponent assembles the panels and registers two
 * window-wide key bindings: Ctrl+Shift+Alt+D toggles developer mode, and Enter runs next. Both
 * activated and the toggle call initializeVariables, which asks InitializeInstallerAction for
 * fresh defaults and swaps which panels are visible. next refuses to continue when the options
 * document targets 64-bit but the machine runs 32-bit Windows. createComponent must run before
 * activated or the toggle, because initializeVariables dereferences the fields it creates.
 */
package com.callazo.installer.screens;

import com.callazo.green.common.MultilineLabel;
import com.callazo.installer.DomUtility;
import com.callazo.installer.Mode;
import com.callazo.installer.Utility;
import com.callazo.installer.actions.InitializeInstallerAction;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WelcomeScreen extends AbstractInstallerScreen {
    private JPanel mainPanel;
    private JLabel programGroupField;
    private JTextField directoryField;
    /**
     * Starts hidden and is shown only while Mode reports developer mode.
     */
    private JPanel developerModePanel;
    private JPanel innerPanel;
    /**
     * Kept as a field so initializeVariables can hide the banner in developer mode.
     */
    private Component bannerImage;

    public JComponent createComponent() {
        mainPanel = new JPanel(new BorderLayout());
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(createMainContents());
        panel.add(createDeveloperModePanel());
        // The glue soaks up spare height so the labels keep their natural sizes.
        panel.add(Box.createVerticalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        JPanel alignmentPanel = new JPanel(new BorderLayout());
        // Placing the column at NORTH pins it to the top instead of stretching it over the whole
        // centre area.
        alignmentPanel.add(panel, BorderLayout.NORTH);

        bannerImage = Utility.getBannerImage(getInstallerContext());
        mainPanel.add(alignmentPanel, BorderLayout.CENTER);
        mainPanel.add(bannerImage, BorderLayout.WEST);

        // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire wherever focus sits inside the installer
        // window.
        mainPanel.registerKeyboardAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleDeveloperMode();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK|InputEvent.SHIFT_MASK|InputEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

        mainPanel.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                next();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        return mainPanel;
    }

    private void toggleDeveloperMode() {
        // Flips the mode flag, then refreshes so the defaults and panel visibility follow the new
        // mode immediately.
        Mode.setDeveloperMode(getInstallerContext(), !Mode.isDeveloperMode());
        initializeVariables();
    }

    private Component createMainContents() {
        final String applicationName = getInstallerContext().getCompilerVariable("application.fullName");
        final String version = getInstallerContext().getCompilerVariable("application.version");

        // With a full name of "App" and a version of "2.0", this reads "Welcome to the App 2.0
        // Setup Wizard".
        final String welcomeString = "Welcome to the " + applicationName + " " + version + " Setup Wizard";
        MultilineLabel welcomeLabel = new MultilineLabel(welcomeString);
        Font baseFont = welcomeLabel.getFont();
        // The heading is bold and two points larger than the label's base font, so a 12-point base
        // becomes 14.
        welcomeLabel.setFont(baseFont.deriveFont(Font.BOLD, baseFont.getSize() + 2));

        String instructions = "This will install " + applicationName + " on your computer.\n\nIt is recommended "+
                "that you close all other applications before continuing.\n\n" +
                "Click Next to continue, or Cancel to exit this Wizard.";
        MultilineLabel instructionsLabel = new MultilineLabel(instructions);

        innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.add(welcomeLabel);
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(new JSeparator());
        innerPanel.add(Box.createVerticalStrut(10));
        innerPanel.add(instructionsLabel);
        innerPanel.add(Box.createVerticalStrut(10));
        return innerPanel;
    }

    private JPanel createDeveloperModePanel() {
        developerModePanel = new JPanel();
        developerModePanel.setLayout(new BoxLayout(developerModePanel, BoxLayout.Y_AXIS));
        programGroupField = new JLabel();
        directoryField = new JTextField();
        // The field is read-only but still lets the path be selected and copied. Its background
        // matches the panel so it reads like a label.
        directoryField.setEditable(false);
        directoryField.setBackground(developerModePanel.getBackground());

        final JLabel messageLabel = new JLabel("Developer Mode Enabled");
        Font baseFont = messageLabel.getFont();
        messageLabel.setFont(baseFont.deriveFont(Font.BOLD));
        messageLabel.setForeground(Color.red);

        final MultilineLabel descriptionLabel = new MultilineLabel("Developer Mode is a less-interactive install that uses the build time to set" +
                " the default destination directory and program group. It will not install external tools or drivers.");

        developerModePanel.add(messageLabel);
        developerModePanel.add(Box.createVerticalStrut(2));
        developerModePanel.add(descriptionLabel);
        developerModePanel.add(Box.createVerticalStrut(10));
        developerModePanel.add(new JLabel("Installation Directory:"));
        developerModePanel.add(Box.createVerticalStrut(2));
        developerModePanel.add(directoryField);
        // The program group rows are only added on Windows. programGroupField is still filled in
        // on other platforms but never shown there.
        if (Util.isWindows()) {
            developerModePanel.add(Box.createVerticalStrut(10));
            developerModePanel.add(new JLabel("Program Group:"));
            developerModePanel.add(Box.createVerticalStrut(2));
            developerModePanel.add(programGroupField);
        }
        developerModePanel.setVisible(false);
        return developerModePanel;
    }

    @Override
    public void activated() {
        // Refreshes the defaults and visibility before the base class activation, so the screen
        // shows the current mode each time it is entered.
        initializeVariables();
        super.activated();
    }

    public boolean next() {
        boolean canContinue = true;
        // On a mismatch the user gets a message and stays on this screen.
        if (!windowsArchitectureMatchesTarget()) {
            canContinue = false;
            Utility.reportMessage(getInstallerContext(), "You cannot put a 64-bit installation on a 32-bit computer.  Please use the 32-bit installation.");
        }
        return canContinue;
    }
    
    private boolean windowsArchitectureMatchesTarget() {
        boolean matches = true;
        // Walks root, then custom, then target-os in the options document. If either element is
        // missing, the check passes.
        final Document document = Utility.getOptionsDocument();
        final Element root = DomUtility.getFirstChildElement(document);
        Element element = DomUtility.getChild(root, "custom");
        if (element != null) {
            element = DomUtility.getChild(element, "target-os");
        }
        if (element != null) {
            final String arch = element.getAttribute("arch");
            // Only a 64 arch on 32-bit Windows fails; non-Windows machines and 64-bit Windows
            // always match.
            if (Util.isWindows() && !Util.is64BitWindows() && arch.equals("64")) {
                matches = false;
            }
        }
        return matches;
    }

    private void initializeVariables() {
        final InstallerContext context = getInstallerContext();
        // Recomputes both defaults on every call, so toggling the mode shows the defaults for the
        // new mode.
        final String programGroup = InitializeInstallerAction.resetDefaultProgramGroup(context);
        programGroupField.setText(programGroup);
        final File file = InitializeInstallerAction.resetDefaultInstallationDirectory(context);
        // A null directory leaves the field's earlier text in place.
        if (file != null) { directoryField.setText(file.getAbsolutePath()); }

        // Show the developer mode panel in developer mode, otherwise the main contents and banner
        developerModePanel.setVisible(Mode.isDeveloperMode());
        innerPanel.setVisible(!Mode.isDeveloperMode());
        bannerImage.setVisible(!Mode.isDeveloperMode());
    }
    /**
     * No install4j title panel is shown, because the screen draws its own heading. The null title
     * and subtitle go with that, and the content fills the space in both directions.
     */
    public boolean hasTitlePanel() { return false; }
    public String getTitle() { return null; }
    public String getSubTitle() { return null; }
    public boolean isFillVertical() { return true; }
    public boolean isFillHorizontal() { return true; }
}
