/*
 * Shows an application-modal dialog with a message and a single centered close button, taking its
 * text and fonts from a LanguageInfo. Each static displayMessage overload builds an instance for
 * an owner window and calls go. go assembles the content, makes Enter and Escape close the dialog,
 * centers it on its owner and shows it. Because the dialog is modal, the call to go returns only
 * after close has disposed it.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class GenericMessageDialog
{
	/**
	 * Created in the constructor with application modality, so while it is shown it blocks input
	 * to the application's other windows.
	 */
	private JDialog dialog = null;
	/**
	 * Set by createButtonPanel, which go calls before making this button the root pane's default
	 * button.
	 */
	private JButton closeButton;

	public GenericMessageDialog(Window parent)
	{
		dialog = new JDialog(parent, Dialog.ModalityType.APPLICATION_MODAL);
	}

	public GenericMessageDialog(Window parent, String title)
	{
		dialog = new JDialog(parent, Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setTitle(title);
	}

	public static void displayMessage(JFrame parent, LanguageInfo languageInfo, String message)
	{
		GenericMessageDialog genericMessageDialog = new GenericMessageDialog(parent);
		genericMessageDialog.go(languageInfo, message);
	}

	public static void displayMessage(JFrame parent, LanguageInfo languageInfo, String message, String title)
	{
		GenericMessageDialog genericMessageDialog = new GenericMessageDialog(parent, title);
		genericMessageDialog.go(languageInfo, message);
	}

	public static void displayMessage(JDialog parent, LanguageInfo languageInfo, String message, String title)
	{
		GenericMessageDialog genericMessageDialog = new GenericMessageDialog(parent, title);
		genericMessageDialog.go(languageInfo, message);
	}

	public static void displayMessage(JDialog parent, LanguageInfo languageInfo, String message)
	{
		GenericMessageDialog genericMessageDialog = new GenericMessageDialog(parent);
		genericMessageDialog.go(languageInfo, message);
	}

	public static void displayMessage(BlockingParent blockingParent, LanguageInfo languageInfo, String message)
	{
		GenericMessageDialog genericMessageDialog = new GenericMessageDialog(blockingParent.getWindow());
		genericMessageDialog.go(languageInfo, message);
	}

	/**
	 * Each call adds another main panel and key listener to the same dialog and replaces
	 * closeButton.
	 */
	public void go(LanguageInfo languageInfo, String message)
	{
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		mainPanel.add(createMessagePanel(languageInfo, message), BorderLayout.NORTH);
		mainPanel.add(createButtonPanel(languageInfo), BorderLayout.SOUTH);

		dialog.getContentPane().add(mainPanel);

		// This listener fires only while the dialog window itself holds focus. The root-pane
		// default button and the Escape binding below cover focus on child components.
		dialog.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE ||
					e.getKeyCode() == KeyEvent.VK_ENTER)
					close();
			}
		});

		dialog.setSize(500, 300);
		// pack sizes the dialog to its content's preferred size, which replaces the 500 by 300 set
		// above.
		dialog.pack();

		// Centering runs after pack so that it uses the final size.
		dialog.setLocationRelativeTo(dialog.getParent());

		dialog.getRootPane().setDefaultButton(closeButton);

		// WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever child has focus.
		dialog.getRootPane().registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				close();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		dialog.setVisible(true);
	}

	private Component createMessagePanel(LanguageInfo languageInfo, String message)
	{
		MultilineLabel label = new MultilineLabel(message);
		label.setFont(languageInfo.getFont());
		return label;
	}

	private JPanel createButtonPanel(LanguageInfo languageInfo)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

		closeButton = new JButton(new AbstractAction(languageInfo.getText("close"))
		{
			public void actionPerformed(ActionEvent e)
			{
				close();
			}
		});
		closeButton.setFont(languageInfo.getFont());

		// Glue on both sides splits the spare width evenly, which keeps the button centered.
		panel.add(Box.createHorizontalGlue());
		panel.add(closeButton);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	private void close()
	{
		// Disposing ends the modal loop, so the setVisible call in go returns.
		dialog.dispose();
	}
}
