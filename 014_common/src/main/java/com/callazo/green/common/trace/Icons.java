/*
 * Holds a fixed set of tree icons as shared constants, each loaded once from a classpath resource
 * when the class initializes. A derived constant is built by filtering another constant's image,
 * so it must be declared after its source; otherwise that source would still be null during static
 * initialization.
 */
package com.callazo.green.common.trace;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.net.URL;

import javax.swing.ImageIcon;

public class Icons
{
	 public final static Icons ERROR = new Icons("/resources/trace/error.gif");
	 public final static Icons NO_ERROR = new Icons("/resources/trace/noerror.gif");
	 public final static Icons COLLAPSED = new Icons("/resources/trace/collapsed.gif");
	 /**
	  * Built from COLLAPSED's loaded icon, so it requires that resource to have been found.
	  */
	 public final static Icons COLLAPSED_DISABLED = new Icons(COLLAPSED);
	 public final static Icons EXPANDED = new Icons("/resources/trace/expanded.gif");

	 protected String filename;
	 protected Icons disabledFrom;
	 protected ImageIcon icon;

	 protected Icons(String filename)
	 {
		  icon = load(filename);
	 }

	 protected Icons(Icons disabledFrom)
	 {
		  icon = disabled(disabledFrom.icon);
		  this.disabledFrom = disabledFrom;
	 }


	 public ImageIcon getIcon()
	 {
		  return icon;
	 }

	 public Image getImage()
	 {
		  // The icon is null when the resource was missing, so callers must handle a null image.
		  return icon != null ? icon.getImage() : null;
	 }

	 private ImageIcon load(String path)
	 {
		  URL imageURL = Icons.class.getResource(path);
		  // getResource returns null for a missing resource, leaving the icon null instead of
		  // throwing.
		  return imageURL != null ? new ImageIcon(imageURL) : null;
	 }

	 private ImageIcon disabled(ImageIcon icon)
	 {
		  ImageProducer ip = new FilteredImageSource(
				icon.getImage().getSource(),
				new RGBImageFilter()
				{
					 public final int filterRGB(int x, int y, int rgb)
					 {
						  // Every pixel becomes 0, meaning zero alpha and zero color, so the
						  // result is a fully transparent image of the same size.
						  return 0;
					 }
				}
		  );

		  return new ImageIcon(Toolkit.getDefaultToolkit().createImage(ip));
	 }

}
