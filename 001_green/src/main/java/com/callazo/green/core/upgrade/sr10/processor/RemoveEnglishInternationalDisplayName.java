package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import org.jdom.Element;

/**
 * Moves display names from "en_INT" to "en" and removes the "en_INT" display name.
 * <p/>
 * If the system language is "en_INT", the display name is copied for all nodes.  If the system
 * language is neither "en" nor "en_INT", it is only copied for nodes that do not yet have an
 * "en" display name.  Language nodes are only updated in the config tree.
 */
public class RemoveEnglishInternationalDisplayName implements Processor {
    private static final LanguageManager.LangInfo englishLang = LanguageManager.ENGLISH_LANG_INFO;
    /**
     * These are resolved once per instance, so the system language is the one in effect when the
     * processor is built.
     */
    private LanguageManager.LangInfo systemLang = LanguageManager.getSystemLangInfo();
    private LanguageManager.LangInfo englishIntLang = LanguageManager.getLanguageManager().findLangInfo("en_INT");
    private NodeAttribute displayName_en_int = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en_INT", true);
    private NodeAttribute displayName_en = NodeAttribute.lookup(CoreNode.DISPLAY_NAME, "en");

    public RemoveEnglishInternationalDisplayName(Element sourceElement) {
    }

    /**
     * The en_INT display name is always cleared for nodes that are not XML-only. Copying to en
     * depends on the system language: it is skipped for en, always done for en_INT, and otherwise
     * done only when en is unset.
     */
    public void execute(CoreNode node) {
        if (node.getIsXMLOnlyNode()) {
            return;
        }
        try {
            if (!systemLang.equals(englishLang)) {
                if (systemLang.equals(englishIntLang)) {
                    copyDisplayNamefromUKLocaleToEnglish(node);
                } else if (!hasEnglishDisplayName(node)) {
                    copyDisplayNamefromUKLocaleToEnglish(node);
                }
            }
            node.clearAttribute(displayName_en_int);
            
        } catch (CJDataValueException e) {
            throw new UpgradeFailedException("Failed to copy value of display-name from English Int to English for node " + node.getPath(), e);
        }
    }

    private boolean hasEnglishDisplayName(CoreNode node) {
        // This reads the stored data directly, so any fallback value from getDisplayName is not
        // taken as an existing en name.
        String oldValue = node.getDbNodeData().getString(displayName_en, null);
        return oldValue != null;
    }

    private void copyDisplayNamefromUKLocaleToEnglish(CoreNode node) throws CJDataValueException {
        String value_en_int = node.getDisplayName(englishIntLang.getLangLocale());
        // Nodes of type 5 are copied only when the tree type is 1, as the class comment says
        // language nodes are updated only in the config tree.
        if (node.getNodeType() == 5) {
            if (node.getTreeType() == TreeType.GEO) {
                node.setAttribute(displayName_en, value_en_int);
            }
        } else {
            node.setAttribute(displayName_en, value_en_int);
        }
    }

}
