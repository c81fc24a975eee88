package com.callazo.green.common.ui.languages.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Provides tab functionality to table in the case where the table cell editors do not provide this functionality.
 */
public class TableTabber
{
    /**
     * Adds tab functionality to JTable by replacing the action bound to the Tab key.  If a cell that is not
     * editable is encountered, then the selection advances to the next editable cell and searching continues
     * until the wrap-around point.
     */
    public static void addTabActionListener(final JTable table)
    {
        // Tab bindings are looked up in the ancestor-of-focused map, so the replacement also
        // applies while an editor component has focus.
        InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        final KeyStroke tabKey = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);

        Action tabAction = new AbstractAction()
        {
            @Override
            @SuppressWarnings({"ConstantConditions"})
            public void actionPerformed(ActionEvent e)
            {
                final JTable table = (JTable)e.getSource();
                final int rowCount = table.getRowCount();
                final int columnCount = table.getColumnCount();

                // get index of current field
                int row = table.getSelectedRow();
                int column = table.getSelectedColumn();
                // With no selection the search starts from row 0 with column -1, so the first
                // candidate is cell (0,0).
                if (row == -1)
                    row = 0;
                int remaining = rowCount * columnCount;

                // Steps right and wraps to the next row, then back to row 0. The loop stops on the
                // first editable cell or when it returns to the start. With no editable cell, the
                // last cell visited is selected and editCellAt does nothing.
                do
                {
                    // move to the next cell
                    column++;
                    if (column == columnCount)
                    {
                        column = 0;
                        row ++;
                    }

                    // loop back to the first cell
                    if (row == rowCount)
                    {
                        row = 0;
                    }
                    // keep searching until we wrap around to the currently selected cell or find an editable one
                } while (--remaining > 0 && !(row == table.getSelectedRow() && column == table.getSelectedColumn())
                        && !table.isCellEditable(row, column));

                // position the cursor and start editing
                table.changeSelection(row, column, false, false);
                table.editCellAt(row, column);

                // get the editor component and set focus
                final Component component = table.getEditorComponent();
                if (component != null)
                {
                    // Focus is requested later so it lands after the editor component has been
                    // added to the table.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            component.requestFocus();
                        }
                    });
                }
            }
        };

        // add the action to the action map
        table.getActionMap().put(inputMap.get(tabKey), tabAction);
    }

}
