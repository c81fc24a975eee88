package com.callazo.green.common.ui;

import com.callazo.green.common.CJProduct;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * This utility is to be used when customized branding icons have to be set for a Java application.
 * The class fetches the icon image files from the ${CJ_APP_BASE_DIR}/bin/lib/branding.jar file at run time
 * and provides the fetched images as a List<Image>.
 * The base directory is obtained from CJProduct.getBaseDir().
 * 
 * Default icon images are named PREFIX_d_NxN.png and are looked up at the resource root
 * for the 16x16 and 32x32 sizes. They are always loaded first.
 * 
 * Customized icon images are named PREFIX_NxN.png and are looked up in the icons folder
 * of the branding.jar file, where PREFIX is the file prefix parameter passed onto this class.
 * Eg: icons/generic_help_16x16.png, icons/generic_help_32x32.png,
 *     icons/generic_help_128x128.png, icons/generic_help_256x256.png etc.
 * Customized 16x16 and 32x32 images replace the default ones.
 */
public class ApplicationIconUtility {

	/**
	 * These are the Image Dimension "NxN" values.
	 * This class does not resize the images.
	 */
	private static final int[] DIMENSION_VALUES = new int[] {16, 32, 48, 96, 128, 256, 512};

	/**
	 * Base folder location of the application.
	 * This is where the application lives.
	 */
	private static final String APPLICATION_BASE_DIRECTORY = CJProduct.getBaseDir() + "/";
	
	/**
	 * The branding.jar file is available under the lib folder, which is under the bin folder.
	 */
	private static final String RELATIVE_JAR_PATH = "bin/lib/";
	
	/**
	 * This is the name of the Icons Resource File.
	 */
	private static final String RESOURCES_JAR_NAME = "branding.jar";

	/**
	 * This is the full path and name of the Icons Resource File.
	 */
	private static final String RESOURCES_JAR_PATH = APPLICATION_BASE_DIRECTORY + RELATIVE_JAR_PATH + RESOURCES_JAR_NAME;
	
	/**
	 * The Image Dimension NxN string value begins with this string.
	 */
	private static final String ICON_IMAGE_NAME_SEPARATOR = "_";
	private static final String DEFAULT_ICON_IMAGE_NAME_SEPARATOR = "_d_";
	
	/**
	 * The name of the extension for the image file.
	 */
	private static final String IMAGE_FILE_EXTENSION = ".png";

	/**
	 * The name of the folder to search for the customized icons inside the Resources File
	 */
	private static final String ICON_IMAGES_DIRECTORY = "icons/";
	
	/**
	 * The loaded icon images. The first two entries are the 16x16 and 32x32 images.
	 */
	private List<Image> iconImages;
	
	/**
	 * Constructor.
	 * 
	 * @param imagesPrefix The image file prefix. 
	 */
	public ApplicationIconUtility(String imagesPrefix){
		// Slots 0 and 1 are reserved for the 16x16 and 32x32 images, but only if both default
		// images load.
		iconImages = new ArrayList<Image>();
		initialize(imagesPrefix);
	}
	
	private void initialize(String imagesPrefix){
		
		URL resourcesJarUrl = getResourcesJarURL(RESOURCES_JAR_PATH);
		URLClassLoader urlClassLoader = null;
		
		if(resourcesJarUrl != null){
			// Without a branding jar, the loader has no URLs of its own but can still find default
			// icons through its parent class loader.
			urlClassLoader = URLClassLoader.newInstance(new URL[] { resourcesJarUrl });
		} else {
			// An empty URL array still gives a working loader, so loadDefaultIcon needs no null
			// check.
			urlClassLoader = URLClassLoader.newInstance(new URL[] {  });
		}
		
		// The default icons must be loaded before loadIcons, which overwrites indices 0 and 1.
		loadDefaultIcons(imagesPrefix, urlClassLoader);
		
		if(resourcesJarUrl != null){
			boolean foundAnIcon = loadIcons(imagesPrefix, urlClassLoader);
			
			if (!foundAnIcon){
				//Couldn't find any images.
				//
				System.out.println(
						getClass().getName() + ".initialize() " +
						"No images found in " + resourcesJarUrl + " file");
			}
		} else {
			System.out.println(
					getClass().getName() + ".initialize() " +
					"Could not find " + RESOURCES_JAR_PATH + " file");
			
		}
	}	
	
	private URL getResourcesJarURL(String resourcesJarName){
		
		URL resourcesJarUrl = null;
		try {
			File jarFile = new File(resourcesJarName);
			if (jarFile.exists()) {
				resourcesJarUrl = jarFile.toURI().toURL();
			}
		} catch (MalformedURLException e) {
			System.out.println(
					getClass().getName() + ".getResourcesJarURL() " +
					"Invalid file URL: " + resourcesJarName);
		}
		
		return resourcesJarUrl;
	}
		
	private boolean loadIcons(String imagesPrefix, URLClassLoader urlClassLoader){
		String imageFileName = null;
		Image iconImage = null;
		
		for(int dimensionValue : DIMENSION_VALUES){
			
			imageFileName = ICON_IMAGES_DIRECTORY + imagesPrefix +
							ICON_IMAGE_NAME_SEPARATOR + dimensionValue +
							"x" + dimensionValue + IMAGE_FILE_EXTENSION;
			
			try {
				iconImage = getIconImage(imageFileName, urlClassLoader);
				//The first two items in the List are the default images.
				//So, overwrite whatever that was there before.
				//
				if(dimensionValue == 16) {
					if(iconImage != null){
						// set(0) throws IndexOutOfBoundsException if no default icon was loaded,
						// and that exception is not caught.
						this.iconImages.set(0, iconImage);
					}
				} else if(dimensionValue == 32) {
					if(iconImage != null){
						this.iconImages.set(1, iconImage);
					}
				} else {
					// Sizes other than 16 and 32 are appended even when no image was found, so the
					// list can hold null entries.
					this.iconImages.add(iconImage);
				}
			} catch (IOException ex) {
				//continue to next image file name.
				//
			}
		}
		
		//Report whether the list holds any entries.
		if (this.iconImages.isEmpty()){
			return false;
		} else {
			return true;
		}
	}
	
	private void loadDefaultIcons(String imagesPrefix, URLClassLoader urlClassLoader){
		
		//These images always have to be loaded. So, get these loaded first before anything else,
		//so that they occupy the first two entries of the List in this fixed order.
		//
		loadDefaultIcon(imagesPrefix, urlClassLoader, 16);
		loadDefaultIcon(imagesPrefix, urlClassLoader, 32);
	}
	
	private void loadDefaultIcon(String imagesPrefix, URLClassLoader urlClassLoader, int dimensionValue){
		String imageFileName = imagesPrefix +
		DEFAULT_ICON_IMAGE_NAME_SEPARATOR + dimensionValue +
		"x" + dimensionValue + IMAGE_FILE_EXTENSION;

		try {
			Image imageIcon = getIconImage(imageFileName, urlClassLoader);
			// getIconImage returns null for a missing resource, and that null is still added. This
			// keeps a 32x32 default at index 1 when the 16x16 one is missing.
			this.iconImages.add(imageIcon);
		} catch (IOException ex) {
			//skip this image file.
			//
		}		
	}
	
	private Image getIconImage(String imageFileName, URLClassLoader urlClassLoader) throws IOException{
	
		Image imageIcon = null;
		URL iconImageUrl = urlClassLoader.getResource(imageFileName);
		
		if(iconImageUrl != null){
			// ImageIO.read returns null when no installed reader understands the file.
			imageIcon = ImageIO.read(iconImageUrl);
		}
		
		return imageIcon;
	}	
	
	/**
	 * Returns the loaded Icon Image Files List. 
	 * 
	 * @return The loaded Icon Image Files List. 
	 */
	public List<Image> getIcons(){
		// This returns the internal list itself, so callers can change it and may see null
		// entries.
		return iconImages;
	}
}
