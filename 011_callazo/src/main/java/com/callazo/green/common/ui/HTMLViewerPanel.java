/*
 * Lets the user type or browse for the path of an external HTML viewer and try that viewer on a
 * test link. The text field acts as a draft. save copies it into the HTMLViewer model and reset
 * reloads it from the model. The test button also commits it before asking the viewer to open
 * testLink. Dialogs are owned by the nearest enclosing Window, found by walking up the component
 * tree. languageInfoChanged refreshes the button captions, the entry label and the instructions.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Used to generate a GUI that allows users to specify and test an HTML viewer for application help.
 */
public class HTMLViewerPanel
	extends JPanel
	implements InternationalizationObserver
{
	/**
	 * Holds the unsaved viewer path. Only save and the test button push it to htmlViewer.
	 */
	private JTextField htmlViewerTextField = null;
	private HTMLViewer htmlViewer;
	/**
	 * Address that the test button passes to the viewer.
	 */
	private String testLink;
	private InternationalizedButton browseButton;
	private InternationalizedButton testButton;
	private MultilineLabel instructionsLabel;
	private InternationalizedLabel viewerEntryLabel;
	private LanguageInfo languageInfo;

	/**
	 *
	 * @param htmlViewer a model of an HTML viewer
	 * @param testLink an HTML link used to test the chosen HTML viewer.
	 * @param languageInfo the language used for internationalization
	 */

	public HTMLViewerPanel(HTMLViewer htmlViewer, String testLink, LanguageInfo languageInfo)
	{
		this.htmlViewer = htmlViewer;
		this.testLink = testLink;
		this.languageInfo = languageInfo;
		init();
	}


	private void init()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		// Drops any earlier children, so running init again rebuilds the panel instead of
		// duplicating it.
		removeAll();

		htmlViewerTextField = new JTextField(htmlViewer.getHtmlViewer());
		// A fixed height of 20 with unbounded maximum width lets the vertical BoxLayout stretch
		// the field across the panel without making it taller.
		htmlViewerTextField.setPreferredSize(new Dimension(100, 20));
		htmlViewerTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		htmlViewerTextField.setMinimumSize(new Dimension(1, 20));

		browseButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "browse-button-text")
		{
			public void actionPerformed(ActionEvent e)
			{
				browse();
			}
		}, languageInfo);

		testButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "test-html-viewer")
		{
			public void actionPerformed(ActionEvent e)
			{
				// Testing commits the typed path to the model before launching, so the path stays
				// set even when the test fails. A false result shows the error dialog.
				htmlViewer.setHtmlViewer(new File(htmlViewerTextField.getText()));
				if (!htmlViewer.displayHelpFileAtAddress(testLink, getParentWindow()))
				{
					showErrorMessage();
				}
			}
		}, languageInfo);

		instructionsLabel = new MultilineLabel();
		instructionsLabel.setFont(languageInfo.getFont());
		instructionsLabel.setText(languageInfo.getText("html-viewer-instructions"), false);

		JPanel entryPanel = new JPanel();
		entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.Y_AXIS));

		viewerEntryLabel = new InternationalizedLabel("html-viewer-path", languageInfo);

		JPanel entryLabelPanel = new JPanel();
		entryLabelPanel.setLayout(new BoxLayout(entryLabelPanel, BoxLayout.X_AXIS));
		entryLabelPanel.add(viewerEntryLabel);
		entryLabelPanel.add(Box.createHorizontalGlue());

		entryPanel.add(entryLabelPanel);
		entryPanel.add(htmlViewerTextField);
		// BoxLayout places children by alignmentX, so both rows use left alignment to line up.
		entryPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(testButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(browseButton);
		buttonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		// Uses the same fixed-height, full-width sizing as the text field, at 30 pixels.
		buttonPanel.setPreferredSize(new Dimension(100, 30));
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		buttonPanel.setMinimumSize(new Dimension(1, 30));

		add(instructionsLabel);
		add(Box.createVerticalStrut(15));
		add(entryPanel);
		add(Box.createVerticalStrut(5));
		add(buttonPanel);
		// Vertical glue takes the remaining height, which keeps the content at the top.
		add(Box.createVerticalGlue());

		setPreferredSize(new Dimension(371, 295));
	}

	private void browse()
	{
		// The chooser opens at the typed path. Cancelling, or a null selection, leaves the field
		// untouched.
		File currentFile = new File(htmlViewerTextField.getText());
		JFileChooser chooser = new JFileChooser(currentFile);
		chooser.setApproveButtonText(languageInfo.getText("select-button-text"));
		int result = chooser.showOpenDialog(getParentWindow());
		if (result == JFileChooser.APPROVE_OPTION)
		{
			File file = chooser.getSelectedFile();
			if (file != null)
			{
				// The absolute path goes only into the field; it reaches the model through save or
				// a test.
				htmlViewerTextField.setText(file.getAbsolutePath());
			}
		}
	}


	/**
	 * Saves the HTML viewer settings into the HTML Viewer from this panel.
	 */
	public void save()
	{
		htmlViewer.setHtmlViewer(new File(htmlViewerTextField.getText()));
	}

	/**
	 * Resets the display to the last saved setting for this panel.
	 */

	public void reset()
	{
		// Discards unsaved edits by reloading the model's value into the field.
		htmlViewerTextField.setText(htmlViewer.getHtmlViewer());
	}

	private void showErrorMessage()
	{
		JLabel multi = new MultilineLabel(languageInfo.getText("html-viewer-confirmation"));
		multi.setPreferredSize(new Dimension(250, 100));
		JOptionPane.showMessageDialog(getParentWindow(),
			multi,
			languageInfo.getText("html-viewer-confirmation-title"),
			JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Walks parents from this panel up to the first Window. It returns null when the panel sits in
	 * no window, and the option pane and file chooser then open without an owner.
	 */
	private Component getParentWindow()
	{
		Component parentWindow = this;
		boolean parentFound = false;
		while (parentWindow != null && !parentFound)
		{
			parentWindow = parentWindow.getParent();
			if (parentWindow instanceof Window || parentWindow == null)
				parentFound = true;
		}
		return parentWindow;
	}

	/**
	 * The buttons and the entry label update themselves. The instructions label gets its new font
	 * and text set directly.
	 */
	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		browseButton.languageInfoChanged(languageInfo);
		testButton.languageInfoChanged(languageInfo);
		viewerEntryLabel.languageInfoChanged(languageInfo);
		instructionsLabel.setFont(languageInfo.getFont());
		instructionsLabel.setText(languageInfo.getText("html-viewer-instructions"), false);
	}
}
