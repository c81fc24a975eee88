/*
 * A toggle button with mouse-over and press highlighting. The constructors size it and then call
 * init, which installs a HighlightMouseListener. The listener swaps the background and border as
 * the pointer enters, presses, releases and leaves. setBorder and setSelected keep the resting
 * border tied to the selection state.
 */
package com.callazo.green.common;

import com.callazo.green.common.ui.languages.swing.MetalToggleButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class BuilderToggleButton
        extends MetalToggleButton {


   private Dimension preferredSize = new Dimension(25, 25);
   private static Color ON_MOUSE_OVER_BACKGROUND = new Color(181, 190, 214);
   private static Color ON_BUTTON_PRESSED_BACKGROUND = new Color(130, 146, 185);
   private static Border ON_MOUSEOVER_BORDER = BorderFactory.createLineBorder(new Color(8, 36, 107));
   private static Color DEFAULT_BACKGROUND = null;
   private static Border DEFAULT_BORDER = BorderFactory.createLineBorder(UIManager.getColor("Panel.background"));
   /**
    * Per-instance border used while selected; it stays equal to DEFAULT_BORDER unless
    * showSelectedBorder is passed as true.
    */
   private Border SELECTED_BORDER = DEFAULT_BORDER;


   public BuilderToggleButton() {
      super();
      init(true);
   }

   public BuilderToggleButton(Action action, boolean iconOnly) {
      this(action, iconOnly, false);
   }

   /**
    * When iconOnly is true, the text is cleared before init, so init applies the fixed 25x25 size
    * instead of a text-based size.
    */
   public BuilderToggleButton(Action action, boolean iconOnly, boolean showSelectedBorder) {
      super(action);
      if (iconOnly) {
         setText(null);
      }
      if (showSelectedBorder) {
         SELECTED_BORDER = BorderFactory.createLoweredBevelBorder();
      }
      init(iconOnly);
   }

   private void init(boolean iconOnly) {
      setBorder(DEFAULT_BORDER);
      // The background held here is what mouseExited restores. Because the field is static, the
      // button created last sets it for every instance.
      DEFAULT_BACKGROUND = getBackground();
      addMouseListener(new HighlightMouseListener());
      Dimension size;
      if (iconOnly) {
         size = preferredSize;
      } else {
         // The size measured from the text and icon, plus 2 pixels each way, for example 60x20
         // becomes 62x22. Min, max and preferred size all get it, so layouts can't stretch the
         // button.
         size = getPreferredSize();
         size.setSize(size.width + 2, size.height + 2);
      }
      setMinimumSize(size);
      setMaximumSize(size);
      setPreferredSize(size);
      setFocusPainted(false);
   }


   public void setSelected(boolean select) {
      super.setSelected(select);
      // The argument is ignored by the override below; this call just re-picks the border for the
      // new selection state.
      setBorder(null);
   }

   public void setBorder(Border border) {
      // Whatever border is passed in is replaced by SELECTED_BORDER or DEFAULT_BORDER, depending
      // on isSelected.
      super.setBorder(isSelected() ? SELECTED_BORDER : DEFAULT_BORDER);
   }

   private class HighlightMouseListener
           extends MouseAdapter {
      public void mouseEntered(MouseEvent event) {
         // the action's enabled state takes precedence when an action is set
         if (getAction() != null ? getAction().isEnabled() : isEnabled()) {
            setBackground(ON_MOUSE_OVER_BACKGROUND);
            setBorder(ON_MOUSEOVER_BORDER);
         }
      }

      public void mousePressed(MouseEvent event) {
         if (getAction() != null ? getAction().isEnabled() : isEnabled()) {
            setBackground(ON_BUTTON_PRESSED_BACKGROUND);
         }
      }

      public void mouseReleased(MouseEvent event) {
         if (getAction() != null ? getAction().isEnabled() : isEnabled()) {
            Rectangle2D buttonRect = BuilderToggleButton.this.getBounds();
            if (buttonRect.contains(event.getPoint())) {
               setBackground(ON_MOUSE_OVER_BACKGROUND);
            }
         }
      }

      public void mouseExited(MouseEvent event) {
         setBackground(DEFAULT_BACKGROUND);
         if (isSelected()) {
            setBorder(SELECTED_BORDER);
         } else {
            setBorder(DEFAULT_BORDER);
         }
      }
   }
}
