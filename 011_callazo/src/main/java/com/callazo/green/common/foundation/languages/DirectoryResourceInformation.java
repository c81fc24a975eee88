/*
 * Loads resources for a locale from a folder named by the locale's language code under a base
 * directory, searching its subfolders too. Each file found is sorted by its lowercased extension.
 * Image files are stored under their lowercased file name. Jar and zip files have each image
 * inside stored under its lowercased entry path. XML files whose root is "resource" with type
 * "accelerators" contribute KeyStroke values under their resource-key attribute. Every file's
 * results land in one map, so a later file replaces an earlier entry with the same key.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ui.KeyEventAssistant;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.KeyStroke;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Keys drop the folder path, so two images with the same name in different subfolders overwrite
 * each other. Which one wins depends on the order listFiles returns.
 */
class DirectoryResourceInformation implements ResourceInformation
{
   private static final String XML_RESOURCE_TYPE_ATTRIBUTE = "type";
   private static final String XML_RESOURCE_ROOT_TAG = "resource";
   private static final String XML_ACCELERATOR_TYPE = "accelerators";
   /**
    * Tag name of each child of an accelerators resource file; each child becomes one KeyStroke in
    * the map.
    */
   public static final String ACCELERATOR_TAG = "accelerator";
   private File directory;

   public DirectoryResourceInformation(File directory)
   {
      this.directory = directory;
   }

   /**
    * Equal only to another DirectoryResourceInformation whose base directory is equal.
    */
   public boolean equals(ResourceInformation resourceInformation)
   {
      if (!(resourceInformation instanceof DirectoryResourceInformation))
         return false;

      DirectoryResourceInformation otherResourceInformation = (DirectoryResourceInformation) resourceInformation;

      return otherResourceInformation.directory.equals(directory);
   }

   public void load(Locale locale, HashMap localeResourceMap) throws Exception
   {
      // For Locale.ITALIAN this is the "it" folder under the base directory.
      File localedDirectory = new File(directory, locale.getLanguage());

      List files = new ArrayList();
      getAllFilesAndSubFiles(localedDirectory, files);

      // A missing or empty language folder leaves the map untouched.
      if (files.isEmpty())
         return;

      Iterator iterator = files.iterator();
      File file;

      while (iterator.hasNext())
      {
         file = (File) iterator.next();
         processResourceFile(file, locale, localeResourceMap);
      }
   }

   private void processResourceFile(File file, Locale locale, HashMap localeResourceMap)
   {
      // Lowercased so the extension tests also accept names such as "Logo.PNG". Files with any
      // other extension are ignored.
      String name = file.getName().toLowerCase();

      if (isSupportedImageFile(name)) // Add the image resource.
      {
         addImageResource(file, localeResourceMap);
      }
      else if (isImageFileContainer(name)) // Add images from the container.
      {
         addContainedImages(file, locale, localeResourceMap);
      }
      else if (name.endsWith(".xml")) // Load the XML resource file.
      {
         addXMLResource(file, localeResourceMap);
      }
   }

   /**
    * The key is the bare lowercased file name, without its folder. ImageIO.read returns null for a
    * file no reader accepts, and that null is stored as the value. A read error is printed and
    * nothing is put.
    */
   private void addImageResource(File file, HashMap localeMap)
   {
      try
      {
         BufferedImage image;
         image = ImageIO.read(file);
         localeMap.put(file.getName().toLowerCase(), image);
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Depth-first collection of plain files. listFiles returns null when the path is not a readable
    * directory, which ends that branch quietly.
    */
   private void getAllFilesAndSubFiles(File directory, List destinationFiles)
   {
      File files[] = directory.listFiles();

      if (files == null)
         return;

      for (int index = 0; index < files.length; index++)
      {
         File file = files[index];
         if (file.isDirectory())
            getAllFilesAndSubFiles(file, destinationFiles);
         else
            destinationFiles.add(file);
      }
   }

   /**
    * Adds all of the resource images from the specified jar file to the map.
    *
    * @param jarFile the jar file containing the images
    * @param localeResourceMap the map containing the image resources
    */
   public void addContainedImages(File jarFile, Locale locale, HashMap localeResourceMap)
   {
      // Declared outside the try so the finally block can reach it even when opening the zip
      // fails.
      ZipFile zipFile = null;

      try
      {
         zipFile = new ZipFile(jarFile);

         Enumeration enumeration = zipFile.entries();
         ZipEntry zipEntry;
         BufferedImage image;
         String name;


         while (enumeration.hasMoreElements())
         {
            zipEntry = (ZipEntry) enumeration.nextElement();
            name = zipEntry.getName();

            // Only image entries are read; every other entry in the archive is skipped.
            if (isSupportedImageFile(name))
            {
               try
               {
                  InputStream inputStream = zipFile.getInputStream(zipEntry);
                  image = ImageIO.read(inputStream);

                  // Unlike loose files, the key keeps the entry's full path inside the archive,
                  // lowercased.
                  name = name.toLowerCase();
                  localeResourceMap.put(name, image);

                  inputStream.close();
               }
               catch (IOException e)
               {
                  // An IOException on one entry is printed, and the loop moves on to the next
                  // entry.
                  e.printStackTrace();
               }
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         // Runs on success and failure alike, including when the ZipFile constructor threw and
         // zipFile is still null.
         FileHelper.closeQuiet(zipFile);
      }
   }

   /**
    * Expects an already lowercased name. Example: "map.jpeg" matches, while "map.bmp" and
    * "MAP.PNG" do not.
    */
   public static boolean isSupportedImageFile(String fileNameInLowerCase)
   {
      return fileNameInLowerCase.endsWith(".png")
             || fileNameInLowerCase.endsWith(".gif")
             || fileNameInLowerCase.endsWith(".jpg")
             || fileNameInLowerCase.endsWith(".jpeg");
   }

   private boolean isImageFileContainer(String fileNameInLowerCase)
   {
      return fileNameInLowerCase.endsWith(".jar") || fileNameInLowerCase.endsWith(".zip");
   }

   private void addXMLResource(File file, HashMap localeMap)
   {
      SAXBuilder builder = new SAXBuilder();
      // Resolve external entities and DTDs to empty content instead of fetching them.
      builder.setEntityResolver(new EntityResolver()
      {
         public InputSource resolveEntity(String publicId, String systemId)
         {
            return new InputSource(new StringReader(""));
         }
      });
      Document document;
      Element rootElement;

      try
      {
         document = builder.build(file);
         rootElement = document.getRootElement();

         // A root other than "resource" is reported on standard output, and the file adds nothing.
         if (!rootElement.getName().equals(XML_RESOURCE_ROOT_TAG))
         {
            System.out.println(file.getAbsolutePath() + " is not a valid xml resource file.");
            return;
         }

         // If the type attribute is absent this is null, and the equals call below throws. That
         // exception is caught and printed like a parse error.
         String type = rootElement.getAttributeValue(XML_RESOURCE_TYPE_ATTRIBUTE);

         if (type.equals(XML_ACCELERATOR_TYPE))
            addAcceleratorResources(rootElement, localeMap);

         else
         {
            System.out.println(file.getAbsolutePath() + " is not a valid xml resource file.");
         }
      }

      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Each accelerator element is read independently. Two elements with the same resource-key leave
    * the later KeyStroke in the map. A missing resource-key attribute makes the key null, which
    * HashMap accepts.
    */
   private void addAcceleratorResources(Element element, HashMap localeMap)
   {
      List children = element.getChildren(ACCELERATOR_TAG);
      Element acceleratorElement;
      Iterator iterator = children.iterator();

      String resourceKey;
      String character;
      String control;
      String shift;
      String alt;
      KeyStroke keyStroke;

      while (iterator.hasNext())
      {
         acceleratorElement = (Element) iterator.next();

         resourceKey = acceleratorElement.getAttributeValue("resource-key");
         character = acceleratorElement.getAttributeValue("character");
         control = acceleratorElement.getAttributeValue("control");
         shift = acceleratorElement.getAttributeValue("shift");
         alt = acceleratorElement.getAttributeValue("alt");

         keyStroke = createKeyStroke(character, control, shift, alt);
         localeMap.put(resourceKey, keyStroke);
      } //end while ()
   }

   /**
    * A modifier is set only when its attribute is exactly "true"; a missing attribute or "TRUE"
    * adds nothing. Example: control="true" and shift="true" give CTRL_MASK | SHIFT_MASK.
    */
   private KeyStroke createKeyStroke(String character, String control, String shift, String alt)
   {
      int modifiers;
      int keyCode;

      modifiers = 0;

      if (control != null && control.equals("true"))
         modifiers = modifiers | InputEvent.CTRL_MASK;

      if (shift != null && shift.equals("true"))
         modifiers = modifiers | InputEvent.SHIFT_MASK;

      if (alt != null && alt.equals("true"))
         modifiers = modifiers | InputEvent.ALT_MASK;

      keyCode = KeyEventAssistant.getKeyCode(character);

      return KeyStroke.getKeyStroke(keyCode, modifiers);
   }
}
