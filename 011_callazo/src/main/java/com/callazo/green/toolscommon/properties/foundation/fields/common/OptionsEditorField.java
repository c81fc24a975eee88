/*
 * Field offering a list of options, where each option carries its own value and its own selected
 * and enabled flags; InternationalizedOption adds a label chosen by language.
 */
package com.callazo.green.toolscommon.properties.foundation.fields.common;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

public interface OptionsEditorField<O extends OptionsEditorField.Option> extends EditorField
{
    public List<O> getOptions();

    public interface Option<V>
    {
        public V getValue();

        public boolean isSelected();
        public void setSelected(boolean toSelect);

        public boolean isEnabled();
        public void setEnabled(boolean enabled);
    }

    public interface InternationalizedOption<V> extends Option<V>
    {
        public String getText(LanguageInfo languageInfo);
    }


}
