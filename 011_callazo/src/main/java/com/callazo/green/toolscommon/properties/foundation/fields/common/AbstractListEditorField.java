package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is a common base class for list style editor fields allowing for adding, removing, reordering and editing of
 * objects in a list
 *
 * @param <V> list item type
 * @param <I> list item container type (e.g. ListItem<V>)
 */
public abstract class AbstractListEditorField<V, I extends ListEditorField.ListItem<V>> extends AbstractGenericEditorField implements ListEditorField<V, I> {
    /**
     * Working copy the user edits; all add, remove and reorder operations act on this list, and it
     * is what gets validated.
     */
    private ReorderableList<I> currentItems = new ReorderableList<I>();
    /**
     * Snapshot taken at initialize and never changed afterwards; hasMadeChanges compares against
     * it by position and value.
     */
    private List<I> originalItems = new ArrayList<I>();
    /**
     * Held as given, not copied, so later changes to the caller's set alter what this field
     * permits.
     */
    private EnumSet<Options> options;

    /**
     * Each option gates one group of operations; CanHaveDuplicates also turns off the duplicate
     * check in addInternal and validateDuplicates.
     */
    public enum Options { CanAdd, CanRemove, CanReorder, CanHaveDuplicates, CanEdit }

    public static class BasicListItem<V> implements ListItem<V> {
        private V value;
        private EditorFieldError error;

        public BasicListItem(V value) {
            this.value = value;   
        }

        public V getValue() { return value; }
        public EditorFieldError getError() { return error; }
        public void setError(EditorFieldError error) { this.error = error; }
    }

    public AbstractListEditorField(boolean isEnabled, EnumSet<Options> enabledOptions) {
        super(isEnabled);
        this.options = enabledOptions;
    }

    /**
     * Initialize the list
     *
     * @param items list items
     * @param propertiesEditor owning editor
     */
    public void initialize(List<V> items, PropertiesEditor propertiesEditor) {
        super.initialize(propertiesEditor);

        // Only the current list is cleared here. A second initialize therefore appends to
        // originalItems, and hasMadeChanges then sees a size difference.
        currentItems.clear();

        for(V value : items) {
            // Two separate items are built from each value so that errors or state set on a
            // current item never leak into the original snapshot.
            I originalItem = convertValueToListItem(value);
            originalItems.add(originalItem);

            I currentItem = convertValueToListItem(value);
            currentItems.add(currentItem);
        }

        // Revalidated so the editor is told when the initial items, e.g. duplicates, give an error.
        revalidate();
    }

    /**
     * Converts from a value to a list item
     *
     * @param value value
     * @return an item
     */
    public abstract I convertValueToListItem(V value);

    /**
     * {@inheritDoc}
     */
    public List<I> getItems() {
        return Collections.unmodifiableList(currentItems);
    }

    /**
     * Gets an item from its value
     *
     * @param value value associated with object
     * @return item else null if not found
     */
    public I getItem(final V value) {
        return ListUtil.find(currentItems, new ListUtil.Criteria<I>() {
            // A null value in the list throws here. get() compares the other way round and accepts
            // null list entries.
            public boolean matches(I object) { return object.getValue().equals(value); }
        });
    }

    /**
     * {@inheritDoc}
     */
    public I getItemAt(int index) {
        return currentItems.get(index);
    }

    /**
     * {@inheritDoc}
     */
    public List<V> getValues() {
        return convertToValues(currentItems);
    }

    private List<V> convertToValues(List<I> items) {
        List<V> values = new ArrayList<V>();
        for(I item : items) {
            values.add(item.getValue());
        }

        return values;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canAddItems() {
        return options.contains(Options.CanAdd);
    }

    /**
     * {@inheritDoc}
     */
    public boolean addItem(V item) {
        return addItems(ListUtil.createList(item));
    }

    /**
     * {@inheritDoc}
     */
    public boolean addItems(List<V> items) {
        // An empty or null request, or a field without CanAdd, returns false and does not notify
        // observers.
        if (items == null || !canAddItems() || items.isEmpty()) {
            return false;
        }

        boolean addedAnything = false;

        for(V value : items) {
            if (addInternal(value)) {
                addedAnything = true;
            }
        }

        if (addedAnything) {
            // Sorting happens once after the whole batch, not per item. A comparator that throws
            // leaves the unsorted order in place and the add still counts.
            Comparator<I> comparator = getPostAddSortingComparator();
            if (comparator != null) {
                try {
                    Collections.sort(currentItems, comparator);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            // Runs validation and notification only when at least one value was really added;
            // rejected duplicates and nulls are silent.
            changesMade();
        }

        return addedAnything;
    }

    /**
     * Gets a comparison class that if provided additionally sorts the added items if the list can't be inherently
     * determined at add time. This can be important if you need different button enable states at selection time
     * (e.g. up/down movement).
     *
     * @return comparator to sort items after add (optional)
     */
    protected Comparator<I> getPostAddSortingComparator() {
        return null;  
    }

    private boolean addInternal(V value) {
        if (value == null) {
            return false;
        }

        if (!options.contains(Options.CanHaveDuplicates)) {
            // The duplicate check is made against currentItems, which already holds the earlier
            // values of the same batch, so duplicates inside one addItems call are rejected too.
            I existingItem = get(value);
            if (existingItem != null) {
                return false;
            }
        }
        
        I listItem = convertValueToListItem(value);
        currentItems.add(listItem);

        return true;
    }

    /**
     * Gets item from value
     *
     * @param value value
     * @return item or null if not found
     */
    protected I get(final V value) {
        return ListUtil.find(currentItems, new ListUtil.Criteria<I>() {
            public boolean matches(I existingValue) {
                return value.equals(existingValue.getValue());
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    public boolean canRemoveItems() {
        return options.contains(Options.CanRemove);  
    }

    /**
     * {@inheritDoc}
     */
    public int removeItem(I item) {
        return removeItems(ListUtil.createList(item));
    }

    /**
     * {@inheritDoc}
     */
    public int removeItems(List<I> items) {
        // Returns -1 when nothing is done. Callers treat the result as a selection index.
        if (items == null || !canRemoveItems() || items.isEmpty()) {
            return -1;
        }

        // Indices must be captured before removal, because afterwards indexOf gives -1 for removed
        // items.
        List<Integer> indices = getIndices(items);

        for(I listItem : items) {
            currentItems.remove(listItem);
        }

        changesMade();

        // see what to select
        Collections.sort(indices);
        // Selects the slot of the lowest removed item. Example: removing rows 2 and 4 from 6 rows
        // gives 2, which now holds the old row 3. If that slot is past the end it is clamped to
        // the last row, and an emptied list gives -1. An item that was not in the list contributes
        // -1 here.
        int newSelectionIndex = indices.get(0);
        if (newSelectionIndex > currentItems.size() - 1) {
            return currentItems.size() - 1;
        }
        
        return newSelectionIndex;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canReorderItems() {
        return options.contains(Options.CanReorder);   
    }

    /**
     * {@inheritDoc}
     */
    public int moveBefore(I item) {
        // Delegates with a one-item list; the first returned index is the item's new position, or
        // -1 when the move was refused.
        List<Integer> items = moveBefore(ListUtil.createList(item));

        if (items != null && !items.isEmpty()) {
            return items.get(0);    
        }

        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public List<Integer> moveBefore(List<I> items) {
        if (items == null || !canReorderItems() || items.isEmpty()) {
            return null;
        }

        // ReorderableList shifts the given items; their new positions are read back afterwards so
        // the UI can keep them selected.
        currentItems.moveBefore(items);

        changesMade();

        // put new sel range into place
        return getIndices(items);
    }

    /**
     * {@inheritDoc}
     */
    public int moveAfter(I item) {
        List<Integer> items = moveAfter(ListUtil.createList(item));

        if (items != null && !items.isEmpty()) {
            return items.get(0);    
        }

        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public List<Integer> moveAfter(List<I> items) {
        if (items == null || !canReorderItems() || items.isEmpty()) {
            return null;
        }

        currentItems.moveAfter(items);

        changesMade();

        return getIndices(items);
    }

    /**
     * Positions follow the order of the given items, not list order; an item not present yields
     * -1.
     */
    private List<Integer> getIndices(List<I> items) {
        List<Integer> indices = new ArrayList<Integer>();

        for(I item : items) {
            int index = currentItems.indexOf(item);
            indices.add(index);
        }
        return indices;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canEditItems() {
        return options.contains(Options.CanEdit);
    }

    /**
     * Whether the given items can be edited.
     *
     * @param items items to edit
     * @return true if editing is allowed and the list is not null or empty
     */
    public boolean canEditItems(List<I> items) {
        // The argument order makes a null list return false before the options are consulted.
        return items != null && canEditItems() && !items.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EditorFieldError validate() {
        // Errors are cleared first so items no longer duplicated lose their marker before the
        // check runs again.
        clearErrors();
        
        EditorFieldError error = validateDuplicates();
        return error;
    }

    private void clearErrors() {
        for(I listItem : currentItems) {
            listItem.setError(null);
        }
    }

    private EditorFieldError validateDuplicates() {
        if (options.contains(Options.CanHaveDuplicates)) {
            return null;
        }

        HashMap<V, List<I>> duplicates = new HashMap<V, List<I>>();
        
        for(I listItem : currentItems) {
            ListUtil.putMapValueInList(duplicates, listItem.getValue(), listItem);
        }

        // If the map has as many keys as there are items, every value is distinct and no per-item
        // error is set.
        if (duplicates.size() == currentItems.size()) {
            return null;
        }

        for(V key : duplicates.keySet()) {
            List<I> duplicateItems = duplicates.get(key);
            if (duplicateItems.size() > 1) {
                // Each item in a group of equal values receives the per-item error, and the
                // field-level error returned below is Fatal.
                setError(duplicateItems, new BasicEditorFieldError("Duplicate values not allowed."));
            }
        }

        return new BasicEditorFieldError("Duplicate values not allowed", ErrorLevel.Fatal);
    }

    private void setError(List<I> items, EditorFieldError error) {
        for(I item : items) {
            // An error already on the item is kept; only items without one receive this error.
            if (item.getError() == null) {
                item.setError(error);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMadeChanges() {
        // Any count difference means a change. Otherwise values are compared by position, so a
        // reorder alone also counts as a change.
        if (originalItems.size() != currentItems.size()) {
            return true; 
        }

        for(int index = 0; index < originalItems.size(); index++) {
            ListItem originalItem = originalItems.get(index);
            ListItem currentItem = currentItems.get(index);

            if (originalItem.getValue() == null) {
                if (currentItem.getValue() != null) {
                    return true;
                }
            } else if (!originalItem.getValue().equals(currentItem.getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The order matters: validation runs first, telling the editor when the field gains or loses an
     * error, so observers notified afterwards see the new error state.
     */
    private void changesMade() {
        revalidate();
        editorFieldValueChangeObserverLord.notifyValueChanged();
        editorFieldUIObserverLord.notifyStateUpdated();
    }
}
