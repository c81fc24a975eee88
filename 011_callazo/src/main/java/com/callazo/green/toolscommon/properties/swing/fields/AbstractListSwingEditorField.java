/*
 * Builds a Swing list editor: a scrolling list widget supplied by a subclass, with a column of
 * Add, Remove, Move Up, Move Down and Edit buttons beside it, all wrapped in a header panel. Each
 * button asks the bound ListEditorField to change its items, then repopulates the list and
 * reselects the indices the field reports. setListEditorField must be called before any button or
 * updateState runs, because every action reads listEditorField. Subclasses own the actual list
 * widget through the abstract hooks for creation, population, selection, enabling and tooltip.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.ListEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BorderLayoutEditableFieldPanel;
import com.callazo.green.toolscommon.utility.swing.SwingSizeUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * @param <V> The underlying value being represented in the list.
 * @param <I> The list item type which is used by this field.
 * @param <L> The field type that this field operates with.
 */
public abstract class AbstractListSwingEditorField<V, I extends ListEditorField.ListItem<V>, L extends ListEditorField<V, I>>
        implements EditorField.EditorFieldUI {

    /**
     * Holds the list scroll pane in the center and the button column on the east; this is the
     * panel the header wrapper displays.
     */
    private JPanel mainPanel = new JPanel(new BorderLayout());
    protected BorderLayoutEditableFieldPanel component;
    private JScrollPane listScrollPane;
    /**
     * The scroll pane's border as first created. checkValidity restores it whenever the field
     * reports no error.
     */
    private Border defaultScrollBorder;
    /**
     * Null until setListEditorField is called; the button actions and updateState dereference it.
     */
    protected L listEditorField;

    private JButton addButton;
    private Component addSeparator;

    private JButton removeButton;
    private Component removeSeparator;

    private JButton moveUpButton;
    private Component moveUpSeparator;

    private JButton moveDownButton;
    private Component moveDownSeparator;

    private JButton editButton;
    private Component editSeparator;

    private JPanel optionsPanel;
    /**
     * Supplies the values for the Add button and is asked again each time Add is pressed.
     */
    private ListEditorFieldInteraction<V> interaction;

    /**
     * setupUI runs inside this constructor, before subclass field initializers, so a subclass's
     * createListComponent cannot rely on its own instance fields.
     */
    public AbstractListSwingEditorField(String header, Character mnemonic, ListEditorFieldInteraction<V> interaction) {
        this.interaction = interaction;
        setupUI(header, mnemonic);
    }

    /**
     * @param headerText The text of the header label
     */
    private void setupUI(String headerText, Character mnemonic) {
        // The subclass's list widget is wrapped in a scroll pane, and its original border is saved
        // before any error border can replace it.
        listScrollPane = new JScrollPane(createListComponent());
        defaultScrollBorder = listScrollPane.getBorder();
        mainPanel.add(listScrollPane, BorderLayout.CENTER);

        optionsPanel = setupOptionsPanel();
        mainPanel.add(optionsPanel, BorderLayout.EAST);

        component = new BorderLayoutEditableFieldPanel(headerText, mnemonic, mainPanel);
    }

    protected abstract Component createListComponent();

    private JPanel setupOptionsPanel() {
        // We'll put the buttons in the panel in this order and with spaces between them
        // add
        // remove
        // move up
        // move down
        // edit
        addButton = new JButton(new AbstractAction("Add...") {
            public void actionPerformed(ActionEvent e) {
                add();
            }
        });
        // Each button gets its own strut so hideAppropriately can hide a button and its gap
        // together, leaving no doubled spacing.
        addSeparator = Box.createVerticalStrut(5);

        removeButton = new JButton(new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                removeSelection();
            }
        });
        removeSeparator = Box.createVerticalStrut(5);

        moveUpButton = new JButton(new AbstractAction("Move Up") {
            public void actionPerformed(ActionEvent e) {
                moveSelectionUp();
            }
        });
        moveUpSeparator = Box.createVerticalStrut(5);

        moveDownButton = new JButton(new AbstractAction("Move Down") {
            public void actionPerformed(ActionEvent e) {
                moveSelectionDown();
            }
        });
        moveDownSeparator = Box.createVerticalStrut(5);

        editButton = new JButton(new AbstractAction("Edit...") {
            public void actionPerformed(ActionEvent e) {
                editSelection();
            }
        });
        editSeparator = Box.createVerticalStrut(5);

        // Add each button to the panel with spaces in between them so they do not crowd each other.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(addButton);
        panel.add(addSeparator);
        panel.add(removeButton);
        panel.add(removeSeparator);
        panel.add(moveUpButton);
        panel.add(moveUpSeparator);
        panel.add(moveDownButton);
        panel.add(moveDownSeparator);
        panel.add(editButton);
        panel.add(editSeparator);
        // We put a glue at the end so that the extra space goes there instead of in between the separators.
        panel.add(Box.createVerticalGlue());
        // Ten pixels of left padding keep the button column apart from the list.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        // All buttons should be the same width.
        SwingSizeUtility.makeSameWidth(addButton, removeButton, moveUpButton, moveDownButton, editButton);

        return panel;
    }

    private void add() {
        // The prompted values are handed to the field, then the whole list is redrawn from the
        // field's items.
        List<V> list = interaction.promptForValuesToAdd();
        listEditorField.addItems(list);
        populateList();
    }

    private void removeSelection() {
        // The field returns an index to select after the removal, or -1 for none. The selection is
        // applied only after populateList, so the index refers to the rebuilt list.
        int suggestedSelectionIndex = listEditorField.removeItems(getSelectedItems());
        populateList();
        if (suggestedSelectionIndex != -1) {
            select(ListUtil.createList(new Integer[]{suggestedSelectionIndex}));
        }
    }

    private void moveSelectionUp() {
        // The field returns the moved items' new indices. They are reselected after the rebuild so
        // repeated presses keep acting on the same items.
        List<Integer> newIndices = listEditorField.moveBefore(getSelectedItems());
        populateList();
        select(newIndices);
    }

    private void moveSelectionDown() {
        List<Integer> newIndices = listEditorField.moveAfter(getSelectedItems());
        populateList();
        select(newIndices);
    }

    protected void editSelection() {
        List<I> allSelectedItems = getSelectedItems();
        editItems(allSelectedItems);
    }

    /**
     * The base version throws whenever the field allows editing, so a subclass bound to an
     * editable field must override this. When editing is off it does nothing.
     */
    protected void editItems(List<I> items) {
        if (listEditorField.canEditItems())
            throw new RuntimeException("You must override this function to allow editing!");
    }

    protected abstract List<I> getSelectedItems();

    protected abstract void select(List<Integer> indices);

    private ImageIcon getIconResource(String resourceName) {
        InputStream inputStream = getClass().getResourceAsStream(resourceName);
        if (inputStream != null) {
            try {
                BufferedImage image = ImageIO.read(inputStream);
                return new ImageIcon(image);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileHelper.closeQuiet(inputStream);
            }
        }
        return null;
    }

    /**
     * Order matters here. The UI registers with the field, fills the list, applies the enabled and
     * error state, and only then decides which buttons show, because that last step reads the
     * current selection.
     */
    public void setListEditorField(L listEditorField) {
        this.listEditorField = listEditorField;
        this.listEditorField.addEditorFieldUI(this);
        populateList();
        updateStateInternally();
        updateOptionAvailability();
    }

    private void updateStateInternally() {
        setListEnabled(listEditorField.isEnabled());
        checkValidity();
    }

    protected abstract void setListEnabled(boolean isEnabled);

    protected abstract void populateList();

    /**
     * Maps the field's error to visuals. No error or ErrorLevel.None restores the default border
     * and clears the message, Fatal uses the fatal border, and any other level uses the warning
     * border. The message goes to both the tooltip and the header panel.
     */
    private void checkValidity() {
        EditorFieldError editorFieldError = listEditorField.getError();

        String errorMessage = null;
        Border border = defaultScrollBorder;
        if (editorFieldError != null && editorFieldError.getErrorLevel() != ErrorLevel.None) {
            errorMessage = editorFieldError.getMessage();

            if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal) {
                border = SwingEditorFieldUtility.fatalErrorTextBorder;
            } else {
                border = SwingEditorFieldUtility.warningErrorTextBorder;
            }

        }
        listScrollPane.setBorder(border);
        setListErrorTooltip(errorMessage);
        component.setErrorMessage(errorMessage);
        component.repaint();
    }

    protected abstract void setListErrorTooltip(String errorMessage);

    public JComponent getComponent() {
        return component;
    }

    public L getEditorField() {
        return listEditorField;
    }

    public void cleanup() {
        listEditorField.removeEditorFieldUI(this);
    }

    /**
     * Deferred with invokeLater so repopulating and restyling happen on the Swing event thread.
     * Button visibility is not recomputed here; only setListEditorField recomputes it.
     */
    public void updateState() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                populateList();
                updateStateInternally();
            }
        });
    }

    public abstract void setFont(Font font);

    /**
     * Each capability shows or hides its buttons and separators, and reordering controls both move
     * buttons together. The tracker records whether any group stayed visible.
     */
    private void updateOptionAvailability() {
        VisibilityTracker holder = new VisibilityTracker();
        hideAppropriately(listEditorField.canAddItems(), holder, addButton, addSeparator);
        hideAppropriately(listEditorField.canRemoveItems(), holder, removeButton, removeSeparator);
        hideAppropriately(listEditorField.canReorderItems(), holder, moveUpButton, moveUpSeparator, moveDownButton, moveDownSeparator);
        hideAppropriately(listEditorField.canEditItems(), holder, editButton, editSeparator);

        // Hide the buttons panel entirely if there are no buttons.
        optionsPanel.setVisible(holder.hasAnyVisibleItems);
        // Despite its name, this holds whether anything is selected. With an empty selection,
        // every button except Add starts disabled.
        boolean hasAllSelected = !getSelectedItems().isEmpty();
        enableButtonsAppropriately(hasAllSelected);
    }

    /**
     * Add is left untouched because it does not depend on a selection; subclasses can override
     * this to refine the rule.
     */
    protected void enableButtonsAppropriately(boolean hasSelection) {
        removeButton.setEnabled(hasSelection);
        moveUpButton.setEnabled(hasSelection);
        moveDownButton.setEnabled(hasSelection);
        editButton.setEnabled(hasSelection);
    }

    /**
     * Mutable flag shared across the hideAppropriately calls. It is set to true once any group is
     * shown and is never reset.
     */
    private class VisibilityTracker {
        boolean hasAnyVisibleItems;
    }

    public interface ListEditorFieldInteraction<V> {
        List<V> promptForValuesToAdd();
    }

    /**
     * Applies one visibility to every component given.
     */
    private void hideAppropriately(boolean isVisible, VisibilityTracker holder, Component... components) {
        for (int i = 0; i < components.length; i++) {
            Component component = components[i];
            component.setVisible(isVisible);
        }
        if (isVisible)
            holder.hasAnyVisibleItems = true;
    }
}
