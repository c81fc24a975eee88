package com.callazo.green.common.dluux;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * This interface defines common interactions between the dluux engine and
 * the program using the engine as the loading process receives and sends data
 * from the program.  This is called from each DLUUX tag.
 */
public interface DluuxInteraction
{
    /**
     * get an entry from resources for instance
     *
     * @param tag
     * @return String
     */
    public String lookupText(final String tag);

    /**
     * Returns the stored value for a property id. DluuxRules parses this value as XML.
     */
    public String getPropertyValue(final String id);

    /**
     * set property value is called at the end of the component initialization
     * and when the user changes values.
     *
     * @param String id
     * @param String value
     * @return void
     */
    public void setPropertyValue(final String id,
                                 final String value);

    /**
     * validate()
     * Validates the string entered into the control.
     *
     * @param valueId
     * @param value
     * @return ValidationResult
     */
    public ValidationResult validate(final String valueId,
                                     final String value);

    /**
     * this will be called during init for list components such as listbox, dropdown list, and checkboxes
     *
     * @param id
     * @return List<ComparableString> - strings are in the order of selected first then unselected
     */
    public List getListPropertyValues(final String id);

    /**
     * this is called from the listbox, dropdown list, and checkbox components and is called
     * whenever selected values change.
     *
     * @param id
     * @param values
     * @return void
     */
    public void setListPropertyValues(final String id,
                                      final List values);

    /**
     * this is called during initialize for element table.
     *
     * @param id - id of the component
     * @return List - List of arrays of Strings.
     */
    public List setTablePropertyValues(final String id);

    /**
     * setTablePropertyValues -- this is called from element table when a user interacts with it.
     * to indicate it's values have change.
     *
     * @param id
     * @param values
     * @return void
     */
    public void setTablePropertyValues(final String id,
                                       final List values);

    /**
     * The selected index is passed as text, not as a number.
     */
    public void fileListSelectionChanged(final String id,
                                         final String selectedIndex);


    public String addResourceFile(final String id,
                                  final String fileName);

    public String fileSelectionChanged(final String id,
                                       final String filePath);

    /**
     * allows user to intercept calls to determine file.
     */
    public boolean dluuxShouldDetermineFile(final String property_id);

    /**
     * determine a file from the filter
     *
     * @param id
     * @param filterList
     * @return File
     */
    public File determineFile(final String id,
                              final List filterList,
                              final Component component);

    /**
     * Used for the multi-select form of a file field.
     */
    public java.io.File[] determineFiles(final String id,
                                         final List filterList,
                                         final Component component);

    /**
     * used to set initial directory when a file chooser dialog is used which
     * is called from determineFile
     *
     * @param id
     * @return File
     */
    public File getIntialFileDirectory(final String id);

    /**
     * new button pressed notification
     *
     * @param id
     */
    public void buttonPressed(final String id);


    public List getComboBoxItems(final String id,
                                 final String tag);

    public String getFileWithoutPath(final String file);

    /**
     * These calls let the program count controls that currently hold invalid input.
     */
    public void addToInvalidControlsList();

    public void removeFromInvalidControlsList();

    public JPopupMenu getPopupMenu(String id);
}
