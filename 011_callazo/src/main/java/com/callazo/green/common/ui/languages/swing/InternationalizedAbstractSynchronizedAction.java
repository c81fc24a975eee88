package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

/**
 * An InternationalizedAbstractAction for the check and radio menu items kept in step by a
 * SynchronizationGroup; the selection ID names what the item selects.
 */
public abstract class InternationalizedAbstractSynchronizedAction extends InternationalizedAbstractAction
{
    private final Object selectionID;

    public InternationalizedAbstractSynchronizedAction(LanguageInfo languageInfo, Object selectionID, String textKey, String imageKey,
                                                       String mnemonicKey, String tooltipKey, String acceleratorKey)
    {
        super(languageInfo, textKey, imageKey, mnemonicKey, tooltipKey, acceleratorKey);
        // The ID is stored as given and only handed back.
        this.selectionID = selectionID;
    }

    public Object getSelectionID()
    {
        return selectionID;
    }
}
