/*
 * Static helpers that build BoxLayout panels for labelled form fields and their alignment, and
 * load images from the classpath. The header helpers make a JLabel, left-justify it with trailing
 * glue, and stack it above a horizontal row holding the field, so callers get consistent spacing
 * without managing layouts.
 */
package com.callazo.green.toolscommon.properties.swing.properties;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PropertiesUtility
{
  public static JComponent createFieldWithHeader(String header, JComponent field)
  {
    return createFieldWithHeader(header, null, field);
  }

  /**
   * A null header gives the field alone in its panel; a null mnemonic gives a plain label not tied
   * to the field.
   */
  public static JComponent createFieldWithHeader(String header, Character mnemonic, JComponent field)
  {
    JLabel headerLabel = null;
    if (header != null)
    {
      headerLabel = createHeader(header, mnemonic, field);
    }
    return createFieldWithHeader(headerLabel, field);
  }

  /**
   * A vertical box: the optional left-justified header row, then a horizontal box containing just
   * the field.
   */
  public static JComponent createFieldWithHeader(JLabel headerLabel, JComponent field)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    if (headerLabel != null)
    {
      panel.add(createLeftJustifiedComponent(headerLabel));
    }

    JPanel bottomPanel = new JPanel();
    bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
    bottomPanel.add(field);
    panel.add(bottomPanel);

    return panel;
  }

  public static JLabel createHeader(String header, Character mnemonic, Component field)
  {
    JLabel headerLabel = new JLabel(header);
    if (mnemonic != null)
    {
      headerLabel.setDisplayedMnemonic(mnemonic);
      // Binding the label to the field makes the mnemonic key move focus to the field.
      headerLabel.setLabelFor(field);
    }

    return headerLabel;
  }

  public static JComponent createLeftJustifiedHeader(String header, Character mnemonic, Component field)
  {
    JLabel headerLabel = createHeader(header, mnemonic, field);
    return createLeftJustifiedComponent(headerLabel);
  }

  public static JComponent createLeftJustifiedComponent(JComponent component)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(component);
    // Trailing glue takes up the spare width, which pushes the component to the left edge.
    panel.add(Box.createHorizontalGlue());
    return panel;
  }

  public static JComponent createCenteredHorizontallyComponent(JComponent component)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(Box.createHorizontalGlue());
    panel.add(component);
    panel.add(Box.createHorizontalGlue());
    return panel;
  }

  /**
   * Minimum height is zero, so the gap collapses when space is short while preferring the given
   * height; its width may stretch freely.
   */
  public static Component createShrinkingVerticalStrut(int height)
  {
    return new Box.Filler(new Dimension(0, 0), new Dimension(0, height), new Dimension(Short.MAX_VALUE, height));
  }

  public static Component createShrinkingHorizontalStrut(int width)
  {
    return new Box.Filler(new Dimension(0, 0), new Dimension(width, 0), new Dimension(width, Short.MAX_VALUE));
  }

  /**
   * Resolves the name relative to this class's package unless it starts with '/'. Returns null
   * when the resource is absent, reading fails, or ImageIO finds no reader for the data.
   */
  public static Image loadResourceImage(String name) {
    InputStream stream = PropertiesUtility.class.getResourceAsStream(name);
    if(stream == null)
      return null;

    try {
      return ImageIO.read(stream);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  public static ImageIcon loadResourceIcon(String name) {
    Image image = loadResourceImage(name);
    if(image == null)
      return null;

    return new ImageIcon(image);
  }
}
