package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Support for editor field with multi-select options.
 *
 * @param <O> specific abstract option type
 * @param <A> type of 1st loading argument
 * @param <B> type of 2nd loading argument
 */
public abstract class AbstractOptionsEditorField<O extends AbstractOptionsEditorField.AbstractOption,A,B> extends AbstractGenericEditorField implements OptionsEditorField<O> {
    /**
     * Set by initialize from buildOptionsList; methods that read it fail before initialize has
     * run.
     */
    private List<O> options;
    /**
     * Holds each option's selected flag at initialize, in the same order as options;
     * hasMadeChanges relies on that index alignment.
     */
    private List<Boolean> initialSettings;
    private boolean hasError = false;

    /**
     * Construct options field
     *
     * @param enabled enabled flag
     */
    public AbstractOptionsEditorField(boolean enabled) {
        super(enabled);
    }

    /**
     * Base class option for field
     */
    public abstract class AbstractOption implements Option {
        private Object value;
        private boolean isSelected;
        private boolean isEnabled = true;
        
        protected AbstractOption(Object value, boolean isSelected) {
            this.value = value;
            this.isSelected = isSelected;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isSelected() {
            return isSelected;
        }

        /**
         * {@inheritDoc}
         */
        public void setSelected(boolean isSelected) {
            if (this.isSelected == isSelected) {
                return; // no change, ignore request
            }

            this.isSelected = isSelected;
            // Revalidation comes before the value-change notification so observers see the updated
            // error state.
            AbstractOptionsEditorField.this.revalidate();
            editorFieldValueChangeObserverLord.notifyValueChanged();
        }

        /**
         * Selected flag setter without change being flagged.
         *
         * @param isSelected NB: Does NOT notify UI
         */
        protected void setSelectedWithoutNotification(boolean isSelected) {
            // Skips revalidation and observers. The caller must refresh the UI itself if the
            // change has to be shown.
            this.isSelected = isSelected;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isEnabled() {
            return isEnabled;
        }

        /**
         * {@inheritDoc}
         */
        public void setEnabled(boolean isEnabled) {
            if (this.isEnabled == isEnabled) {
                return; // no change, ignore request
            }

            this.isEnabled = isEnabled;

            // allow sub-classes to adjust item accordingly
            AbstractOptionsEditorField.this.enableStateChanged();
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        /**
         * Enabled flag setter without change being flagged.
         *
         * @param isEnabled NB: Does NOT notify UI
         */
        protected void setEnabledWithoutNotification(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        /**
         * {@inheritDoc}
         */
        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            // A null value throws here, even though getOption accepts null values.
            return value.toString();
        }
    }

    public void initialize(A additionalDataObjectA, B additionalDataObjectB, PropertiesEditor propertiesEditor) {
        // cache properties editor for later
        this.propertiesEditor = propertiesEditor;

        // build the list of options before the base initialization
        options = buildOptionsList(additionalDataObjectA, additionalDataObjectB);
        super.initialize(propertiesEditor);
        initialSettings = new ArrayList<Boolean>();
        for(O option : options) {
            boolean isSelected = option.isSelected();
            initialSettings.add(new Boolean(isSelected));
        }
        // hasError is derived from this class's no-argument validate, which returns null unless a
        // subclass overrides it.
        hasError = validate() != null;
    }

    /**
     * {@inheritDoc}  Note both additional data objects are passed as null by this override.
     */
    public void initialize(PropertiesEditor propertiesEditor) {
        // Subclasses whose buildOptionsList needs the data objects must be given them through the
        // three-argument initialize.
        initialize(null, null, propertiesEditor);
    }

    /**
     * Whether the field currently has no error.
     *
     * @return true if valid
     */
    public boolean isValid() {
        return getError() == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected EditorFieldError validate() {
        return null;
    }

    /**
     * Builds the options list in a derived class specific manner.
     *
     * @param additionalDataObjectA additional data object for list-building (optional)
     * @param additionalDataObjectB additional data object for list-building 2 (optional)
     * @return option list. These items will remain associated with the provider
     */
    protected abstract List<O> buildOptionsList(A additionalDataObjectA, B additionalDataObjectB); 

    /**
     * {@inheritDoc}
     */
    public List<O> getOptions() {
        return Collections.unmodifiableList(options);
    }

    /**
     * Gets the values of all options whose selected state matches the given flag.
     *
     * @param isSelected selected state to match
     * @return matching option values
     */
    public List getOptionValues(boolean isSelected) {
        // Raw list of values; passing false collects the unselected options instead.
        List selectedOptions = new ArrayList();

        for(O option : options) {
            if (option.isSelected() == isSelected) {
                selectedOptions.add(option.getValue());
            }
        }

        return selectedOptions;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMadeChanges() {
        for(int index = 0; index < options.size(); index++) {
            O option = options.get(index);
            Boolean initiallySelected = initialSettings.get(index);
            // Compares a Boolean with a boolean, so the Boolean is unboxed and the comparison is
            // by value.
            if (initiallySelected != option.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Whether all options are selected.
     *
     * @return true if there is at least one option and all are selected
     */
    public boolean areAllItemsSelected() {
        if (options.isEmpty()) {
            return false;
        }

        for(O option : options) {
            if (!option.isSelected()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Whether any option is selected.
     *
     * @return true if at least one option is selected
     */
    public boolean hasSelectedItem() {
        for(O o : options) {
            if (o.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the selected state of the options with the given values.
     *
     * @param optionValues option values
     * @param isSelected selected state
     * @return true if an option was found for every value
     */
    public boolean selectItems(List optionValues, boolean isSelected) {
        boolean foundAll = true;

        // Each hit calls setSelected, so observers are notified once per option that actually
        // changes. Values that are not found are skipped, and the rest are still applied.
        for (Object optionValue : optionValues) {
            O option = getOption(optionValue);
            if (option == null) {
                foundAll = false;
                continue;
            }

            option.setSelected(isSelected);
        }

        return foundAll;
    }

    /**
     * Sets the selected state of the option with the given value.
     *
     * @param optionValue option value
     * @param isSelected selected state
     * @return true if the option was found
     */
    public boolean selectItem(Object optionValue, boolean isSelected) {
        O option = getOption(optionValue);
        if (option != null) {
            option.setSelected(isSelected);
            return true;
        }

        return false;
    }

    /**
     * Selects all options.
     */
    public void selectAll() {
        selectAllInternal(true);
    }

    /**
     * Deselects all options.
     */
    public void deselectAll() {
        selectAllInternal(false);
    }

    private void selectAllInternal(boolean isSelected) {
        for(O option : options) {
            option.setSelected(isSelected);
        }
    }

    /**
     * Gets the option with the given value.
     *
     * @param optionValue option value
     * @return option or null if not found
     */
    public O getOption(Object optionValue) {
        for(O option : options) {
            // The first match wins when two options share a value; two null values are treated as
            // equal.
            if (areEquals(option.getValue(), optionValue)) {
                return option;
            }
        }

        return null;
    }

    private boolean areEquals(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            return (o2 == o1);
        }

        return o1.equals(o2);
    }

    /**
     * Notification when enabled state changes.  This allows sub-classes the ability to handle any related adjustments.
     */
    protected void enableStateChanged() {
        // to be overridden by derived classes if needed
    }
}
