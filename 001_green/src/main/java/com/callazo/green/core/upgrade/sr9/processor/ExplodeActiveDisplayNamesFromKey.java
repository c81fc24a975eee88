/*
 * Upgrade processor that reads a node's display-name key and writes one display-name attribute per
 * active language, holding that language's text for the key. If the node rejects a value, the
 * upgrade is aborted with an UpgradeFailedException naming the attribute, the value and the node's
 * path.
 */
package com.callazo.green.core.upgrade.sr9.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

/**
 * Explode the DisplayNameKey for SR9
 *
 */
public class ExplodeActiveDisplayNamesFromKey implements Processor
{
    public void execute(CoreNode node)
	{
        String key = node.getAttribute(CoreNode.DISPLAY_NAME_KEY);

        List activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        for (Iterator it = activeLangs.iterator(); it.hasNext(); )
		{
			LanguageManager.LangInfo info = (LanguageManager.LangInfo) it.next();
            NodeAttribute dispAttr = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, info.getLangLocale());
            // The same key is resolved once for each active locale. With no active languages the
            // loop does nothing and the node is left unchanged.
            String dispValue = LanguageManager.getLanguageManager().lookupKey(info.getLangLocale(), key);

            try
            {
                node.setAttribute(dispAttr, dispValue);
            }
            catch (CJDataValueException e)
            {
                throw new UpgradeFailedException("Error setting " + dispAttr + " of " + dispValue + " on " + node.getFullPath());
            }
		}
	}
}
