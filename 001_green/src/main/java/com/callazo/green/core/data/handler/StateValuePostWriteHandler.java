package com.callazo.green.core.data.handler;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;

/**
 * Keeps a state node's value and its display name in step: a value write copies into the display
 * name, and a system-locale display-name write copies back into the value.
 */
public class StateValuePostWriteHandler implements PostWriteHandler {
    public StateValuePostWriteHandler() {
    }

    /**
     * Only the "state" handler key is acted on, case-insensitively; every other key is ignored.
     */
    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String userId) {
        if (handlerKey.equalsIgnoreCase("state")) {
            changeStateText(node, na, oldValue);
        }
    }

    /**
     * Update the display name (state text) with the value of the attribute
     *
     * @param node The node
     * @param na The attribute being set
     * @param oldValue The old value
     */
    private void changeStateText(CoreNode node, NodeAttribute na, String oldValue) {
        try {
            // Identity comparison: only the shared CoreNode.VALUE attribute instance takes this
            // branch.
            if (na == CoreNode.VALUE) {
                node.setAttribute(CoreNode.DISPLAY_NAME, node.getValueString()); // value change, update state text
            }
            else {
                //get the operators preferred locale
                Operator user = node.getSession().getOperator();
                NodeAttribute langAttribute = na;
                //if the attribute does not specify a language then use the operators locale
                if (na.getLanguage() == null) {
                    // A language-neutral attribute is resolved to the operator's locale variant
                    // before the locale test below.
                    langAttribute = NodeAttribute.lookup(na, user.getUserLocale());
                }
                //if the attribute language is not the system locale then we cannot use the attribute as the state text
                if (langAttribute.getLanguage().equals(LanguageManager.getSystemLocale().toString())) {
                    String newValue = node.getAttribute(langAttribute);
                    String currentValue = node.getValueString();
                    // The equality check keeps an unchanged text from being written back to the
                    // value, so the two writes do not keep triggering each other.
                    if (!currentValue.equals(newValue))
                        node.setValueString(newValue);
                }
            }
        } catch (Throwable ignore) {}
    }
}
