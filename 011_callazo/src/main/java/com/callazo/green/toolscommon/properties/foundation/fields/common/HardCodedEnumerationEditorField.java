/*
 * Enumeration field whose choices come from a fixed list of values given to the constructor.
 * buildChoiceList wraps each value, in list order, in a BaseChoiceHolder. Text that must become a
 * choice is wrapped in an InvalidChoiceHolder whose internal value is null, so free text never
 * maps to a value. Validation always passes, and canEnterAnyValue is false.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class HardCodedEnumerationEditorField<InternalValue> extends AbstractEnumerationEditorField<InternalValue, HardCodedEnumerationEditorField.ChoiceHolder<InternalValue>>
{
    public interface ChoiceHolder<IV> extends EnumerationEditorField.EnumerationChoice<IV>
    {

    }

    /**
     * Inner rather than static, so each holder is tied to the field instance that created it.
     */
    public class BaseChoiceHolder implements ChoiceHolder<InternalValue>
    {
        public InternalValue value;

        public BaseChoiceHolder(InternalValue value)
        {
            this.value = value;
        }

        public InternalValue getValue()
        {
            return value;
        }

        public String toString()
        {
            // A null value prints as null rather than the string "null".
            if ( value == null )
                return null;

            return value.toString();
        }
    }

    public class InvalidChoiceHolder implements ChoiceHolder<InternalValue>
    {
        public String value;

        public InvalidChoiceHolder(String value)
        {
            this.value = value;
        }

        public InternalValue getValue()
        {
            return null;
        }

        public String toString()
        {
            return value;
        }
    }

    private List<InternalValue> values;


    public HardCodedEnumerationEditorField(boolean enabled, InternalValue... values)
    {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this(enabled, Arrays.asList(values));
    }

    public HardCodedEnumerationEditorField(boolean enabled, List<InternalValue> values)
    {
        super(enabled);
        // The list is kept by reference and read afresh on every buildChoiceList call, so later
        // changes to it show up in later choice lists.
        this.values = values;
    }

    public ChoiceHolder<InternalValue> createChoiceFromTextualValue(String value)
    {
        return new InvalidChoiceHolder(value);
    }

    public ChoiceHolder<InternalValue> createChoiceFromInternalValue(InternalValue value)
    {
        return new BaseChoiceHolder(value);
    }

    protected List<ChoiceHolder<InternalValue>> buildChoiceList()
    {
        List<ChoiceHolder<InternalValue>> choices = new ArrayList<ChoiceHolder<InternalValue>>();

        InternalValue value;
        for (Iterator<InternalValue> iterator = values.iterator(); iterator.hasNext();)
        {
            value = iterator.next();

            choices.add(new BaseChoiceHolder(value));
        }

        return choices;
    }

    protected EditorFieldError validate()
    {
        return null;
    }

    public boolean canEnterAnyValue()
    {
        return false;
    }
}
