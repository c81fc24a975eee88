package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.toolscommon.utility.swing.PopupMenuAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A JComboBox that resizes itself based on the width required for the currently
 * selected item, and widens its popup to fit the longest item in the list.
 */
public class BetterSizedComboBox extends JComboBox
  {

  /**
   * The popup is fetched as accessible child 0 and cast to BasicComboPopup, which assumes a
   * Basic-derived look and feel.
   */
  public BetterSizedComboBox()
    {
    //Register on the popup so we can adjust its size before it is shown.
    BasicComboPopup pop = (BasicComboPopup) getUI().getAccessibleChild(this, 0);
    pop.addPopupMenuListener(
      new PopupMenuAdapter()
        {
          public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            updatePopupSize();
            }
        }
    );
    }

  public void setSelectedItem(Object anObject)
    {
    super.setSelectedItem(anObject);

    //Only size the current item if it is not null.
    resizeBasedOnSizeOfSelectedItem();
    }

  private void resizeBasedOnSizeOfSelectedItem()
    {
    //Get the item that is currently displayed.
    Object selected = getSelectedItem();
    //If there is not currently a selected item, we don't have to worry about doing any resizing here.
    if (selected == null)
      return;
    FontMetrics fm = getFontMetrics(getFont());
    String text = selected.toString();

    //Width of the selected text plus some room for the arrow button.
    int width = fm.stringWidth(text);
    // For example, text 70 pixels wide gives a combo 100 pixels wide; both the preferred and
    // maximum size are set to this value, so the box neither grows nor shrinks past it.
    width += 30;

    Dimension preferredSize = getPreferredSize();
    setPreferredSize(new Dimension(width, preferredSize.height));
    setMaximumSize(new Dimension(width, preferredSize.height));
    //Mark this combo box for layout and re-validate the parent so the new size takes effect.
    invalidate();
    if (getParent() != null)
      getParent().validate();
    }

  /**
   * Widens the popup to the widest item plus the scrollbar and 20 pixels of padding, but never
   * makes it narrower than its current width.
   */
  public void updatePopupSize()
    {
    FontMetrics fm = getFontMetrics(getFont());
      BasicComboPopup pop = (BasicComboPopup) getUI().getAccessibleChild(this, 0);

      if (pop == null) return;

      int width = 0;
      for (int i = 0; i < getItemCount(); i++)
        {
        Object item = getItemAt(i);
        // If an item is null, toString throws; only a null returned from toString is skipped.
        String text = item.toString();
        if (text == null)
          continue;
        int stringWidth = fm.stringWidth(text);
        if (width < stringWidth)
          width = stringWidth;
        }
      Component comp = pop.getComponent(0);
      if (comp instanceof JScrollPane)
        {
        JScrollPane scrollpane = (JScrollPane) comp;
        // The scrollbar width is only counted when it is visible at the moment the popup is about
        // to show.
        if (scrollpane.getVerticalScrollBar().isVisible())
          {
          width += scrollpane.getVerticalScrollBar().getWidth(); //add the width of the scrollbar if needed
          }
        }

      width += 20; //extra spacing

      Dimension preferredSize = pop.getPreferredSize(); //only the height is used
      width = Math.max(pop.getSize().width, width);
      pop.setPreferredSize(new Dimension(width, preferredSize.height));

      // The scroll pane is added again in CENTER under a new BorderLayout so that it fills the
      // widened popup.
      pop.setLayout(new BorderLayout());
      pop.add(comp, BorderLayout.CENTER);
      }

  }
