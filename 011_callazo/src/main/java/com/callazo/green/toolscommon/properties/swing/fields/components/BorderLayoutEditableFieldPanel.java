/*
 * Lays out a field component in the center of a BorderLayout panel with an optional header built
 * from the header text and mnemonic. The error area goes into the south slot when an error is
 * first shown.
 */
package com.callazo.green.toolscommon.properties.swing.fields.components;

import com.callazo.green.toolscommon.properties.swing.properties.PropertiesUtility;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class BorderLayoutEditableFieldPanel extends AbstractEditableFieldErrorPanel
  {
  private JLabel headerLabel;

  public BorderLayoutEditableFieldPanel(String headerText, Character mnemonic, JComponent fieldComponent)
    {
    setupUI(headerText, mnemonic, fieldComponent);
    }

  public BorderLayoutEditableFieldPanel(String headerText, JComponent fieldComponent)
    {
    this(headerText, null, fieldComponent);
    }

  public BorderLayoutEditableFieldPanel(JComponent fieldComponent)
    {
    this(null, null, fieldComponent);
    }

  private void setupUI(String headerText, Character mnemonic, JComponent fieldComponent)
    {
    //Set the layout for this panel.
      setLayout(new BorderLayout());

    //Add the component coming into this method.
      add(fieldComponent, BorderLayout.CENTER);
    //Only create the header if the user specified one.
      if (headerText != null)
        {
        headerLabel = PropertiesUtility.createHeader(headerText, mnemonic, fieldComponent);
        // The label takes the panel font only here; this class has no setFont override to update
        // it later.
        headerLabel.setFont(getFont());
        add(PropertiesUtility.createFieldWithHeader(headerLabel, fieldComponent));
        }
    }

  protected void addErrorField(JTextArea errorField)
    {
    // The SOUTH slot keeps the error area below the field no matter when it is first added.
    add(errorField, BorderLayout.SOUTH);
    }

  }
