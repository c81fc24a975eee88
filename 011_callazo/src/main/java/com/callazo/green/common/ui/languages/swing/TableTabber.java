/*
 * Makes the Tab key in a JTable move to the next editable cell, left to right and then down,
 * wrapping from the last cell to the first. It then starts editing that cell and gives its editor
 * keyboard focus.
 */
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

public class TableTabber {
    public static void addTabActionListener(JTable table) {
        InputMap map = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        Action tabAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                    // Go to the next cell when the tab key is pressed.  Skipping any cells that are not editable.

                JTable table = (JTable)e.getSource();
                int rowCount = table.getRowCount();
                int columnCount = table.getColumnCount();
                int row = table.getSelectedRow();
                int column = table.getSelectedColumn();
                // With no selection, row becomes 0 and column++ turns -1 into 0, so the search
                // begins at cell (0,0).
                if (row == -1)
                    row = 0;
                // Limits the search to one full pass over every cell, so a table with no editable
                // cell still ends the loop.
                int remaining = rowCount * columnCount;
                do
                {
                    column++;
                    // In a 3x4 table from (0,3), column reaches 4 and wraps to (1,0); from (2,3),
                    // row reaches 3 and wraps to (0,0).
                    if (column == columnCount)
                    {
                        column = 0;
                        row++;
                    }
                    if (row == rowCount)
                        row = 0;
                } while (--remaining > 0 && (row != table.getSelectedRow() || column != table.getSelectedColumn()) && !table.isCellEditable(row, column));
                table.changeSelection(row, column, false, false);
                table.editCellAt(row, column);
                final Component component = table.getEditorComponent();
                if (component != null)
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run() {
                            // Run later so focus moves only after the current key event has been
                            // handled.
                            component.requestFocus();
                        }
                    });
            }
        };
        // Stores tabAction under the action name that Tab already maps to, so the existing key
        // binding now runs it.
        table.getActionMap().put(map.get(tabKeyStroke), tabAction);
    }
}
