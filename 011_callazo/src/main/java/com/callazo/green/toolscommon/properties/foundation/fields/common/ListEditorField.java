/*
 * Contract for a field holding an ordered list of items, each wrapping a value and carrying its
 * own error. The can methods say whether adding, removing, reordering or editing is allowed, and
 * getValues gives the bare values behind getItems.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.List;

public interface ListEditorField<V, I extends ListEditorField.ListItem<V>> extends EditorField
{
    public boolean canAddItems();
    public boolean addItem(V value);
    public boolean addItems(List<V> values);

    public boolean canRemoveItems();
    public int removeItem(I item);
    public int removeItems(List<I> items);

    public boolean canReorderItems();
    public int moveBefore(I item);
    public List<Integer> moveBefore(List<I> items);

    public int moveAfter(I item);
    public List<Integer> moveAfter(List<I> items);

    public boolean canEditItems();

    public List<I> getItems();
    public I getItemAt(int index);
    public List<V> getValues();

    /**
     * setError lets an error be attached to a single entry rather than to the whole field.
     */
    public interface ListItem<V>
    {
        public V getValue();
        public EditorFieldError getError();
        public void setError(EditorFieldError editorFieldError);
    }
}
