package com.callazo.green.common.foundation.languages;

import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Where LanguageInfo finds the texts, images and key strokes of a locale by resource key.
 */
public interface ResourceLookup
{
   String getText(Locale locale, String key);

   ImageIcon getImageIcon(Locale locale, String resourceKey);

   BufferedImage getBufferedImage(Locale locale, String resourceKey);

   KeyStroke getKeyStroke(Locale locale, String resourceKey);

   /**
    * Hands every resource loaded for the locale to the visitor.
    */
   void visitResources(ResourceVisitor resourceVisitor, Locale locale);

   /**
    * A different type from this package's top-level ResourceVisitor; visitResources takes this
    * nested one.
    */
   public interface ResourceVisitor
   {
      void visitResource(String key, Object resource);
   }
}
