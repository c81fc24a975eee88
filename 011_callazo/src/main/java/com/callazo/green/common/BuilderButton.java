package com.callazo.green.common;

import com.callazo.green.common.ui.languages.swing.MetalButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Icon-only toolbar button that highlights its background and border while the mouse is over it,
 * the push-button sibling of BuilderToggleButton.
 */
public class BuilderButton
        extends MetalButton {

   private static final Color ON_MOUSE_OVER_BACKGROUND = new Color(181, 190, 214);
   private static final Color ON_BUTTON_PRESSED_BACKGROUND = new Color(130, 146, 185);
   private static final Border ON_MOUSEOVER_BORDER = BorderFactory.createLineBorder(new Color(8, 36, 107));
   /**
    * A line border in the panel colour is invisible, but it gives the button the same size as the
    * mouse-over border, so hovering does not shift the layout.
    */
   private static final Border DEFAULT_BORDER = BorderFactory.createLineBorder(UIManager.getColor("Panel.background"));
   private final Color defaultBackground;

   public BuilderButton(Action action) {
      super(action);
      // The text is cleared so only the action's icon shows.
      setText(null);
      setBorder(DEFAULT_BORDER);
      // Read after the border is set, so mouseExited can restore the look the button started with.
      defaultBackground = getBackground();
      addMouseListener(new HighlightMouseListener());
      // The same 25 by 25 size as minimum, maximum and preferred keeps layouts from stretching or
      // squeezing the button.
      Dimension size = new Dimension(25, 25);
      setMinimumSize(size);
      setMaximumSize(size);
      setPreferredSize(size);
      setFocusPainted(false);
   }

   private class HighlightMouseListener
           extends MouseAdapter {
      public void mouseEntered(MouseEvent event) {
         if (isEnabled()) {
            setBackground(ON_MOUSE_OVER_BACKGROUND);
            setBorder(ON_MOUSEOVER_BORDER);
         }
      }

      public void mousePressed(MouseEvent event) {
         if (isEnabled()) {
            setBackground(ON_BUTTON_PRESSED_BACKGROUND);
         }
      }

      public void mouseReleased(MouseEvent event) {
         // The hover colour comes back only if the pointer is still over the button; otherwise
         // mouseExited has already restored the default.
         if (isEnabled() && contains(event.getPoint())) {
            setBackground(ON_MOUSE_OVER_BACKGROUND);
         }
      }

      /**
       * Resets even when the button is disabled, so a button disabled under the pointer does not
       * stay highlighted.
       */
      public void mouseExited(MouseEvent event) {
         setBackground(defaultBackground);
         setBorder(DEFAULT_BORDER);
      }
   }
}
