/*
 * Loads every image inside a jar or zip file into a resource map, whatever locale is passed. load
 * walks all entries, lowercases each name and decodes the supported images through loadResource.
 * It stores each decoded image under the text after the name's last backslash. Errors on one entry
 * are printed and do not stop the rest.
 */
package com.callazo.green.common.foundation.languages;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

class JarFileResourceInformation implements ResourceInformation
{
   /**
    * The archive opened afresh on each load. It is also the only field equals compares.
    */
   private File jarFile;

   public JarFileResourceInformation(File jarFile)
   {
      this.jarFile = jarFile;
   }

   public boolean equals(ResourceInformation resourceInformation)
   {
      if (!(resourceInformation instanceof JarFileResourceInformation))
         return false;

      JarFileResourceInformation otherResourceInformation = (JarFileResourceInformation) resourceInformation;

      return otherResourceInformation.jarFile.equals(jarFile);
   }

   /**
    * The locale argument is not consulted, so every supported image in the archive is loaded for
    * any language.
    */
   public void load(Locale locale, HashMap localeResourceMap) throws Exception
   {
      ZipFile zipFile = new ZipFile(jarFile);
      Enumeration enumeration = zipFile.entries();
      ZipEntry zipEntry;
      InputStream inputStream;
      String entryName;
      Object resourceObject;

      while (enumeration.hasMoreElements())
      {
         zipEntry = (ZipEntry) enumeration.nextElement();
         entryName = zipEntry.getName();
         // Lowercased before the extension test, so upper-case names such as "ICON.PNG" are
         // accepted and keys are lowercase.
         entryName = entryName.toLowerCase();

         try
         {
            inputStream = zipFile.getInputStream(zipEntry);
            resourceObject = loadResource(entryName, inputStream);
            if (resourceObject != null)
            {
               String resourceKey = getResourceKeyFromEntryName(entryName);
               localeResourceMap.put(resourceKey, resourceObject);
            }

            inputStream.close();
         }
         catch (Throwable t)
         {
            // Catches anything thrown while reading or decoding a single entry, so the loop
            // continues with the next one.
            t.printStackTrace();
         }
      }

      zipFile.close();
   }

   /**
    * Only a backslash counts as a separator. An entry named with forward slashes, such as
    * "fr/logo.png", keeps its whole name as the key.
    */
   private String getResourceKeyFromEntryName(String entryName)
   {
      int indexOfSlash = entryName.lastIndexOf('\\');

      if (indexOfSlash == -1)
         return entryName;

      return entryName.substring(indexOfSlash + 1);
   }

   /**
    * Returns null for non-image names and for decoding failures, which are printed. It also
    * returns null when ImageIO has no reader for the data. load skips every null result.
    */
   private Object loadResource(String entryName, InputStream inputStream)
   {
      Object resourceObject = null;

      if (DirectoryResourceInformation.isSupportedImageFile(entryName))
      {
         try
         {
            resourceObject = ImageIO.read(inputStream);
         }
         catch (Throwable t)
         {
            t.printStackTrace();
         }
      }

      return resourceObject;
   }
}
