/*
 * Wraps a JList in a scroll pane so each item's text wraps onto as many lines as the list width
 * allows, giving each row its own height. When the list is laid out, doLayout makes the UI
 * recompute its cached cell sizes, and the renderer measures each item's wrapped height with a
 * spare text area set to the current list width. Unselected rows alternate white and light grey,
 * and the horizontal scroll bar is turned off because the list always follows the viewport width.
 */
package com.callazo.green.common.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicListUI;

public class MultilineList {
    /**
     * Typed as UpdateLayoutList so its layout hook is reachable; getList hands it out as a plain
     * JList.
     */
    private UpdateLayoutList list;
    private JScrollPane scrollPane;

    public JList getList() {
        return list;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public ListModel getModel() {
        return list.getModel();
    }

    public MultilineList(ListModel model) {
        list = new UpdateLayoutList(model);
        // Building the renderer also changes the list itself: white background and a fixed cell
        // height of -1.
        list.setCellRenderer(new MultilineListCellRenderer(list));

        scrollPane = new JScrollPane(list);
        // With no horizontal scrolling, the list width equals the viewport width, which is the
        // width the renderer wraps text to.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    public class UpdateLayoutList extends JList {
        public UpdateLayoutList(ListModel model) {
            super(model);
            // A BasicListUI subclass is installed directly so that doLayout can cast to it and
            // call updateLayoutState.
            setUI(new UpdateLayoutListUI());
        }

        public void doLayout() {
            ((UpdateLayoutListUI) getUI()).updateLayoutState();
            super.doLayout();
        }

        public boolean getScrollableTracksViewportWidth() {
            // Always true, so the list is stretched to the viewport width and never wider, which
            // keeps wrapped text inside the visible area.
            return true;
        }

    }

    // Makes updateLayoutState callable from the list so cell heights are recomputed on layout.
    private static class UpdateLayoutListUI extends BasicListUI{

        @Override
        public void updateLayoutState() {
            // Only widens access from protected to public; the work is BasicListUI's own.
            super.updateLayoutState();
        }

    }

    public class MultilineListCellRenderer implements ListCellRenderer {
        private JPanel panel = new JPanel();
        private JLabel label = new JLabel();
        private JTextArea textArea = new JTextArea();
        private Border focusedBorder;
        private Border notFocusedBorder;
        /**
         * Unselected rows use these by index parity: index 4 is white, index 3 light grey.
         */
        private Color backgroundColorOdd = new Color(230,230,230);
        private Color backgroundColorEven = new Color(255,255,255);
        // used only to measure the wrapped text height for the available width
        private JTextArea dummyTextArea;

        public MultilineListCellRenderer(UpdateLayoutList list) {
            // Built from the list's colours once, so later colour changes on the list do not reach
            // these borders.
            focusedBorder = BorderFactory.createLineBorder(list.getSelectionBackground(), 1);
            notFocusedBorder = BorderFactory.createLineBorder(list.getBackground(), 1);

            list.setBackground(backgroundColorEven);
            // A height of -1 makes JList ask the renderer for each row's height instead of using
            // one height for all rows.
            list.setFixedCellHeight(-1);

            textArea.setOpaque(false);
            textArea.setEditable(false);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);

            dummyTextArea = new JTextArea();
            dummyTextArea.setLineWrap(true);
            dummyTextArea.setWrapStyleWord(true);

            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
            panel.add(label);
            panel.add(Box.createHorizontalStrut(3));
            panel.add(textArea);
            panel.add(Box.createHorizontalGlue());

            // Top alignment keeps a tall wrapped text area starting at the top of its row.
            label.setAlignmentY(Component.TOP_ALIGNMENT);
            textArea.setAlignmentY(Component.TOP_ALIGNMENT);
            panel.setAlignmentY(Component.TOP_ALIGNMENT);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // A null element throws NullPointerException here.
            String text = value.toString();
            dummyTextArea.setText(text);
            textArea.setText(text);
            if (isSelected) {
                textArea.setForeground(list.getSelectionForeground());
                panel.setBackground(list.getSelectionBackground());
            } else {
                textArea.setForeground(list.getForeground());
                if(index%2 == 0)
                    panel.setBackground(backgroundColorEven);
                else
                    panel.setBackground(backgroundColorOdd);
            }

            if(cellHasFocus)
                panel.setBorder(focusedBorder);
            else
                panel.setBorder(notFocusedBorder);

            // The wrap width is the list width minus the label width minus 10; a 300-pixel list
            // with a label 0 pixels wide wraps at 290 pixels.
            int width = list.getWidth() - label.getWidth() - 10;
            // A fixed width with unbounded height makes the measuring area's preferred size report
            // the height of the text wrapped at that width.
            dummyTextArea.setSize(width,Integer.MAX_VALUE);
            Dimension preferredSize = dummyTextArea.getPreferredSize();
            textArea.setMaximumSize(new Dimension(width,Integer.MAX_VALUE));
            textArea.setMinimumSize(new Dimension(width,20));
            // The measured size becomes the preferred size, which BoxLayout passes up to the panel
            // and so sets the row height.
            textArea.setPreferredSize(preferredSize);

            // Validating now lays out the panel with the new text-area sizes before the list
            // measures and paints it.
            label.invalidate();
            textArea.invalidate();
            panel.invalidate();
            textArea.validate();
            panel.validate();

            // The one panel is reused for every row, so each call resets every colour, border and
            // size it touches.
            return panel;
        }

    }

}
