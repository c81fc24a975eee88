/*
 * Combines the Swing out-serialisation prompts with ScriptEditor.SaveInteraction, so
 * ScriptEditor.save can show save dialogs owned by the given window.
 */
package com.callazo.green.toolscommon.script.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.script.foundation.ScriptEditor;
import com.callazo.green.toolscommon.serialization.swing.SwingSerializeOutInteraction;

import java.awt.Window;

class ScriptSaveInteraction extends SwingSerializeOutInteraction implements ScriptEditor.SaveInteraction
{
    public ScriptSaveInteraction(Window parent, LanguageInfo applicationLanguageInfo)
    {
        super(parent, applicationLanguageInfo);
    }
}
