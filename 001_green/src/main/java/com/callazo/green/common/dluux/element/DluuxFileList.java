package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxException;
import com.callazo.green.common.dluux.DluuxInteraction;
import com.callazo.green.common.dluux.Icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class DluuxFileList extends DluuxContainer
{
	/**
	 * Passed to the chooser before each showing so a file picked in an earlier dialog is not
	 * preselected.
	 */
	private final static File emptyFile = new File("");

	private JPanel panel = new JPanel();
	private JFileChooser fileChooser = null;
	private JList list = new JList();
	private JScrollPane scrollPane = null;

	/**
	 * @see com.callazo.green.common.dluux.element.DluuxElement#getComponent()
	 */
	public Component getComponent() {
		return panel;
	}

	// when 'true', the file list will contain only one copy of each file.
	// if the file chosen is already in the list, the original entry
	// for that file will be highlighted.
	private boolean unique_entries_only = true;

	/**
	 * If this string is set, this is the path to make any file names relative to - the part
	 * of the path that is the same, up to the length of the string, is taken out of the string
	 */
	private String relativePathTo = null;
	public void setRelativePathTo(String relativeTo) { relativePathTo = relativeTo; }

	private List fileFilters = null;			// list of file filters for the file chooser...
	private boolean multiSelect = false;		// is it multi-select capable?

	public DluuxFileList(Element element, DluuxInteraction interaction)
	{
		super(element, interaction);

		// Forced before init() runs, which overrides whatever orientation the XML asked for.
		element.setAttribute("orient", "vertical");	// this is always oriented vertically.

		init();
	}

	/**
	 * Return the value package type of this element.
	 */
	public int getValuePackageType()														{ return 1; }

	/**
	 * @see com.callazo.green.common.dluux.element.DluuxElement#getProperty()
	 *
	 * the property is the 'property' element with the 'value' children of the list
	 * added under it.
	 */
	public String getProperty()
	{
		// get property from 'properties' element, if there is one...
		Element property = createProperty();
		if (property != null)
		{
			Element valuesBranch = getXMLValue();		// get the branch with all the list values
			if (valuesBranch != null)
			{
				// add the children of valuesBranch, not the branch itself
				@SuppressWarnings("unchecked")
				List<Element> children = valuesBranch.getChildren();
				// In JDOM the children list is live, so detaching a child shrinks it and the
				// next child moves into index 0.
				while (!children.isEmpty())
				{
					Element  child = (Element) children.get(0);
					child.detach ();
					property.addContent(child);		// insert the 'value' branch under the 'property' branch
				}
			}
			// break off branch and create string
			XMLOutputter outputter = new XMLOutputter();
			String xmlPropertyString = outputter.outputString(property);
			return xmlPropertyString;
		}

		// no property element, so no getProperty() available; return null
		return null;
	}

	/**
	 * setProperty for this object parses the given xml, places the children of its root
	 * in the properties element and then loads the list from it.
	 *
	 * @param value - the xml element that should be used to set values
	 */
	public String setProperty(String value)
	{
		Element property = createProperty();
		try {
			// Uses the platform default charset. A null value throws NullPointerException outside
			// the try, and the property is fetched before parsing.
			Element root = getXMLFileRoot(new ByteArrayInputStream(value.getBytes ()));  // this will get the branch that contains a property
			if (property != null)
			{
				@SuppressWarnings("unchecked")
				List<Element> children = root.getChildren();
				// Same live-list pattern as in getProperty: each detach moves the next child
				// into index 0.
				while (!children.isEmpty())
				{
					Element child = (Element) children.get(0);
					child.detach ();		// free it from parent
					property.addContent(child);		// insert the 'value' branch under the 'property' branch
				}
				// Reloads the list from the property element. With an interaction set, setValue
				// ignores the element's children and reloads from the interaction.
				setValue(property);
			}
		} catch (DluuxException de)
		{

		}
		// Always returns null, whether or not parsing succeeded.
		return null;
	}

	private Element getXMLFileRoot(InputStream inputStream) throws DluuxException
	{
		Element rootElement = null;
		try {
			// A new builder per call, with external entities and external DTD loading turned off,
			// so parsing reads only the given stream.
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities or load external DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(inputStream);
			rootElement = doc.getRootElement();
		} catch (IOException ioe)
		{
			System.out.println (ioe.getMessage());
			ioe.printStackTrace();
			throw new DluuxException ("Error extracting xml branch from dluux table control.");
		} catch (JDOMException jde)
		{
			System.out.println (jde.getMessage());
			jde.printStackTrace();
			throw new DluuxException ("Error extracting xml branch from dluux table control.");
		}
		return rootElement;
	}


	/**
	 * Tell this object to extract its property (getProperty).
	 */
	public void extractProperty()
	{
		getProperty();
	}

	/**
	 * propertyChanged is called when the list changes. If the value differs from the
	 * stored initial value, the initial value is updated and a property change event is fired.
	 *
	 * @return true if the value changed
	 */
	public boolean propertyChanged()
	{
		boolean didChange = false;
		// The stored value is "" for an empty list, never null, once setValue or
		// populateListFromInteraction has run. A null here throws NullPointerException.
		String initialValue = (String) list.getClientProperty(DluuxElement.INITIAL_VALUE_KEY);
		// getValue() also pushes the current entries to the interaction as a side effect.
		String newValue = getValue();

		// only perform event fire if there's an actual difference.
		if (!initialValue.equals(newValue))
		{
			didChange = true;
			validate();
			// The new value is stored before the event fires, so a listener that calls back in
			// sees no further change.
			list.putClientProperty(DluuxElement.INITIAL_VALUE_KEY, newValue);
			firePropertyChangeEvent(new PropertyChangeEvent(this, getId(), initialValue, newValue));
		}
		return didChange;
	}

	/**
	 * @see com.callazo.green.common.dluux.element.DluuxElement#init()
	 */
	public void init()
	{
		super.init();

		// initialize *this* list in the 'panel' for this object.
		initList(element);

		// buttons first, if they exist.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JPanel buttons = getButtons(element);
		if (buttons != null)
		{
			panel.add(buttons);
			// A 5-pixel vertical gap between the button bar and the list.
			panel.add(Box.createRigidArea(new Dimension(0,5)));
		}

		// the scroller that holds the list box.
		scrollPane = new JScrollPane(list);
		panel.add(scrollPane);

		setSize();

		// load items into list box, set selection to 1st element, if there is one
		setValue(element);

		String uniqueOnlyValue = (String) element.getAttributeValue("unique-entries-only");
		// Read after setValue, but it only matters for later adds. Any value other than a
		// case-insensitive "true" means false.
		if (uniqueOnlyValue != null) unique_entries_only = new Boolean(uniqueOnlyValue).booleanValue();


		// if 'interaction' is not null, send 'selection changes' to the 'interaction' object
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				// Adjusting events are skipped, so the interaction hears one change per completed
				// selection.
				if ((interaction != null) && !event.getValueIsAdjusting())
					interaction.fileListSelectionChanged(
							element.getAttributeValue("id"),
							(String) list.getSelectedValue());
			}
		});

		boolean hideFilePath = false;   // whether or not to just show the file name, or to show file name and path...
		String hideFilePathValue = (String) element.getAttributeValue("hide-file-path");
		// When this is true it takes priority over display-filename-first.
		if (hideFilePathValue != null) hideFilePath = new Boolean(hideFilePathValue).booleanValue(); // override default if value present.


		if (hideFilePath)
		{
			// show only the file name part of each entry in the list
			list.setCellRenderer(new FilenameOnlyCellRenderer());
		}
		else
		{
			// by default, the items in the list box are displayed as they are stored.
			// If we have a 'display-filename-first' attribute, then set up a
			// renderer that shows the file name followed by the full entry.

			boolean displayFilenameFirst = false;
			String displayFilenameFirstValue = (String) element.getAttributeValue("display-filename-first");
			if (displayFilenameFirstValue != null) displayFilenameFirst = new Boolean(displayFilenameFirstValue).booleanValue();

			if (displayFilenameFirst)
				list.setCellRenderer(new FilenameCellRenderer());
		}

		// Must be set before any add action, because the chooser and the interaction both read
		// fileFilters.
		fileFilters = DluuxFileFilter.getFileFilters(element, interaction);

		// start list out in proper initial state...
		validate();

	}

	/**
	 * Renderer that displays the file name first, followed by the full path in parentheses,
	 * while keeping the rest of the cell display the same as a normal list.
	 */

	public class FilenameCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			String newValue = "";

			if ((value != null) && (value.toString().length() > 0))
			{
				File temp = new File(value.toString());
				// For example, "dir/a.txt" shows as "a.txt  (dir/a.txt)". Empty and null entries
				// show as blank.
				newValue = temp.getName() + "  (" + value.toString() + ")";
			}

			setText(newValue);

			// default cell renderer colors...
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setOpaque(true);

			return this;
		}
	}

	public class FilenameOnlyCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			String newValue = "";

			if ((value != null) && (value.toString().length() > 0))
			{
				// just need the file name without the path...
				if (interaction != null) newValue = interaction.getFileWithoutPath((String) value);
				else
				{
					File temp = new File(value.toString());
					newValue = temp.getName();
				}
			}
			setText(newValue);

			// default cell renderer colors...
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setOpaque(true);

			return this;
		}
	}

	/**
	 * Set values in list.
	 *
	 * @param element the parent-most Element
	 */
	public void setValue(Element element)
	{
		// An interaction, when present, owns the list contents and the element's 'value' children
		// are ignored.
		if (interaction != null)
		{
			populateListFromInteraction(element);
			return;
		}

		@SuppressWarnings("unchecked")
		List<Element> listValues = (List<Element>) element.getChildren("value");

		// Assumes the model is a DefaultListModel. initList and JList's default model both provide
		// one.
		DefaultListModel model = (DefaultListModel) list.getModel();
		XMLOutputter outputter = new XMLOutputter();

		model.removeAllElements();

		int size = listValues.size();
		if (size > 0)
		{
			for (int rowIndex = 0; rowIndex < size; rowIndex++)
			{
				Element listValue = (Element) listValues.get(rowIndex);
				String value = listValue.getText();

				model.addElement(value);
			}

			// set this object's initial value string to the current state...
			list.putClientProperty(DluuxElement.INITIAL_VALUE_KEY, outputter.outputString(element));
			list.setSelectedIndex(0);
		}
		else
			list.putClientProperty(DluuxElement.INITIAL_VALUE_KEY, "");
	}

	/**
	 * Put this object into its initialized, ready-to-interact state.  The caller should
	 * assign and set an interaction object if required, then call this method to get the object
	 * into its proper state.
	 */
	public void finishInit()
	{
		// Repeats the first-row selection so the interaction is notified once it has been assigned
		// after construction.
		if ((interaction != null) && (list.getModel().getSize() > 0))
		{
			list.setSelectedIndex(0);
			interaction.fileListSelectionChanged(
					getId(),
					(String) list.getSelectedValue());
		}
	}


	private void populateListFromInteraction(Element element)
	{
		@SuppressWarnings("unchecked")
		List<String> listValues = (List<String>) interaction.getListPropertyValues(getId());

		DefaultListModel model = (DefaultListModel) list.getModel();
		XMLOutputter outputter = new XMLOutputter();

		model.removeAllElements();

		int size = listValues.size();
		if (size > 0)
		{
			for (int rowIndex = 0; rowIndex < size; rowIndex++)
			{
				String value = (String) listValues.get(rowIndex);
				model.addElement(value);
			}

			// set this object's initial value string to the current state...
			list.putClientProperty(DluuxElement.INITIAL_VALUE_KEY, outputter.outputString(element));
			list.setSelectedIndex(0);
			// Notified directly as well as through the selection listener. The listener may fire
			// too, so the interaction can be told twice.
			interaction.fileListSelectionChanged(
					getId(),
					(String) list.getSelectedValue());
		}
		else
			list.putClientProperty(DluuxElement.INITIAL_VALUE_KEY, "");
	}


	/**
	 * Pass the list values to the interaction object, if any, and return them as xml.
	 *
	 * @return xml string of the 'values' branch, or "" if the list is empty
	 */
	public String getValue()
	{
		setValuesViaInteraction();
		Element valuesBranch = getXMLValue();
		if (valuesBranch != null)
		{
			XMLOutputter outputter = new XMLOutputter();
			String xmlPropertyString = outputter.outputString(valuesBranch);
			return xmlPropertyString;
		}
		return "";
	}

	/**
	 * Build a 'values' element with a 'value' child for each entry in the list.
	 *
	 * @return the 'values' element, or null if the list is empty
	 */
	private Element getXMLValue()
	{
		DefaultListModel model = (DefaultListModel) list.getModel();

		int rowCount = model.getSize();
		if (rowCount > 0)
		{
			Element values = new org.jdom.Element("values");
			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
			{
				Element value = new org.jdom.Element("value");
				Object listValue = model.getElementAt(rowIndex);

				// Every entry becomes a 'value' child in list order. Duplicates are kept.
				String valueString = listValue.toString();
				value.setText(valueString);
				values.addContent(value);
			}
			return values;
		}

		return null;
	}

	private void setValuesViaInteraction()
	{
		if (interaction == null) return;

		// Sent even when the list is empty, so the interaction receives an empty list rather than
		// nothing.
		List<String> values = new Vector<String>();

		DefaultListModel model = (DefaultListModel) list.getModel();

		int rowCount = model.getSize();
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			Object listValue = model.getElementAt(rowIndex);
			values.add(listValue.toString());
		}

		interaction.setListPropertyValues(getId(), values);
	}

	protected void setSize() {}


	/**
	 * Examines the 'add', 'delete', 'move_up' and 'move_down' attributes of the element
	 * and creates the requested buttons in the button bar.
	 *
	 * @param element
	 * @return created button panel (which contains all the buttons), or null if no buttons were requested
	 */
	private JPanel getButtons(Element element)
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		String buttonRequested = null;

		buttonRequested = element.getAttributeValue("add");
		// Boolean.valueOf treats a missing attribute (null) as false, so a button appears only for
		// "true".
		if (Boolean.valueOf(buttonRequested).booleanValue())
		{
			addButton(
					buttonPanel,
					Icons.ICON_ADD.getTheIcon(),
					Icons.ICON_ADD_PRESSED.getTheIcon(),
					"ADD",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							int newSelection = addAction();
							if (newSelection >= 0)
							{
								list.setSelectedIndex(newSelection);
								String selection = ((DefaultListModel) list.getModel()).getElementAt(newSelection).toString();
								// The interaction, if any, is told about the new selection.
								if (interaction != null)
									interaction.fileListSelectionChanged(element.getAttributeValue("id"), selection);
							}
							// Always called, even when the chooser was cancelled. It fires only if
							// the value differs.
							propertyChanged();
						}
					});
		}

		buttonRequested = element.getAttributeValue("delete");
		if (Boolean.valueOf(buttonRequested).booleanValue())
		{
			addButton(
					buttonPanel,
					Icons.ICON_DELETE.getTheIcon(),
					Icons.ICON_DELETE_PRESSED.getTheIcon(),
					"DELETE",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							DefaultListModel model = (DefaultListModel) list.getModel();
							int rowToDeleteIndex = list.getSelectedIndex();
							if (rowToDeleteIndex > -1)
							{
								model.remove(rowToDeleteIndex);
								// When the last row was deleted, selection moves to the new last
								// row. With a single row, the index becomes -1 and the selection
								// is cleared.
								if (rowToDeleteIndex == model.getSize())
									list.setSelectedIndex(rowToDeleteIndex - 1);
								else
									list.setSelectedIndex(rowToDeleteIndex);

								// call propertyChanged even if the elements in the list have
								// been reduced to zero.
								propertyChanged();
							}
						}
					});
		}

		buttonRequested = element.getAttributeValue("move_up");
		if (Boolean.valueOf(buttonRequested).booleanValue())
		{
			addButton(
					buttonPanel,
					Icons.ICON_MOVE_UP.getTheIcon(),
					Icons.ICON_MOVE_UP_PRESSED.getTheIcon(),
					"UP",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							DefaultListModel model = (DefaultListModel) list.getModel();
							int rowToMoveIndex = list.getSelectedIndex();
							if (rowToMoveIndex > 0)
							{
								Object rowToMove = list.getSelectedValue();
								// removeElement removes the first equal entry. With duplicates
								// allowed, this can take a different row from the selected one.
								model.removeElement(rowToMove);
								model.insertElementAt(rowToMove, rowToMoveIndex - 1);
								list.setSelectedValue(rowToMove, true);

								propertyChanged();
							}
						}
					});
		}

		buttonRequested = element.getAttributeValue("move_down");
		if (Boolean.valueOf(buttonRequested).booleanValue())
		{
			addButton(
					buttonPanel,
					Icons.ICON_MOVE_DOWN.getTheIcon(),
					Icons.ICON_MOVE_DOWN_PRESSED.getTheIcon(),
					"DOWN",
					new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							DefaultListModel model = (DefaultListModel) list.getModel();
							int rowToMoveIndex = list.getSelectedIndex();
							// Requires a selection that is not already on the last row.
							if ((rowToMoveIndex < model.getSize() - 1) &&
									(rowToMoveIndex > -1))
							{
								Object rowToMove = list.getSelectedValue();
								model.removeElement(rowToMove);
								model.insertElementAt(rowToMove, rowToMoveIndex + 1);
								list.setSelectedValue(rowToMove, true);

								propertyChanged();
							}
						}
					});
		}


		if (buttonPanel.getComponentCount() > 0)
		{
			// adjust the panel dimensions to fit the buttons, using the pressed icon height
			int maxButtonHeight = Icons.ICON_MOVE_DOWN_PRESSED.getTheIcon().getIconHeight();

			// A 240-pixel preferred width. The maximum stretches across while the height stays
			// fixed.
			buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
			buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
			buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));

			buttonPanel.add(Box.createHorizontalGlue());
			return buttonPanel;
		}

		return null;
	}


	/**
	 * Adds the specified button to the button panel.
	 *
	 * @param buttonPanel button panel to add this button to.
	 * @param icon the button icon. If null, the stringSubstitute is used.
	 * @param pressedIcon the icon shown while the button is pressed, may be null.
	 * @param stringSubstitute if no icon is provided, this string is used.
	 * @param listener listener to be attached to this button.
	 * @return the JButton instance being added to the panel.
	 */
	private JButton addButton(
			JPanel buttonPanel,
			ImageIcon icon,
			ImageIcon pressedIcon,
			String stringSubstitute,
			ActionListener listener)
	{
		JButton button = null;

		// if button icon was specified, use that.
		// otherwise, use stringSubstitute as label
		if (icon != null)
		{
			button = new JButton(icon);

			if (pressedIcon != null)
				button.setPressedIcon(pressedIcon);

			button.setContentAreaFilled(false);
			button.setBorder(null);
		}
		else
			button = new JButton(stringSubstitute);

		button.addActionListener(listener);

		// A 5-pixel strut goes before every button except the first.
		if (buttonPanel.getComponentCount() > 0)
			buttonPanel.add(Box.createHorizontalStrut(5));

		buttonPanel.add(button);

		return button;
	}


	/**
	 * Loads the 'listitem' children into the list and adds a double-click listener
	 * that replaces the selected entry with a newly chosen file.
	 */
	private void initList(Element element)
	{
		@SuppressWarnings("unchecked")
		List<Element> listItems = (List<Element>) element.getChildren("listitem");
		// Single selection is what the add, delete and move actions rely on, since each uses one
		// selected index.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		if (listItems.size() > 0)
		{
			DefaultListModel listModel = new DefaultListModel();

			for (int index = 0; index < listItems.size(); index++)
			{
				Element listItemElement = (Element) listItems.get(index);
				String listItemValue = getTitle(listItemElement);
				// Null and empty titles are skipped, so the list can end up shorter than the
				// number of 'listitem' elements.
				if ((listItemValue != null) && (listItemValue.length() > 0))
					listModel.addElement(listItemValue);
			}

			list.setModel(listModel);
		}

		// this listener listens for double-clicks of the mouse on the 'listbox'.
		class MyMouseListener extends MouseAdapter {
			public void mouseClicked(MouseEvent mouseEvent) {
				if (mouseEvent.getClickCount() == 2)
				{
					// A double-click replaces the selected entry instead of inserting after it,
					// and propertyChanged is not called here.
					int newSelection = addAction(true);
					if (newSelection >= 0)
						list.setSelectedIndex(newSelection);
				}
			}
		}

		list.addMouseListener(new MyMouseListener());
	}


	/**
	 * Add the selected file to the data model for the control.
	 */
	private int addAction()
	{
		return addAction(false);
	}

	private int addAction(boolean replaceSelectedItem)
	{
		int newRow = -1;

		// check the element attribute on this to see if it has the 'multi-select' option.
		String multiSelectValue = (String) element.getAttributeValue("multi-select");
		// Read on every add, so a change to the attribute takes effect the next time.
		if (multiSelectValue != null)
			multiSelect = new Boolean(multiSelectValue).booleanValue();

		if (multiSelect)
		{
			List selectedFilePaths = chooseFiles();

			// this would be a vector of strings...
			if (selectedFilePaths != null)
			{
				Iterator paths = selectedFilePaths.iterator();
				while (paths.hasNext())
				{
					String path = (String) paths.next();
					String resourcePath = (interaction != null) ? interaction.addResourceFile(element.getAttributeValue("id"), path) : path;
					// In a multi-select add, each file is placed relative to the current
					// selection, and only the last file's row is returned.
					newRow = addActionInternal(resourcePath, replaceSelectedItem);
				}
			}
		}
		else
		{
			String selectedFilePath = chooseFile();
			if (selectedFilePath != null)
			{
				String resourcePath = (interaction != null) ? interaction.addResourceFile(element.getAttributeValue("id"), selectedFilePath) : selectedFilePath;
				newRow = addActionInternal(resourcePath, replaceSelectedItem);
			}
		}

		return newRow;
	}

	private int addActionInternal(String selectedFilePath, boolean replaceSelectedItem)
	{
		int newRow = -1;

		DefaultListModel model = (DefaultListModel) list.getModel();

		int selectedRowIndex = list.getSelectedIndex();

		int indexOfSelectedPath = model.indexOf(selectedFilePath);
		boolean alreadyInList = (indexOfSelectedPath > -1);

		if (unique_entries_only && alreadyInList)
		{
			// Always true at this point. When entries must be unique, an existing match is
			// selected instead of added again.
			if (alreadyInList)  // select the one already in the list.
			{
				selectedRowIndex = indexOfSelectedPath;
				newRow = indexOfSelectedPath;
			}
		}
		else
		{
			if (selectedRowIndex > -1)
			{
				// Replace removes the selected row and inserts at the same index. Otherwise the
				// new entry goes just after the selection.
				if (replaceSelectedItem)
					model.remove(selectedRowIndex);
				else
					selectedRowIndex++;

				if (selectedRowIndex < model.size())
				{
					model.add(selectedRowIndex, selectedFilePath);
					newRow = selectedRowIndex;
				}
				else
				{
					model.addElement(selectedFilePath);
					// indexOf returns the first match. With duplicates allowed, this can be an
					// earlier copy instead of the row just appended.
					newRow = model.indexOf(selectedFilePath);
				}
			}
			else
			{
				model.addElement(selectedFilePath);
				newRow = model.indexOf(selectedFilePath);
			}
		}

		return newRow;
	}

	/**
	 * This method asks the user for files, either through the interaction object
	 * or through a JFileChooser. The return value is a list of the file paths selected by the user
	 * or null if none were selected or the dialog was canceled.
	 *
	 * @return a list of the files selected by the user or null.
	 */
	private List chooseFiles()
	{
		Vector filePaths = new Vector();			// return value

		// Find the parent Window of the list, used as the parent of the dialogs.
		Component parentWindow = list;
		boolean parentFound = false;
		// Walks up the parents until it reaches a Window. If none exists, the result is null and
		// the dialog has no owner.
		while ((parentWindow != null) && !parentFound)
		{
			parentWindow = parentWindow.getParent();
			if (parentWindow instanceof Window || parentWindow == null)
				parentFound = true;
		}

		if ((interaction == null) || interaction.dluuxShouldDetermineFile(getId()) )
		{
			initializeFileChooser(true);			// run the file chooser

			int buttonChoice = fileChooser.showDialog(parentWindow, "Select");
			if (JFileChooser.APPROVE_OPTION == buttonChoice)
			{
				File[] selectedFiles = fileChooser.getSelectedFiles();
				for (int index = 0; index < selectedFiles.length; index++)
				{
					File file = selectedFiles[index];
					String selectedFilePath = file.getAbsolutePath();
					filePaths.add(makePathRelative(selectedFilePath));
				}
				// An approved dialog with no files returns an empty list, not null.
				return filePaths;
			}
		}
		else
		{
			// let the interaction object determine the files
			File[] selectedFiles = interaction.determineFiles(getId(), fileFilters, parentWindow);
			if (selectedFiles != null)
			{
				for (int index = 0; index < selectedFiles.length; index++)
				{
					File file = selectedFiles[index];
					// getPath here, where the chooser branch uses getAbsolutePath, so the
					// interaction's files may keep relative paths.
					String selectedFilePath = file.getPath();
					filePaths.add(makePathRelative(selectedFilePath));
				}

				return filePaths;
			}
		}

		return null;
	}

	private String chooseFile()
	{
		// Find the parent Window of the list, used as the parent of the dialogs.
		Component parentWindow = list;
		boolean parentFound = false;
		while ((parentWindow != null) && !parentFound)
		{
			parentWindow = parentWindow.getParent();
			if (parentWindow instanceof Window || parentWindow == null)
				parentFound = true;
		}


		if ((interaction == null) || interaction.dluuxShouldDetermineFile(getId()) )
		{
			initializeFileChooser(false);

			int buttonChoice = fileChooser.showDialog(parentWindow, "Select");
			if (JFileChooser.APPROVE_OPTION == buttonChoice)
			{
				String selectedFilePath = fileChooser.getSelectedFile().getAbsolutePath();
				return makePathRelative(selectedFilePath);
			}
		}
		else
		{
			// let the interaction object determine the file
			File selectedFile = interaction.determineFile(getId(), fileFilters, parentWindow);
			if (selectedFile != null)
			{
				String selectedFilePath = selectedFile.getPath();
				return makePathRelative(selectedFilePath);
			}

		}

		return null;
	}

	private void initializeFileChooser(boolean isMultiSelect)
	{
		// The chooser and its filters are created once. Later calls only reset the directory, the
		// multi-select mode and the selection.
		if (fileChooser == null)
		{
			fileChooser = new JFileChooser();

			if (fileFilters != null)
			{
				Iterator iterator = fileFilters.iterator();
				while (iterator.hasNext())
				{
					FileFilter filter = (FileFilter) iterator.next();
					fileChooser.addChoosableFileFilter(filter);
				}
			}
		}

		setCurrentFileChooserLocation();
		fileChooser.setMultiSelectionEnabled(isMultiSelect);
		fileChooser.setSelectedFile(emptyFile);
	}

	// about to show the file chooser again, so reset directory according to the interaction object
	private void setCurrentFileChooserLocation()
	{
		File file;
		if (interaction != null)
			file = interaction.getIntialFileDirectory(getId());				// 'interaction' object gets initial directory of file chooser...
		else
			file = new File(System.getProperty("user.dir"));

		fileChooser.setCurrentDirectory(file);
	}

	private String makePathRelative(String filePath)
	{
		// make the selected file path relative... (if that's what the caller wants --- )
		String path = filePath;
		// A plain prefix check. For example, with "C:/proj", the path "C:/proj/a.txt" becomes
		// "/a.txt", and "C:/project/b" becomes "ect/b".
		if ((relativePathTo != null) && (path.startsWith(relativePathTo)))
			path = path.substring(relativePathTo.length());
		return path;
	}
}
