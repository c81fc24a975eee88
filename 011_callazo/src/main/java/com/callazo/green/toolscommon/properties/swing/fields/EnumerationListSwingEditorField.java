/*
 * Shows an EnumerationEditorField as a single-selection JList in a scroll pane with a header. The
 * choices come from the field; selecting a row sets the field's value, and a double click notifies
 * the registered DoubleClickListeners. updateState rebuilds the model on the Swing event thread,
 * selects the current choice in a further deferred step, and colors the border and text by the
 * field's error level.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EnumerationListSwingEditorField<E extends EnumerationEditorField>
        implements SwingEditorField {

    protected DefaultListModel model;
    protected JList list;
    private JScrollPane scrollPane;
    protected BasicEditableFieldPanel component;
    private E enumerationEditorField;
    private Border noErrorBorder;
    private Border fatalErrorBorder;
    private Border warningErrorBorder;
    private Color noErrorTextColor;
    private Color fatalErrorTextColor;
    private Color warningErrorTextColor;
    private ListSelectionListener selectionListener;
    /**
     * Registry of double-click listeners; cleanup clears it.
     */
    private ObserverLord<DoubleClickListener> doubleClickObserverLord = new ObserverLord();


    public EnumerationListSwingEditorField(String header) {
        // setupList must run first, because the saved default border and text color are read from
        // the scroll pane and list it creates.
        setupList(header);
        noErrorBorder = scrollPane.getBorder();
        fatalErrorTextColor = Color.red;
        // Warnings use a darkened yellow. Each error border is a one-pixel colored line plus a
        // one-pixel empty inset.
        warningErrorTextColor = Color.yellow.darker();
        fatalErrorBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(fatalErrorTextColor),
                BorderFactory.createEmptyBorder(1, 1, 1, 1));
        warningErrorBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(warningErrorTextColor),
                BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Default text color, restored when the error clears.
        noErrorTextColor = list.getForeground();
    }

    protected void setupList(String header) {
        model = new DefaultListModel();
        list = new JList(model);
        scrollPane = new JScrollPane(list);
        component = new BasicEditableFieldPanel(header, null, scrollPane, false);

        selectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Only the final event of a selection gesture reaches the field, not each
                // intermediate step while the mouse drags.
                if (!e.getValueIsAdjusting()) {
                    handleSelectionChanged();
                }
            }
        };

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Only a click count of exactly two notifies; a third click in the same burst
                    // does not.
                    doubleClickObserverLord.notifyObservers(new ObserverLord.ObserverNotification<DoubleClickListener>() {
                        public void notify(DoubleClickListener observer) {
                            observer.doubleClickOccurred();
                        }
                    });
                }
            }
        });
    }

    private void handleSelectionChanged() {
        Object selectedValue = list.getSelectedValue();
        // When the selection is cleared, getSelectedValue returns null, so the field receives
        // null.
        enumerationEditorField.setValue((EnumerationEditorField.EnumerationChoice) selectedValue);
    }

    /**
     * Registers this UI and fills the list at once, without deferral. The field passed in must be
     * non-null.
     */
    public void setEnumerationEditorField(E enumerationEditorField) {
        this.enumerationEditorField = enumerationEditorField;
        this.enumerationEditorField.addEditorFieldUI(this);
        updateStateInternal();
    }

    public void updateState() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateStateInternal();
            }
        });
    }

    protected void updateStateInternal() {
        // During initialization this may be called early on before the field is available.
        if (enumerationEditorField == null)
            return;

        // The listener is detached while the model is cleared and refilled, so removing rows does
        // not push values into the field.
        list.removeListSelectionListener(selectionListener);
        populateChoices();
        checkValidity();
        list.addListSelectionListener(selectionListener);
    }

    private void populateChoices() {
        model.clear();
        List<? extends EnumerationEditorField.EnumerationChoice> choices = enumerationEditorField.getChoices();
        for (EnumerationEditorField.EnumerationChoice choice : choices) {
            model.addElement(choice);
        }

        // Selection is deferred until after the rebuild. By then the listener has been reattached,
        // so setting the index can reach handleSelectionChanged and write the current choice back
        // to the field. If the current choice is not among the choices, indexOf gives -1 and the
        // selection is cleared.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Select the current choice once the model has been repopulated.
                EnumerationEditorField.EnumerationChoice currentChoice = enumerationEditorField.getCurrentChoice();
                int index = model.indexOf(currentChoice);

                if (index != -1) {
                    list.setSelectedIndex(index);
                } else {
                    list.clearSelection();
                }
            }
        });
    }

    /**
     * No error or ErrorLevel.None restores the default border and color and hides the message.
     * Fatal uses red and any other level the warning yellow, and the message also becomes the list
     * tooltip.
     */
    private void checkValidity() {
        EditorFieldError editorFieldError = enumerationEditorField.getError();

        String errorMessage = null;
        Color foregroundColor = noErrorTextColor;
        Border border = noErrorBorder;
        if (editorFieldError != null && editorFieldError.getErrorLevel() != ErrorLevel.None) {
            errorMessage = editorFieldError.getMessage();

            if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal) {
                border = fatalErrorBorder;
                foregroundColor = fatalErrorTextColor;
            } else {
                border = warningErrorBorder;
                foregroundColor = warningErrorTextColor;
            }

            component.setErrorMessage(errorMessage);
        } else {
            component.hideErrorMessage();
        }
        scrollPane.setBorder(border);
        list.setToolTipText(errorMessage);
        list.setForeground(foregroundColor);
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Drops the selection listener and all double-click listeners, and unregisters from the field
     * if one is bound.
     */
    public void cleanup() {
        list.removeListSelectionListener(selectionListener);
        doubleClickObserverLord.removeAllObservers();
        if (enumerationEditorField != null)
            enumerationEditorField.removeEditorFieldUI(this);
    }

    public E getEditorField() {
        return enumerationEditorField;
    }

    public void requestFocus() {
        list.requestFocus();
    }

    public Object getValueOfCurrentChoice() {
        return enumerationEditorField.getValueOfCurrentChoice();
    }

    public void setFont(Font font) {
        component.setFont(font);
        list.setFont(font);
    }

    /**
     * The flag is passed with the listener to the observer registry.
     */
    public void addDoubleClickListener(DoubleClickListener listener, boolean runOnSwingEventQueue) {
        doubleClickObserverLord.addObserver(listener, runOnSwingEventQueue);
    }

    public void removeDoubleClickListener(DoubleClickListener listener) {
        doubleClickObserverLord.removeObserver(listener);
    }

    public static interface DoubleClickListener {
        void doubleClickOccurred();
    }
}
