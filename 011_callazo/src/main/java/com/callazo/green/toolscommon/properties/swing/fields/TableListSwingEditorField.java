/*
 * Shows a list editor field's items in a JTable whose model each subclass supplies. The table is
 * built only in createListComponent, which also wires a left double-click to editSelection and
 * selection changes to enableButtonsAppropriately. The other overrides use the table, so they rely
 * on that method having run first. Selected row indices are passed straight to
 * listEditorField.getItemAt, so table rows must stay in the same order as the field's items.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.ListEditorField;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

public abstract class TableListSwingEditorField<V, I extends ListEditorField.ListItem<V>, L extends ListEditorField<V, I>>
        extends AbstractListSwingEditorField<V, I, L>
{
    private JTable table;

    public TableListSwingEditorField(String label, Character mnemonic, ListEditorFieldInteraction<V> viListEditorFieldInteraction)
    {
        super(label, mnemonic, viListEditorFieldInteraction);
    }

    @Override
    protected Component createListComponent()
    {
        table = new JTable(createTableModel());
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a left-button double-click edits; single clicks just change the selection.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
                    editSelection();
            }
        });

        table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Intermediate events during a drag are ignored. When the selection model is empty,
                // nothing is selected, so the selection-dependent buttons are disabled.
                if (!e.getValueIsAdjusting())
                    enableButtonsAppropriately(!table.getSelectionModel().isSelectionEmpty());
            }
        });
        return table;
    }

    protected abstract TableModel createTableModel();

    @Override
    protected void setListEnabled(boolean enabled)
    {
        table.setEnabled(enabled);
    }

    @Override
    protected void setListErrorTooltip(String message)
    {
        table.setToolTipText(message);
    }

    @Override
    protected List<I> getSelectedItems()
    {
        List<I> items = new ArrayList<I>();
        // These are view row indices, used as item indices with no conversion; for rows {0, 2} the
        // result holds items 0 and 2 in that order.
        int[] rows = table.getSelectedRows();
        if (rows != null)
            for (int i = 0; i < rows.length; i++)
            {
                int row = rows[i];
                I object = listEditorField.getItemAt(row);
                items.add(object);
            }
        return items;
    }

    @Override
    protected void select(java.util.List<Integer> newIndices)
    {
        // Clearing first makes the selection exactly the given indices; an empty list leaves
        // nothing selected, and each index is added as its own one-row interval.
        table.clearSelection();
        for (Integer index : newIndices)
            table.getSelectionModel().addSelectionInterval(index, index);
    }

    @Override
    public void setFont(Font font)
    {
        component.setFont(font);
        table.setFont(font);
    }

}
