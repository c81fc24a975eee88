/*
 * Processor that sets a node's integer value to the time format of the system locale, as reported
 * by LocaleSpecificInfo.
 */
package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

import java.util.Locale;

public class SetTimeFormat implements Processor {
    public void execute(CoreNode node) {
        CoreLanguageManager.getCoreLanguageManager();
        Locale systemLocale = CoreLanguageManager.getSystemLocale();
        LocaleSpecificInfo info = new LocaleSpecificInfo(systemLocale);
        node.asInteger().setValue(info.getTimeFormat());
    }
}
