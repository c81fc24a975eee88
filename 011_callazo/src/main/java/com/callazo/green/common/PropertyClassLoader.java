package com.callazo.green.common;

import java.io.File;
import java.net.URL;

/**
 * This class is used to load xml and property files from a resource directory
 * below the product's webroot directory.
 */
public class PropertyClassLoader extends ClassLoader
{
   private static final CJTrace trace = new CJTrace(PropertyClassLoader.class);

   protected File resourceLocation;

   /**
    * Default Constructor Used for if there is no path to the file in the class path.
    */
   public PropertyClassLoader()
   {
      resourceLocation = null;
   }

   /**
    * Constructor for Base Project.
    * Takes a location which is the path of the resource directory relative to the webroot directory
    *
    * @param location
    */
   public PropertyClassLoader(String location)
   {
      // The resource path is resolved relative to webroot under the product base directory.
      resourceLocation = new File(new File(CJProduct.getBaseDir(), "webroot"), location);
   }

   /**
    * Retrieves from the resource directory the resource specified.
    *
    * @param name
    */
   @Override
   public URL getResource(String name)
   {
      // With the no-argument constructor resourceLocation is null, so the lookup is left to the
      // default class loader search.
      if (resourceLocation == null)
      {
         return super.getResource(name);
      }
      File classFile = getPropertyResourceFile(name, null);
      // Only files inside the resource directory are found; nothing falls back to a parent loader
      // or the class path, and a missing file returns null.
      if (!classFile.exists())
      {
         if (trace.verbose)
         {
            trace.error("Error: resource file \"" + classFile.getPath() + "\" does not exist. ");
         }
         return null;
      }

      try
      {
         return classFile.toURL();
      }
      catch (Throwable ex)
      {
         // not going to happen.
      }
      return null;
   }

   /**
    * gets the resources directory
    *
    * @return the resource directory for this class loader.
    */
   public String getResourceDirectory()
   {
      return resourceLocation.getAbsolutePath();
   }

   private File getPropertyResourceFile(String name, String suffix)
   {
      // is this the name, or the base of the name?
      if (suffix != null)
      {
         name = name + suffix;
      }
      return new File(getResourceDirectory(), name);
   }
}
