/*
 * Builds a non-floating rollover toolbar that lays out its items left to right. It also supplies a
 * vertical separator sized from the standard toolbar separator and painted in the middle of its
 * slot.
 */
package com.callazo.green.common;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BoxLayout;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class FlatToolBar extends JToolBar
{
	public FlatToolBar()
	{
		super();
		setRollover(true);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setFloatable(false);
	}

	public Component addFlatSeparator()
	{
		FlatToolBarSeparator flatToolBarSeparator = new FlatToolBarSeparator();
		this.add(flatToolBarSeparator);
		return flatToolBarSeparator;
	}

	public class FlatToolBarSeparator extends JSeparator
	{
		public FlatToolBarSeparator()
		{
			super(SwingConstants.VERTICAL);
			Dimension size = (new JToolBar.Separator()).getSeparatorSize();
			if (size == null)
				size = new Dimension(10, 10);
			
			// The separator is 10 pixels taller than the standard one, so the 10x10 fallback gives
			// 10x20. Setting the maximum equal to the preferred size keeps BoxLayout from
			// stretching it.
			Dimension dim = new Dimension(size.width, size.height + 10);
			setPreferredSize(dim);
			setMaximumSize(dim);
		}


		/**
		 * Draws the separator line centered horizontally within the component.
		 * @param g
		 */
		protected void paintComponent(Graphics g)
		{

			int halfWidth = getSize().width / 2;
			// Shifting the origin by half the width moves the line to the centre. The reverse
			// shift then restores the shared Graphics for later painting.
			g.translate(halfWidth, 0);

			super.paintComponent(g);

			g.translate(-halfWidth, 0);
		}
	}

}
