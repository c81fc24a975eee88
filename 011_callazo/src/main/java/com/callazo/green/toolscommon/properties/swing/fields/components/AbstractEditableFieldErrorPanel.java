package com.callazo.green.toolscommon.properties.swing.fields.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Base for a field panel whose error text area is built lazily on the first error message;
 * subclasses only decide where it goes.
 */
public abstract class AbstractEditableFieldErrorPanel extends JPanel
  {
  protected JTextArea errorField;

  protected AbstractEditableFieldErrorPanel()
    {
    //Start out with the standard label font.
      setFont(UIManager.getFont("Label.font"));

    }

  public void setErrorMessage(String errorMessage)
    {
      // The area is created only once, so later calls reuse it and just change its text.
      instantiateErrorField();
      errorField.setText(errorMessage);
      errorField.setVisible(true);
    }

  private void instantiateErrorField()
    {
    //If we are already instantiated, no further work is required.
      if (errorField != null)
          return;

      // Colours and font are copied from this panel when the area is created; later background
      // changes do not reach it, while font changes are forwarded by setFont.
      errorField = new BetterSizedTextArea();
      errorField.setEditable(false);
      errorField.setFocusable(false);
      errorField.setLineWrap(true);
      errorField.setWrapStyleWord(true);
      errorField.setForeground(Color.red);
      errorField.setBackground(getBackground());
      errorField.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
      errorField.setFont(getFont());
      addErrorField(errorField);
    }

    /**
     * A text area that stretches horizontally but keeps its preferred height as the maximum height.
     */
    private class BetterSizedTextArea  extends JTextArea
    {
        public Dimension getMaximumSize()
        {
            Dimension size = getPreferredSize();
            //A preferred height of exactly 600 is treated as a possibly stale value, so ask once more.
            if (size.height == 600)
              size = getPreferredSize();
            // Width is unbounded so BoxLayout can stretch the area across the panel, and the
            // height is capped so it never grows taller than its wrapped text.
            return new Dimension(Integer.MAX_VALUE, size.height);
        }
    }

    /**
     * Safe before any error was shown; the area is kept and hidden, not removed.
     */
    public void hideErrorMessage()
    {
    //If we aren't instantiated, there is nothing we need to do.
      if (errorField == null)
          return;
    //Clear the message text.
      errorField.setText("");
    //Stop rendering the error field since it isn't displaying any content.
      errorField.setVisible(false);
    }

  /**
   * Set the font of this panel and also of the errorField, if it exists.
   */
  public void setFont(Font font)
    {
      // Swing may call setFont during JPanel construction, before errorField is assigned, so the
      // null check is required.
      super.setFont(font);
      //The errorField only needs updating once it has been instantiated; otherwise it picks up the font when created.
      if (errorField != null)
          {
          errorField.setFont(font);
          }
    }

  /**
   * Called once, when the first error message is set, with the area already styled.
   */
  protected abstract void addErrorField(JTextArea errorField);
  }
