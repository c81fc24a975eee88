package com.callazo.green.common.ui;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.WizardFoundationStep;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * This dialog maintains a Wizard UI. Among other things, it swaps JPanels out when the Display User Interface is moved to
 * the next step in the installer flow.
 *
 */

public class SwingWizardDialog implements WizardFoundationStep.WizardUIInteraction {

    private JDialog dialog;

    private JButton nextButton;
    private JButton previousButton;
    private JButton cancelButton;
    private JButton helpButton;

    private WizardInteraction interaction;

    private JPanel mainPanel;
    private JPanel swappingPanel;
    private WizardStep currentWizardStep;

    /**
     * Constructs a WizardDialog with the specified window as its parent, and the specified WizardInteractor to listen for button pushes
     * @param parent the Window to become the parent of the JDialog
     * @param interaction the interaction callback that listens for user interaction
     * @param title dialog title
     */
    public SwingWizardDialog(Window parent, WizardInteraction interaction, String title) {
        this.interaction = interaction;
        // Document-modal blocks input to the parent's window tree while shown, so the caller of
        // show() waits until close() hides the dialog.
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setTitle(title);
        setupUI();
        setNextAsDefaultButton();
    }

    private void setupUI() {
        // Closing is routed through the listener below, so a step in progress is never torn down
        // by the window manager directly.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // With no step or no foundation step there is nothing to cancel, so the dialog
                // simply hides.
                if (currentWizardStep == null || currentWizardStep.getWizardFoundationStep() == null)
                    close();
                else if (cancelButton.isEnabled())
                    cancelStep();
                //otherwise, the cancel button is disabled so we do nothing on close.
            }});

        // since the we don't have any other buttons or textfields, enter,
        // should also press next and escape should cancel the step

        // we register the enter stroke action on the root pane
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // goToNext checks the Next button's enabled state itself, so Enter is ignored
                // whenever Next is disabled.
                goToNext();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Like the Cancel button, Escape is ignored while Cancel is disabled, and fails
                // with a NullPointerException if no step has been set yet.
                if (cancelButton.isEnabled())
                    cancelStep();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        mainPanel = new JPanel(new BorderLayout());

        // add the center and south panels to the mainpanel

        swappingPanel = new JPanel(new BorderLayout());
        swappingPanel.setBorder(BorderFactory.createEtchedBorder());

        // The button row is built here, so every button field is non-null once the constructor
        // finishes.
        mainPanel.add(getBottomPanel(), BorderLayout.SOUTH);
        mainPanel.add(swappingPanel, BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        // add main to the frame
        dialog.getContentPane().add(mainPanel);
    }


    private Component getBottomPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // create the buttons
        helpButton = new JButton(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent e) {
                interaction.helpInvoked();
            }
        });
        nextButton = new JButton(new AbstractAction("Next") {
            public void actionPerformed(ActionEvent e) {
                goToNext();
            }
        });
        previousButton = new JButton(new AbstractAction("Previous") {
            public void actionPerformed(ActionEvent e) {
                goToPrevious();
            }
        });
        cancelButton = new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                cancelStep();
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        panel.add(helpButton);
        panel.add(Box.createHorizontalGlue());
        panel.add(previousButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(nextButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);

        return panel;
    }

    /**
     * Sets the dialog to be visible with the specified width and height, centered relative to its parent
     * @param width
     * @param height
     */
    public void show(int width, int height) {
        dialog.setSize(width, height);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);
    }

    /**
     * Informs this object that it's time to close.
     */
    public void close() {
        dialog.setVisible(false);
    }

    /**
     * Sets the step, running the change on the EventDispatch Thread
     * @param step the step to set
     */
    public void setStep(final WizardStep step) {
        // Components may only be swapped on the event dispatch thread; invokeAndWait makes
        // off-thread callers block until the new step is showing.
        if (SwingUtilities.isEventDispatchThread())
            setStepInternal(step);
        else {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        setStepInternal(step);
                    }
                });
            } catch (Throwable e) {
                // If the hand-off fails or is interrupted, the step is still applied on the
                // calling thread rather than dropped.
                e.printStackTrace();
                setStepInternal(step);
            }
        }
    }

    /**
     * Sets the wizard step setting each button's enabled status.
     * @param step
     */
    private void setStepInternal(WizardStep step) {
        // The field is assigned before enableButtonsAppropriately, which reads the new step's
        // foundation step; a null step throws at the next line.
        currentWizardStep = step;
        step.aboutToBeDisplayed();
        enableButtonsAppropriately();

        // Only one step component lives in the centre at a time; the old one is removed before the
        // new one is added.
        swappingPanel.removeAll();
        swappingPanel.add(step.getComponent(), BorderLayout.CENTER);
        mainPanel.invalidate();
        // Revalidating the whole dialog lays out the new component; without it the swapped panel
        // may not appear until the next resize.
        dialog.validate();
    }

    /**
     * Returns the current step
     * @return the current step
     */
    public WizardStep getCurrentStep() {
        return currentWizardStep;
    }

    public void saveCurrentStepValues() {
        if (currentWizardStep != null)
            currentWizardStep.saveCurrentStepValues();
    }

    /**
     * Enables the previous button based only on the passed in flag.
     * @param enabled true turns previous button enabling on.
     */
    public void enablePreviousButton(boolean enabled) {
        previousButton.setEnabled(enabled);
    }

    /**
     * Enables the next button based only on the passed in flag.
     * @param enabled true turns next button enabling on.
     */
    public void enableNextButton(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * Enables the cancel button based only on the passed in flag.
     * @param enabled true turns cancel button enabling on.
     */
    public void enableCancelButton(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    /**
     * Enables the previous, next and cancel buttons as the current step's foundation step allows.
     */
    public void enableButtonsAppropriately() {
    	// Requires a current step with a non-null foundation step, otherwise this throws a
    	// NullPointerException.
    	WizardFoundationStep wizardStep = currentWizardStep.getWizardFoundationStep();
        previousButton.setEnabled(wizardStep.isPreviousEnabled());
        nextButton.setEnabled(wizardStep.isNextEnabled());
        cancelButton.setEnabled(wizardStep.isCancelEnabled());
    }

    /**
     * Return the raw dialog object.
     * @return the dialog object
     */
    public JDialog getDialog() {
        return dialog;
    }

    /**
     * Informs this object that nextButton button has been pressed, saves the current step, and goes to the next
     */
    public void goToNext() {
        // The guard lets the Enter key share this path with the button without bypassing a
        // disabled Next.
        if (!nextButton.isEnabled())
            return;
        if (currentWizardStep != null)
            currentWizardStep.saveCurrentStepValues();

        // next() runs on a worker thread so a slow transition does not freeze the UI; it acts on
        // the step that was current when Next was pressed.
        final WizardStep step = currentWizardStep;
        SwingWorker next = new SwingWorker() {
            public Object construct() {
                step.getWizardFoundationStep().next();
                return null;
            }
        };

        next.start();
    }

    /**
     * Informs this object that previousButton button has been pressed.
     */
    private void goToPrevious() {
        if (!previousButton.isEnabled())
            return;
        if (currentWizardStep != null)
            currentWizardStep.saveCurrentStepValues();

        final WizardStep step = currentWizardStep;
        final SwingWorker previous = new SwingWorker() {
            public Object construct() {
                step.getWizardFoundationStep().previous();
                return null;
            }
        };

        previous.start();
    }

    /**
     * Informs this object that cancelButton button has been pressed.
     */
    private void cancelStep() {
        // The null check covers only the save; the cancel call below still requires a current
        // step.
        if (currentWizardStep != null)
            currentWizardStep.saveCurrentStepValues();
        currentWizardStep.getWizardFoundationStep().cancel();
    }

   	/**
   	 * Sets the next button as default button for this dialog's root pane.
   	 */
   	public void setNextAsDefaultButton() {
        // Enter is bound on the root pane as well, and both routes go through goToNext.
        dialog.getRootPane().setDefaultButton(nextButton);
   	}

    /**
     * Clears the default button of the dialog.
     */
    public void clearDefaultButton() {
        dialog.getRootPane().setDefaultButton(null);
    }

    /**
     * Interface to be implemented by any object that wants to listen to user actions on the help button.
     */
    public static interface WizardInteraction {

        /**
         * Informs this object that help has been invoked
         */
        public void helpInvoked();
        
    }

    public static interface WizardStep {
    	/**
    	 * Signals that this step is about to be shown.  This allows last minute
    	 * changes to the panel that should happen before it is shown (such as
    	 * default button, etc)
    	 */
    	public void aboutToBeDisplayed();
    	
        /**
         * Returns the help id for this Wizard step
         * @return the helpID for this Wizard
         */
        public String getHelpID();

        /**
         * Returns the GUI Swing component that represents this step
         * @return a JPanel that has the UI for this Wizard step
         */
        public Component getComponent();

        /**
         * Returns the underlying expert that is running this wizard step
         * @return Returns the expert that is running this step
         */
        public WizardFoundationStep getWizardFoundationStep();
        
        /**
         * Tells the WizardStep to pull information from the current wizard's component and update its own
         * values based on it.
         */
        public void saveCurrentStepValues();
    }
}
