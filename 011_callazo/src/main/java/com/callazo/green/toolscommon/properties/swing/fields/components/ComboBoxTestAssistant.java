/*
 * Drives a JComboBox from a test by focusing it, opening its popup and clicking, with a real mouse
 * through Robot, the item whose toString matches a given name. Each step runs in its own
 * invokeAndWait on the event dispatch thread, so it starts only after events queued by the
 * previous step are handled. Exceptions inside those steps are printed, not rethrown, so a missing
 * item does not fail the caller.
 */
package com.callazo.green.toolscommon.properties.swing.fields.components;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

public class ComboBoxTestAssistant
  {
  /**
   * The combo box must be on screen for convertPointToScreen and Robot to hit it, hence the
   * temporary 400x400 frame; the finally block hides and disposes of it even if the click throws.
   */
  public static void simulateClickWithTestFrame(JComboBox comboBox, String displayNameOfItemToClick) throws Exception
    {
    JFrame frame = new JFrame();
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(comboBox, BorderLayout.NORTH);
    frame.getContentPane().add(panel);
    frame.setSize(400, 400);
    frame.setVisible(true);

    try
      {
      simulateClick(comboBox, displayNameOfItemToClick);
      }
    finally
      {
      frame.setVisible(false);
      frame.dispose();
      }
    }

  public static void simulateClick(final JComboBox comboBox, final String displayNameOfItemToClick) throws Exception
    {
    SwingUtilities.invokeAndWait(new Runnable()
    {
    public void run()
      {
      try
        {
        comboBox.requestFocus();
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
    public void run()
      {
      try
        {
        comboBox.showPopup();
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      }
    });
    SwingUtilities.invokeAndWait(new Runnable()
    {
    public void run()
      {
      try
        {
        selectItemInComboBox(comboBox, displayNameOfItemToClick);
        }
      catch (Exception e)
        {
        e.printStackTrace();
        }
      }
    });
    // Empty task that returns only after the dispatch thread has worked through the events queued
    // before it.
    SwingUtilities.invokeAndWait(new Runnable()
    {
    public void run()
      {
      }
    });

    }

  private static void selectItemInComboBox(JComboBox comboBox, String displayNameOfItemToClick) throws Exception
    {
    JList list = getComboBoxList(comboBox);
    if (list == null)
      throw new RuntimeException("Failed to locate combo box list.");

    int itemIndex = getItemIndex(comboBox, displayNameOfItemToClick);
    if (itemIndex == -1)
      throw new RuntimeException("Failed to locate item '" + displayNameOfItemToClick + "'");
    // The click target is the cell's centre: for bounds x=0, y=40, width=200, height=20 the point
    // is (100, 50) in list coordinates before conversion to screen coordinates.
    Rectangle bounds = list.getCellBounds(itemIndex, itemIndex);
    int halfHeight = bounds.height / 2;
    int halfWidth = bounds.width / 2;

    int clickLocationY = bounds.y + halfHeight;
    int clickLocationX = bounds.x + halfWidth;
    Point point = new Point(clickLocationX, clickLocationY);
    SwingUtilities.convertPointToScreen(point, list);
    //Move the mouse to the center of the item's cell.
    System.out.println("Thread: " + Thread.currentThread().getId());
    Robot robot = new Robot();
    robot.mouseMove(point.x, point.y);
    Thread.sleep(2000);
    //Perform click.
    robot.mousePress(InputEvent.BUTTON1_MASK);
    Thread.sleep(400);
    robot.mouseRelease(InputEvent.BUTTON1_MASK);
    }

  /**
   * Returns the first index whose toString equals the name, so duplicate names resolve to the
   * lowest index, or -1 if none match; a null item would throw here.
   */
  private static int getItemIndex(JComboBox comboBox, String itemDisplayName)
    {
    for (int ii = 0; ii < comboBox.getItemCount(); ++ii)
      {
      Object item = comboBox.getItemAt(ii);
      if (itemDisplayName.equals(item.toString()))
        {
        return ii;
        }
      }
    return -1;
    }

  private static JList getComboBoxList(JComboBox comboBox)
    {
    // With the basic combo box UI, the first accessible child is the popup; anything that is not a
    // ComboPopup yields null.
    Accessible accessible = comboBox.getUI().getAccessibleChild(comboBox, 0);
    if (accessible == null || !(accessible instanceof ComboPopup))
      return null;
    JList list = ((ComboPopup)accessible).getList();
    return list;
    }

  }
