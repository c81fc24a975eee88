/*
 * Appends text to a text component and follows the end of the text only when the view was already
 * at the bottom, so a reader scrolled further up is not moved. The append goes through
 * TextComponentInteraction, with an implementation for JTextComponent provided.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public class TextComponentUtility {
    public static void appendTextAndScrollIfAtBottom(JTextComponent textComponent, JScrollPane scroll, String text) {
        appendTextAndScrollIfAtBottom(scroll, text, new JTextComponentInteraction(textComponent));
    }

    public static void appendTextAndScrollIfAtBottom(final JScrollPane scroll, String text, TextComponentInteraction interaction) {
        Rectangle viewBounds = scroll.getViewport().getViewRect();
        Dimension viewSize = scroll.getViewport().getViewSize();
        int maxViewBoundsY = viewBounds.y + viewBounds.height;
        // Measured before appending, since the view grows afterwards. Example: view height 1000,
        // visible top 785 and visible height 200 leave 15 pixels below, which is under 20, so it
        // scrolls.
        final boolean shouldScroll = viewSize.height - maxViewBoundsY < 20;

        interaction.appendText(text);

        if (shouldScroll) {
            // Deferred so the scroll happens after the viewport has taken in the size of the new
            // text.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    scrollToBottom(scroll);
                }
            });
        }
    }

    public static class JTextComponentInteraction implements TextComponentInteraction {
        private JTextComponent textComponent;

        public JTextComponentInteraction(JTextComponent textComponent) {
            this.textComponent = textComponent;
        }

        public void appendText(String text) {
            try {
                Document document = textComponent.getDocument();
                document.insertString(document.getLength(), text, null);
            } catch (BadLocationException e) {
                // On a bad offset the text is dropped and only the stack trace is printed.
                e.printStackTrace();
            }
        }
    }

    public static interface TextComponentInteraction {
        public void appendText(String text);
    }

    public static void scrollToBottom(JScrollPane scroll) {
        int height = scroll.getVerticalScrollBar().getHeight();
        int maximum = scroll.getVerticalScrollBar().getMaximum();
        // The scroll bar clamps the value to its range; maximum 500 and bar height 120 give 380.
        int newValue = maximum - height;
        scroll.getVerticalScrollBar().setValue(newValue);
    }

    public static void disableAutoScrollingCaret(JTextComponent textComponent) {
        DefaultCaret caret = new DefaultCaret();
        // With this policy the caret no longer moves or scrolls the view when the document
        // changes, leaving scrolling to the code above.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        textComponent.setCaret(caret);
    }
}
