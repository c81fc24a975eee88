/*
 * Static helpers for showing messages: a scrollable box of wrapped text, a modal message window
 * whose stack trace can be revealed and copied, conversion of a stack trace to a string, and
 * lookup of a component's window. The exception dialog fills its hidden text area through
 * getStackTrace.
 */
package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DialogUtility
{
	public static void showLongMessageDialog(Component parentComponent, String message,
	                                         String title, int messageType)
	{
		JTextArea text = new JTextArea(message);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setBackground(UIManager.getColor("Dialog.textBackground"));
		text.setDisabledTextColor(text.getForeground());
		// Disabled so the text cannot be edited, while the disabled colour set above keeps it from
		// greying out.
		text.setEnabled(false);
		JScrollPane panel = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		panel.setBorder(null);
		// Width is fixed at 400, and the height is three times the area's preferred height plus 4:
		// an area reporting 20 pixels gives a 64 pixel pane.
		panel.setPreferredSize(new Dimension(400, 4 + 3 * text.getPreferredSize().height));
		JOptionPane.showMessageDialog(parentComponent, panel, title, messageType);
	}

	public static void showLongMessageDialogWithException(Component parentComponent, String message,
	                                                      String title, final Throwable throwable)
	{
		// A null component gives a null owner, so the dialog has no owner.
		Window parent = parentComponent == null ? null : SwingUtilities.getWindowAncestor(parentComponent);
		final JDialog dialog = new JDialog(parent,
		                                   title,
		                                   Dialog.ModalityType.DOCUMENT_MODAL);
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		JTextArea messageTextArea = new JTextArea(message);
		messageTextArea.setLineWrap(true);
		messageTextArea.setWrapStyleWord(true);
		messageTextArea.setBackground(UIManager.getColor("Dialog.textBackground"));
		messageTextArea.setDisabledTextColor(messageTextArea.getForeground());
		messageTextArea.setEnabled(false);
		JScrollPane messageScrollPane = new JScrollPane(messageTextArea,
		                                                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		                                                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		messageScrollPane.setBorder(null);

		final JTextArea stackTraceTextArea = new JTextArea(getStackTrace(throwable));
		stackTraceTextArea.setEditable(false);
		final JScrollPane stackTraceScrollPane = new JScrollPane(stackTraceTextArea);
		// Hidden until the show button is pressed; the copy button follows the same rule.
		stackTraceScrollPane.setVisible(false);

		final JButton copyButton = new JButton(new AbstractAction("Copy Debug Information to Clipboard")
		{
			public void actionPerformed(ActionEvent e)
			{
				StringSelection selection = new StringSelection(stackTraceTextArea.getText());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
			}
		});
		copyButton.setVisible(false);
		JButton showStackTrackButton = new JButton(new AbstractAction("Show Debug Information")
		{
			public void actionPerformed(ActionEvent e)
			{
				((JButton) e.getSource()).setEnabled(false);
				Dimension size = dialog.getSize();
				dialog.setSize(size.width, size.height + 300);
				stackTraceScrollPane.setVisible(true);
				copyButton.setVisible(true);
				// Invalidating and then validating the panel lays it out again, so the newly shown
				// trace and button get space.
				stackTraceScrollPane.invalidate();
				mainPanel.validate();
			}
		});

		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		optionsPanel.add(showStackTrackButton);
		optionsPanel.add(Box.createHorizontalStrut(10));
		optionsPanel.add(copyButton);
		optionsPanel.add(Box.createHorizontalGlue());

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(new AbstractAction("Close")
		{
			public void actionPerformed(ActionEvent e)
			{
				// Hides the dialog, which releases the modal setVisible call below.
				dialog.setVisible(false);
			}
		}));
		buttonPanel.add(Box.createHorizontalGlue());

		mainPanel.add(messageScrollPane);
		mainPanel.add(Box.createVerticalStrut(10));
		mainPanel.add(optionsPanel);
		mainPanel.add(Box.createVerticalStrut(10));
		mainPanel.add(stackTraceScrollPane);
		// The glue pushes the Close row to the bottom while the trace area is hidden.
		mainPanel.add(Box.createVerticalGlue());
		mainPanel.add(buttonPanel);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.getContentPane().add(mainPanel);
		dialog.setSize(600, 400);
		dialog.setVisible(true);
	}

	public static String getStackTrace(Throwable throwable)
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// Captures the full printed trace, causes included; a null throwable throws
		// NullPointerException here.
		throwable.printStackTrace(printWriter);
		return result.toString();
	}

	public static Window getWindowAncestor(final Component c)
	{
		Window ancestorWindow;
		// SwingUtilities.getWindowAncestor returns an enclosing window and never the component
		// itself, so a Window is returned as it is.
		if (c instanceof Window)
		{
			ancestorWindow = (Window) c;
		}
		else
		{
			ancestorWindow = SwingUtilities.getWindowAncestor(c);
		}
		return ancestorWindow;
	}
}
