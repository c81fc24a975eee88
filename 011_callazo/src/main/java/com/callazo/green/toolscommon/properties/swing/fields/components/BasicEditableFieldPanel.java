/*
 * Builds a vertical panel with an optional header label above a field component and, once an error
 * is set, an error text area below them. Every constructor funnels into createFieldWithHeader,
 * which by default caps the field's height at its preferred height so the BoxLayout stretches it
 * only horizontally.
 */
package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class BasicEditableFieldPanel extends AbstractEditableFieldErrorPanel
  {
  /**
   * Stays null when no header text is given, which is why setFont checks it before use.
   */
  private JLabel headerLabel;

  public BasicEditableFieldPanel(String headerText, Character mnemonic, JComponent fieldComponent, boolean setPreferredSize)
    {
    createFieldWithHeader(headerText, mnemonic, fieldComponent, setPreferredSize);
    }

  public BasicEditableFieldPanel(String headerText, Character mnemonic, JComponent fieldComponent)
    {
    createFieldWithHeader(headerText, mnemonic, fieldComponent);
    }

  public BasicEditableFieldPanel(String headerText, JComponent fieldComponent)
    {
    this(headerText, null, fieldComponent);
    }

  public BasicEditableFieldPanel(JComponent fieldComponent)
    {
    this(null, null, fieldComponent);
    }

  private void createFieldWithHeader(String headerText, Character mnemonic, JComponent fieldComponent)
    {
    createFieldWithHeader(headerText, mnemonic, fieldComponent, true);
    }

  private void createFieldWithHeader(String headerText, Character mnemonic, JComponent fieldComponent, boolean setPreferredSize)
    {
    //Set the layout for this panel.
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

      if (headerText != null)
        {
        headerLabel = PropertiesUtility.createHeader(headerText, mnemonic, fieldComponent);
        headerLabel.setFont(getFont());
        add(PropertiesUtility.createFieldWithHeader(headerLabel, fieldComponent));
        }

      JPanel bottomPanel = new JPanel();
      bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
      bottomPanel.add(fieldComponent);
      add(bottomPanel);

    //Now that the field component has been added to the panel, limit its maximum height to its preferred height.
      if (setPreferredSize)
        {
        // For example, a field preferred at 250x24 gets a maximum of Integer.MAX_VALUE x 24, so
        // extra vertical space in the column is not handed to it.
        Dimension preferredSize = fieldComponent.getPreferredSize();
        fieldComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, preferredSize.height));
        }

    }

  /**
   * The superclass adds the error area lazily, on the first setErrorMessage call, so it lands
   * after bottomPanel at the bottom of the column.
   */
  protected void addErrorField(JTextArea errorField)
    {
    add(errorField);
    }

  /**
   * Override setFont so that we can properly set the font for our rendered headerLabel component.
   */
  public void setFont(Font font)
    {
    super.setFont(font);
    // The superclass constructor calls this override before headerLabel is assigned, so the null
    // check is needed then as well as when no header was requested.
    if (headerLabel != null)
      headerLabel.setFont(font);
    }
  }
