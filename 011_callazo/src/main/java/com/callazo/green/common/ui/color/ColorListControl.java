/*
 * Shows a ColorList as a single-selection Swing list in which each row is a color swatch followed
 * by its red, green and blue values. Edits go through the nested ColorListModel: add and remove
 * change the wrapped list, fire the matching list events, then move the enclosing list's
 * selection. The renderer checks the list's enabled state on every call and uses one shared gray
 * swatch while it is disabled.
 */
package com.callazo.green.common.ui.color;

import com.callazo.green.common.foundation.color.ColorList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

public class ColorListControl extends JList
{
    public ColorListControl(ColorList colors)
    {
        setModel(new ColorListModel(colors));
        setCellRenderer(new MyRenderer());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public ColorListControl()
    {
        this(new ColorList());
    }

    /**
     * Installing a new model leaves the renderer and selection mode as they are, but JList clears
     * the current selection.
     */
    public void setColors(ColorList colors)
    {
        setModel(new ColorListModel(colors));
    }

    /**
     * Returns the model's own ColorList field, not a copy.
     */
    public ColorList getColors()
    {
        return getColorListModel().colors;
    }

    /**
     * Both borders are one pixel wide and take the list colors at construction time; the unfocused
     * one matches the background, so a cell keeps its size whether or not it has focus.
     */
    private Border focusedBorder = BorderFactory.createLineBorder(getSelectionBackground(), 1);
    private Border notFocusedBorder = BorderFactory.createLineBorder(getBackground(), 1);
    private static Dimension SWATCH_DIMENSION = new Dimension(20, 20);

    private static ImageIcon DISABLED_SWATCH;

    /**
     * Built once and shared by every instance, this plain gray square is the swatch for every row
     * while the list is disabled.
     */
    static
    {
        BufferedImage disabledSwatch = new BufferedImage(SWATCH_DIMENSION.width, SWATCH_DIMENSION.height, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics2D = (Graphics2D)disabledSwatch.getGraphics();
        graphics2D.setColor(Color.GRAY);
        graphics2D.fillRect(0, 0, SWATCH_DIMENSION.width, SWATCH_DIMENSION.height);
        graphics2D.dispose();

        DISABLED_SWATCH = new ImageIcon(disabledSwatch);
    }

    private class MyRenderer implements ListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // A new label is made for every row, so no state carries over between rows; setting it
            // opaque is what lets the background below be painted.
            JLabel cellRendererComponent = new JLabel();
            cellRendererComponent.setEnabled(list.isEnabled());

            cellRendererComponent.setOpaque(true);

            Color color = (Color)value;
            ImageIcon iconSwatch = ColorListControl.DISABLED_SWATCH;

            if (list.isEnabled())
            {
                BufferedImage swatch = new BufferedImage(SWATCH_DIMENSION.width, SWATCH_DIMENSION.height, BufferedImage.TYPE_INT_ARGB);

                Graphics2D graphics2D = (Graphics2D)swatch.getGraphics();
                graphics2D.setColor(color);
                graphics2D.fillRect(0, 0, SWATCH_DIMENSION.width, SWATCH_DIMENSION.height);

                graphics2D.setColor(Color.BLACK);
                // The outline uses the size minus one because drawRect covers one pixel more than
                // its size; at 20 pixels it spans 0 to 19 and stays inside the image.
                graphics2D.drawRect(0, 0, SWATCH_DIMENSION.width - 1, SWATCH_DIMENSION.height - 1);

                graphics2D.dispose();

                iconSwatch = new ImageIcon(swatch);
            }

            cellRendererComponent.setIcon(iconSwatch);

            // Only red, green and blue are shown, so Color(255, 128, 0) reads (255, 128, 0) and
            // alpha never appears.
            cellRendererComponent.setText("(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ")");

            if (isSelected)
            {
                cellRendererComponent.setBackground(list.getSelectionBackground());
            }
            else
            {
                cellRendererComponent.setBackground(list.getBackground());
            }

            if (cellHasFocus)
            {
                cellRendererComponent.setBorder(focusedBorder);
            }
            else
            {
                cellRendererComponent.setBorder(notFocusedBorder);
            }

            return cellRendererComponent;
        }
    }

    public class ColorListModel extends AbstractListModel
    {
        private ColorList colors;

        public ColorListModel(ColorList colors)
        {
            this.colors = colors;
        }

        public int getSize()
        {
            return colors.size();
        }

        public Object getElementAt(int index)
        {
            return colors.get(index);
        }

        /**
         * If indexOf finds the color, the list is left unchanged and the existing row is selected.
         * Otherwise the color is appended at the new size minus one: three colors grow to four,
         * and row 3 is announced and selected.
         */
        public void add(Color color)
        {
            int colorIndex = colors.indexOf(color);

            if (colorIndex == -1)
            {
                colors.add(color);
                colorIndex = getSize() - 1;
                fireIntervalAdded(this, colorIndex, colorIndex);
            }

            setSelectedIndex(colorIndex);
        }

        /**
         * An index of -1, meaning no selection, is ignored. Afterwards the row now at the same
         * index is selected, or the one before it if the last row went: removing row 2 of three
         * leaves size 2, so row 1 is selected.
         */
        public void remove(int index)
        {
            if (index == -1)
            {
                return;
            }

            Color c = colors.get(index);
            colors.remove(c);

            fireIntervalRemoved(this, index, index);

            if (index < colors.size())
            {
                setSelectedIndex(index);
            }
            else
            {
                index--;
                if (index < colors.size())
                {
                    setSelectedIndex(index);
                }
            }
        }
    }

    public ColorListModel getColorListModel()
    {
        return (ColorListModel)getModel();
    }
}
