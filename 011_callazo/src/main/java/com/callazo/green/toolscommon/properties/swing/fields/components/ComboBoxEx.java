package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.toolscommon.utility.swing.VisibilityHierarchyAdapter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A combo-box-like control made of a read-only text field and a drop down button that shows
 * a custom menu component in a window below the control.
 */
public class ComboBoxEx
  {

  /*
  *  Swing components to make this ComboBoxEx work
  * */
  private JPanel mainPanel;
  private JTextField textField;
  private DropDownButton dropDownButton;
  private JWindow dropDownWindow;
  private Window parent; //the window ancestor of mainPanel
  private boolean isEnabled = true;
  private boolean isDropDownWindowVisible = false;
  private DropDownInteraction dropDownInteraction;

  private ComponentListener parentWindowComponentListener = null;
  private WindowListener parentWindowListener = null;

  private JComponent dropDownMenuComponent;

  public JComponent getComponent()
    {
    return mainPanel;
    }

  /**
   * The interaction must be non-null, because showing, hiding and setFont all call it.
   */
  public ComboBoxEx(DropDownInteraction dropDownInteraction)
    {
    this.dropDownInteraction = dropDownInteraction;
    setupUI();
    }

  /**
   * Set the actual menu component.
   */
  public void setMenuComponent(JComponent component)
    {
    dropDownMenuComponent = component;
    }

  /**
   * Setup the initial set of UI components that make up what 'appears'
   * to be a combo box ex.
   */
  private void setupUI()
    {
    textField = new JTextField();
    textField.setEditable(false);
    textField.setFocusable(true);
    textField.setRequestFocusEnabled(true);
    dropDownButton = new DropDownButton();

    mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

    // One listener is shared by the text field, the button and the panel, so a left press on any
    // of them toggles the drop down.
    MouseAdapter dropDownMouseListener = new MouseAdapter()
      {
      public void mousePressed(MouseEvent e)
        {
      //If the user clicked with the left mouse button we will toggle the dropdown.
        if (e.getButton() == MouseEvent.BUTTON1)
          toggleDropDown();
        }
      };
    textField.addMouseListener(dropDownMouseListener);
    dropDownButton.addMouseListener(dropDownMouseListener);
    mainPanel.addMouseListener(dropDownMouseListener);

    // Any change in the text field's visibility closes the drop down, so it never stays on screen
    // detached from the control.
    textField.addHierarchyListener(new VisibilityHierarchyAdapter()
      {
      public void componentShown()
        {
      //If this panel is shown, hide the dropdown.
        setDropDownVisible(false);
        }

      public void componentHidden()
        {
      //If this panel is hidden, hide the dropdown.
        setDropDownVisible(false);
        }
      });

    textField.addKeyListener(new KeyAdapter()
      {
      public void keyReleased(KeyEvent e)
        {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          toggleDropDown();
        }
      });

    dropDownButton.addKeyListener(new KeyAdapter()
      {
      public void keyReleased(KeyEvent e)
        {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
          toggleDropDown();
        else if (e.getKeyCode() == KeyEvent.VK_DOWN)
          setDropDownVisible(true);
        else if (e.getKeyCode() == KeyEvent.VK_UP)
          setDropDownVisible(false);
        }
      });


    mainPanel.add(textField);
    // The button is made square using the text field's preferred height, for example 20x20 when
    // the field is 20 pixels tall.
    int preferredSize = textField.getPreferredSize().height;
    textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize));
    
    dropDownButton.setMaximumSize(new Dimension(preferredSize, preferredSize));
    mainPanel.add(dropDownButton);

    //Setup a border for this panel. This border is what gives the illusion that the text field and the drop down button
        //   are part of the same combobox.
      //This border is a compound border - a line border placed on top of an empty border. The empty border is added
        //   so we can provide a space between the text of the text field and the edges of mainPanel.
      mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                                                             BorderFactory.createEmptyBorder(3, 4, 3, 2)));


    //Get rid of the border around the text box.
      textField.setBorder(null);
    }

  private void toggleDropDown()
    {
    //If the drop down is visible, we want to hide it.
      if (isDropDownWindowVisible)
        setDropDownVisible(false);
      //If the drop down is hidden, only show it when this control is enabled.
        else if (isEnabled)
        setDropDownVisible(true);
    }


  /**
   * The flag is set before any callback runs, so reentrant calls with the same value return
   * straight away; this stops the parent listeners from recursing.
   */
  public void setDropDownVisible(boolean visible)
    {
  //If the window is currently in the state we are trying to set it to, we don't have to do anything.
    if (isDropDownWindowVisible == visible)
      return;
     isDropDownWindowVisible = visible;

    //If we are making the drop down visible, the window may not exist yet.
    if (visible)
      {
      //Build the drop down window and the listeners for the parent window.
        if (dropDownWindow == null)
          instantiateDropDownWindow();

      //Hide the drop down when the parent window moves or closes.
        parent.addComponentListener(parentWindowComponentListener);
        // Listeners are only attached while the drop down is showing, and every show is paired
        // with a removal on hide.
        parent.addWindowListener(parentWindowListener);

      //Make sure there is nothing that must happen before we show the drop down.
      dropDownInteraction.dropDownAboutToBeDisplayed();

      //Place the drop down directly below this control.
        Rectangle bounds = mainPanel.getBounds();
        Point location = new Point(0, 0);
        SwingUtilities.convertPointToScreen(location, mainPanel);
        // The size is recalculated on every show, so the window follows changes in the menu's
        // preferred size.
        dropDownWindow.setSize(dropDownMenuComponent.getPreferredSize());
        dropDownWindow.setLocation(location.x, location.y + bounds.height);
      }
    else
      {
      //Make sure there is nothing that must happen before we hide the drop down.
        dropDownInteraction.dropDownAboutToBeHidden();

      //While the drop down is hidden, no listeners need to be listening for parent events. They are added again
        //  the next time we show the drop down.
        parent.removeComponentListener(parentWindowComponentListener);
        parent.removeWindowListener(parentWindowListener);
      }

    dropDownWindow.setVisible(visible);
    }

  private void instantiateDropDownWindow()
    {
    //Create the listeners that hide the drop down when the parent window moves or closes.
      parentWindowComponentListener = new ComponentAdapter()
      {
      public void componentMoved(ComponentEvent e)
        {
        setDropDownVisible(false);
        }
      };
      parentWindowListener = new WindowAdapter()
      {
      public void windowClosing(WindowEvent e)
        {
        setDropDownVisible(false);
        }
      };

    //Find the window that contains mainPanel at the time the drop down is first shown.
      parent = SwingUtilities.getWindowAncestor(mainPanel);
      if (parent == null)
        System.out.println("No parent found. This control won't function properly.");


    //The drop down window is owned by the parent window and holds the menu component.
      dropDownWindow = new JWindow(parent);

    //The size of the drop down window is taken from the menu component's preferred size.
      dropDownWindow.setMinimumSize(new Dimension(20, 20));
      dropDownWindow.setSize(dropDownMenuComponent.getPreferredSize());
      dropDownWindow.add(dropDownMenuComponent);

    //Ensure that this window's focusability is setup properly before it is displayed.
      dropDownWindow.setEnabled(isEnabled);
      // Carries over an enabled state that was set before the window existed.
      dropDownWindow.setFocusable(isEnabled);
    }


  public boolean isEnabled()
    {
    return isEnabled;
    }

  /**
   * Enables or disables the text field, the drop down button, the main panel and, if it exists,
   * the drop down window.
   */
  public void setEnabled(boolean enabled)
    {
    // Returns early when the state is unchanged, to avoid redundant updates.
    if (enabled == isEnabled)
      return;

    isEnabled = enabled;

    textField.setEnabled(enabled);
    textField.setFocusable(enabled);
    dropDownButton.setEnabled(enabled);
    dropDownButton.setFocusable(enabled);

    mainPanel.setEnabled(enabled);
    mainPanel.setFocusable(enabled);

    if (dropDownWindow != null)
      {
      dropDownWindow.setEnabled(enabled);
      dropDownWindow.setFocusable(enabled);
      }
    }

  public void setDropDownButtonTooltip(String tooltip)
    {
    dropDownButton.setToolTipText(tooltip);
    }

  public void setTextFieldTooltip(String tooltip)
    {
    textField.setToolTipText(tooltip);
    }

  public Border getBorder()
    {
    return mainPanel.getBorder();
    }

  public void setBorder(Border border)
    {
    mainPanel.setBorder(border);
    }

  public Color getForeground()
    {
    return textField.getForeground();
    }

  /**
   * Sets the foreground of the text field that displays
   * the current text of this control.
   */
  public void setForeground(Color color)
    {
    textField.setForeground(color);
    }

  public void requestFocus()
    {
    textField.requestFocus();
    }

  public void setToolTipText(String tooltip)
    {
    textField.setToolTipText(tooltip);
    }

  public String getText()
    {
    return textField.getText();
    }

  public void setText(String text)
    {
      //Save the current location of the insertion point
      int caretLocation = textField.getCaretPosition();
      //Set the text into the text box.
      textField.setText(text);
      //If the old insertion point is past the end of the new string, move it back.
      if (caretLocation > text.length())
        caretLocation=text.length()-1;
      //If caretLocation is below zero, put the insertion point at the start of the String.
      if (caretLocation < 0)
        caretLocation=0;
      // An empty text gives -1, which is clamped to 0 above, so this position is always valid.
      textField.setCaretPosition(caretLocation);
    }

  public JComponent getTextField()
    {
    return textField;
    }

  /**
   * After dispose, the next show builds a new window but adds the parent listeners again.
   */
  public void dispose()
    {
    if (dropDownWindow != null)
      {
      setDropDownVisible(false);
      dropDownWindow.dispose();
      dropDownWindow = null;
      }
    }

  /**
   * Returns true if the opposite component of the <code>FocusEvent</code> is the text field or the
   * drop down button.
   */
  public boolean isInFocusEvent(FocusEvent fe)
    {
    return (fe.getOppositeComponent() == textField) || (fe.getOppositeComponent() == dropDownButton);
    }

  /**
   * The label with an arrow icon that the user clicks to display the drop down.
   */
  private class DropDownButton extends JLabel
    {
    private DropDownButton()
      {
      // If the image is missing or cannot be read, the label shows the text "v" instead of an
      // icon.
      InputStream inputStream = getClass().getResourceAsStream("/general/drop-down-arrow.png");
      try
        {
        BufferedImage image = ImageIO.read(inputStream);
        ImageIcon icon = new ImageIcon(image);
        setIcon(icon);
        }
      catch (Exception e)
        {
        e.printStackTrace();
        setText("v");
        }

      }
    }

  /**
   * The DropDownInteraction is a user level interface that allows you
   * to perform a callback execution when the dropdown will hide or be displayed.
   */
  public static interface DropDownInteraction
    {
    public void dropDownAboutToBeDisplayed();

    public void dropDownAboutToBeHidden();

    public void setFont(Font font);

    }

  /**
   * Sets the font for the text field and passes it on to the drop down interaction.
   */
  public void setFont(Font font)
    {
    textField.setFont(font);

    dropDownInteraction.setFont(font);
    }
  }
