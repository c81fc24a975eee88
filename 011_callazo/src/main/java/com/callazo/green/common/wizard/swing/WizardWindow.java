/*
 * Wraps a wizard in either a modal JDialog or a JFrame built by createDialog or createFrame, and
 * implements WizardUI so a StepManager can drive it. One of those two methods must run before
 * show, close, changeStep or any button method, because they create the window, root pane and
 * buttons those methods use. Previous, Next, Cancel, the Escape key and the window's close box
 * forward to the StepManager. Help opens helpURL in the HTMLViewer. close reports completion or
 * cancellation to the WizardInteraction and then disposes the window.
 */
package com.callazo.green.common.wizard.swing;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.wizard.Step;
import com.callazo.green.common.wizard.StepManager;
import com.callazo.green.common.wizard.WizardUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class WizardWindow implements WizardUI {
	private Window wizardWindow;
	private JRootPane wizardWindowRootPane;

	protected StepManager stepManager = null;
	private JPanel mainPanel;
	private JPanel stepPanel;
	private InternationalizedButton cancelButton;
	private InternationalizedButton nextButton;
	private InternationalizedButton previousButton;
	protected InternationalizedButton helpButton;
	private HTMLViewer htmlViewer;
	private WizardInteraction wizardInteraction;
	private String helpURL;
	private InternationalizationLord internationalizationLord;
	/**
	 * setupUI reads this flag, so it must be set through the second constructor before
	 * createDialog or createFrame. When false, helpButton is never created.
	 */
	private boolean showHelpButton = true;

	/**
	 * Only stores the collaborators. No Swing component exists until createDialog or createFrame
	 * runs.
	 */
	public WizardWindow(WizardInteraction wizardInteraction,
	    StepManager stepManager,
	    InternationalizationLord internationalizationLord,
	    HTMLViewer htmlViewer, String helpURL) {

		this.wizardInteraction = wizardInteraction;
		this.helpURL = helpURL;
		this.htmlViewer = htmlViewer;
		this.internationalizationLord = internationalizationLord;
		this.stepManager = stepManager;

	}

	public WizardWindow(WizardInteraction wizardInteraction,
	    StepManager stepManager,
	    InternationalizationLord internationalizationLord,
	    HTMLViewer htmlViewer, String helpURL, boolean showHelpButton) {

		this(wizardInteraction, stepManager, internationalizationLord, htmlViewer, helpURL);
		this.showHelpButton = showHelpButton;
	}

	/**
	 * The window and root pane fields are set first because addListeners and setupUI both use
	 * them. APPLICATION_MODAL blocks input to the application's other windows while the dialog is
	 * visible, and setVisible(true) on it blocks until the dialog is hidden.
	 */
	public JDialog createDialog(Window parent) {
		JDialog wizardWindow = new JDialog(parent,
		    Dialog.ModalityType.APPLICATION_MODAL);
		this.wizardWindow = wizardWindow;
		this.wizardWindowRootPane = wizardWindow.getRootPane();
		addListeners();
		// With DO_NOTHING_ON_CLOSE the close box neither hides nor disposes the window. Only the
		// windowClosing listener's goCancel runs.
		wizardWindow.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		setupUI();
		wizardWindow.getContentPane().add(mainPanel);

		return wizardWindow;
	}

	/**
	 * Same order as createDialog, but the frame is non-modal and has no parent, so setupUI's
	 * setLocationRelativeTo receives null and centres the frame on screen.
	 */
	public JFrame createFrame() {
		JFrame wizardWindow = new JFrame();
		this.wizardWindow = wizardWindow;
		this.wizardWindowRootPane = wizardWindow.getRootPane();
		addListeners();
		wizardWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		setupUI();
		wizardWindow.getContentPane().add(mainPanel);

		return wizardWindow;
	}

	/**
	 * The help action checks htmlViewer for null at click time, so a viewer can be supplied after
	 * the window is built.
	 */
	public void setHtmlViewer(HTMLViewer htmlViewer) {
		this.htmlViewer = htmlViewer;
	}

	/**
	 * Escape and the close box are registered directly on the root pane and window, so they call
	 * goCancel even when the Cancel button's action has been replaced.
	 */
	protected void addListeners() {
		wizardWindowRootPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				stepManager.goCancel();
			}
		},

		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		    JComponent.WHEN_IN_FOCUSED_WINDOW);

		wizardWindow.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent event) {
				stepManager.goCancel();
			}

		});
	}

	public void show() {
		wizardWindow.setVisible(true);
	}

	public void close(boolean wasCanceled, boolean restartOnExit) {
		// The wizard interaction expects to be called back when the
		// wizard completes or gets canceled.
		if (wasCanceled)
			wizardInteraction.notificationOfWizardCanceled();
		else {
			wizardInteraction.notificationOfWizardComplete();
		}
		// Hiding first releases a caller blocked in a modal show(); dispose then frees the
		// window's native resources.
		wizardWindow.setVisible(false);

		wizardWindow.dispose();
	}

	private void setupUI() {
		// An outer panel with a 10-pixel empty margin surrounds the etched stepPanel, which
		// changeStep fills.
		mainPanel = new JPanel(new BorderLayout());
		mainPanel
		    .setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		stepPanel = new JPanel(new BorderLayout());
		stepPanel.setBorder(BorderFactory.createEtchedBorder());

		mainPanel.add(stepPanel, BorderLayout.CENTER);

		JPanel bottomContainerPanel = new JPanel(new BorderLayout());
		// With the help panel left out, helpButton stays null. enableHelpButton and showHelpButton
		// check for that.
		if (showHelpButton)
			bottomContainerPanel.add(getHelpButtonPanel(), BorderLayout.WEST);
		bottomContainerPanel.add(getFlowButtonPanel(), BorderLayout.EAST);
		mainPanel.add(bottomContainerPanel, BorderLayout.SOUTH);

		// Making Next the default button lets Enter trigger goNext anywhere in the window.
		wizardWindowRootPane.setDefaultButton(nextButton);

		wizardWindow.setSize(500, 500);

		wizardWindow.setLocationRelativeTo(wizardWindow.getParent());

	}

	/**
	 * Protected, so a subclass can supply its own help panel, which setupUI places WEST. A click
	 * with no HTMLViewer does nothing.
	 */
	protected JPanel getHelpButtonPanel() {
		JPanel panel = new JPanel();

		helpButton = new InternationalizedButton(
		    new InternationalizedAbstractAction(internationalizationLord
		        .getCurrentApplicationLanguageInfo(), "help") {
			public void actionPerformed(ActionEvent e) {
				if (htmlViewer != null)
					htmlViewer.displayPageUnderPrefixAddress(helpURL, wizardWindow);
			}
		}, internationalizationLord.getCurrentApplicationLanguageInfo());

		helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		helpButton.setPreferredSize((new Dimension(95, 27)));

		panel.add(helpButton);

		return panel;
	}

	private JPanel getFlowButtonPanel() {
		JPanel panel = new JPanel();

		panel.setLayout(new FlowLayout());

		// *******************Buttons *******************************
		previousButton = new InternationalizedButton(
		    new InternationalizedAbstractAction(internationalizationLord
		        .getCurrentApplicationLanguageInfo(), "previous") {
			public void actionPerformed(ActionEvent e) {
				stepManager.goPrevious();
			}
		}, internationalizationLord.getCurrentApplicationLanguageInfo());
		previousButton.setPreferredSize((new Dimension(95, 27)));
		panel.add(previousButton);

		nextButton = new InternationalizedButton(
		    new InternationalizedAbstractAction(internationalizationLord
		        .getCurrentApplicationLanguageInfo(), "next") {
			public void actionPerformed(ActionEvent e) {
				stepManager.goNext();
			}
		}, internationalizationLord.getCurrentApplicationLanguageInfo());
		nextButton.setPreferredSize((new Dimension(95, 27)));
		panel.add(nextButton);

		cancelButton = new InternationalizedButton(
		    new InternationalizedAbstractAction(internationalizationLord
		        .getCurrentApplicationLanguageInfo(), "Cancel") {
			public void actionPerformed(ActionEvent e) {
				stepManager.goCancel();
			}
		}, internationalizationLord.getCurrentApplicationLanguageInfo());
		cancelButton.setPreferredSize((new Dimension(95, 27)));
		panel.add(cancelButton);

		return panel;
	}

	/**
	 * step.getUI() must return a JPanel. Unlike MainWizardPanel.changeUI, button states are left
	 * as they were, and updateUI revalidates and repaints so the new step shows.
	 */
	public void changeStep(Step step) {
		String helpID = step.getHelpID();
		setupHelp(helpID);

		stepPanel.removeAll();
		stepPanel.add((JPanel) step.getUI());
		stepPanel.updateUI();
	}

	public void enableHelpButton(boolean enable) {
		if (helpButton != null)
			helpButton.setEnabled(enable);
	}

	public void showHelpButton(boolean show) {
		if (helpButton != null)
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
	 * After this, clicking Cancel runs the given action instead of goCancel, and setAction also
	 * takes the button's text from that action.
	 */
	public void setCancelButtonAction(InternationalizedAbstractAction action) {
		cancelButton.setAction(action);
	}
	
	public void setCancelButtonText(String text) {
		cancelButton.setText(text);
	}
	
	public void setCancelButtonText(String text, int mnemonic) {
		cancelButton.setText(text);
		cancelButton.setMnemonic(mnemonic);
	}

	public void setNextButtonText(String buttonText, int buttonMnemonic) {
		nextButton.setText(buttonText);
		nextButton.setMnemonic(buttonMnemonic);
	}

	public void setNextButtonText(String buttonText) {
		nextButton.setText(buttonText);
	}

	/**
	 * Same rule as in MainWizardPanel: null or "" disables Help and clears the URL, and any other
	 * id becomes helpURL for the next click.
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
	 * Callbacks to the code that opened the wizard. Each close call invokes exactly one of the two
	 * notification methods, chosen by wasCanceled.
	 */
	public interface WizardInteraction {
		public void notificationOfWizardComplete();

		public void notificationOfWizardCanceled();

		public Object[] getArguments();
	}
}
