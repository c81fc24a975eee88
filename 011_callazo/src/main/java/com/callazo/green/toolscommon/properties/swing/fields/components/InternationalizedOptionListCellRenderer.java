/*
 * Renders each InternationalizedOption in a JCheckBoxList2 by asking the option for its text in
 * one language, which is fixed when the renderer is built.
 */
package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.green.toolscommon.properties.foundation.fields.common.OptionsEditorField;

public class InternationalizedOptionListCellRenderer extends JCheckBoxList2.CheckBoxListCellRenderer<OptionsEditorField.InternationalizedOption>
{
    /**
     * Language passed to each option's getText; set once in the constructor, with no setter, so
     * changing the displayed language needs a new renderer.
     */
    private LanguageInfo languageInfo;
    //----------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------

    /**
     * @see com.callazo.green.common.ui.JCheckBoxList2.CheckBoxListCellRenderer#CheckBoxListCellRenderer()
     */
    public InternationalizedOptionListCellRenderer(LanguageInfo languageInfo)
    {
        // Shows the check box by default.
        this(languageInfo, true);
    }

    public InternationalizedOptionListCellRenderer(LanguageInfo languageInfo, boolean showCheckBox)
    {
        super(showCheckBox);
        this.languageInfo = languageInfo;
    }

    //----------------------------------------------------------------------------
    // JCheckBoxList2.CheckBoxListCellRenderer
    //----------------------------------------------------------------------------

    @Override
    protected String getText(OptionsEditorField.InternationalizedOption data)
    {
        // The option, not the renderer, chooses the localized string for this language.
        return data.getText(languageInfo);
    }
}
