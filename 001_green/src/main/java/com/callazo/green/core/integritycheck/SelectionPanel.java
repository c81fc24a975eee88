/*
 * Swing panel that shows a label above a vertically scrolling check-box list of the given choices;
 * getCheckedItems reads back what the user ticked.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.ui.JCheckBoxList2;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SelectionPanel extends JPanel
{
    JCheckBoxList2 selectionList = new JCheckBoxList2();

    /**
     * Leaves the list empty and the panel without its label or scroll pane, since initialize is
     * not called.
     */
    protected SelectionPanel() {
        super();
    }

    public SelectionPanel(List choices) {
        initialize(choices);
    }

    private void initialize(List choices) {

        selectionList.setListData(choices);
        setupUI();
    }

    private void setupUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Indents the content 15 pixels on the left and right only.
        setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));

        JLabel header = new JLabel("Select from the list:");
        header.setAlignmentX(LEFT_ALIGNMENT);

        //Create a scroll pane to show list
        JScrollPane scrollPane = new JScrollPane(selectionList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setAlignmentX(LEFT_ALIGNMENT);

        add(header);
        add(scrollPane);
    }

    public List getCheckedItems() {
        return selectionList.getCheckedItems(true);
    }
}
