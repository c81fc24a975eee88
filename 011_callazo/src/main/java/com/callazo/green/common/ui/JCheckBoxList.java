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

/**
 * Each model entry is a JCheckBoxListInfo wrapping the caller's object; the public accessors
 * unwrap it, so callers see only their own data.
 */
public class JCheckBoxList extends JList {
    private DefaultListModel model = new DefaultListModel();

    /**
     * One panel and check box are reused to render every cell; the renderer reconfigures them for
     * each row, so no row keeps its own component.
     */
    private JPanel rendererPanel = new JPanel();
    private JCheckBox rendererCheckBox = new JCheckBox();

    public JCheckBoxList() {
        setupRenderer();

        addListeners();

        setModel(model);
    }

    private void setupRenderer() {
        Component strut = Box.createHorizontalStrut(5);
        rendererPanel.setLayout(new BoxLayout(rendererPanel, BoxLayout.X_AXIS));
        rendererPanel.setAlignmentX(0);
        rendererCheckBox.setAlignmentX(0);

        rendererPanel.add(strut);
        rendererPanel.add(rendererCheckBox);

        setCellRenderer();
    }

    private class CheckBoxListCellRenderer implements ListCellRenderer {
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {

            // Every model value must be a JCheckBoxListInfo, or this cast throws
            // ClassCastException.
            JCheckBoxListInfo info = (JCheckBoxListInfo) value;
            rendererCheckBox.setSelected(info.isChecked());
            rendererCheckBox.setText(info.getText());
            // A row looks disabled when either the item or the whole list is disabled.
            rendererCheckBox.setEnabled(info.isEnabled() && list.isEnabled());
            return rendererPanel;
        }
    }

    @SuppressWarnings({"RawUseOfParameterizedType"})
    public void setCellRenderer(ListCellRenderer renderer) {
        // The given renderer is ignored; this list always uses its own check box renderer.
        setCellRenderer();
    }

    private void setCellRenderer() {
        // Always installs a new check box renderer, so a renderer passed in from outside never
        // takes effect.
        super.setCellRenderer(new CheckBoxListCellRenderer());
    }

    public void setListData(List listData) {
        Vector newImprovedListData = new Vector();
        for(int index = 0; index < listData.size(); index++) {
            Object data = listData.get(index);
            // Each element's toString becomes the row text, so a null element throws
            // NullPointerException.
            JCheckBoxListInfo item = new JCheckBoxListInfo(data.toString(), data);
            newImprovedListData.add(item);
        }
        model.clear();
        for(int index = 0; index < newImprovedListData.size(); index++) {
            model.addElement(newImprovedListData.get(index));
        }
        setModel(model);
    }

    public void setListData(Vector listData) {
        setListData((List)listData);
    }

    /**
     * Adds an element
     * @param object The object as data
     * @param isChecked true if the JCheckBox starts out checked
     */
    public void addElement(Object object, boolean isChecked) {
        addElement(object, isChecked, true);
    }

    /**
     * Adds an element
     * @param object The object as data
     * @param isChecked true if the JCheckBox starts out checked
     * @param isEnabled true if the JCheckBox starts out enabled
     */
    public void addElement(Object object, boolean isChecked, boolean isEnabled) {
        JCheckBoxListInfo checkBox = new JCheckBoxListInfo(object, isChecked);
        checkBox.setEnabled(isEnabled);
        addElement(checkBox);
    }

    private void addElement(JCheckBoxListInfo checkBox) {
        ((DefaultListModel)getModel()).addElement(checkBox);
    }

    /**
     * Returns the wrapped data rather than the JCheckBoxListInfo, or null when the model holds no
     * item.
     */
    public Object getElementAt(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if(item == null) {
            return null;
        }
        return item.getData();
    }

    /**
     * Returns the checked state of the JCheckBox at the given index
     * @param index the index to query
     * @return true if the JCheckBox is checked
     */
    public boolean isChecked(int index) {
        JCheckBoxListInfo item =  (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if(item == null) {
            return false;
        }
        return item.isChecked();
    }

    /**
     * Checks or unchecks the JCheckBox at the given index.
     * @param index the index of the JCheckBox to be checked/unchecked
     * @param selected true iff the JCheckBox is to be checked
     */
    public void checkElement(int index, boolean selected) {
        // Out of range indices are ignored here, which lets checkAllItems loop over the model
        // without extra checks; the other index methods rely on the model's own range checking.
        if(index < 0 || index >= getModel().getSize()) {
            return;
        }

        JCheckBoxListInfo item = (JCheckBoxListInfo)super.getModel().getElementAt(index);
        if(item == null) {
            return;
        }
        // Does not notify listeners or repaint; only toggleElement fires events.
        item.setChecked(selected);
    }

    /**
     * Returns the enabled state of the JCheckBox at the given index.
     * @param index the index to query
     * @return true if the JCheckBox at the given index is enabled.
     */
    public boolean isEnabled(int index) {
        JCheckBoxListInfo item =  (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if(item == null) {
            return false;
        }
        return item.isEnabled();
    }

    /**
     * Sets the enabled state of the JCheckBox at the given index.
     * @param index the index to be changed
     * @param enabled the enabled state of the JCheckBox
     */
    public void enableElement(int index, boolean enabled) {
        JCheckBoxListInfo item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if(item == null) {
            return;
        }
        item.setEnabled(enabled);
    }



    public void toggleElement(int index) {
        JCheckBoxListInfo item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if(item == null) {
            return;
        }
        item.setChecked(!item.isChecked());
        // Listeners are told the new state after it has been applied.
        fireCheckBoxItemToggled(item.isChecked(), item.getData());
    }


    public void clear() {
        model.clear();
    }

    /**
     * -1 means no press has landed on a row yet.
     */
    private int indexOfMousePressed = -1;

    /**
     * Toggles an item only when the mouse is pressed and released over the same index, so that a drag
     * does not toggle a different item than the one that was pressed.
     */
    private void addListeners() {
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if(!isEnabled()){
                    return;
                }

                // locationToIndex returns -1 when the list is empty, which then never matches a
                // valid release index.
                indexOfMousePressed = locationToIndex(e.getPoint());
            }

            public void mouseReleased(MouseEvent e){
                if(!isEnabled()){
                    return;
                }

                // If no index is found at the release location, ignore the event.
                int selectedIndex = locationToIndex(e.getPoint());
                if(selectedIndex < 0) {
                    return;
                }

                // If the mouse was pressed on a different index, then we are in the middle of a drag, not click.
                // Ignore anything that happens there.
                if(selectedIndex != indexOfMousePressed) {
                    return;
                }

                if(selectedIndex < 0) {
                    return;
                }

                // Items disabled one by one cannot be toggled by the mouse even while the list
                // itself is enabled.
                if(JCheckBoxList.this.isEnabled(selectedIndex)) {
                    toggleElement(selectedIndex);
                    repaint();
                }
            }

        });
    }

    /**
     * Goes through checkElement, so no toggle events are fired for bulk changes.
     */
    public void checkAllItems(boolean check) {
        for(int index = 0; index < getModel().getSize(); index++) {
            checkElement(index, check);
        }
        repaint();
    }

    /**
     * Passing false collects the unchecked items instead; the returned entries are the caller's
     * data objects.
     */
    public java.util.List getCheckedItems(boolean checked) {
        java.util.List items = new Vector();
        for (int index = 0; index < getModel().getSize(); index++) {
            if (isChecked(index) == checked) {
                items.add(getElementAt(index));
            }
        }
        return items;
    }

    public int getCheckedItemCount(boolean checked) {
        int checkedItems = 0;
        for (int index = 0; index < getModel().getSize(); index++) {
            if (isChecked(index) == checked) {
                checkedItems++;
            }
        }
        return checkedItems;
    }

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

        /**
         * The text comes from object.toString, so object must not be null.
         */
        public JCheckBoxListInfo(Object object, boolean isChecked) {
            this.text = object.toString();
            setColors();
            this.data =  object;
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

        private void setColors() {
            // Each new item resets the whole list's colors from the current look and feel.
            JCheckBoxList.this.setBackground(UIManager.getColor("List.textBackground"));
            JCheckBoxList.this.setForeground(UIManager.getColor("List.textForeground"));
        }
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        rendererCheckBox.isEnabled();
    }

     private ListenerList listenerList = new ListenerList();
    public void addCheckBoxListListener(Listener listener) {
        listenerList.add(listener);
    }

    public void removeCheckBoxListListener(Listener listener) {
        listenerList.remove(listener);
    }


    protected void fireCheckBoxItemToggled(boolean checked, Object data) {
        // Listeners are read into an array before dispatch, so a listener that adds or removes
        // listeners does not disturb this loop.
        Object[] listeners = listenerList.getListeners();
        for (int i = 0; i < listeners.length; i++) {
            Listener l = (Listener) listeners[i];
            if(checked) {
                l.itemChecked(data);
            }else {
                l.itemUnchecked(data);
            }
        }
    }

    public interface Listener {
        void itemChecked(Object data);
        void itemUnchecked(Object data);
    }

}
