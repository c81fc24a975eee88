/*
 * Builds a wizard panel with a centre area for the current step and a bottom bar that holds Help
 * on the left and Previous, Next and Cancel on the right. Each flow button forwards to the
 * StepManager through goPrevious, goNext or goCancel. Help passes the current helpURL to the
 * HTMLViewer. changeUI swaps a step's panel into the centre, resets help from the step's help id
 * and disables the three flow buttons, so the caller must re-enable the ones that step allows.
 * Language changes reach all four buttons through languageInfoChanged.
 */
package com.callazo.green.common.wizard.swing;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.wizard.StepManager;
import com.callazo.green.common.wizard.WizardStep;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MainWizardPanel extends JPanel implements InternationalizationObserver, WizardStep {
    BorderLayout dialogLayout = new BorderLayout();
    /**
     * Static, so every instance shares one centre panel and getMainPanel can reach it without an
     * instance. A Swing component has only one parent, so each new instance's setupPanel moves
     * this panel into itself.
     */
    static JPanel mainPanel = new JPanel();
    /**
     * A BoxLayout works only with the container it was built for, so it stays bound to mainPanel
     * and stacks the step panel top to bottom.
     */
    static BoxLayout mainLayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
    private JPanel bottomContainerPanel = new JPanel();
    private BorderLayout bottomContainerLayout = new BorderLayout();
    private InternationalizedButton cancelButton;
    private InternationalizedButton nextButton;
    private InternationalizedButton previousButton;
    private InternationalizedButton helpButton;
    private Frame parent;
    private HTMLViewer htmlViewer;
    private String helpURL;
    StepManager stepManager = null;
    private InternationalizationLord internationalizationLord;

    /**
     * The collaborators are stored before setupPanel because the button actions built there read
     * internationalizationLord, htmlViewer and stepManager. Any exception from setup is printed
     * and swallowed, so the constructor returns even if setup stopped partway.
     */
    public MainWizardPanel(StepManager stepManager, InternationalizationLord internationalizationLord, Frame parent, HTMLViewer htmlViewer, String helpURL) {
        super();
        try {
            this.stepManager = stepManager;
            this.internationalizationLord = internationalizationLord;
            this.parent = parent;
            this.htmlViewer = htmlViewer;
            this.helpURL = helpURL;
            setupPanel();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The centre goes in first, then the bottom bar, with Help pinned WEST and the flow buttons
     * EAST of a BorderLayout so they sit at opposite ends.
     */
    private void setupPanel() throws Exception {
        this.setLayout(dialogLayout);
        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(BorderFactory.createEtchedBorder());

        this.add(mainPanel, BorderLayout.CENTER);

        bottomContainerPanel.setLayout(bottomContainerLayout);
        bottomContainerPanel.add(getHelpButtonPanel(), BorderLayout.WEST);
        bottomContainerPanel.add(getFlowButtonPanel(), BorderLayout.EAST);
        this.add(bottomContainerPanel, BorderLayout.SOUTH);
    }


    private JPanel getHelpButtonPanel() {
        JPanel panel = new JPanel();


        // The label is built from the current LanguageInfo and the key "help". The action reads
        // helpURL only when clicked, so a later setupHelp changes which page opens.
        helpButton = new InternationalizedButton(new InternationalizedAbstractAction(
                internationalizationLord.getCurrentApplicationLanguageInfo(), "help") {
            public void actionPerformed(ActionEvent e) {
                htmlViewer.displayHelpFileAtAddress(helpURL, parent);
            }
        }, internationalizationLord.getCurrentApplicationLanguageInfo());

        helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        // All four buttons get the same 95 by 27 preferred size, so the bar shows them at a
        // uniform width.
        helpButton.setPreferredSize((new Dimension(95, 27)));

        panel.add(helpButton);

        return panel;
    }

    private JPanel getFlowButtonPanel() {
        JPanel panel = new JPanel();

        // FlowLayout keeps the buttons in insertion order, left to right: previous, next, cancel.
        panel.setLayout(new FlowLayout());

        previousButton = new InternationalizedButton(new InternationalizedAbstractAction(
                internationalizationLord.getCurrentApplicationLanguageInfo(), "previous") {
            public void actionPerformed(ActionEvent e) {
                stepManager.goPrevious();
            }
        }, internationalizationLord.getCurrentApplicationLanguageInfo());
        previousButton.setPreferredSize((new Dimension(95, 27)));
        panel.add(previousButton);

        nextButton = new InternationalizedButton(new InternationalizedAbstractAction(
                internationalizationLord.getCurrentApplicationLanguageInfo(), "next") {
            public void actionPerformed(ActionEvent e) {
                stepManager.goNext();
            }
        }, internationalizationLord.getCurrentApplicationLanguageInfo());
        nextButton.setPreferredSize((new Dimension(95, 27)));
        panel.add(nextButton);

        cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(
                internationalizationLord.getCurrentApplicationLanguageInfo(), "Cancel") {
            public void actionPerformed(ActionEvent e) {
                stepManager.goCancel();
            }
        }, internationalizationLord.getCurrentApplicationLanguageInfo());
        cancelButton.setPreferredSize((new Dimension(95, 27)));
        panel.add(cancelButton);

        return panel;
    }

    public JButton getNextButton() {
        return nextButton;
    }

    static public JPanel getMainPanel() {
        return mainPanel;
    }

    /**
     * setupHelp runs first so the help state matches the incoming step.
     */
    public void changeUI(Object stepUI, String helpID) {
        setupHelp(helpID);

        mainPanel.removeAll();
        // stepUI must be a JPanel, or this cast throws ClassCastException after the old content
        // has already been removed.
        mainPanel.add((JPanel) stepUI);
        // updateUI reinstalls the look-and-feel delegate, which also revalidates and repaints the
        // panel, so the swapped-in step is laid out and drawn.
        mainPanel.updateUI();

        // After every swap all three flow buttons start disabled and stay that way until the
        // enable methods are called for the new step.
        enableNextButton(false);
        enablePreviousButton(false);
        enableCancelButton(false);
    }

    public String getNextButtonText() {
        return getNextButton().getText();
    }

    public void enableHelpButton(boolean enable) {
        helpButton.setEnabled(enable);
    }

    public void showHelpButton(boolean show) {
        helpButton.setVisible(show);
    }

    public void enableNextButton(boolean enable) {
        nextButton.setEnabled(enable);
    }

    public void enablePreviousButton(boolean enable) {
        previousButton.setEnabled(enable);
    }

    public void showPreviousButton(boolean show) {
        previousButton.setVisible(show);
    }

    public void enableCancelButton(boolean enable) {
        cancelButton.setEnabled(enable);
    }

    /**
     * The mnemonic is a key code such as KeyEvent.VK_F, used with the platform's mnemonic modifier
     * to trigger Next from the keyboard.
     */
    public void setNextButtonText(String buttonText, int buttonMnemonic) {
        nextButton.setText(buttonText);
        nextButton.setMnemonic(buttonMnemonic);
    }

    public void setNextButtonText(String buttonText) {
        nextButton.setText(buttonText);
    }

    /**
     * Null and "" are treated alike: Help is disabled and the URL cleared. Any other value becomes
     * the address Help opens. For example, setupHelp("") disables Help, while
     * setupHelp("intro.html") enables it and the next click opens intro.html.
     */
    public void setupHelp(String helpID) {
        if (helpID == null || helpID.length() == 0) {
            enableHelpButton(false);
            helpURL = "";
        } else {
            enableHelpButton(true);
            helpURL = helpID;
        }
    }

    /**
     * Each button receives the new LanguageInfo so its label follows the language switch.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        cancelButton.languageInfoChanged(languageInfo);
        nextButton.languageInfoChanged(languageInfo);
        previousButton.languageInfoChanged(languageInfo);
        helpButton.languageInfoChanged(languageInfo);
    }
}
