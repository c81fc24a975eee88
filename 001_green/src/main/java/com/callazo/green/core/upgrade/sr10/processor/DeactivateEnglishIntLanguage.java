/*
 * Acts only on a node whose reference name is en_int in any letter case. It activates English and
 * then deactivates en_INT. When the node's sort is zero, it also sets the system locale to English
 * and sets time and date format nodes in the config tree. Other nodes are left unchanged. Any
 * failure is logged and rethrown as an UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class DeactivateEnglishIntLanguage implements Processor {
    private static final CJTrace trace = new CJTrace(DeactivateEnglishIntLanguage.class);

    public void execute(CoreNode node) {
        if (node.getReferenceName().equalsIgnoreCase("en_int")) {
            CoreLanguageManager lm = CoreLanguageManager.getCoreLanguageManager();
            try {
                LanguageManager.LangInfo langInfo = lm.findLangInfo("en");
                lm.activateLanguage(langInfo);
                // Only a node with sort 0 triggers the system-wide locale and format changes;
                // other matching nodes just switch the active languages.
                if (node.getSort() == 0) {
                    try {
                        lm.setSystemLocale("en");
                    } catch (CJException e) {
                        String msg = "Failed to set system locale to 'en'";
                        trace.error(msg, e);
                        throw new UpgradeFailedException(msg, e);
                    }
                    // The path is absolute. The time format is set to 2, and a date_format node is
                    // created beside it under the same parent with its definition and a value of
                    // "2".
                    CoreNode timeFormat = node.evalToNode("/trees/config/system/time_format");
                    timeFormat.asInteger().setValue(2);
                    CoreNode dateFormat = timeFormat.getParent().createChild((short) 403, "date_format");
                    dateFormat.setAttribute(CoreNode.DEFINITION, "#commonui/date_formats");
                    dateFormat.setValueString("2");
                }
                // Deactivation comes last, after English has been activated and the optional
                // locale and format changes are done.
                lm.deactivateLanguage("en_INT");
            } catch (Exception e) {
                String msg = "Failed to deactivate English International language";
                trace.error(msg, e);
                throw new UpgradeFailedException(msg, e);
            }
        }
    }
}
