package com.callazo.green.common;

import javax.swing.JComboBox;

/**
 * A combo box that keeps its items in ascending order: addItem puts each new item before the
 * first item that sorts after it. Items are compared by their string forms, ignoring case.
 */
public class SortedComboBox extends JComboBox
{
   public void addItem(Object item)
   {
      int i = 0;
      // Using <= 0 puts an item after the equal items already there, keeping their insertion
      // order; null sorts as "null".
      while (i < getItemCount() && String.valueOf(getItemAt(i)).compareToIgnoreCase(String.valueOf(item)) <= 0)
         i++;
      insertItemAt(item, i);
      // the first item added is selected, as with JComboBox.addItem
      if (getItemCount() == 1)
         setSelectedIndex(0);
   }
}
