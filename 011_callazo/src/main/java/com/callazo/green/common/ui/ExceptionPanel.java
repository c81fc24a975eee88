/*
 * Builds a 500x300 panel that lists a throwable's toString() and then each of its stack frames
 * indented by three spaces, with Copy and Save buttons beside the list. displayException wraps the
 * panel in a modal error dialog. The constructor stores the throwable and builds the whole UI at
 * once, so getMainPanel returns a finished panel. The list, the clipboard text and the saved file
 * are each built separately from the throwable, using the same layout.
 */
package com.callazo.green.common.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

/**
 * Shows an exception and its stack trace, with buttons to copy or save it.
 */
public class ExceptionPanel
{
	public static void displayException(Throwable tr, Component parent)
	{
		ExceptionPanel ep = new ExceptionPanel(tr);
		// Blocks until the user closes the dialog; the title is fixed English text.
		JOptionPane.showMessageDialog(parent, ep.getMainPanel(), "Error Details", JOptionPane.ERROR_MESSAGE);
	}

	public ExceptionPanel(Throwable t)
	{
		throwable = t;
		setupUI();
	}

	public JPanel getMainPanel()
	{
		return mainPanel;
	}

	private void setupUI()
	{
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(getListPanel(), BorderLayout.CENTER);
		mainPanel.add(getButtonPanel(), BorderLayout.EAST);

		Dimension size = new Dimension(500, 300);
		mainPanel.setPreferredSize(size);
		mainPanel.setMinimumSize(size);
	}

	private JScrollPane getListPanel()
	{
		model = new DefaultListModel();
		list = new JList(model);
		JScrollPane scroll = new JScrollPane(list);
		// The model must exist before populateList runs, so this call comes after the JList is
		// created.
		populateList();
		return scroll;
	}

	private JPanel getButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		JButton copyButton = new JButton(new AbstractAction("Copy")
		{
			public void actionPerformed(ActionEvent e)
			{
				copy();
			}
		});
		JButton saveButton = new JButton(new AbstractAction("Save")
		{
			public void actionPerformed(ActionEvent e)
			{
				save();
			}
		});
		panel.add(copyButton);
		panel.add(saveButton);
		return panel;
	}

	private void save()
	{
		File textFile = getTextFile();
		// Null means the chooser was cancelled or closed, so nothing is written.
		if(textFile == null)
			return;
		try
		{
			FileOutputStream fos = new FileOutputStream(textFile);
			PrintWriter out = new PrintWriter(fos);
			out.println(throwable.toString());

			StackTraceElement[] stackTrace = throwable.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++)
			{
				StackTraceElement element = stackTrace[i];
				out.println("   " + element.toString());
			}

			// Closing the PrintWriter flushes its buffered text to the file; PrintWriter does not
			// throw IOException on writes, so the catch mainly sees failures to open the file.
			out.close();
			fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(mainPanel, "The save may have failed. Try using copy/paste.");
		}
	}

	private File getTextFile()
	{
		// The chooser starts in the working directory with error.txt preselected; the filter
		// matches ".txt" case-sensitively and keeps directories visible for navigation.
		File dir = new File(System.getProperty("user.dir"));
		JFileChooser chooser = new JFileChooser(dir);
		chooser.addChoosableFileFilter(
			new FileFilter()
			{
				public boolean accept(File f)
				{
					return f.isDirectory() || f.getName().endsWith(".txt");
				}

				public String getDescription()
				{
					return "Text Files";
				}
			});
		chooser.setSelectedFile(new File(dir, "error.txt"));
		// Any result other than approve returns null, which save treats as a cancel.
		if(chooser.showOpenDialog(mainPanel) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

	private void copy()
	{
		String data = getText();
		if(data == null || data.equals(""))
			return;
		StringSelection ss = new StringSelection(data);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, null);
	}

	private String getText()
	{
		// A throwable with two frames gives three newline-ended lines: its toString, then two
		// frames each prefixed by three spaces.
		StringBuffer sb = new StringBuffer(throwable.toString() + "\n");

		StackTraceElement[] stackTrace = throwable.getStackTrace();
		for (int i = 0; i < stackTrace.length; i++)
		{
			StackTraceElement element = stackTrace[i];
			sb.append("   " + element.toString() + "\n");
		}
		return sb.toString();
	}

	private void populateList()
	{
		model.addElement(throwable.toString());
		StackTraceElement[] stackTrace = throwable.getStackTrace();
		for (int i = 0; i < stackTrace.length; i++)
		{
			StackTraceElement element = stackTrace[i];
			// Each frame is its own list row; the trailing newline is kept in the row text, unlike
			// the first row.
			model.addElement("   " + element.toString() + "\n");
		}
	}

	private JPanel mainPanel;
	private JList list;
	private DefaultListModel model;
	private Throwable throwable;
}
