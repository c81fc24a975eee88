/*
 * Progress dialog with a localized Cancel button: pressing it asks the given Cancelable to stop
 * and then closes the dialog. It builds on ProgressDialog's layout by extending setupUI, and
 * forwards language changes to the button.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CancelableProgressDialog extends ProgressDialog implements InternationalizationObserver
{
	private InternationalizedButton cancelButton;
	private Cancelable cancelable;

	public CancelableProgressDialog(BlockingParent blockingParent,
	                                LanguageInfo languageInfo,
	                                Cancelable cancelable)
	{
		super(blockingParent, languageInfo);
		this.cancelable = cancelable;
	}

	/**
	 * Runs the parent's setup first, which must already have created dialog and mainPanel, then
	 * enlarges the window and appends the button row below.
	 */
	protected void setupUI()
	{
		super.setupUI();
		dialog.setSize(400, 150);
		mainPanel.add(Box.createVerticalStrut(5));
		mainPanel.add(getButtonPanel());
	}

	private JPanel getButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "Cancel")
		{
			public void actionPerformed(ActionEvent e)
			{
				// The cancelable field is read at click time, so assigning it after the super
				// constructor is enough. The work is told to cancel before the dialog closes.
				cancelable.cancel();
				hasBeenCanceled();
			}
		},
		                                           languageInfo);
		panel.add(Box.createHorizontalGlue());
		panel.add(cancelButton);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	public void languageInfoChanged(LanguageInfo languageInfo)
	{
		// Only the button is updated here, so setupUI must already have built it.
		cancelButton.languageInfoChanged(languageInfo);
	}

	private void hasBeenCanceled()
	{
		close();
	}
}
