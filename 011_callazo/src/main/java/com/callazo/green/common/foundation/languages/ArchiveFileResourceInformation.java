/*
 * Loads one locale's images from an archive file, read through ArchiveDataExtractor, into a map
 * supplied by the caller. load walks the archive's table entries in order. Entries ending in
 * ".combined" are split by ImagesCombiner into keyed subimages. Every other entry is kept only if
 * its lowercased name starts with the locale prefix and it decodes as a supported image; it is
 * stored under the part of its name after the last backslash. getPrefix builds that prefix from
 * the configured internal path and the locale's language code.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.foundation.graphics.ImagesCombiner;
import com.callazo.green.common.foundation.serialize.ArchiveDataExtractor;
import com.callazo.green.common.foundation.serialize.entries.ArchiveTableEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * This object provides the instructions for reading resources from an archive
 * file source. This type of object is used for situations like from within a
 * jar file.
 */
public class ArchiveFileResourceInformation implements ResourceInformation
{
   private File archiveFile;
   /**
    * The folder inside the archive that holds the locale folders. An empty string means entry
    * names are matched on the language code alone (see getPrefix).
    */
   private String internalJarResoucePath;

   /**
    * Creates the object and provides a description of where loading the
    * resources from information will occur.
    * @param archiveFile the file which contains the resources
    * @param internalJarResoucePath the path within the contained archiveFile
    *                               where the resources are located
    */
   public ArchiveFileResourceInformation(File archiveFile, String internalJarResoucePath)
   {
      this.archiveFile = archiveFile;
      this.internalJarResoucePath = internalJarResoucePath;
   }

   /**
    * Only another ArchiveFileResourceInformation can match. The files must be equal and the
    * internal paths equal ignoring case, so "Images" and "images" count as the same source.
    */
   public boolean equals(ResourceInformation resourceInformation)
   {
      if (!(resourceInformation instanceof ArchiveFileResourceInformation))
         return false;

      ArchiveFileResourceInformation otherResourceInformation = (ArchiveFileResourceInformation) resourceInformation;

      return
         otherResourceInformation.archiveFile.equals(archiveFile) &&
         otherResourceInformation.internalJarResoucePath.equalsIgnoreCase(internalJarResoucePath);
   }

   public void load(Locale locale, HashMap localeResourceMap) throws Exception
   {
      FileInputStream fileInputStream = new FileInputStream(archiveFile);
      // The extractor reads from this stream, so the stream stays open until every table entry has
      // been handled.
      ArchiveDataExtractor dataExtractor = new ArchiveDataExtractor(fileInputStream);
      String prefix = getPrefix(locale);

      List tableEntries = dataExtractor.getTableEntries();

      Iterator iterator = tableEntries.iterator();

      ArchiveTableEntry tableEntry;

      while (iterator.hasNext())
      {
         tableEntry = (ArchiveTableEntry) iterator.next();

         // Load combined images
         if (tableEntry.getName().endsWith(".combined"))
         {
            // Combined entries are unpacked whatever their path, so they are not filtered by the
            // locale prefix.
            loadCombinedResources(dataExtractor, localeResourceMap, tableEntry.getName());
         }

         // Load a single image entry
         else
            loadImageResource(dataExtractor, localeResourceMap, tableEntry, prefix);

      } // end while

      fileInputStream.close();
   }

   /**
    * The entry's bytes are fetched before the prefix test, so every non-combined entry is
    * extracted, including those for other languages. An exception from the extractor propagates
    * out of load and stops the remaining entries.
    */
   private void loadImageResource(ArchiveDataExtractor dataExtractor, HashMap localeResourceMap, ArchiveTableEntry tableEntry, String prefix) throws Exception
   {
      String resourceName;

      resourceName = tableEntry.getName();
      byte bytes[] = dataExtractor.getDataEntryBytes(resourceName);

      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

      // Lowercasing lets isSupportedImageFile match names such as "LOGO.PNG" and makes the stored
      // keys lowercase. The prefix from getPrefix is compared against this lowercased name.
      resourceName = resourceName.toLowerCase();
      if (resourceName.startsWith(prefix))
      {
         Object resourceObject = loadResource(resourceName, byteArrayInputStream);
         if (resourceObject != null)
         {
            String resourceKey = getResourceKeyFromEntryName(resourceName);

            localeResourceMap.put(resourceKey, resourceObject);
         }
      }

      byteArrayInputStream.close();
   }

   /**
    * Example: internal path "images" with Locale.FRENCH gives "images\fr", and an empty path gives
    * just "fr". The separator is a backslash, the same one getResourceKeyFromEntryName splits on.
    */
   public String getPrefix(Locale locale)
   {
      if (this.internalJarResoucePath.equals(""))
      {
         return locale.getLanguage();
      }
      return internalJarResoucePath + "\\" + locale.getLanguage();
   }

   private String getResourceKeyFromEntryName(String entryName)
   {
      // For "images\fr\logo.png" the last backslash is at index 9, so the key becomes "logo.png".
      // A name with no backslash is used whole.
      int indexOfSlash = entryName.lastIndexOf('\\');

      if (indexOfSlash == -1)
         return entryName;

      return entryName.substring(indexOfSlash + 1);
   }

   /**
    * Returns null for any name without a supported image extension, and for a decode failure,
    * which is printed. ImageIO.read also yields null when no reader accepts the bytes. Callers
    * skip every null result.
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

   /**
    * Subimages go into the map under the keys ImagesCombiner reports, unchanged. Any exception is
    * printed and ends this entry only; subimages already put stay in the map.
    */
   private void loadCombinedResources(ArchiveDataExtractor dataExtractor, HashMap localeResourceMap, String entryName)
   {
      try
      {
         byte[] bytes = dataExtractor.getDataEntryBytes(entryName);

         ImagesCombiner imagesCombiner = new ImagesCombiner();
         ImagesCombiner.Results results = imagesCombiner.readSingleFile(bytes);

         Iterator iterator = results.subimageInfoList.iterator();
         ImagesCombiner.SubimageInfo subimageInfo;

         while (iterator.hasNext())
         {
            subimageInfo = (ImagesCombiner.SubimageInfo) iterator.next();
            localeResourceMap.put(subimageInfo.getKey(), subimageInfo.getImage());
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
