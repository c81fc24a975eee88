package com.callazo.green.common;

import java.io.File;
import java.net.URL;

/**
 * Classloader that resolves resources as files below a location in the "webroot" directory
 * of the product base directory.
 */
public class PropertyClassLoader extends ClassLoader {
	/**
	 * Resources are files under the base directory's "webroot" folder; a class loader parent is
	 * not consulted.
	 */
	private static final CJTrace trace = new CJTrace(PropertyClassLoader.class);

    protected File resourceLocation;

    public PropertyClassLoader(){
        // With no location, resource lookups are left to the default class loader search.
        resourceLocation = null;
    }

    public PropertyClassLoader(String location){
        resourceLocation = new File(new File(CJProductDirectories.getBaseDir(),"webroot"),location);
    }

	@Override
	public URL getResource(String name) {
		if (resourceLocation == null) return super.getResource(name);
		File classFile = getPropertyResourceFile(name,null);

		if (!classFile.exists()){
			if (trace.verbose) trace.error("Error: resource file \"" + classFile.getPath() + "\" does not exist. ");
			return null;
		}
		try {
			// Any failure while building the URL is reported as a missing resource.
			return classFile.toURL();
		} catch (Throwable ex) {
			return null;
		}
	}

	public String getResourceDirectory() {
	    return resourceLocation.getAbsolutePath();
	}

    /**
     * @param name the name of the file (with forward slashes or file separators dependent on operating system).
     * @param suffix the file extension, may be null, if name includes extension
     * @return  the resource File inside the resource directory.
     */
    private File getPropertyResourceFile(String name, String suffix){
        if(suffix != null) name = name + suffix;
	    return new File(getResourceDirectory(),name);
    }

}
