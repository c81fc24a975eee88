package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Same design as JCheckBoxList, but the text is drawn by a separate label so that only the check
 * box column reacts to a click. The check box can also be hidden.
 */
public class JCheckBoxList2 extends JList implements ListCellRenderer {
    private DefaultListModel model = new DefaultListModel();
    private JPanel rendererPanel = new JPanel();
    private JCheckBox rendererCheckBox = new JCheckBox();

    private JLabel textLabel;

    public JCheckBoxList2() {
        super();
        initLabel();
        setupRenderer(true);
        addListeners();
        setModel(model);
    }


    /**
     * When checkBoxVisible is false, only the label is added to the renderer panel.
     */
    public JCheckBoxList2(boolean checkBoxVisible) {
        super();
        initLabel();
        setupRenderer(checkBoxVisible);
        addListeners();
        setModel(model);
    }

    private void setupRenderer(boolean checkBoxVisible) {
        rendererPanel.setLayout(new BoxLayout(rendererPanel, BoxLayout.X_AXIS));
        rendererPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        rendererCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        // initLabel must run before this, or textLabel is still null.
        textLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        rendererPanel.add(Box.createHorizontalStrut(5));
        if(checkBoxVisible) {
            rendererPanel.add(rendererCheckBox);
        }
        rendererPanel.add(textLabel);

        // Both children are transparent so the panel's selection background shows through behind
        // them.
        rendererCheckBox.setOpaque(false);
        textLabel.setOpaque(false);
        setCellRenderer();
    }

    /**
     * The argument is ignored, for the same reason as in JCheckBoxList: the model holds info
     * objects only this renderer can draw.
     */
    public void setCellRenderer(ListCellRenderer cr) {
        setCellRenderer();
    }

    private void setCellRenderer() {
        super.setCellRenderer(this);
    }


    /**
     * Constructs the JLabel
     */
    private synchronized void initLabel() {
        // setFont can be called by the JList super constructor before field initialisation, so
        // both callers create the label lazily.
        if (textLabel == null) {
            textLabel = new JLabel();
        }
    }


    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index, boolean isSelected, boolean cellHasFocus) {
        JCheckBoxList2.JCheckBoxListInfo info = (JCheckBoxList2.JCheckBoxListInfo) value;

        rendererCheckBox.setSelected(info.isChecked());

        textLabel.setText(info.getText());
        // The label greys out only for the row. The check box also greys out when the whole list
        // is disabled.
        textLabel.setEnabled(info.isEnabled());

        rendererCheckBox.setEnabled(info.isEnabled() && list.isEnabled());

        // The same shared components paint every row, so every colour must be set on each call, or
        // the previous row's colours carry over.
        if (isSelected) {
            rendererCheckBox.setBackground(list.getSelectionBackground());
            rendererCheckBox.setForeground(list.getSelectionForeground());
            textLabel.setBackground(list.getSelectionBackground());
            textLabel.setForeground(list.getSelectionForeground());
            rendererPanel.setBackground(list.getSelectionBackground());
            rendererPanel.setForeground(list.getSelectionForeground());

        } else {
            rendererCheckBox.setBackground(list.getBackground());
            rendererCheckBox.setForeground(list.getForeground());
            textLabel.setBackground(list.getBackground());
            textLabel.setForeground(list.getForeground());
            rendererPanel.setBackground(list.getBackground());
            rendererPanel.setForeground(list.getForeground());

        }
        // The panel is reused for rows with text of different lengths, so its layout is marked
        // stale before it is measured.
        rendererCheckBox.invalidate();
        textLabel.invalidate();
        rendererPanel.invalidate();
        rendererPanel.revalidate();
        return rendererPanel;
    }

    public void setListData(List inputList) {
        Vector newImprovedListData = new Vector();

        // Entries start unchecked, and getText() later calls toString() on each one.
        for (Object data : inputList) {
            JCheckBoxListInfo item = new JCheckBoxListInfo(data);
            newImprovedListData.add(item);
        }

        model.clear();
        for (Object item : newImprovedListData) {
            model.addElement(item);
        }
    }


    public void addElement(Object object, boolean isChecked) {
        JCheckBoxListInfo checkBox = new JCheckBoxListInfo(object, isChecked);

        addElement(checkBox);
    }

    private void addElement(JCheckBoxListInfo checkBox) {
        ((DefaultListModel)getModel()).addElement(checkBox);
    }


    public Object getElementAt(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return null;

        return item.getData();
    }



    /**
     * Matches by identity and not by equals(), so it finds this exact wrapper even when two rows
     * hold equal data.
     */
    private int getElementIndex(JCheckBoxListInfo listElement) {
        int listSize = super.getModel().getSize();
        for (int index = 0; index < listSize; index++) {
           if (listElement == super.getModel().getElementAt(index)) {
               return index;
           }
       }
        return -1;
    }

    public boolean isChecked(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return false;

        return item.isChecked();
    }

    public void checkElement(int index, boolean selected) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return;

        // Disabled rows keep their check state, so checkAllItems(check, false) still skips them.
        if (item.isEnabled()) {
            item.setChecked(selected);
        }
    }

    public boolean isEnabled(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return false;

        return item.isEnabled();
    }

    public void enableElement(int index, boolean enabled) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return;

        item.setEnabled(enabled);
    }

    public void enableElement(Object element, boolean enabled) {
        // A temporary wrapper is found through equals(), which compares the data. The first equal
        // row wins. A null element makes the comparison throw.
        int elementsIndex = ((DefaultListModel)super.getModel()).indexOf(new JCheckBoxListInfo(element));
        if (elementsIndex > -1) {
            enableElement(elementsIndex, enabled);
        }
    }


    public void toggleElement(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return;

        // setChecked notifies the CheckedStatusChangeListeners with the row index.
        item.setChecked(!item.isChecked());
    }

    public void clear() {
        model.clear();
    }

    private void addListeners() {
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                if (!isEnabled()) return;

                int selectedIndex = locationToIndex(me.getPoint());

                if (selectedIndex < 0) return;


                // Only clicks within the check box width count as a toggle. Clicks on the label
                // text only select the row.
                if (me.getPoint().x < 0 || me.getPoint().x > rendererCheckBox.getSize().width) {
                    return;
                }
                if (isEnabled(selectedIndex)) {
                    toggleElement(selectedIndex);
                    repaint();
                }
            }
        });
    }

    /**
     * @param check true if all items to be selected, false if de-select
     * @param ignoreDisabled ignore disabled controls when setting the items
     */
    public void checkAllItems(boolean check, boolean ignoreDisabled) {
        for (int index = 0 ; index < getModel().getSize() ; index++) {
         if (!ignoreDisabled || isEnabled(index)) {
            checkElement(index, check);
         }
        }

        repaint();
    }

    /**
     * Check or uncheck all the items on the list
     * @param check true to check the items, otherwise false
     */
    public void checkAllItems(boolean check) {
        checkAllItems(check, false);
    }

    /**
     * Get list of checked or unchecked items, only enabled ones when ignoreDisabled is true
     */
    public List<Object> getCheckedItems(boolean checked, boolean ignoreDisabled) {
        List<Object> items = new Vector<Object>();

        for (int index = 0 ; index < getModel().getSize() ; index++) {

            if (isChecked(index) == checked) {
                if (!ignoreDisabled || isEnabled(index)) {
                    items.add(getElementAt(index));
                }
            }
        }

        return items;
    }

    /**
     * Get list of checked or unchecked items
     * @param checked  If true then checked items otherwise unchecked
     * @return   list of the checked/unchecked items
     */
    public List<Object> getCheckedItems(boolean checked) {
        return getCheckedItems(checked, false);
    }


    /**
     * Get count of checked or unchecked items, only enabled ones when ignoreDisabled is true
     */
    public int getCheckedItemCount(boolean checked, boolean ignoreDisabled) {
        int checkedItems = 0;

        for (int index = 0 ; index < getModel().getSize() ; index++) {

            if (isChecked(index) == checked) {

                if (!ignoreDisabled || isEnabled(index)) {
                    checkedItems++;
                }
            }
        }

        return checkedItems;
    }


    /**
     * Get count of the checked or unchecked items
     * @param checked   If true then checked items otherwise unchecked
     * @return  the count of the checked/unchecked items
     */
    public int getCheckedItemCount(boolean checked) {
        return getCheckedItemCount(checked, false);
    }

    /**
     * Get count of items, only enabled ones when ignoreDisabled is true
     */
    public int getItemCount(boolean ignoreDisabled) {
        int itemCount = 0;

        for (int index = 0 ; index < getModel().getSize() ; index++) {

            if (!ignoreDisabled || isEnabled(index)) {
            itemCount++;
            }
        }

        return itemCount;
    }

    /**
     * Replace the item at selectedIndex with the specified element
     *
     * @param selectedIndex index of element being replaced
     * @param element  new element to insert into the list
     * @param selected selected state of the element
     */
    public void replaceElementAt(int selectedIndex, Object element, boolean selected) {
        // The new wrapper's setChecked runs before the wrapper is in the model, so its
        // notification reports index -1.
        JCheckBoxListInfo checkBox = new JCheckBoxListInfo(element, selected);

        //need to remove the item from the list and then add the element back at the same place
        ((DefaultListModel)getModel()).removeElementAt(selectedIndex);
        ((DefaultListModel)getModel()).add(selectedIndex,checkBox);


    }


    /**
     * callback for when the check box selected state changes.
     */
    public interface  CheckedStatusChangeListener {
        /**
         * called when the selection state for checkbox changes.
         *
         * @param checkedStatusChangedIndex the index of the checkbox whose status has changed.
         */
        public void checkedStatusChanged(int checkedStatusChangedIndex);
    }


    /*
     * Private sub-class to store the state info of the list check box
     */
    private class JCheckBoxListInfo {
        private Object data = null;
        private boolean isChecked = false;
        private boolean isEnabled = true;


        /**
         * This calls setChecked, so building a wrapper fires the status listeners with index -1,
         * even when isChecked is false.
         */
        public JCheckBoxListInfo(Object object, boolean isChecked) {

            this.data = object;
            setChecked(isChecked);
        }


        public JCheckBoxListInfo(Object object) {

            this.data = object;
        }



        public String getText() {
            return data.toString();
        }

        public Object getData() {
            return data;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean select) {
            this.isChecked = select;
            // The index is -1 when the wrapper is not in the model yet.
            notifyCheckedStatusChangedListeners(getElementIndex(this));
        }



        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            this.isEnabled = enabled;
        }


        /**
         * Equality follows the wrapped data. A null data value throws on the left side of the
         * comparison. hashCode is not overridden.
         */
        public boolean equals(Object listItem) {
        
            if (listItem instanceof JCheckBoxListInfo) {
                return this.data.equals(((JCheckBoxListInfo)listItem).data);
            } else {
                return false;
            }
        }
    }


    /**
     * Unwraps the selection so callers get their own objects, in the same order as the selection.
     */
    public Object[] getSelectedValues() {
        Object[] ourObjects = super.getSelectedValues();
        Object[] userObjects = new Object[ourObjects.length];

        int index;
        JCheckBoxListInfo info;
        for (index = 0;index < ourObjects.length;index++) {
            info = (JCheckBoxListInfo)ourObjects[index];
            userObjects[index] = info.getData();
        }

        return userObjects;
    }


    public Object getSelectedValue() {
        JCheckBoxListInfo info;

        info = (JCheckBoxListInfo)super.getSelectedValue();

        if (info == null) {
            return null;
        } else {
            return info.getData();
        }
    }

    public void removeElement(int index) {
        ((DefaultListModel)getModel()).removeElementAt(index);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        rendererCheckBox.isEnabled();
    }

    /**
     * JList's constructor calls setFont before the fields exist, so the label is created here on
     * demand.
     */
    public void setFont(Font font) {
        super.setFont(font);
        initLabel();
        textLabel.setFont(font);
    }


    private java.util.ArrayList<CheckedStatusChangeListener> checkStatusChangedListeners = new ArrayList<CheckedStatusChangeListener>();

    /**
     * Allows callback for when the checked status state changes.
     *
     * @param cscl the callback listener
     */
    public void addCheckedStatusChangedListener(CheckedStatusChangeListener cscl) {
        checkStatusChangedListeners.add(cscl);
    }

    /**
     * Removes a callback listener
     *
     * @param cscl the callback listener to be removed.
     */
    public void removeCheckedStatusChangedListener(CheckedStatusChangeListener cscl) {
        checkStatusChangedListeners.remove(cscl);
    }

    /**
     * This notifies all listeners when the checked status state changes.
     *
     * @param indexOfItem the index of the check box item whose status changed.
     */
    public void  notifyCheckedStatusChangedListeners(int indexOfItem) {
        for (CheckedStatusChangeListener cscl : checkStatusChangedListeners) {
            cscl.checkedStatusChanged(indexOfItem);
        }
    }

}
