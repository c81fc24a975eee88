package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * An InternationalizedButton with the builder look: flat, and highlighted while the mouse is over
 * it. The colours and borders are public so other builder widgets can match them.
 */
public class InternationalizedBuilderButton extends InternationalizedButton
{
    public static final Color ON_MOUSE_OVER_BACKGROUND = new Color(181, 190, 214);
    public static final Color ON_BUTTON_PRESSED_BACKGROUND = new Color(130, 146, 185);
    public static final Border ON_MOUSEOVER_BORDER = BorderFactory.createLineBorder(new Color(8, 36, 107));
    /**
     * This uses the panel colour so the border blends in. Both line borders are one pixel wide, so
     * swapping them on hover does not move the content.
     */
    public static final Border DEFAULT_BORDER = BorderFactory.createLineBorder(UIManager.getColor("Panel.background"));

    private final Color defaultBackground;

    public InternationalizedBuilderButton(InternationalizedAbstractAction action, LanguageInfo languageInfo)
    {
        this(action, languageInfo, SHOW_IMAGE);
    }

    public InternationalizedBuilderButton(InternationalizedAbstractAction action, LanguageInfo languageInfo, int flags)
    {
        super(action, languageInfo, flags);
        setBorder(DEFAULT_BORDER);
        setFocusPainted(false);
        // This is read after the superclass has set up the button and before any highlight, so it
        // is the look-and-feel background that mouseExited restores.
        defaultBackground = getBackground();
        addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent event)
            {
                // Disabled buttons get no hover highlight.
                if (isEnabled())
                {
                    setBackground(ON_MOUSE_OVER_BACKGROUND);
                    setBorder(ON_MOUSEOVER_BORDER);
                }
            }

            public void mousePressed(MouseEvent event)
            {
                if (isEnabled())
                    setBackground(ON_BUTTON_PRESSED_BACKGROUND);
            }

            public void mouseReleased(MouseEvent event)
            {
                // The hover colour comes back only when the button is released over it. Otherwise
                // the pressed colour stays until mouseExited resets it.
                if (isEnabled() && contains(event.getPoint()))
                    setBackground(ON_MOUSE_OVER_BACKGROUND);
            }

            public void mouseExited(MouseEvent event)
            {
                // This runs whether or not the button is enabled, so a button disabled while
                // highlighted is still reset.
                setBackground(defaultBackground);
                setBorder(DEFAULT_BORDER);
            }
        });
    }
}
