/*
 * Hosts an HTMLTipOfTheDayPanel in a non-modal dialog and shows the next tip when the dialog
 * opens. show decides whether to open at all and builds the panel with a callback that routes its
 * close button to closeDialog. It also restores the dialog's saved settings. Every way of closing
 * goes through closeDialog: the close button, Escape and the window's close box. closeDialog saves
 * the settings and the startup choice before disposing the dialog.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.tipofday.TipOfTheDay;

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
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class HTMLTipOfTheDayDialog
{
	private static final String PREFS_ID = "tip-of-the-day-dialog";

	private TipOfTheDay tipOfTheDay;
	private JDialog dialog;
	private HTMLTipOfTheDayPanel htmlTipOfTheDayPanel;
	private LanguageInfo languageInfo;

	public HTMLTipOfTheDayDialog(TipOfTheDay tipOfTheDay)
	{
		this.tipOfTheDay = tipOfTheDay;
	}

	public void show(JFrame parent, LanguageInfo languageInfo, boolean forceShow)
	{
		// A forced show reloads the tips and always opens. Otherwise the dialog opens only when
		// tips are enabled at startup.
		if (forceShow) tipOfTheDay.forceLoad();
		else if (!tipOfTheDay.getTipInfoInteraction().isEnabledAtStartup()) return;

		this.languageInfo = languageInfo;

		// false makes the dialog non-modal, so show returns right after making it visible.
		dialog = new JDialog(parent, false);
		htmlTipOfTheDayPanel = new HTMLTipOfTheDayPanel(tipOfTheDay,
			new HTMLTipOfTheDayPanel.Interaction()
			{
				public void close()
				{
					closeDialog();
				}
			}, languageInfo);

		setupUI(languageInfo);

		htmlTipOfTheDayPanel.nextTip();

		dialog.setVisible(true);
	}

	private void setupUI(LanguageInfo languageInfo)
	{
		dialog.setSize(500, 450);

		// Runs after the default 500 by 450 size is set, so any saved size takes precedence.
		PreferencesAssistant.restoreSettings(dialog, PREFS_ID, getClass());

		dialog.setLocationRelativeTo(dialog.getParent());

		dialog.setTitle(languageInfo.getText("tip-of-the-day-title"));

		JPanel htmlPanel = htmlTipOfTheDayPanel.getMainPanel();
		htmlPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		dialog.getContentPane().add(htmlPanel);

		dialog.getRootPane().setDefaultButton(htmlTipOfTheDayPanel.getCloseButton());

		dialog.getRootPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				closeDialog();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The frame's close box is routed to closeDialog instead of a default action, so settings
		// are still saved.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				closeDialog();
			}
		});
	}

	private void closeDialog()
	{
		PreferencesAssistant.saveSettings(dialog, PREFS_ID, getClass());
		tipOfTheDay.getTipInfoInteraction().setEnabledAtStartup(htmlTipOfTheDayPanel.getShowTipsCheckBox().isSelected());
		htmlTipOfTheDayPanel.close();
		dialog.dispose();
	}
}
