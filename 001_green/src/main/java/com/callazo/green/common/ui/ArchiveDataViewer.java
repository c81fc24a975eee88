/*
 * A Swing window that opens an archive file, lists its entries in a table, shows one entry's bytes
 * as text and writes selected or all entries into a folder. An archive arrives through the Open
 * button or a file drop, and both paths go through openFile. openFile builds a DataExtractor and
 * hands its entry list to EntryTableModel, so a table row index is also an index into the
 * extractor's list. The fields dataExtractor and currentFile are shared by every action, and
 * enableButtonsAppropriately enables buttons from them and the table selection. Window geometry
 * and chooser settings are restored and saved through PreferencesAssistant under the key ID.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.serialize.ArchiveDataExtractor;
import com.callazo.green.common.foundation.serialize.CompressedArchiveDataExtractor;
import com.callazo.green.common.foundation.serialize.DataExtractor;
import com.callazo.green.common.foundation.serialize.entries.ArchiveTableEntry;
import com.callazo.green.common.ui.print.SpringUtilities;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.ScrollPane;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Constructing an instance builds and shows the window; main does nothing more than that.
 */
public class ArchiveDataViewer
{
	private JFrame frame;
	/**
	 * Null until an archive opens, and replaced on each successful open; getSelectedItems, extract
	 * and viewSelection all read entries through it.
	 */
	private DataExtractor dataExtractor;
	private JLabel nameField, versionField, sizeField;
	private JTable table;
	/**
	 * Preferences key shared by the main frame and the Open file chooser.
	 */
	private static String ID = "ArchiveDataViewer";
	/**
	 * Set only after an archive has fully opened, so null means no archive and keeps every action
	 * button disabled; getDestinationParentDirectory also takes its parent folder and its name
	 * from it.
	 */
	private File currentFile = null;
	private EntryTableModel model;
	private JButton viewButton, extractButton, extractAllButton;

	public ArchiveDataViewer()
	{
		setupUI();
	}

	private void setupUI()
	{
		frame = new JFrame("Archive Data Viewer");

		// just used to set the size of the frame
		frame.setSize(400, 300);
		// Closing is routed through the window listener so close() can save the frame settings
		// before the process exits.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
		frame.setIconImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		PreferencesAssistant.restoreSettings(frame, ID, ArchiveDataViewer.class);

		JPanel panel = (JPanel) frame.getContentPane();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.add(createInfoPanel());

		panel.add(createTablePanel());

		panel.add(createButtonPanel());

		// currentFile is still null here, so all three action buttons start disabled.
		enableButtonsAppropriately();

		initializeDragNDrop();

		frame.setVisible(true);
	}

	private JPanel createInfoPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		JPanel infoPanel = new JPanel();
		LayoutManager layout = new SpringLayout();
		infoPanel.setLayout(layout);

		JLabel nameLabel = new JLabel("Archive Name: ", SwingConstants.TRAILING);
		// The padding spaces widen the label's preferred size before any real name is shown.
		nameField = new JLabel("name                               ", SwingConstants.LEADING);
		nameLabel.setLabelFor(nameField);
		Font font = nameLabel.getFont().deriveFont(Font.PLAIN);
		nameField.setFont(font);

		JLabel versionLabel = new JLabel("Version: ", SwingConstants.TRAILING);
		versionField = new JLabel("1", SwingConstants.LEADING);
		versionField.setFont(font);
		versionLabel.setLabelFor(versionField);

		JLabel sizeLabel = new JLabel("Archive Size: ", SwingConstants.TRAILING);
		sizeField = new JLabel("0                 ", SwingConstants.LEADING);
		sizeField.setFont(font);
		sizeLabel.setLabelFor(sizeField);

		infoPanel.add(nameLabel);
		infoPanel.add(nameField);

		infoPanel.add(versionLabel);
		infoPanel.add(versionField);

		infoPanel.add(sizeLabel);
		infoPanel.add(sizeField);

		// Arranges the six labels as three rows of label and value, in the order they were added.
		SpringUtilities.makeCompactGrid(infoPanel, 3, 2, 4, 4, 6, 6);

		panel.add(infoPanel);

		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	private JPanel createTablePanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		model = new EntryTableModel();
		table = new JTable(model);
		ListSelectionModel listModel = table.getSelectionModel();
		listModel.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Buttons are re-evaluated only once a selection change settles, not on each step
				// of a mouse drag.
				if (!e.getValueIsAdjusting())
				{
					enableButtonsAppropriately();
				}
			}
		});
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A double click views the selection, which viewSelection resolves to the last
				// selected row.
				if (e.getClickCount() == 2)
					viewSelection();
			}
		});

		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// A JTable shows its header on its own only inside a JScrollPane, so with this AWT
		// ScrollPane the header is placed separately above it.
		ScrollPane scrollpane = new ScrollPane();
		scrollpane.add(table);

		JPanel headerPanel = new JPanel();
		LayoutManager layout = new BoxLayout(headerPanel, BoxLayout.X_AXIS);
		headerPanel.setLayout(layout);
		// The strut shifts the header slightly to line it up with the columns inside the scroll
		// pane.
		headerPanel.add(Box.createHorizontalStrut(2));
		headerPanel.add(table.getTableHeader());

		panel.add(headerPanel, BorderLayout.NORTH);
		panel.add(scrollpane, BorderLayout.CENTER);

		return panel;
	}

	private JComponent createButtonPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

		JButton openButton = new JButton(new AbstractAction("Open")
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser();
				PreferencesAssistant.restoreSettings(chooser, ID, ArchiveDataViewer.class);

				int returnVal = chooser.showOpenDialog(frame);
				// Cancelling the dialog leaves the current archive and settings untouched.
				if (returnVal != JFileChooser.APPROVE_OPTION)
				{
					return;
				}

				File file = chooser.getSelectedFile();
				if (file == null)
					return;
				if (!file.exists())
					return;

				try
				{
					openFile(file);
					// Chooser settings are saved only when openFile returns without throwing.
					PreferencesAssistant.saveSettings(chooser, ID, ArchiveDataViewer.class, true);
				}
				catch (Exception e1)
				{
					JOptionPane.showMessageDialog(frame, "Invalid file format.");
				}
			}
		});

		viewButton = new JButton(new AbstractAction("View")
		{
			public void actionPerformed(ActionEvent e)
			{
				viewSelection();
			}
		});

		extractButton = new JButton(new AbstractAction("Extract")
		{
			public void actionPerformed(ActionEvent e)
			{
				extract(getSelectedItems());
			}
		});
		extractAllButton = new JButton(new AbstractAction("Extract All")
		{
			public void actionPerformed(ActionEvent e)
			{
				// This button is enabled only once currentFile is set, and currentFile is set only
				// after dataExtractor has been assigned.
				extract(dataExtractor.getTableEntries());
			}
		});

		panel.add(Box.createHorizontalGlue());
		panel.add(openButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(viewButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(extractButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(extractAllButton);
		panel.add(Box.createHorizontalGlue());

		return panel;

	}

	/**
	 * Asks for a destination, then dumps each entry by name into a folder named after the archive.
	 * The wait cursor stays until the worker finishes. Because the loop sits inside a single try,
	 * the first failing entry stops all the entries after it.
	 */
	private void extract(final List itemsToExtract)
	{
		final File directory = getDestinationParentDirectory();
		if (directory == null)
			return;

		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		SwingWorker worker = new SwingWorker()
		{
			@Override
			public Object construct()
			{
				// The folder is created on demand, so choosing a new name in the dialog works.
				if (!directory.exists())
					directory.mkdirs();
				try
				{
					for (Iterator iterator = itemsToExtract.iterator(); iterator.hasNext();)
					{
						ArchiveTableEntry tableEntry = (ArchiveTableEntry) iterator.next();
						dataExtractor.dumpEntryToFile(tableEntry.getName(), directory);
					}
				}
				catch (Exception e1)
				{
					JOptionPane.showMessageDialog(frame, "Error extracting files: " + e1.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					e1.printStackTrace();
				}
				return null;
			}

			@Override
			public void finished()
			{
				frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		};

		worker.start();
	}

	/**
	 * Runs the cursor change on the event dispatch thread and waits for it; invokeAndWait refuses
	 * to be called from that thread itself.
	 */
	private void setCursor(final Cursor cursor)
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					frame.setCursor(cursor);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a list of items that represent the selected rows in the table
	 *
	 * @return a list of dataextractor entry objects, empty if none are selected
	 */
	private List getSelectedItems()
	{
		List selected = new ArrayList();

		// No row sorter is installed, so view row indexes equal positions in the extractor's entry
		// list.
		int[] selectedRows = table.getSelectedRows();
		if (selectedRows == null || selectedRows.length == 0)
			return selected;

		for (int row : selectedRows)
		{
			selected.add(dataExtractor.getTableEntries().get(row));
		}

		return selected;
	}

	/**
	 * Returns a child of the chosen folder rather than the folder itself. For example, with
	 * archive data.arc and a chosen folder /tmp, the result is /tmp/data; it returns null on
	 * cancel. It needs currentFile to be non-null.
	 */
	private File getDestinationParentDirectory()
	{
		JFileChooser chooser = new JFileChooser(currentFile.getParentFile());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select Destination Directory");
		int returnVal = chooser.showSaveDialog(frame);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			File selectedFile = chooser.getSelectedFile();
			return new File(selectedFile, getFileNameSansExtension(currentFile));
		}
		return null;
	}

	/**
	 * Strips only the last extension: data.tar.gz gives data.tar, and README is returned
	 * unchanged.
	 */
	private String getFileNameSansExtension(File file)
	{
		String name = file.getName();
		int indexOfDot = name.lastIndexOf('.');
		if (indexOfDot == -1)
			return name;
		return name.substring(0, indexOfDot);
	}

	/**
	 * Tries the uncompressed format first and falls back to the compressed format if that throws
	 * an IOException. If both fail, it shows an error and empties the table.
	 */
	private void openFile(File file)
	{
		table.getSelectionModel().clearSelection();
		// Cleared first so that a failed open leaves no archive marked as loaded.
		currentFile = null;

		try
		{
			try
			{
				try
				{
					FileInputStream inputStream = new FileInputStream(file);
					dataExtractor = new ArchiveDataExtractor(inputStream);
				}
				catch (IOException e)
				{
					try
					{
						// Opens a new stream because the first attempt may already have consumed
						// bytes from the old one.
						FileInputStream inputStream = new FileInputStream(file);
						dataExtractor = new CompressedArchiveDataExtractor(inputStream);
					}
					catch (IOException e1)
					{
						throw e1;
					}
				}
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(frame, "Error opening archive: " + e.getMessage(), "Error",
						JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				// Passing null empties the table so no rows from a previous archive remain.
				model.populate(null);
				return;
			}

			model.populate(dataExtractor.getTableEntries());
			// The first row is selected so that View and Extract can be used right away.
			if (model.getRowCount() > 0)
				table.getSelectionModel().addSelectionInterval(0, 0);

			currentFile = file;
			nameField.setText(file.getName());
			versionField.setText(Integer.toString(dataExtractor.getArchiveVersion()));
			sizeField.setText(Long.toString(dataExtractor.getArchiveSize()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Needed even after the selection listener fires, because that listener ran while
		// currentFile was still null.
		enableButtonsAppropriately();
	}

	public static void main(String[] args)
	{
		new ArchiveDataViewer();
	}

	private void close()
	{
		// Saves the frame geometry, then ends the whole JVM, so no other window survives.
		PreferencesAssistant.saveSettings(frame, ID, ArchiveDataViewer.class);
		frame.dispose();
		System.exit(0);
	}

	private void enableButtonsAppropriately()
	{
		boolean hasFile = currentFile != null;
		// Extract All needs only a file, while View and Extract also need at least one selected
		// row.
		boolean hasSelection = table.getSelectedRows().length > 0;
		boolean isEnabled = (hasFile && hasSelection);
		viewButton.setEnabled(isEnabled);
		extractButton.setEnabled(isEnabled);
		extractAllButton.setEnabled(hasFile);
	}

	private void viewSelection()
	{
		List selected = getSelectedItems();
		if (selected.isEmpty())
			return;
		// getSelectedRows returns ascending indexes, so with rows 2, 5 and 7 selected the entry in
		// row 7 is shown.
		ArchiveTableEntry tableEntry = (ArchiveTableEntry) selected.get(selected.size() - 1);

		// If reading fails, the empty buffer still opens the viewer, which then shows nothing.
		byte[] buffer = new byte[0];
		try
		{
			buffer = dataExtractor.getDataEntryBytes(tableEntry.getName());
		}
		catch (Exception e1)
		{
			JOptionPane.showMessageDialog(frame, "Error extracting table: " + e1.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			e1.printStackTrace();
		}
		EntryViewer viewer = new EntryViewer(buffer);
		viewer.showDialog();
	}

	/**
	 * Shows the entry name and size columns. populate keeps the list it is given rather than a
	 * copy, so rows follow the extractor's entry list directly.
	 */
	private class EntryTableModel extends AbstractTableModel
	{

		private List tableEntries = new ArrayList();

		public EntryTableModel()
		{
		}

		public void populate(List tableEntries)
		{
			if (tableEntries == null)
				this.tableEntries.clear();
			else
				this.tableEntries = tableEntries;
			// A structure change makes the table rebuild its columns and headers as well as its
			// rows.
			fireTableStructureChanged();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public int getRowCount()
		{
			return tableEntries.size();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			ArchiveTableEntry tableEntry = (ArchiveTableEntry) tableEntries.get(rowIndex);
			switch (columnIndex)
			{
			case 0:
				return tableEntry.getName();
			case 1:
				return new Long(tableEntry.getEntrySize());
			case 2:
				return new Long(tableEntry.getEntryOffset());
			}
			return null;
		}

		public String getColumnName(int column)
		{
			String columnName;
			switch (column)
			{
			case 0:
				columnName = "Entry Name";
				break;
			case 1:
				columnName = "Size (bytes)";
				break;
			case 2:
				columnName = "Offset";
			default:
				columnName = "";
				break;
			}
			return columnName;
		}
	}

	private class EntryViewer
	{
		/**
		 * The dialog is modal and owned by the frame, so showDialog blocks until the dialog is
		 * closed.
		 */
		private JDialog dialog = new JDialog(frame, "Entry View", true);

		private static final String ENTRY_VIEWER_PREFERENCES_ID = "Entry-viewer";

		public EntryViewer(byte[] buffer)
		{
			setupUI(buffer);
		}

		private void setupUI(byte[] buffer)
		{
			JPanel panel = (JPanel) dialog.getContentPane();
			panel.setLayout(new BorderLayout());

			// The entry bytes are decoded with the platform default charset.
			JTextArea textArea = new JTextArea(new String(buffer));
			ScrollPane scrollPane = new ScrollPane();
			scrollPane.add(textArea);

			panel.add(scrollPane);

			dialog.setSize(500, 600);
			dialog.setLocationRelativeTo(frame);

			// Runs after the default size and centering, so saved geometry overrides both.
			PreferencesAssistant.restoreSettings(dialog, ENTRY_VIEWER_PREFERENCES_ID, EntryViewer.class);

			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					PreferencesAssistant.saveSettings(dialog, ENTRY_VIEWER_PREFERENCES_ID, EntryViewer.class);
					dialog.dispose();
				}
			});
		}

		public void showDialog()
		{
			dialog.setVisible(true);
		}
	}

	/**
	 * One listener is shared by the frame and the table, so a drop is handled whether it lands on
	 * the table or elsewhere in the window.
	 */
	private void initializeDragNDrop()
	{
		MyDropTargetListener myDropTargetListener = new MyDropTargetListener();
		frame.setDropTarget(new DropTarget(frame, myDropTargetListener));
		table.setDropTarget(new DropTarget(table, myDropTargetListener));
	}

	private class MyDropTargetListener implements DropTargetListener
	{

		public void dragEnter(DropTargetDragEvent dtde)
		{
		}

		public void dropActionChanged(DropTargetDragEvent dtde)
		{
		}

		public void dragExit(DropTargetEvent dte)
		{
		}

		public void dragOver(DropTargetDragEvent dtde)
		{
			// A drag is accepted as a link, which matches the only action getFiles accepts on
			// drop.
			dtde.acceptDrag(DnDConstants.ACTION_LINK);
		}

		public void drop(DropTargetDropEvent dtde)
		{
			String[] arguments = getFiles(dtde);
			if (arguments == null || arguments.length == 0)
				return;

			// Only the first dropped file is opened, and only if it exists.
			File file = new File(arguments[0]);
			if (file.exists())
				ArchiveDataViewer.this.openFile(file);

		}

		/**
		 * Returns the absolute paths from the first java file-list flavor offered, and the flavor
		 * loop stops once paths are found. It returns null if the source cannot link, if no such
		 * flavor exists, or if reading the transfer data fails before the paths are set.
		 */
		public String[] getFiles(DropTargetDropEvent event)
		{
			if ((event.getSourceActions() & DnDConstants.ACTION_LINK) != 0)
			{
				event.acceptDrop(DnDConstants.ACTION_LINK);
				Transferable transferable = event.getTransferable();
				DataFlavor[] flavors = event.getCurrentDataFlavors();
				String[] filesPaths = null;
				try
				{
					for (int flavorIndex = 0; flavorIndex < flavors.length && filesPaths == null; flavorIndex++)
					{
						DataFlavor dataFlavor = flavors[flavorIndex];
						if (dataFlavor.equals(DataFlavor.javaFileListFlavor))
						{
							List fileList = (List) transferable.getTransferData(dataFlavor);
							filesPaths = new String[fileList.size()];
							for (int fileIndex = 0; fileIndex < fileList.size(); fileIndex++)
							{
								File file = (File) fileList.get(fileIndex);
								filesPaths[fileIndex] = file.getAbsolutePath();
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				event.dropComplete(false);
				return filesPaths;
			}
			else
			{
				event.rejectDrop();
				return null;
			}
		}
	}
}
