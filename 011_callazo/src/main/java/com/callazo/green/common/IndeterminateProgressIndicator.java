package com.callazo.green.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * This component draws a clock with 12 tick marks whose hand is rotated every so often and is used when
 * dealing with progress indicator that does not measure completion, rather just that it is working.
 */
public class IndeterminateProgressIndicator extends JComponent
{
	private long startTime = -1, stopTime = -1;
	private Timer tickTimer;
	private volatile boolean shouldUpdate;

	private int handRotation;
	private Shape[] scaledTicks;
	private Area scaledHand;

	public IndeterminateProgressIndicator(final int updateFreq, final int size)
	{
		tickTimer = new Timer(updateFreq, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The hand moves only if tickle was called since the last timer tick, so a stalled
				// operation leaves the clock frozen.
				if (shouldUpdate)
				{
					shouldUpdate = false;
					// There are 24 positions of pi/12 each, one full turn.
					handRotation = ++handRotation % 24;
					repaint();
				}
			}
		});
		
		setOpaque(false);
		ToolTipManager.sharedInstance().registerComponent(this);

		// One extra pixel keeps the strokes at the right and bottom edges of the face from being
		// clipped.
		Dimension d = new Dimension(size + 1, size + 1);
		setMinimumSize(d);
		setMaximumSize(d);
		setPreferredSize(d);

		scaledTicks = createScaledTicks(size);
		scaledHand = createScaledHand(size);
	}

	/**
	 * Generates a set of ticks. Every third tick is a major tick.
	 * @param size size of the clock
	 * @return an array of scaled tick mark shapes
	 */
	private Shape[] createScaledTicks(int size)
	{
		Shape[] ticks = new Shape[12];
		double radsPerTick = Math.PI * (2 / (double) ticks.length);
		double pi_div2 = Math.PI / 2;

		double size_div2 = size / 2.0;

		double straightLineLen = size / 10.0;
		double angleLineLen = straightLineLen / 2;

		for (int i = 0; i < ticks.length; i++)
		{
			// Ticks 0, 3, 6 and 9 are twice as long.
			double lineLen = i % 3 == 0 ? straightLineLen : angleLineLen; // Major tick increased length

			double curAngle = radsPerTick * i;

			double x1 = Math.cos(curAngle) * size_div2 + size_div2;
			double y1 = Math.sin(curAngle) * size_div2 + size_div2;
			// sin(pi/2 - a) equals cos(a), so each tick runs inward along the radius. For example,
			// size 100 and tick 0 gives a line from (100,50) to (90,50).
			double x2 = x1 - Math.sin(pi_div2 - curAngle) * lineLen;
			double y2 = y1 - Math.cos(pi_div2 - curAngle) * lineLen;

			ticks[i] = new Line2D.Double(x1, y1, x2, y2);
		}
		return ticks;
	}

	/**
	 * Generates a clock hand of a particular size. The hand is built on a 100x100 clock face, pointing up from
	 * just below its center, and then scaled.
	 * @param size size of the clock
	 * @return the scaled clock hand
	 */
	private Area createScaledHand(int size)
	{
		Area hand = new Area();
		
		// left side of hand
		hand.add(new Area(new CubicCurve2D.Double(50, 15, 47, 45, 40, 50, 50, 60)));

		// right side of hand
		hand.add(new Area(new CubicCurve2D.Double(50, 15, 53, 45, 60, 50, 50, 60)));

		// Scale the hand by size. Note that the clock face is positioned to be from 0,0 to 100,100. This is because the
		// hand is generated in these coordinates.
		return hand.createTransformedArea(AffineTransform.getScaleInstance((double) size / 100, (double) size / 100));
	}

	public void start()
	{
		handRotation = 0;
		tickTimer.start();

		startTime = System.currentTimeMillis();
	}

	public void stop()
	{
		tickTimer.stop();
		handRotation = 0;

		stopTime = System.currentTimeMillis();
	}

	public void tickle()
	{
		shouldUpdate = true;
	}

	/**
	 * The radians quantity to rotate the hand each tick.
	 */
	private static final double handRotationIncr = (Math.PI / 2) / 6;

	protected void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D) g;
		// Fills the background by hand even though the component is not opaque.
		g2d.setPaint(getBackground());
		g2d.fillRect(0, 0, getWidth(), getHeight());
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2d.setPaint(Color.red);
		for (int i = 0; i < scaledTicks.length; i++)
		{
			Shape tick = scaledTicks[i];
			g2d.draw(tick);
		}

		g2d.setPaint(Color.black);
		// Rotates about the component's centre, which must match the size the hand was scaled to.
		AffineTransform rotationTx = AffineTransform.getRotateInstance(handRotation * handRotationIncr, getWidth() / 2, getHeight() / 2);
		g2d.fill(scaledHand.createTransformedArea(rotationTx));

	}

	public String getToolTipText()
	{
		if (startTime == -1)
			return "";
		else
		{
			long curStopTime = stopTime == -1 ? System.currentTimeMillis() : stopTime;

			long elapsedTime = curStopTime - startTime;

			// The cast binds before the division, so the long is cut to an int first; this is
			// correct only for elapsed times under about 24.8 days.
			int days = (int) elapsedTime / (24 * 60 * 60 * 1000);
			int hours = (int) (elapsedTime % ((long) 24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
			int minutes = (int) (elapsedTime % (60 * 60 * 1000)) / (60 * 1000);
			int seconds = (int) (elapsedTime % (60 * 1000)) / 1000;

			StringBuffer sb = new StringBuffer(200);

			sb.append(stopTime == -1 ? "Current elapsed time: " : "Stopped.  Total elapsed time: ");

			if (days > 0)
				sb.append(days).append(days == 1 ? " day, " : " days, ");
			if (hours > 0)
				sb.append(hours).append(hours == 1 ? " hour, " : " hours, ");
			if (minutes > 0)
				sb.append(minutes).append(minutes == 1 ? " minute, " : " minutes, ");

			// Seconds are always shown, even when zero.
			sb.append(seconds).append(seconds == 1 ? " second" : " seconds");

			return sb.toString();
		}
	}
}
