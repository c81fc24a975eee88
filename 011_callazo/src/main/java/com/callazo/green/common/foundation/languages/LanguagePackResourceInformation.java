package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.LanguageManager;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Loads the resources of the language packs in a directory: the .pack archives whose manifest.xml
 * names the locale's language in its "extension" attribute. The pack's fonts are registered with
 * the font lord before its resources are read.
 */
class LanguagePackResourceInformation implements ResourceInformation
{
   private final File directory;
   private final LanguagePackFontLord languagePackFontLord;

   public LanguagePackResourceInformation(File directory, LanguagePackFontLord languagePackFontLord)
   {
      this.directory = directory;
      this.languagePackFontLord = languagePackFontLord;
   }

   /**
    * This overloads equals rather than overriding equals(Object), so List.contains and hashed
    * collections never call it. Only the directory is compared.
    */
   public boolean equals(ResourceInformation resourceInformation)
   {
      return resourceInformation instanceof LanguagePackResourceInformation
             && ((LanguagePackResourceInformation) resourceInformation).directory.equals(directory);
   }

   /**
    * A missing directory loads nothing.
    */
   public void load(Locale locale, HashMap localeResourceMap) throws Exception
   {
      // listFiles gives null for a missing directory or an I/O error, and the check below turns
      // that into loading nothing.
      File[] packFiles = directory.listFiles(new FileFilter()
      {
         public boolean accept(File file)
         {
            // The suffix match is case-sensitive, so a file ending in .PACK is skipped.
            return !file.isDirectory() && file.getName().endsWith(".pack");
         }
      });
      if (packFiles == null)
         return;
      for (File packFile : packFiles)
      {
         ZipFile pack = new ZipFile(packFile);
         try
         {
            // A pack with no manifest or no extension attribute gives null, which never equals a
            // language, so it is skipped. The finally block still closes it.
            if (!locale.getLanguage().equals(readPackLanguage(pack)))
               continue;
            languagePackFontLord.initializeForLocale(pack, locale);
            loadTexts(pack, localeResourceMap);
         }
         finally
         {
            pack.close();
         }
         // Reached only for a pack of the locale's language, after this ZipFile has been closed.
         new JarFileResourceInformation(packFile).load(locale, localeResourceMap);
      }
   }

   /**
    * The pack's .properties entries hold its texts, in UTF-8 as LangPackClassLoader reads them.
    */
   private static void loadTexts(ZipFile pack, HashMap localeResourceMap) throws Exception
   {
      Enumeration<? extends ZipEntry> entries = pack.entries();
      while (entries.hasMoreElements())
      {
         ZipEntry entry = entries.nextElement();
         if (!entry.getName().endsWith(".properties"))
            continue;
         Properties texts = new Properties();
         InputStream in = pack.getInputStream(entry);
         try
         {
            // Read through a UTF-8 reader; Properties.load on the raw stream would take the bytes
            // as ISO-8859-1.
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
         }
         finally
         {
            in.close();
         }
         // A key found again in a later entry or a later pack overwrites the earlier text.
         localeResourceMap.putAll(texts);
      }
   }

   private static String readPackLanguage(ZipFile pack) throws Exception
   {
      ZipEntry manifestEntry = pack.getEntry("manifest.xml");
      if (manifestEntry == null)
         return null;
      SAXBuilder builder = new SAXBuilder();
      // External entities and external DTDs are turned off, so building the manifest reads nothing
      // beyond the entry itself.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      InputStream in = pack.getInputStream(manifestEntry);
      try
      {
         Document doc = builder.build(in);
         String extension = doc.getRootElement().getAttributeValue("extension");
         // Only the language part is kept, and the locale is compared the same way, so country and
         // variant never affect the match.
         return extension == null ? null : LanguageManager.createLocaleFromString(extension).getLanguage();
      }
      finally
      {
         in.close();
      }
   }
}
