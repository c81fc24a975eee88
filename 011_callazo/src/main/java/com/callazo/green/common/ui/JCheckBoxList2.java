package com.callazo.green.common.ui;

import java.awt.Color;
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
import javax.swing.UIManager;

/**
 * A jList with checkboxes on each item. <br>
 * Usage: <br>
 * JCheckBoxList2 list = new JCheckBoxList2();  <br>
 * list.addElement(myObject, true); //myObject is the user data object.  <br>
 * list.addElement(myObject2, false);  <br>
 * list.addElement(myObject3, true);  <br><br>
 * You may then retrieve the UserDataObject of each item by calling getElementAt(int index)
 */

public class JCheckBoxList2<StoredObject> extends JList {

    /**
     * The list's own model; addElement, removeElement and replaceElementAt cast getModel() to
     * DefaultListModel, so a different model set later breaks them.
     */
    private DefaultListModel model = new DefaultListModel();
    /**
     * Row under the last mouse press; a toggle happens only when the release lands on this same
     * row, so a drag across rows changes nothing.
     */
    private int indexOfMousePressed = -1;
    private CheckBoxListCellRenderer renderer;

    public JCheckBoxList2() {
        this(true);
    }

    public JCheckBoxList2(boolean showCheckBox) {
        super();
        // Must run before addListeners and any setFont call, because the mouse handler and
        // setEnabled read the renderer field this call sets.
        setCellRenderer(new CheckBoxListCellRenderer(showCheckBox));
        addListeners();
        // Set after the renderer so the first paint already uses the checkbox renderer.
        setModel(model);
    }

    /**
     * Renders each item as an optional checkbox followed by a text label. <br>
     * Override getSelectedTextColor(JList list, Object userData), getNotSelectedTextColor(JList list, Object userData)
     * and getText(Object data) to customize how the items are shown.
     */
    public static class CheckBoxListCellRenderer<StoredObject> implements ListCellRenderer {
        private JPanel rendererPanel = new JPanel();
        private JCheckBox rendererCheckBox = new JCheckBox();
        private JLabel textLabel = new JLabel();

        public CheckBoxListCellRenderer(boolean showCheckBox) {
            super();
            setupRenderer(showCheckBox);
        }

        private void setupRenderer(boolean showCheckBox) {
            rendererPanel.setLayout(new BoxLayout(rendererPanel, BoxLayout.X_AXIS));
            rendererPanel.setAlignmentX(0.0f);
            rendererCheckBox.setAlignmentX(0.0f);
            textLabel.setAlignmentX(0.0f);

            // This fixed gap is LEFT_BUFFER wide; the click test in mouseReleased adds the same
            // value, so the two must stay equal.
            rendererPanel.add(Box.createHorizontalStrut(LEFT_BUFFER));
            // Without the checkbox the row shows only text, but clicks near the left edge still
            // toggle the item.
            if (showCheckBox) rendererPanel.add(rendererCheckBox);
            rendererPanel.add(textLabel);

            rendererCheckBox.setOpaque(false);
            textLabel.setOpaque(false);
        }

        /**
         * One panel is reused for every row, so every colour and state is set on each call;
         * skipping a branch would leave the previous row's values.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Every model element must be a JCheckBoxListInfo; anything else added straight to the
            // model fails this cast.
            JCheckBoxListInfo<StoredObject> info = (JCheckBoxListInfo<StoredObject>) value;
            rendererCheckBox.setSelected(info.isChecked());
            textLabel.setText(getText(info.getData()));
            // An item looks enabled only when both the item and the whole list are enabled.
            textLabel.setEnabled(info.isEnabled() && list.isEnabled());
            rendererCheckBox.setEnabled(info.isEnabled() && list.isEnabled());

            if (isSelected) {
                rendererCheckBox.setBackground(list.getSelectionBackground());
                rendererCheckBox.setForeground(list.getSelectionForeground());
                textLabel.setBackground(list.getSelectionBackground());
                textLabel.setForeground(getSelectedTextColor(list, info.data));
                rendererPanel.setBackground(list.getSelectionBackground());
                rendererPanel.setForeground(list.getSelectionForeground());
            } else {
                rendererCheckBox.setBackground(list.getBackground());
                rendererCheckBox.setForeground(list.getForeground());
                textLabel.setBackground(list.getBackground());
                textLabel.setForeground(getNotSelectedTextColor(list, info.data));
                rendererPanel.setBackground(list.getBackground());
                rendererPanel.setForeground(list.getForeground());
            }

            rendererCheckBox.invalidate();
            textLabel.invalidate();
            rendererPanel.invalidate();
            rendererPanel.revalidate();
            return rendererPanel;
        }

        protected Color getSelectedTextColor(JList list, StoredObject userData) {
            return list.getSelectionForeground();
        }

        protected Color getNotSelectedTextColor(JList list, StoredObject userData) {
            return list.getForeground();
        }

        /**
         * override this to provide the text for the item.
         * default returns data toString()
         */
        protected String getText(StoredObject data) {
            // Fails on null data, so null items cannot be shown with the default text.
            return data.toString();
        }

        protected void setFont(Font font) {
            textLabel.setFont(font);
        }
    }

    /**
     * Only CheckBoxListCellRenderer instances are accepted; any other renderer is ignored.
     */
    public void setCellRenderer(ListCellRenderer renderer) {
        // The exception is built but never thrown, and the renderer is not installed, so this
        // overload does nothing.
        new RuntimeException("You must set the renderer as a CheckBoxListCellRenderer!");
    }

    public void setCellRenderer(CheckBoxListCellRenderer renderer) {
        this.renderer = renderer;
        // Copies the list's current font to the label; the renderer must be non-null here.
        renderer.setFont(getFont());
        super.setCellRenderer(renderer);
    }

    /**
     * Goes through addElements, which refills the list's own model.
     */
    public void setListData(List<StoredObject> listData) {
        addElements(listData);
    }

    /**
     * Replaces the whole list content with the given items, all unchecked and enabled, despite the
     * name.
     */
    public void addElements(List<StoredObject> listData) {
        Vector newImprovedListData = new Vector();
        for (StoredObject data : listData) {
            JCheckBoxListInfo item = new JCheckBoxListInfo<StoredObject>(data, this);
            newImprovedListData.add(item);
        }

        model.clear();
        for (Object item : newImprovedListData) {
            model.addElement(item);
        }
    }

    /**
     * Add an item , with specified checked state to the list. It is enabled by default
     */
    public void addElement(StoredObject object, boolean isChecked) {
        addElement(object, isChecked, true);
    }

    /**
     * Add an item , with specified checked state and enabled state to the list.
     */
    public void addElement(StoredObject object, boolean isChecked, boolean isEnabled) {
        JCheckBoxListInfo<StoredObject> checkBox = new JCheckBoxListInfo<StoredObject>(object, isChecked, this);
        checkBox.setEnabled(isEnabled);
        addElement(checkBox);
    }

    /**
     * Only works while the model is still a DefaultListModel.
     */
    private void addElement(JCheckBoxListInfo checkBox) {
        ((DefaultListModel) getModel()).addElement(checkBox);
    }

    public StoredObject getElementAt(int index) {
        // An index outside the list throws rather than giving null.
        JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if (item == null) return null;
        return item.getData();
    }

    /**
     * Return the index of this item in the list , or -1 if not found
     */
    private int getElementIndex(JCheckBoxListInfo listElement) {
        int listSize = super.getModel().getSize();
        for (int index = 0; index < listSize; index++) {
            // Runs through the whole model on every check change, so bulk checks on n items cost n
            // squared.
            if (listElement == super.getModel().getElementAt(index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Get the checked state of the nth element
     */
    public boolean isChecked(int index) {
        JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if (item == null) return false;
        return item.isChecked();
    }

    /**
     * Set the checked state of an enabled item; disabled items are left unchanged
     */
    public void checkElement(int index, boolean selected) {
        checkElementInternal(index, selected, true);
    }

    /**
     * Set the state of any items
     *
     * @param checkEnabledItemsOnly a value of true will cause only enabled items to mark as checked/selected, otherwise, mark any item
     */
    private void checkElementInternal(int index, boolean selected, boolean checkEnabledItemsOnly) {
        JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if (item == null) return;
        if (!checkEnabledItemsOnly || item.isEnabled()) item.setChecked(selected);
    }

    /**
     * Set the state of enabled items
     *
     * @param itemsToCheck list of objects to check/uncheck
     */
    public void checkElements(List<StoredObject> itemsToCheck, boolean selected) {
        // Items are matched by equals on their data; every matching item is checked, not only the
        // first.
        for (int index = 0; index < super.getModel().getSize(); index++) {
            JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
            if (itemsToCheck.contains(item.getData())) {
                if (!item.isEnabled())
                    continue;
                item.setChecked(selected);
            }
        }
    }

    public void enableElements(List<StoredObject> itemsToEnable, boolean enabled) {
        for (int index = 0; index < super.getModel().getSize(); index++) {
            JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
            if (itemsToEnable.contains(item.getData())) {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * Determine if the item is enabled.
     *
     * @return true if item is enabled, false if disabled
     */
    public boolean isEnabled(int index) {
        JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if (item == null) return false;
        return item.isEnabled();
    }

    /**
     * Enable or disable a position in list.
     */
    public void enableElement(int index, boolean enabled) {
        JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if (item == null) return;
        item.setEnabled(enabled);
    }

    /**
     * Enable or disable a specified list item
     */
    public void enableElement(StoredObject element, boolean enabled) {
        // A new wrapper is used only as a search key; its equals compares the data.
        int elementsIndex = ((DefaultListModel) super.getModel()).indexOf(new JCheckBoxListInfo(element, this));
        if (elementsIndex > -1) {
            enableElement(elementsIndex, enabled);
        }
    }

    /**
     * Toggles even a disabled item; the mouse handler checks enabled state before calling this.
     */
    public void toggleElement(int index) {
        JCheckBoxListInfo<StoredObject> item = (JCheckBoxListInfo) super.getModel().getElementAt(index);
        if (item == null) return;
        // Goes through setChecked, so listeners hear of the change.
        item.setChecked(item.isChecked() ? false : true);
    }

    public void clear() {
        model.clear();
    }

    private void addListeners() {
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Ignored while the list is disabled, so no row can be toggled then.
                if (!isEnabled()) return;
                indexOfMousePressed = locationToIndex(e.getPoint());
            }

            public void mouseReleased(MouseEvent me) {
                if (!isEnabled()) return;
                final int selectedIndex = locationToIndex(me.getPoint());
                if (selectedIndex < 0) return;   //not a valid selection
                if (selectedIndex != indexOfMousePressed) return; //pressed and released on different items
                // Only clicks within LEFT_BUFFER plus the checkbox width from the left edge
                // toggle; clicks on the text select the row without checking it.
                if (me.getPoint().x < 0 || me.getPoint().x > renderer.rendererCheckBox.getSize().width + LEFT_BUFFER) {
                    //clicked on something that was not a checkbox.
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
     * Select/unselect all items in list.
     *
     * @param check                 true/false whether the status of the checkbox should be checked/unchecked
     * @param checkEnabledItemsOnly if true only enabled items will be checked/unchecked
     */
    public void checkAllItems(boolean check, boolean checkEnabledItemsOnly) {
        // Each item fires its own listener call, so listeners run once per touched item.
        for (int index = 0; index < getModel().getSize(); index++) {
            checkElementInternal(index, check, checkEnabledItemsOnly);
        }
        repaint();
    }


    /**
     * Select or unselect all items, enabled or not
     */
    public void checkAllItems(boolean check) {
        checkAllItems(check, false);
    }

    /**
     * Gives items whose checked state equals checked; with enabled true, disabled items are left
     * out; enabled false does not limit to disabled ones.
     */
    public List<StoredObject> getCheckedItems(boolean checked, boolean enabled) {
        List<StoredObject> items = new Vector<StoredObject>();
        for (int index = 0; index < getModel().getSize(); index++) {
            if (isChecked(index) != checked) continue;
            if (enabled && !isEnabled(index)) continue;

            items.add(getElementAt(index));
        }
        return items;
    }

    /**
     * returns the list of all items whose checked state matches the given one
     *
     * @return list of items
     */
    public List<StoredObject> getCheckedItems(boolean checked) {
        return getCheckedItems(checked, false);
    }

    /**
     * Counts by the same rules as getCheckedItems(checked, enabled).
     */
    public int getCheckedItemCount(boolean checked, boolean enabled) {
        int checkedItems = 0;
        for (int index = 0; index < getModel().getSize(); index++) {
            if (isChecked(index) != checked) continue;
            if (enabled && !isEnabled(index)) continue;

            checkedItems++;
        }
        return checkedItems;
    }

    /**
     * returns the count of all items whose checked state matches the given one
     *
     * @return The count of checked/unchecked items
     */
    public int getCheckedItemCount(boolean checked) {
        return getCheckedItemCount(checked, false);
    }

    /**
     * With enabled true counts only enabled items; with false counts all items.
     */
    public int getItemCount(boolean enabled) {
        int itemCount = 0;
        for (int index = 0; index < getModel().getSize(); index++) {
            if (enabled && !isEnabled(index)) continue;
            itemCount++;
        }
        return itemCount;
    }

    /* ----------------------------- JCheckBoxListInfo  -------------------------- */

    private static class JCheckBoxListInfo<StoredObject> {
        private StoredObject data = null;
        private boolean isChecked = false;
        private boolean isEnabled = true;
        private JCheckBoxList2 ownerList;

        public JCheckBoxListInfo(StoredObject object, boolean isChecked, JCheckBoxList2 ownerList) {
            super();
            data = object;
            this.isChecked = isChecked;
            this.ownerList = ownerList;

        }

        public JCheckBoxListInfo(StoredObject object, JCheckBoxList2 ownerList) {
            super();
            data = object;
            this.ownerList = ownerList;
        }

        public String getText() {
            return data.toString();
        }

        public StoredObject getData() {
            return data;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean select) {
            isChecked = select;
            // Listeners get -1 when this wrapper is not in the owner's current model.
            ownerList.notifyCheckedStatusChangedListeners(ownerList.getElementIndex(this));
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean enabled) {
            // Does not notify listeners or repaint; callers must repaint to show the change.
            isEnabled = enabled;
        }

        public boolean equals(Object listItem) {
            // Exact class match; data must not be null or this throws.
            if (listItem.getClass() == JCheckBoxListInfo.class) {
                return this.data.equals(((JCheckBoxListInfo) listItem).data);
            }
            return false;
        }
    }

    /* -----------  selection accessors return the user data objects instead of the wrappers -------------------*/

    public Object[] getSelectedValues() {
        // Unwraps each selected wrapper so callers see their own objects, not the wrappers.
        Object[] ourObjects = super.getSelectedValues();
        Object[] userObjects = new Object[ourObjects.length];
        for (int index = 0; index < ourObjects.length; index++) {
            JCheckBoxListInfo info = (JCheckBoxListInfo) ourObjects[index];
            userObjects[index] = info.getData();
        }
        return userObjects;
    }

    public StoredObject getSelectedValue() {
        JCheckBoxListInfo<StoredObject> info = (JCheckBoxListInfo<StoredObject>) super.getSelectedValue();
        if (info == null) return null;
        return info.getData();
    }

    public void removeElement(int index) {
        ((DefaultListModel) getModel()).removeElementAt(index);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        Color backgroundColor;
        if (enabled) {
            // Background comes from the look and feel, so it follows a look and feel change only
            // when called again.
            backgroundColor = UIManager.getColor("List.background");
        } else {
            backgroundColor = UIManager.getColor("TextField.inactiveBackground");
        }
        setBackground(backgroundColor);
        // The result is unused; the renderer reads the list's enabled state on each paint instead.
        renderer.rendererCheckBox.isEnabled();
    }

    /**
     * Set the font of each of the items in the list. Set this font on a the renderer as well
     *
     * @param font the desired Font for this component
     */
    public void setFont(Font font) {
        super.setFont(font);
        // setFont can run inside the JList constructor before renderer is set, hence the null
        // check.
        if (renderer != null)
            renderer.setFont(font);
    }


    /**
     * Initialised after the constructor body runs; a setChecked call during construction would
     * find it null.
     */
    private ArrayList<CheckedStatusChangeListener> checkStatusChangedListeners = new ArrayList<CheckedStatusChangeListener>();

    public void addCheckedStatusChangedListener(CheckedStatusChangeListener listener) {
        checkStatusChangedListeners.add(listener);
    }

    public void removeCheckedStatusChangedListener(CheckedStatusChangeListener listener) {
        checkStatusChangedListeners.remove(listener);
    }

    /**
     * Called with -1 when the item is no longer in the list.
     */
    public void notifyCheckedStatusChangedListeners(int indexOfItem) {
        for (CheckedStatusChangeListener checkedStatusChangeListener : this.checkStatusChangedListeners) {
            checkedStatusChangeListener.checkedStatusChanged(indexOfItem);
        }
    }

    /**
     * a single listener type that notifies on check status change
     */
    public interface CheckedStatusChangeListener {
        void checkedStatusChanged(int itemIndex);
    }


    /**
     * Width in pixels of the left gap in each row and of the extra click area before the checkbox.
     */
    private static final int LEFT_BUFFER = 5;

    /**
     * The new item is enabled by default, so a disabled item becomes enabled when replaced.
     */
    public void replaceElementAt(int selectedIndex, StoredObject element, boolean selected) {

        JCheckBoxListInfo<StoredObject> checkBox = new JCheckBoxListInfo<StoredObject>(element, selected, this);
        ((DefaultListModel) getModel()).removeElementAt(selectedIndex);
        ((DefaultListModel) getModel()).add(selectedIndex, checkBox);
    }
}
