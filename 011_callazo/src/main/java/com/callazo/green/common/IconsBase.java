package com.callazo.green.common;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The iconic base class.
 */
public abstract class IconsBase
{
	/** Name of the icon file */
	protected String filename;
	
	/** Only set if the icon is a disabled icon inherited from another icon. */
	protected IconsBase disabledFrom;

	/** The icon once it is created. */
	protected ImageIcon icon;
	
	protected IconsBase(String filename)
	{
		this.filename = filename;
	}

	/**
	 * This icon is derived from the other icon and has no file of its own.
	 */
	protected IconsBase(IconsBase disabledFrom)
	{
		this.disabledFrom = disabledFrom;
	}

	/**
	 * Returns the image icon. Will be created if not done due to call by {@link #getImage()}.
	 * @return the image icon. Will be null if none provided
	 */
	public ImageIcon getIcon()
	{
		return get();
	}

	/**
	 * Get the image. Will be created if not done due to call by {@link #getIcon()}.
	 * @return the image. Will be null if none provided.
	 */
	public Image getImage()
	{
		ImageIcon im = get();
		return im != null ? im.getImage() : null;
	}

	/** Thread safely fetches or creates the image icon. */
	protected synchronized ImageIcon get()
	{
		if (icon == null)
		{
			if (filename != null) // normal icon -- get it from path
			{
				icon = load(filename);
			}
			else	// Icon comes from another base. If null, this one stays null.
			{
				// disabledFrom is dereferenced here, so an icon with neither a filename nor a
				// source throws.
				icon = disabled(disabledFrom.get());  
			}
		}
		return icon;
	}

	protected ImageIcon load(String path)
	{
		// The path is resolved against this class, so a relative path is looked up in this
		// package.
		URL imageURL = IconsBase.class.getResource(path);
		return imageURL != null ? new ImageIcon(imageURL) : null;
	}

	protected ImageIcon disabled(ImageIcon icon)
	{
		if (icon == null)
			return null;

		// Create a filter that makes every pixel fully transparent.
		ImageProducer ip = new FilteredImageSource(
			   icon.getImage().getSource(),
				new RGBImageFilter()
					{
						public final int filterRGB(int x, int y, int rgb)
						{
							// Returning 0 clears both alpha and colour, so the disabled icon is
							// fully invisible.
							return 0;
						}
					});

		return new ImageIcon(Toolkit.getDefaultToolkit().createImage(ip));

	}
}
