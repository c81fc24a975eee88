/*
 * Shows a Swing list whose rows are check boxes, each wrapping a caller's object together with
 * checked and enabled flags. Rows live as JCheckBoxListInfo wrappers in a private
 * DefaultListModel, and the public accessors take a row index and unwrap the wrapper to return the
 * caller's object. The list renders itself by restyling one shared panel and check box for each
 * row. A mouse click on an enabled row of an enabled list flips its flag through toggleElement,
 * which is the only path that notifies Listener instances; checkElement and checkAllItems change
 * flags without notifying anyone.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.ListenerList;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class JCheckBoxList extends JList implements ListCellRenderer {

    private DefaultListModel model = new DefaultListModel();

    /**
     * One panel and one check box are shared by every row, and the renderer overwrites their state
     * on each call, so no per-row setting may be left on them.
     */
    private JPanel rendererPanel = new JPanel();
    private JCheckBox rendererCheckBox = new JCheckBox();

    public JCheckBoxList() {
        super();

        // The renderer and mouse listener are installed before setModel swaps JList's default
        // model for the private one that clear and setListData write to.
        setupRenderer();
        addListeners();
        setModel(model);
    }

    private void setupRenderer() {
        Component strut = Box.createHorizontalStrut(5);

        rendererPanel.setLayout(new BoxLayout(rendererPanel, BoxLayout.X_AXIS));
        rendererPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        rendererCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);

        rendererPanel.add(strut);
        rendererPanel.add(rendererCheckBox);

        setCellRenderer();
    }

    /**
     * The given renderer is ignored, so the list always paints through its own
     * getListCellRendererComponent.
     */
    public void setCellRenderer(ListCellRenderer cr) {
        setCellRenderer();
    }

    private void setCellRenderer() {
        super.setCellRenderer(this);
    }

    /**
     * Expects every value to be a JCheckBoxListInfo; isSelected and cellHasFocus are not used, so
     * selecting a row does not change how it looks.
     */
    public Component getListCellRendererComponent(JList list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
        JCheckBoxList.JCheckBoxListInfo info = (JCheckBoxList.JCheckBoxListInfo)value;

        rendererCheckBox.setSelected(info.isChecked());
        rendererCheckBox.setText(info.getText());
        // A row looks enabled only when both its own flag and the list are enabled.
        rendererCheckBox.setEnabled(info.isEnabled() && list.isEnabled());

        return rendererPanel;
    }

    /**
     * Each entry becomes an unchecked, enabled row labelled by its toString(), so a null entry
     * throws NullPointerException before the model is touched.
     */
    public void setListData(List listData) {
        Vector newImprovedListData = new Vector();

        for (int index = 0 ; index < listData.size() ; index++) {
            Object data = listData.get(index);
            JCheckBoxListInfo item = new JCheckBoxListInfo(data.toString(), data);
            newImprovedListData.add(item);
        }

        // The rows go into the model set in the constructor, so clear() afterwards clears the
        // rows shown.
        model.clear();
        for (int index = 0 ; index < newImprovedListData.size() ; index++) {
            model.addElement(newImprovedListData.get(index));
        }
        setModel(model);
    }

    public void setListData(Vector listData) {
        // The cast picks the List overload; without it this call would resolve to itself and
        // recurse.
        setListData((List)listData);
    }

    public void addElement(Object object, boolean isChecked) {
        addElement(object, isChecked, true);
    }

    public void addElement(Object object, boolean isChecked, boolean isEnabled) {
        JCheckBoxListInfo checkBox = new JCheckBoxListInfo(object, isChecked);
        checkBox.setEnabled(isEnabled);

        addElement(checkBox);
    }

    /**
     * Casts getModel(), so a model set from outside that is not a DefaultListModel throws
     * ClassCastException here.
     */
    private void addElement(JCheckBoxListInfo checkBox) {
        ((DefaultListModel)getModel()).addElement(checkBox);
    }

    /**
     * Returns the caller's object rather than the wrapper; an index outside the model throws from
     * DefaultListModel.
     */
    public Object getElementAt(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return null;

        return item.getData();
    }

    public boolean isChecked(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return false;

        return item.isChecked();
    }

    public void checkElement(int index, boolean selected) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return;

        item.setChecked(selected);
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


    /**
     * Unlike checkElement, this flips the flag and then reports the new state to listeners, and it
     * does not repaint.
     */
    public void toggleElement(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);

        if (item == null) return;

        item.setChecked(!item.isChecked());

        fireCheckBoxItemToggled(item.isChecked(), item.getData());
    }

    public void clear() {
        model.clear();
    }

    private void addListeners() {
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // Clicks on a disabled list, or on a disabled row below, change nothing.
                if (!isEnabled()) return;

                int selectedIndex = locationToIndex(me.getPoint());

                if (selectedIndex < 0) return;

                if (isEnabled(selectedIndex)) {
                    toggleElement(selectedIndex);
                    repaint();
                }
            }
        });
    }

    public void checkAllItems(boolean check) {
        for (int index = 0 ; index < getModel().getSize() ; index++) {
            checkElement(index, check);
        }

        repaint();
    }

    /**
     * Collects the caller objects whose flag equals checked, in list order; with rows A checked, B
     * unchecked and C checked, true gives [A, C] and false gives [B].
     */
    public List getCheckedItems(boolean checked) {
        List items = new Vector();

        for (int index = 0 ; index < getModel().getSize() ; index++) {
            if (isChecked(index) == checked) {
                items.add(getElementAt(index));
            }
        }

        return items;
    }

    /**
     * Uses the same test as getCheckedItems, so the example rows give 2 for true and 1 for false.
     */
    public int getCheckedItemCount(boolean checked) {
        int checkedItems = 0;

        for (int index = 0 ; index < getModel().getSize() ; index++) {
            if (isChecked(index) == checked) {
                checkedItems++;
            }
        }

        return checkedItems;
    }

    private ListenerList listenerList = new ListenerList();

    public void addCheckBoxListListener(Listener l) {
        listenerList.add(l);
    }

    public void removeCheckBoxListListener(Listener l) {
        listenerList.remove(l);
    }

    /**
     * Each registered listener gets itemChecked when checked is true and itemUnchecked otherwise,
     * always with the caller's object rather than the wrapper.
     */
    protected void fireCheckBoxItemToggled(boolean checked, Object data) {
        Object[] listeners = listenerList.getListeners();
        for (int i=0; i < listeners.length; ++i)
        {
            Listener l = (Listener)listeners[i];

            if (checked) {
                l.itemChecked(data);
            } else {
                l.itemUnchecked(data);
            }
        }

    }
    

    /*
     * Private sub-class to store the state info of the list check box
     */
    private class JCheckBoxListInfo {
        private String text = "";
        private Object data = null;
        private boolean isChecked = false;
        private boolean isEnabled = true;

        public JCheckBoxListInfo() {
            setColors();
        }

        public JCheckBoxListInfo(String text) {
            this.text = text;
            setColors();
        }

        public JCheckBoxListInfo(String text, Object object) {
            this.text = text;
            setColors();
            this.data = object;
        }

        public JCheckBoxListInfo(Object object, boolean isChecked) {
            this.text = object.toString();
            setColors();
            this.data = object;
            setChecked(isChecked);
        }

        public String getText() {
            return text;
        }

        public Object getData() {
            return data;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean select) {
            this.isChecked = select;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            this.isEnabled = enabled;
        }

        /**
         * As an inner class these calls reach the enclosing list, so creating any row resets the
         * list's background and foreground from the current look and feel's UIManager colors.
         */
        private void setColors() {
            setBackground(UIManager.getColor("List.textBackground"));
            setForeground(UIManager.getColor("List.textForeground"));
        }
    }

    /**
     * Listener interface for clients
     */
    public interface Listener {
        public void itemChecked(Object item);
        public void itemUnchecked(Object item);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        rendererCheckBox.isEnabled();
    }
}
